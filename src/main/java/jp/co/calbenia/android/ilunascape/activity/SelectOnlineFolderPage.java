/*
 * Builds the list once in onCreate by walking the online folder tree from the root, and keeps each
 * row's folder id and title in two lists whose indexes match the list positions. A tap returns the
 * entry at that position.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.bookmark.OnlineBookmarkDBManager;

/**
 * Picks the online folder an item moves to: the folder tree from the root "menu" down, in each
 * folder's order, leaving out the item being moved (extra "id") and what is under it. Ends with
 * RESULT_OK and the chosen folder's "id" and "title".
 */
public class SelectOnlineFolderPage extends ListActivity {
    /**
     * mIds and mTitles run parallel to the list rows: index n in each belongs to list position n,
     * with the root at 0.
     */
    private final List<String> mIds = new ArrayList<String>();
    private final List<String> mTitles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(this);
        String rootTitle = db.getFolderWithoutChildren("menu").title;
        mIds.add("menu");
        mTitles.add(rootTitle != null ? rootTitle : "menu");
        List<String> rows = new ArrayList<String>();
        rows.add(mTitles.get(0));
        // With no "id" extra, excluded is null, equals never matches, and every folder is listed.
        addFolders(db, "menu", getIntent().getStringExtra("id"), "    ", rows);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Depth-first: each folder is added, then its subfolders with four more spaces of indent, e.g.
     * menu, A, A1 nested give rows "menu", "    A", "        A1".
     */
    private void addFolders(OnlineBookmarkDBManager db, String parent, String excluded, String indent,
            List<String> rows) {
        Cursor c = db.getSortedFolders(parent);
        try {
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("id"));
                // Skipping the excluded folder also skips the recursion into it, so its whole
                // subtree is left out of the list.
                if (id.equals(excluded)) {
                    continue;
                }
                String title = c.getString(c.getColumnIndex("title"));
                mIds.add(id);
                mTitles.add(title);
                rows.add(indent + title);
                addFolders(db, id, excluded, indent + "    ", rows);
            }
        } finally {
            // Closed even when a nested call throws, so no cursor is left open.
            c.close();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("id", mIds.get(position)).putExtra("title", mTitles.get(position)));
        finish();
    }
}
