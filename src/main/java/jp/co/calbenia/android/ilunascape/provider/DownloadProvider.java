package jp.co.calbenia.android.ilunascape.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The record of downloaded (and saved) files that DownloadListActivity lists: query and insert
 * on CONTENT_URI, delete of one row, CONTENT_URI/&lt;id&gt;.
 */
public class DownloadProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.calbenia.android.ilunascape.downloads";
    private static final String TABLE = "downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, TABLE, DOWNLOADS);
        sURIMatcher.addURI(AUTHORITY, TABLE + "/#", DOWNLOADS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Records a file saved at destination, stamped now (lastmod). A file saved again at the same
     * destination (an overwrite) keeps one row, the new one.
     */
    public static Uri store(ContentResolver cr, String uri, String mimetype, String destination,
            String title, String description, int totalBytes) {
        cr.delete(CONTENT_URI, "destination = ?", new String[] { destination });
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("mimetype", mimetype);
        values.put("destination", destination);
        values.put("title", title);
        values.put("description", description);
        values.put("total_bytes", totalBytes);
        values.put("lastmod", System.currentTimeMillis());
        return cr.insert(CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "uri TEXT,"
                        + "mimetype TEXT,"
                        + "destination TEXT,"
                        + "title TEXT,"
                        + "description TEXT,"
                        + "total_bytes INTEGER,"
                        + "lastmod INTEGER"
                        + ");");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return sURIMatcher.match(uri) == DOWNLOADS_ID ? "vnd.android.cursor.item/download"
                : "vnd.android.cursor.dir/download";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        if (rowId < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("downloads are not updated");
    }

    /** The selection for a URI: the caller's own for the table, narrowed to the row for an id. */
    private static String where(Uri uri, String selection) {
        switch (sURIMatcher.match(uri)) {
        case DOWNLOADS:
            return selection;
        case DOWNLOADS_ID:
            String byId = "_id = " + ContentUris.parseId(uri);
            return selection == null ? byId : byId + " AND (" + selection + ")";
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
}
