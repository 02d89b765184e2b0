/*
 * Creates the local SQLite table that holds bookmark rows, under the database name and schema
 * version given here. On first creation the table is dropped if it already exists and then built
 * with an autoincrement key, text columns for ids, title and URI, and an integer folder flag.
 * After that, onCreate calls onUpgrade for versions 0 to 1.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OnlineBookmarkDBHelper extends SQLiteOpenHelper 
{

	 public static final String DB_NAME = "onlinebookmark.db";
	 public static final String DB_TABLE = "onlinebookmarks";
	 // データベース上のバージョン
	 private static final int DB_VERSION = 1;

	 // テーブルのカラム名
	 public static final String COLUMN_ID = "_id";
	 public static final String COLUMN_WEAVE_ID = "weave_id";
	 public static final String COLUMN_WEAVE_PARENT_ID = "weave_parent_id";
	 public static final String COLUMN_TITLE = "title";
	 public static final String COLUMN_URI = "uri";
	 public static final String COLUMN_FOLDER = "folder";

	 public OnlineBookmarkDBHelper(Context context) {
		// Null selects the platform's default cursor factory; with version 1, onUpgrade is called
		// by the platform only for an existing file that carries a lower version.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        createDownloadsTable(db);
        onUpgrade(db, 0, 1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) 
	{
	}
	
    private void createDownloadsTable(SQLiteDatabase db)  
    {
        try 
        {
            // Dropping first lets creation succeed even when a table of that name is already
            // present in the file.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            db.execSQL("CREATE TABLE " + DB_TABLE + "(" +
            		COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            		COLUMN_WEAVE_ID + " TEXT," +
            		COLUMN_WEAVE_PARENT_ID + " TEXT," +
            		COLUMN_TITLE + " TEXT, " +
            		COLUMN_URI + " TEXT, " +
            		COLUMN_FOLDER + " INTEGER" +
                    ");");
        } 
        catch (SQLException ex) 
        {
            throw ex;
        }
    }
}
