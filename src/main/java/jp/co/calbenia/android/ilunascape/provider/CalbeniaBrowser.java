package jp.co.calbenia.android.ilunascape.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contract of the browser database served by {@link CalbeniaBrowserProvider}: one bookmarks table
 * holding visited pages (visits, date), bookmarks (bookmark = 1) and folders (folder = 1, url
 * "folder"), nested by parent_id under the root folder row, _id 1.
 */
public class CalbeniaBrowser {

    public static final String AUTHORITY = "jp.co.calbenia.android.ilunascape.browser";

    public static final Uri BOOKMARKS_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

    /** The searches made in the browser: search (each text once) and date, its last time. */
    public static final Uri SEARCHES_URI = Uri.parse("content://" + AUTHORITY + "/searches");

    /** Callers read these columns by index: 0 _id ... 7 folder, 8 parent_id, 9 view_order. */
    public static final String[] HISTORY_PROJECTION = new String[] {
        "_id",          // 0
        "url",          // 1
        "visits",       // 2
        "date",         // 3
        "bookmark",     // 4
        "title",        // 5
        "favicon",      // 6
        "folder",       // 7
        "parent_id",    // 8
        "view_order",   // 9
    };

    /** Same column order as HISTORY_PROJECTION, so index 0 is _id and index 7 is folder. */
    public static final String[] HISTORY_PROJECTION_PARENT = HISTORY_PROJECTION;

    /**
     * Deletes every visited page that is neither a bookmark nor a folder, and resets the visit
     * count and date of bookmarked pages, so no row is listed as history any more.
     */
    public static void clearHistory(ContentResolver cr) {
        cr.delete(BOOKMARKS_URI, "bookmark = 0 AND folder = 0", null);
        ContentValues v = new ContentValues();
        v.put("visits", 0);
        v.put("date", 0);
        cr.update(BOOKMARKS_URI, v, "visits > 0 OR date > 0", null);
    }

    /**
     * Compacts the browser database file (VACUUM) after rows were deleted from it. Nothing to do
     * before the provider has created the file.
     */
    public static void vacuum(android.content.Context context) {
        java.io.File file = context.getDatabasePath(CalbeniaBrowserProvider.DB_NAME);
        if (!file.exists()) {
            return;
        }
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL("VACUUM");
        } finally {
            db.close();
        }
    }

    /** The root folder row the provider creates with the database; BookmarkManager reads from 1 too. */
    public static long getRootFolderId(ContentResolver cr) {
        return 1;
    }

    /**
     * Records a visit of url: a known URL gets the current date and, for a real visit (a page
     * loaded rather than typed), one visit more; an unknown one is added as history.
     */
    public static void updateVisitedHistory(ContentResolver cr, String url, boolean real) {
        Cursor c = cr.query(BOOKMARKS_URI, new String[] { "_id", "visits" }, "url = ?",
                new String[] { url }, null);
        if (c == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            ContentValues v = new ContentValues();
            v.put("date", now);
            if (c.moveToFirst()) {
                if (real) {
                    v.put("visits", c.getInt(1) + 1);
                }
                cr.update(ContentUris.withAppendedId(BOOKMARKS_URI, c.getLong(0)), v, null, null);
            } else {
                v.put("url", url);
                v.put("title", url);
                v.put("visits", real ? 1 : 0);
                v.put("created", now);
                cr.insert(BOOKMARKS_URI, v);
            }
        } finally {
            c.close();
        }
    }

    /** Records a search with the time it was made; a search made before is kept once. */
    public static void addSearchUrl(ContentResolver cr, String search) {
        ContentValues v = new ContentValues();
        v.put("search", search);
        v.put("date", System.currentTimeMillis());
        cr.insert(SEARCHES_URI, v);
    }
}
