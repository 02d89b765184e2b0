/*
 * Stores bookmarks and folders given as OBBookmark objects in a local SQLite database, and serves
 * them back as cursors and objects. Two tables work together: onlinebookmarks holds one row per
 * item keyed by its text id, and onlinebookmarkssort holds (folder id, child id) rows whose
 * autoincrement _id sets each child's display position. All instances share one static helper,
 * which the constructors open through open or openReadable. Listing queries left-join the sort
 * table, editMode gives unsorted children a sort row, and rearange renumbers sort rows to move one
 * item.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class OnlineBookmarkDBManager 
{	
	/**
	 * When this number is above the version stored in the file, the inner helper's onUpgrade drops
	 * and recreates both tables, which discards the stored rows.
	 */
	private static final int DB_VERSION = 5;
	/**
	 * Static, so every manager in the process uses the same helper; getHelper creates it lazily
	 * and close resets it to null.
	 */
	private static OnlineBookmarkDBHelper helper;
	/**
	 * Per instance, and null until open or openReadable runs; every query method uses it directly
	 * and assumes it is open.
	 */
	public SQLiteDatabase db;
		
	public static final String DB_NAME = "onlinebookmark.db";
	public static final String DB_TABLE = "onlinebookmarks";
	public static final String DB_SORT_TABLE = "onlinebookmarkssort";
	private static final String _ID = "_id";
	private static final String ID = "id";
	private static final String MODIFIED = "modified";
	private static final String PARENT_ID = "parentid";
	private static final String IS_FOLDER = "isFolder";
	private static final String TYPE = "type";
	private static final String TITLE = "title";
	private static final String CHILDREN = "children";
	private static final String CHILD_ID = "childid";
	private static final String PARENT_NAME = "parentName";
	private static final String BMK_URI = "bmkUri";
	private static final String DESCRIPTION = "description";
	private static final String LOAD_IN_SIDEBAR = "loadInSidebar";
	private static final String TAGS = "tags";
	private static final String KEYWORD = "keyword";

	Context context;
	
	public OnlineBookmarkDBManager(Context context)
	{
		this.context = context;
		open();
	}
	
	public OnlineBookmarkDBManager(Context context, boolean readableOnly)
	{
		this.context = context;
		if(readableOnly)openReadable();
		else open();
	}
	
    public Cursor getSortedBookmarks(String parentID)
    {
    	// The sort table joins only where the sort row's folder id equals the item's parent and
    	// its child id equals the item's id, so sort_id is null for items without such a row.
    	// Ordering by (sort_id is null) first puts sorted items ascending, then the unsorted ones;
    	// for example, sort ids 7, null, 3 come out as 3, 7, null.
    	String query = "select " + DB_TABLE + "." + _ID + ", " + DB_SORT_TABLE + "." + _ID + " AS sort_id," +
    	TITLE + ", " + BMK_URI + ", " + IS_FOLDER + ", " + DB_TABLE + "." + ID + ", " +
    	PARENT_ID + ", " + MODIFIED + 
    	" from " + DB_TABLE + " LEFT OUTER JOIN " + DB_SORT_TABLE +
    	" ON " + DB_TABLE + "." + ID + "=" + DB_SORT_TABLE + "." + CHILD_ID + 
    	" AND " + DB_TABLE + "." + PARENT_ID + "=" + DB_SORT_TABLE + "." + ID +
    	" where " + DB_TABLE + "." + PARENT_ID + "=? order by (sort_id is null), sort_id";
    	
    	return db.rawQuery(query, new String[]{String.valueOf(parentID)});
    }

    public Cursor getSortedFolders(String parentID)
    {
    	// Uses the same join and ordering as getSortedBookmarks, limited to rows flagged isFolder
    	// 1 and returning fewer columns.
    	String query = "select " + DB_TABLE + "." + _ID + ", " + DB_SORT_TABLE + "." + _ID + " AS sort_id," +
    	TITLE + ", " + DB_TABLE + "." + ID + ", " + PARENT_ID + 
    	" from " + DB_TABLE + " LEFT OUTER JOIN " + DB_SORT_TABLE +
    	" ON " + DB_TABLE + "." + ID + "=" + DB_SORT_TABLE + "." + CHILD_ID + 
    	" AND " + DB_TABLE + "." + PARENT_ID + "=" + DB_SORT_TABLE + "." + ID +
    	" where " + DB_TABLE + "." + PARENT_ID + "=? and " + IS_FOLDER + "=1" +
    	" order by (sort_id is null), sort_id";
    	
    	return db.rawQuery(query, new String[]{String.valueOf(parentID)});
    }

	/**
	 * Expects a cursor from getSortedBookmarks, in which column 1 is sort_id.
	 */
	public Cursor editMode(Cursor c, String parentID)
	{
		c.moveToFirst();
		while (!c.isAfterLast())
	    {
			// A null sort_id reads as 0, so each item without a sort row gets one here. The
			// autoincrement key appends these rows after the existing ones in cursor order, which
			// fixes the current display order before rearange is used.
			if( c.getLong(1) == 0 )
			{
				ContentValues cv = new ContentValues();
				cv.put("id", c.getString(c.getColumnIndex("parentid")));
				cv.put("childid", c.getString(c.getColumnIndex("id")));
				db.insert(DB_SORT_TABLE, null, cv);
			}
			c.moveToNext();
        }
		// Queries again so the returned cursor carries the new sort ids; the cursor passed in is
		// left open.
		return getSortedBookmarks(parentID);
	}
	
    public Cursor getBookmarks( String id )
    {
    	String query = "parentid = ?";
    	// No ordering is applied, unlike getSortedBookmarks, so rows come back in whatever order
    	// SQLite returns them.
    	return db.query(DB_TABLE,
        		new String[] {_ID, TITLE, BMK_URI, IS_FOLDER, ID, PARENT_ID, MODIFIED},
        		query,
                new String[] {String.valueOf(id)}, null, null, null);
    }
    
    public void insertBookmark(OBBookmark bmk)
    {
    	if(bmk != null)
    	{
	        ContentValues cv = new ContentValues();
	        cv.put(TYPE, bmk.type);
	        cv.put(ID, bmk.id);
	        cv.put(PARENT_ID, bmk.parentid);
	        cv.put(TITLE, bmk.title);
	        cv.put(PARENT_NAME, bmk.parentName);
	        cv.put(BMK_URI, bmk.bmkUri);
	        cv.put(DESCRIPTION, bmk.description);
	        cv.put(KEYWORD, bmk.keyword);
	        cv.put(LOAD_IN_SIDEBAR, bmk.loadInSidebar);
	        cv.put(TAGS, bmk.tagsString);
	        cv.put(MODIFIED, bmk.modified);
	        // Plain bookmarks are always stored with isFolder 0. The id column is UNIQUE NOT NULL,
	        // so inserting an id that already exists makes insert fail and no row is added.
	        cv.put(IS_FOLDER, 0);
	        try {
	           db.insert(DB_TABLE, null, cv);
	        } catch (Exception e) {
	           e.printStackTrace();
	           Log.e("DB ERROR", e.toString());
	        }
    	}
    }
    
    public void updateBookmark(OBBookmark bmk)
    {
    	if(bmk != null)
    	{
	        ContentValues cv = new ContentValues();
	        cv.put(TYPE, bmk.type);
	        cv.put(ID, bmk.id);
	        cv.put(PARENT_ID, bmk.parentid);
	        cv.put(TITLE, bmk.title);
	        cv.put(PARENT_NAME, bmk.parentName);
	        cv.put(BMK_URI, bmk.bmkUri);
	        cv.put(DESCRIPTION, bmk.description);
	        cv.put(KEYWORD, bmk.keyword);
	        cv.put(LOAD_IN_SIDEBAR, bmk.loadInSidebar);
	        cv.put(TAGS, bmk.tagsString);
	        cv.put(MODIFIED, bmk.modified);
	        cv.put(IS_FOLDER, 0);
	        try {
	           // Matches on the text id rather than _id, and rewrites every listed column,
	           // including the id itself.
	           db.update(DB_TABLE, cv, ID + "=?", new String[]{String.valueOf(bmk.id)});
	        } catch (Exception e) {
	           e.printStackTrace();
	           Log.e("DB ERROR", e.toString());
	        }
    	}
    }
    
    public void insertFolder(OBBookmark fld)
    {
    	if(fld != null)
    	{
    		// A folder whose parent is unfiled or toolbar is not stored at all, and neither are
    		// its sort rows.
    		if(!(fld.parentid.equals("unfiled") || fld.parentid.equals("toolbar")))
    		{
		        ContentValues cv = new ContentValues();
		        cv.put(TYPE, fld.type);
		        cv.put(ID, fld.id);
		        cv.put(PARENT_ID, fld.parentid);
		        cv.put(TITLE, fld.title);
		        cv.put(PARENT_NAME, fld.parentName);
		        cv.put(CHILDREN, fld.childrenString);
		        cv.put(IS_FOLDER, 1);
		        cv.put(MODIFIED, fld.modified);
		        try {
		           db.insert(DB_TABLE, null, cv);
		           if(fld.childrenJSONArray != null)
		           {
		        	   // Each child id becomes one sort row in array order, so the autoincrement
		        	   // _id reproduces the folder's child order. A JSONException stops the loop
		        	   // and is logged, and the rows inserted before it stay in place.
		        	   for(int i = 0; i < fld.childrenJSONArray.length(); i++)
		        	   {
		        		   ContentValues sortRow = new ContentValues();
		        		   sortRow.put(ID, fld.id);
		        		   sortRow.put(CHILD_ID, fld.childrenJSONArray.getString(i));
		        		   db.insert(DB_SORT_TABLE, null, sortRow);
		        	   }
		           }
		        } catch (Exception e) {
		           e.printStackTrace();
		           Log.e("DB ERROR", e.toString());
		        }
    		}
    	}
    }
    
    public void updateFolder(OBBookmark fld)
    {
    	if(fld != null)
    	{
	        ContentValues cv = new ContentValues();
	        cv.put(TYPE, fld.type);
	        cv.put(ID, fld.id);
	        cv.put(PARENT_ID, fld.parentid);
	        cv.put(TITLE, fld.title);
	        cv.put(PARENT_NAME, fld.parentName);
	        // Only the folder row is rewritten; the sort rows that insertFolder created for its
	        // children are left untouched.
	        cv.put(CHILDREN, fld.childrenString);
	        cv.put(IS_FOLDER, 1);
	        cv.put(MODIFIED, fld.modified);
	        try {
	           db.update(DB_TABLE, cv, ID + "=?", new String[]{String.valueOf(fld.id)});
	        } catch (Exception e) {
	           e.printStackTrace();
	           Log.e("DB ERROR", e.toString());
	        }
    	}
    }

    /**
     * Adds a top-level folder whose parent is the fixed id places; no modified time is set for it.
     */
    public void initialInsert(String id, String title)
    {
    	ContentValues cv = new ContentValues();
	    cv.put(TYPE, "folder");
	    cv.put(ID, id);
	    cv.put(PARENT_ID, "places");
	    cv.put(TITLE, title);
	    cv.put(IS_FOLDER, 1);
	    try {
	    	db.insert(DB_TABLE, null, cv);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.e("DB ERROR", e.toString());
	    }
    }
    
    public OBBookmark getFolderWithoutChildren(String id)
    {
    	OBBookmark bmk = new OBBookmark();
    	// If no row matches, the method returns the freshly constructed OBBookmark, never null.
    	Cursor c = db.query( DB_TABLE, new String[]{ID, PARENT_ID, TITLE, TYPE, DESCRIPTION, PARENT_NAME}, ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
    	c.moveToFirst();
    	if (!c.isAfterLast())
        {
    		bmk.createFolderWithoutChilderen(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
    				c.getString(4), c.getString(5));
        }
    	c.close();
    	return bmk;
    }
    
    public OBBookmark getBookmark(String id, boolean isFolder)
    {
    	OBBookmark bmk = new OBBookmark();
    	Cursor c;
    	// A folder reads the children column, while a bookmark reads tags, keyword, URI and the
    	// sidebar flag. The column positions passed to the create methods follow the order of the
    	// projection.
    	if(isFolder)
    	{
    		c = db.query( DB_TABLE, new String[]{ID, PARENT_ID, TITLE, TYPE, DESCRIPTION, PARENT_NAME, CHILDREN}, ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
    		c.moveToFirst();
	    	if (!c.isAfterLast())
	        {
	    		bmk.createFolder(c.getString(0), c.getString(1), c.getString(2), c.getString(3), 
	    				c.getString(4), c.getString(5), c.getString(6));
	        }
    	}
    	else
    	{
    		c = db.query( DB_TABLE, new String[]{ID, PARENT_ID, TITLE, TYPE, DESCRIPTION, PARENT_NAME, TAGS, KEYWORD, BMK_URI, LOAD_IN_SIDEBAR}, ID + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
	    	c.moveToFirst();
	    	if (!c.isAfterLast())
	        {
	    		bmk.createBookmark(c.getString(0), c.getString(1), c.getString(2), c.getString(3), 
	    				c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9));
	        }
    	}
    	c.close();
    	return bmk;
    }

    public double getRowModified(String id)
    {
    	// Returns 0 when no row has this id; a null modified value also reads as 0.
    	Cursor c = db.query( DB_TABLE, new String[]{"modified"}, ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
    	c.moveToFirst();
    	double res = 0;
    	if (!c.isAfterLast())
        {
    		res = c.getDouble(0);
        }
    	c.close();
    	return res;
    }
    
    // get timestamp
    public double getTimeStamp()
    {
    	// MAX over an empty table yields one row holding null, which getDouble reads as 0, so a
    	// result of 0 means no timestamp is stored.
    	Cursor c = db.query( DB_TABLE, new String[]{"MAX(modified)"}, null, null, null, null, null);
    	c.moveToFirst();
    	double res = 0;
    	if (!c.isAfterLast())
        {
    		res = c.getDouble(0);
        }
    	c.close();
    	return res;
    }
   
    // Insert and Delete sorting row
    public void rearange(Cursor c, long fromID, long toID)
    {
    	// Expects a cursor whose column 1 holds sort ids, such as getSortedBookmarks after
    	// editMode; fromID and toID are sort ids, not list positions. The ids are collected
    	// ascending for a downward move and reversed for an upward one, so the loop always walks
    	// from fromID toward toID.
    	c.moveToFirst();
    	ArrayList<Long> ids = new ArrayList<Long>();
    	if (!c.isAfterLast())
        {
    		do
    		{
	    		if( fromID < toID ) ids.add( c.getLong(1) );
	    		else ids.add( 0, c.getLong(1) );
    		}
    		while(c.moveToNext());
	    	
    		ContentValues cv = new ContentValues();
	    	for(int i = 0; i < ids.size(); i++)
	    	{
	    		// rows between fromID and toID (inclusive) are shifted by one sort position
	    		boolean rearangeCondition1 = ids.get(i) >= fromID && ids.get(i) <= toID && fromID < toID;
	    		boolean rearangeCondition2 = ids.get(i) <= fromID && ids.get(i) >= toID && fromID > toID;  
	    		if(rearangeCondition1 || rearangeCondition2)
	    		{
    				// The moved row is copied into cv and deleted, which frees its key. Each later
    				// row in range then takes the key of the row before it in the list, which was
    				// just freed, so no update collides with an existing key. Example with ids 1
    				// to 5, moving 2 to 4: row 2 is removed, 3 becomes 2, 4 becomes 3, and the
    				// saved row is reinserted as 4.
    				if(ids.get(i) == fromID)
    				{
    					Cursor cTemp = db.query( DB_SORT_TABLE, null, 
		    			_ID + "=" + String.valueOf(ids.get(i)), null, null, null, null );
   		 				cTemp.moveToFirst();
   		 				cv.put(_ID, ids.get(i));
   		 				cv.put(ID, cTemp.getString(1));
   		 				cv.put(CHILD_ID, cTemp.getString(2));
   		 				cTemp.close();
   		 				db.delete(DB_SORT_TABLE, _ID + " = " + String.valueOf(ids.get(i)), null);
   		 			}
   		 			else
   		 			{
   		 				ContentValues cvTemp = new ContentValues();
   		 				cvTemp.put(_ID, ids.get(i-1));
   		 				db.update(DB_SORT_TABLE, cvTemp, _ID + "=" + String.valueOf(ids.get(i)), null);
   		 			}
	    		}
	    	}
    		cv.put(_ID, toID);
	        db.insert(DB_SORT_TABLE, null, cv);
        }
    	// Closes the caller's cursor, so the caller cannot use it after this call.
    	c.close();
    }
    	
	public void deleteSortRow(long rowIndex)
	{
		try {
		    // Deletes by the autoincrement _id of the sort row; a failure is only logged.
		    db.delete(DB_SORT_TABLE, _ID + "=" + rowIndex, null);
		} catch (Exception e) {
		    Log.e("DB ERROR", e.toString());
		}
	}
    
	public void deleteRow(long rowIndex)
	{
		try {
		    // Deletes by the autoincrement _id, not the text id; a failure is only logged.
		    db.delete(DB_TABLE, _ID + "=" + rowIndex, null);
		} catch (Exception e) {
		    Log.e("DB ERROR", e.toString());
		}
	}
	
	public static class OnlineBookmarkDBHelper extends SQLiteOpenHelper
	{
		public static OnlineBookmarkDBHelper getHelper(Context c){
			// Stores the helper in the outer class's static field, so open and close in the
			// manager see the same instance.
			if (helper == null)
				helper = new OnlineBookmarkDBHelper(c);
			return helper;
		}

		public OnlineBookmarkDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			createOnlineBookmarksTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Any version increase drops both tables before recreating them, so stored
				// bookmarks and their sort order are lost.
				Log.e("UPGRADE DATABASE", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DB_SORT_TABLE);
			onCreate(db);
		}
		
		private void createOnlineBookmarksTable(SQLiteDatabase db){
			try 
			{
				// Dropping before creating lets both onCreate and onUpgrade go through this path.
				db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
				db.execSQL("CREATE TABLE " + DB_TABLE + "(" +
		        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		        		TYPE + " TEXT," +
		        		ID + " TEXT UNIQUE NOT NULL," +
		        		PARENT_ID + " TEXT," +
		        		TITLE + " TEXT, " +
		        		PARENT_NAME + " TEXT, " +
		        		BMK_URI + " TEXT, " +
		        		IS_FOLDER + " INTEGER, " +
		        		DESCRIPTION + " TEXT, " +
		        		KEYWORD + " TEXT, " +
		        		LOAD_IN_SIDEBAR + " TEXT, " +
		        		TAGS + " TEXT, " +
		        		CHILDREN + " TEXT, " +
		        		MODIFIED + " FLOAT" +
		                ");");
				
				db.execSQL("DROP TABLE IF EXISTS " + DB_SORT_TABLE);
				db.execSQL("CREATE TABLE " + DB_SORT_TABLE + "(" +
		        		_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		        		ID + " TEXT," +
		        		CHILD_ID + " TEXT" +
		        		");");
			} 
			catch (SQLException e) {
				// A failure is only logged, so the database can be left without one or both
				// tables.
				Log.e("create database", e.toString());
			}
		}
	}

	public void open(){
		// Reuses the shared helper if one exists, and opens a database only once per instance.
		if (helper == null){
			helper = OnlineBookmarkDBHelper.getHelper(context);
		}
		if (db == null) {
			db = helper.getWritableDatabase();
		}
	}
	
	public void openReadable(){
		if (helper == null){
			helper = OnlineBookmarkDBHelper.getHelper(context);
		}
		if (db == null) {
			db = helper.getReadableDatabase();
		}
	}

	public void close(){
		// Also clears the shared static helper, so the next open from any instance creates a new
		// one.
		if (helper != null){
			helper.close();
			helper = null;
		}
		if (db != null){
			db.close();
			db = null;
		}
	}
	
	public void deleteDatabase()
	{
		// Empties both tables but keeps the tables and the database file.
		db.delete(DB_TABLE, null, null);
		db.delete(DB_SORT_TABLE, null, null);
	}
}
