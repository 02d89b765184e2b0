/*
 * Reads the system browser's bookmark rows through its content provider, skips any URL already
 * bookmarked in the app's database, and adds the rest to the root folder through BookmarkManager.
 * A missing or closed provider imports nothing.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;

/**
 * Imports the bookmarks of the system browser (its bookmarks provider, where the device still
 * has one) into the root folder of the browser database.
 */
public class Bookmarks {

    static final Uri SYSTEM_BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

    public static int importBookmarks(ContentResolver cr, Context context) {
        // Not quiet, so a toast reports the count.
        return importBookmarks(cr, context, false);
    }

    /**
     * Adds each system bookmark whose URL is not bookmarked yet and returns how many were added.
     * Unless quiet, a toast tells the count.
     */
    public static int importBookmarks(ContentResolver cr, Context context, boolean quiet) {
        int added = 0;
        Cursor c = null;
        try {
            // Only rows with bookmark = 1 are read, leaving out history rows in the same table.
            c = cr.query(SYSTEM_BOOKMARKS_URI, new String[] { "title", "url" }, "bookmark = 1",
                    null, null);
        } catch (SecurityException e) {
            // The provider exists but is not open to other apps: nothing to import.
        }
        if (c != null) {
            // The root folder id is looked up once and used for every added bookmark.
            long root = CalbeniaBrowser.getRootFolderId(cr);
            while (c.moveToNext()) {
                String title = c.getString(0);
                String url = c.getString(1);
                // A row without a URL is skipped and not counted.
                if (url == null) {
                    continue;
                }
                // The duplicate check matches the exact URL among bookmarks in any folder, so a
                // URL already saved anywhere is not added again.
                Cursor known = cr.query(CalbeniaBrowser.BOOKMARKS_URI, new String[] { "_id" },
                        "bookmark = 1 AND url = ?", new String[] { url }, null);
                boolean exists = known.getCount() > 0;
                known.close();
                if (!exists) {
                    // A missing title falls back to the URL.
                    BookmarkManager.addBookmark(context, cr, url, title != null ? title : url, root);
                    added++;
                }
            }
            c.close();
        }
        // The toast shows even when nothing was added or no provider was found, reporting 0.
        if (!quiet) {
            Toast.makeText(context, context.getString(R.string.import_bookmarks_done, added),
                    Toast.LENGTH_SHORT).show();
        }
        return added;
    }
}
