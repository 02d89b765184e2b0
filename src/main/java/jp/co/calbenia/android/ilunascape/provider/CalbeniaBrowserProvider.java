package jp.co.calbenia.android.ilunascape.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The browser database behind {@link CalbeniaBrowser#BOOKMARKS_URI}: query, insert, update and
 * delete on the bookmarks table and on one row, BOOKMARKS_URI/&lt;id&gt;; insert into the
 * searches table at {@link CalbeniaBrowser#SEARCHES_URI}.
 */
public final class CalbeniaBrowserProvider extends ContentProvider {

    static final String DB_NAME = "browser.db";
    private static final int DB_VERSION = 1;
    static final String TABLE_BOOKMARKS = "bookmarks";
    static final String TABLE_SEARCHES = "searches";

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARKS_ID = 2;
    private static final int SEARCHES = 3;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(CalbeniaBrowser.AUTHORITY, TABLE_BOOKMARKS, BOOKMARKS);
        sURIMatcher.addURI(CalbeniaBrowser.AUTHORITY, TABLE_BOOKMARKS + "/#", BOOKMARKS_ID);
        sURIMatcher.addURI(CalbeniaBrowser.AUTHORITY, TABLE_SEARCHES, SEARCHES);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case BOOKMARKS:
            return "vnd.android.cursor.dir/bookmark";
        case BOOKMARKS_ID:
            return "vnd.android.cursor.item/bookmark";
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_BOOKMARKS, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), CalbeniaBrowser.BOOKMARKS_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sURIMatcher.match(uri) == SEARCHES) {
            long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_SEARCHES, null, values);
            return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
        }
        if (sURIMatcher.match(uri) != BOOKMARKS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_BOOKMARKS, null, values);
        if (rowId < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(CalbeniaBrowser.BOOKMARKS_URI, rowId);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE_BOOKMARKS, values,
                where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE_BOOKMARKS,
                where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** The selection for a URI: the caller's own for the table, narrowed to the row for an id. */
    private static String where(Uri uri, String selection) {
        switch (sURIMatcher.match(uri)) {
        case BOOKMARKS:
            return selection;
        case BOOKMARKS_ID:
            String byId = "_id = " + ContentUris.parseId(uri);
            return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "title TEXT,"
                    + "url TEXT,"
                    + "visits INTEGER NOT NULL DEFAULT 0,"
                    + "date LONG NOT NULL DEFAULT 0,"
                    + "created LONG NOT NULL DEFAULT 0,"
                    + "bookmark INTEGER NOT NULL DEFAULT 0,"
                    + "favicon TEXT,"
                    + "folder INTEGER NOT NULL DEFAULT 0,"
                    + "parent_id INTEGER NOT NULL DEFAULT 0,"
                    + "view_order INTEGER NOT NULL DEFAULT 0"
                    + ");");
            // The root folder every bookmark and folder descends from.
            ContentValues root = new ContentValues();
            root.put("_id", 1);
            root.put("title", "Bookmarks");
            root.put("url", "folder");
            root.put("folder", 1);
            root.put("parent_id", 0);
            db.insert(TABLE_BOOKMARKS, null, root);
        }

        /** The searches table came after the first version: made where it is missing. */
        @Override
        public void onOpen(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCHES + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "search TEXT UNIQUE ON CONFLICT REPLACE,"
                    + "date LONG NOT NULL DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);
            onCreate(db);
        }
    }
}
