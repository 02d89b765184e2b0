/*
 * Shows a title and address form and, on OK, either writes a new bookmark or folder through
 * BookmarkManager or, in edit mode, only returns the changed fields. onCreate picks the mode from
 * the intent extras once; save checks both fields, then branches on whether a "bookmark" bundle
 * was given. Cancel finishes with no result set.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.BookmarkManager;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;

/**
 * Adds a bookmark ("title", "url") or, with "isFolder", a folder into the folder "parent_id"
 * (the root folder without it), and finishes with RESULT_OK. Given a "bookmark" row instead, it
 * edits that row: the changed row goes back as the result's extras and the caller saves it.
 */
public class AddBookmarkPage extends Activity {

    private EditText mTitle;
    private EditText mAddress;
    private boolean mIsFolder;
    /**
     * The row being edited, or null when adding; save writes the new title and url into this same
     * bundle and returns it.
     */
    private Bundle mMap;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.browser_add_bookmark);
        Intent intent = getIntent();
        mIsFolder = intent.getBooleanExtra("isFolder", false);
        mMap = intent.getBundleExtra("bookmark");
        mTitle = (EditText) findViewById(R.id.title);
        mAddress = (EditText) findViewById(R.id.address);
        // Edit mode fills the fields from the row, add mode from the "title" and "url" extras,
        // which may be absent and leave the fields empty.
        if (mMap != null) {
            setTitle(mIsFolder ? R.string.edit_folder : R.string.edit_bookmark);
            mTitle.setText(mMap.getString("title"));
            mAddress.setText(mMap.getString("url"));
        } else if (mIsFolder) {
            setTitle(R.string.new_folder);
        } else {
            setTitle(R.string.add_bookmark);
            mTitle.setText(intent.getStringExtra("title"));
            mAddress.setText(intent.getStringExtra("url"));
        }
        if (mIsFolder) {
            mAddress.setVisibility(View.GONE);
        }
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void save() {
        String title = mTitle.getText().toString().trim();
        // A folder's address field is hidden, so its url is the fixed text "folder"; that keeps
        // the empty-url check below from ever stopping a folder.
        String url = mIsFolder ? "folder" : mAddress.getText().toString().trim();
        // The title is checked first, so with both fields empty only the title shows an error and
        // nothing is saved.
        if (title.length() == 0) {
            mTitle.setError(getText(R.string.bookmark_needs_title));
            return;
        }
        if (url.length() == 0) {
            mAddress.setError(getText(R.string.bookmark_needs_url));
            return;
        }
        if (mMap != null) {
            mMap.putString("title", title);
            mMap.putString("url", url);
            setResult(RESULT_OK, new Intent().putExtras(mMap));
        } else {
            // The root folder id is the fallback for a missing "parent_id"; it is looked up on
            // every add, even when the extra is present, because the argument is evaluated first.
            long parentId = getIntent().getLongExtra("parent_id",
                    CalbeniaBrowser.getRootFolderId(getContentResolver()));
            if (mIsFolder) {
                BookmarkManager.addFolder(this, getContentResolver(), title, parentId);
            } else {
                BookmarkManager.addBookmark(this, getContentResolver(), url, title, parentId);
            }
            setResult(RESULT_OK);
        }
        finish();
    }
}
