/*
 * Backs the bookmark list of BrowserBookmarksPage with a cursor over one folder's bookmark and
 * folder rows. Each edit (updateRow, deleteRow, arrangeOrder) writes through BookmarkManager or
 * the content resolver and then calls refreshList, which swaps in a fresh cursor and tells the
 * list. The observer on the current cursor triggers the same refresh for outside changes. All row
 * accessors move the one shared cursor, so each reads only the position asked for.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.activity.BrowserBookmarksPage;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;

/**
 * The bookmarks and folders of one folder of the browser database, in view_order, for
 * BrowserBookmarksPage. Built off the UI thread, so the constructor only queries. The list
 * reloads itself whenever the database changes (an import, a save from AddBookmarkPage).
 */
public class BrowserBookmarksEditAdapter extends BaseAdapter {

    private final BrowserBookmarksPage mPage;
    private final ContentResolver mContentResolver;
    private final long mParentId;
    /**
     * Replaced on every refresh; only the current cursor carries the observer.
     */
    private Cursor mCursor;

    /**
     * Its Handler is on the main looper, so onChange, and the notifyDataSetChanged it leads to,
     * runs on the UI thread even though the adapter is built elsewhere.
     */
    private final ContentObserver mChangeObserver =
        new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                refreshList();
            }
        };

    /** curPage and curTitle: the page passes null for both and they are not used. */
    public BrowserBookmarksEditAdapter(BrowserBookmarksPage page, String curPage, String curTitle,
            long parentId) {
        mPage = page;
        mContentResolver = page.getContentResolver();
        mParentId = parentId;
        mCursor = query();
    }

    /**
     * Rows under the same parent_id that are neither bookmark nor folder are left out.
     */
    private Cursor query() {
        Cursor c = mContentResolver.query(CalbeniaBrowser.BOOKMARKS_URI,
                CalbeniaBrowser.HISTORY_PROJECTION,
                "parent_id = ? AND (bookmark = 1 OR folder = 1)",
                new String[] { String.valueOf(mParentId) }, "view_order ASC");
        c.registerContentObserver(mChangeObserver);
        return c;
    }

    public void refreshList() {
        // The observer is removed before closing, so it stays registered on one cursor at a time.
        mCursor.unregisterContentObserver(mChangeObserver);
        mCursor.close();
        mCursor = query();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mCursor.getCount();
    }

    public Object getItem(int position) {
        return getRow(position);
    }

    public long getItemId(int position) {
        return getId(position);
    }

    /**
     * The column indexes used below (0 id, 1 url, 5 title, 6 favicon, 7 folder flag, 8 parent_id)
     * follow the order of CalbeniaBrowser.HISTORY_PROJECTION.
     */
    private Cursor moveTo(int position) {
        mCursor.moveToPosition(position);
        return mCursor;
    }

    public long getId(int position) {
        return moveTo(position).getLong(0);
    }

    public String getUrl(int position) {
        return moveTo(position).getString(1);
    }

    public String getTitle(int position) {
        return moveTo(position).getString(5);
    }

    public boolean getIsFolder(int position) {
        return moveTo(position).getInt(7) == 1;
    }

    /** The favicon column is text: a Base64 image, or null. */
    public Bitmap getFavicon(int position) {
        String data = moveTo(position).getString(6);
        if (data == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on text that is not Base64, and
        // decodeByteArray returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The row AddBookmarkPage edits and hands back to updateRow. */
    public Bundle getRow(int position) {
        Cursor c = moveTo(position);
        Bundle row = new Bundle();
        row.putLong("id", c.getLong(0));
        row.putString("url", c.getString(1));
        row.putString("title", c.getString(5));
        row.putLong("parent_id", c.getLong(8));
        return row;
    }

    public void updateRow(Bundle row) {
        // A bundle without "parent_id" keeps the row in the folder shown; getRow always puts one,
        // so that fallback serves only other bundles.
        BookmarkManager.editBookmark(mPage, mContentResolver, row.getLong("id"),
                row.getString("url"), row.getString("title"),
                row.getLong("parent_id", mParentId));
        refreshList();
    }

    /** A folder goes with everything under it. */
    public void deleteRow(int position) {
        long id = getId(position);
        if (getIsFolder(position)) {
            Cursor children = mContentResolver.query(CalbeniaBrowser.BOOKMARKS_URI,
                    CalbeniaBrowser.HISTORY_PROJECTION,
                    "parent_id = ? AND (bookmark = 1 OR folder = 1)",
                    new String[] { String.valueOf(id) }, null);
            // Counted once up front, so the loop below runs once per direct child.
            int count = children.getCount();
            children.close();
            // Each call removes the folder's first remaining child and that child's subtree.
            for (int i = 0; i < count; i++) {
                BookmarkManager.removeRecursiveFromBookmarks(mPage, mContentResolver, id);
            }
        }
        // The row itself is removed last, after its contents.
        BookmarkManager.removeFromBookmarks(mPage, mContentResolver, id);
        refreshList();
    }

    /** Moves the row at from to to and renumbers view_order of the folder in list order. */
    public void arrangeOrder(int from, int to) {
        int count = getCount();
        // Positions out of range, or no move, leave the order untouched.
        if (from < 0 || from >= count || to < 0 || to >= count || from == to) {
            return;
        }
        java.util.List<Long> ids = new java.util.ArrayList<Long>();
        for (int i = 0; i < count; i++) {
            ids.add(getId(i));
        }
        // E.g. ids [a, b, c, d] with from 0 and to 2: removing a gives [b, c, d], inserting at 2
        // gives [b, c, a, d].
        ids.add(to, ids.remove(from));
        // Every row is rewritten, so the folder's view_order becomes 0 to count-1 with no gaps,
        // whatever values it had before.
        for (int i = 0; i < count; i++) {
            ContentValues v = new ContentValues();
            v.put("view_order", i);
            mContentResolver.update(CalbeniaBrowser.BOOKMARKS_URI, v, "_id = ?",
                    new String[] { String.valueOf(ids.get(i)) });
        }
        refreshList();
    }

    /**
     * In edit mode the title and the delete button carry their position as a tag and report
     * their clicks to the list, so the page's onItemClick sees which one was tapped.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        View deleteButton = view.findViewById(R.id.deleteButton);
        View grabber = view.findViewById(R.id.grabber);
        title.setText(getTitle(position));
        // The parent must be a TouchListView; its edit mode decides which controls show, and it is
        // the click listener.
        TouchListView list = (TouchListView) parent;
        boolean edit = list.isEditMode();
        deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        grabber.setVisibility(edit ? View.VISIBLE : View.GONE);
        // Tags are set on every bind because recycled views still carry the previous row's
        // position.
        title.setTag(position);
        deleteButton.setTag(position);
        // Outside edit mode the title takes no clicks, so a tap goes to the row itself.
        title.setOnClickListener(edit ? list : null);
        title.setClickable(edit);
        // The delete button always gets the listener but is hidden unless editing.
        deleteButton.setOnClickListener(list);
        return view;
    }
}
