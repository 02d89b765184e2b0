/*
 * Reads and changes the browser's bookmark tree through the content provider at
 * CalbeniaBrowser.BOOKMARKS_URI. Each row is a bookmark or a folder, linked to its folder by
 * parent_id and ordered within it by view_order. The instance methods turn the tree below row 1
 * into nested React Native arrays and clear that tree. The static methods add, edit and delete
 * rows, and new rows take the next view_order in their folder from getNextViewOrder.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Date;

import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;

public class BookmarkManager {

    private static final String TAG = "BookmarkManager";

    /**
     * Queries the bookmark or folder rows whose parent is id and deletes only the first one. If
     * that row is a folder (column 7 equal to 1), it calls itself once per row under it, passing
     * column 8 of each as the next parent. A missing row throws AssertionError, which is not
     * caught here and reaches the caller, while IllegalStateException is only logged to Sentry.
     * The cursor is closed in every case.
     */
    static void removeRecursiveFromBookmarks(Context c, ContentResolver cr, long id) {
        Cursor cursor = null;
        try {
            cursor = cr.query(CalbeniaBrowser.BOOKMARKS_URI,
                CalbeniaBrowser.HISTORY_PROJECTION_PARENT,
                "parent_id = ? AND (bookmark = '1' OR folder = '1')",
                new String[] {
                    String.valueOf(id),
                },
                null);
            if (cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(CalbeniaBrowser.BOOKMARKS_URI,
                    cursor.getInt(0));
                cr.delete(uri, null, null);
                int folder = cursor.getInt(7);
                long folderId = cursor.getInt(0);
                if (1 == folder) {
                    Cursor children = cr.query(CalbeniaBrowser.BOOKMARKS_URI,
                        CalbeniaBrowser.HISTORY_PROJECTION,
                        "parent_id = ?",
                        new String[] {
                            String.valueOf(folderId),
                        },
                        null);
                    try {
                        // The result of moveToFirst is not checked; on an empty cursor isAfterLast
                        // is already true, so the loop body never runs.
                        children.moveToFirst();
                        while (!children.isAfterLast()) {
                            removeRecursiveFromBookmarks(c, cr, children.getLong(8));
                            children.moveToNext();
                        }
                    } finally {
                        if (children != null) {
                            children.close();
                        }
                    }
                }
                if (c != null) {
                    Log.d(TAG, "Revemoed");
                }
            } else {
                throw new AssertionError("Object is not in database - parent: " + id);
            }
        } catch (final IllegalStateException e) {
            SentryLogcatAdapter.e(TAG, "remove from bookmarks", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Taken from the constructor's context; deleteAllBookmarks uses it, while buildChildForFolder
     * asks the context for a resolver again.
     */
    private ContentResolver mContentResolver;
    private Context currentContext;

    public BookmarkManager(Context p_Context) {
        currentContext = p_Context;
        mContentResolver = p_Context.getContentResolver();
    }

    /**
     * Builds one level of the tree for p_ParentId, sorted by view_order ascending, and recurses
     * into each folder, so the result holds the whole subtree. Each entry holds caption (column
     * 5), id (column 0), isContainer and a data map. data.type is "folder" or "link"; folders add
     * a children array and links add data.url from column 1. A null or empty cursor gives an empty
     * array.
     */
    private WritableArray buildChildForFolder(String p_ParentId) {
        WritableArray tabs = Arguments.createArray();
        // The parent id goes into the selection text as is, so callers pass a numeric string such
        // as "1" or String.valueOf of a row id.
        String sel = "( bookmark = 1 OR folder = 1 ) AND parent_id = " + p_ParentId;
        Cursor cursor = currentContext.getContentResolver()
                .query(CalbeniaBrowser.BOOKMARKS_URI, CalbeniaBrowser.HISTORY_PROJECTION, sel,
                        null, "view_order ASC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String title = cursor.getString(5);
                String id = String.valueOf(cursor.getLong(0));
                int folder = cursor.getInt(7);
                String url = cursor.getString(1);
                WritableMap tab = Arguments.createMap();
                tab.putString("caption", title);
                tab.putString("id", id);
                WritableMap data = Arguments.createMap();
                if (1 == folder) {
                    data.putString("type", "folder");
                    WritableArray children = buildChildForFolder(id);
                    tab.putArray("children", children);
                    tab.putBoolean("isContainer", true);
                } else {
                    data.putString("type", "link");
                    data.putString("url", url);
                    tab.putBoolean("isContainer", false);
                }
                tab.putMap("data", data);
                tabs.pushMap(tab);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return tabs;
    }

    public WritableArray getAllBookmarks() {
        // Row 1 acts as the root folder; deleteAllBookmarks counts its children under the same
        // parent.
        return buildChildForFolder("1");
    }

    public boolean deleteAllBookmarks() {
        // A null Context skips the debug log. Each call removes the root's first remaining child and
        // its subtree, so it runs once per child, and not at all for an empty root.
        Cursor children = mContentResolver.query(CalbeniaBrowser.BOOKMARKS_URI,
                CalbeniaBrowser.HISTORY_PROJECTION,
                "parent_id = 1 AND (bookmark = 1 OR folder = 1)", null, null);
        // The count is taken once, before any delete, and is not re-queried while the loop runs.
        int count = children.getCount();
        children.close();
        for (int i = 0; i < count; i++) {
            BookmarkManager.removeRecursiveFromBookmarks(null, mContentResolver, 1);
        }
        // Returns true whatever the deletes did.
        return true;
    }

    /**
     * Returns the new row id, or 0 if the insert raised IllegalStateException.
     */
    public static long addBookmark(Context context, ContentResolver cr, String url, String title, long parentId) {
        return doAddBookmark(context, cr, url, title, parentId, false);
    }

    /**
     * Folders are stored with the literal "folder" as their url, and editFolder writes the same
     * value back.
     */
    public static long addFolder(Context context, ContentResolver cr, String title, long parentId) {
        return doAddBookmark(context, cr, "folder", title, parentId, true);
    }

    public static void editBookmark(Context context, ContentResolver cr, long id, String url, String title, long parentId) {
        doEditBookmark(context, cr, id, url, title, parentId);
    }

    public static void editFolder(Context context, ContentResolver cr, long id, String title, long parentId) {
        doEditBookmark(context, cr, id, "folder", title, parentId);
    }

    /**
     * Returns one more than the largest view_order among all rows under parentId, read from column
     * 9 after a descending sort, or 0 when the folder has no rows. For orders 0, 2 and 5 it
     * returns 6. The loop runs at most once because of the break, and an exception from close is
     * only printed.
     */
    public static long getNextViewOrder(ContentResolver cr, long parentId) {
        long newViewOrder = 0;
        Cursor cursor = null;
        try {
            cursor = cr.query(CalbeniaBrowser.BOOKMARKS_URI, CalbeniaBrowser.HISTORY_PROJECTION,
                    "parent_id = ?",
                    new String[] {
                    String.valueOf(parentId)
            }
                    , "view_order desc");
            while (cursor.moveToFirst()) {
                long curViewOrder = cursor.getInt(9);
                newViewOrder = curViewOrder + 1;
                break;
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return newViewOrder;
    }

    /**
     * Inserts one row with created in milliseconds, date set to 0, and either folder or bookmark
     * set to 1, placed after the folder's current last item. The new id is parsed from the last
     * path segment of the returned URI.
     */
    private static long doAddBookmark(Context context, ContentResolver cr, String url, String title, long parentId, boolean isFolder) {
        long newId = 0L;
        long now = new Date().getTime();
        ContentValues v = new ContentValues();
        try {
            final long newViewOrder = getNextViewOrder(cr, parentId);
            v.put("title", title);
            v.put("url", url);
            v.put("created", now);
            if (isFolder) {
                v.put("folder", 1);
            } else {
                v.put("bookmark", 1);
            }
            v.put("date", 0);
            v.put("parent_id", parentId);
            v.put("view_order", newViewOrder);
            Uri uri = cr.insert(CalbeniaBrowser.BOOKMARKS_URI, v);
            newId = Long.valueOf(uri.getLastPathSegment()).longValue();
        } catch (final IllegalStateException e) {
            SentryLogcatAdapter.e(TAG, "addBookmark", e);
        }
        return newId;
    }

    /**
     * Overwrites title, url and parent_id on the row whose _id matches. view_order is left as it
     * was, so a row moved to another folder keeps its old position number.
     */
    private static void doEditBookmark(Context context, ContentResolver cr, long id, String url, String title, long parentId) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("parent_id", parentId);
        cr.update(CalbeniaBrowser.BOOKMARKS_URI, v, "_id = " + id, null);
    }

    /**
     * Deletes only the row with this id and leaves any rows under it in place. A missing id throws
     * AssertionError to the caller, while IllegalStateException is only logged to Sentry.
     */
    public static void removeFromBookmarks(Context c, ContentResolver cr, long id) {
        Cursor cursor = null;
        try {
            cursor = cr.query(CalbeniaBrowser.BOOKMARKS_URI,
                CalbeniaBrowser.HISTORY_PROJECTION,
                "_id = ?",
                new String[] {
                    String.valueOf(id),
                },
                null);
            if (cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(CalbeniaBrowser.BOOKMARKS_URI,
                        cursor.getInt(0));
                cr.delete(uri, null, null);
                if (c != null) {
                    Log.v(TAG, "Removed");
                }
                Log.v(TAG, "Removed " + uri);
            } else {
                throw new AssertionError("ID is not in the database! " + id);
            }
        } catch (final IllegalStateException e) {
            SentryLogcatAdapter.e(TAG, "removeFromBookmarks", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
