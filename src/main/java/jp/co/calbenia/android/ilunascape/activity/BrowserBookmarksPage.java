/*
 * Shows the bookmarks and folders under one parent folder as a drag-reorderable list. Taps,
 * context-menu choices and options-menu items open subfolders, return a chosen URL, or edit,
 * delete and import entries. onCreate builds the adapter on a background thread and hands it to
 * mHandler, which attaches it to the list; until then the row accessors return null, false or 0.
 * The TouchListView's edit mode turns taps from navigation into edit and delete actions, and it
 * also decides which menu items are enabled. A chosen URL travels back through nested copies of
 * this page and reaches the hosting CombinedBookmarkHistoryActivity through setResultToParent.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.commonsware.cwac.tlv.TouchListView;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.BookmarkManager;
import jp.co.calbenia.android.ilunascape.bookmark.Bookmarks;
import jp.co.calbenia.android.ilunascape.bookmark.BrowserBookmarksEditAdapter;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

public class BrowserBookmarksPage extends Activity implements View.OnCreateContextMenuListener  {

    private static final String LOGTAG = "browser";

    /**
     * Starts as NONE so that the switchViewMode(LIST) call in onCreate is not skipped by its
     * equality check.
     */
    private BookmarkViewMode mViewMode = BookmarkViewMode.NONE;

    private TouchListView              mVerticalList;
    private BrowserBookmarksEditAdapter mBookmarksAdapter;
    private View mEmptyView;

    /**
     * Set when back is pressed while the page is hosted; clicks that arrive after that are logged
     * and ignored instead of navigating.
     */
    private boolean mCanceled = false;
    private long mParentId;
    /**
     * True only when the launching intent carries both "url" and "title" extras; it gates the
     * add-bookmark menu item.
     */
    private boolean mHasCurrentPage;
    
    /**
     * Request codes that select the branch in onActivityResult; BOOKMARKS_SAVE serves both saving
     * the current page and editing an existing row.
     */
    private static final int BOOKMARKS_SAVE = 1;
    private static final int BOOKMARKS_SELECT = 2;
    private static final int FOLDERS_SAVE = 3;
    static final String PARENT_ID_EXTRA_KEY="parent_id";
    static final String PARENT_TITLE_EXTRA_KEY="parent_title";
    private boolean mCreateShortcut;
    /**
     * Static, so every instance shares it: a page created without a parent keeps the host recorded
     * by an earlier instance, and setResultToParent relies on that.
     */
    private static Activity mParentActivity;

    /**
     * Hands drag-and-drop reordering to the adapter by list position, e.g. dragging row 3 to the
     * top calls arrangeOrder(3, 0).
     */
    private TouchListView.DropListener onDrop =
        new TouchListView.DropListener() {
            public void drop(int from, int to) {
                Logger.v("Drop from " + from + " to " + to);
                mBookmarksAdapter.arrangeOrder(from,  to);
            }
        };
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.traceLog();

        Intent intent = getIntent();
        Activity parent = getParent();
        if (parent != null) {
            mParentActivity = parent;
        }
        
        // This layout is set first only so the empty view can be found and hidden; switchViewMode
        // then replaces the whole content view with the list.
        setContentView(R.layout.empty_history);
        mEmptyView = findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        
        switchViewMode(BookmarkViewMode.LIST);

        mHasCurrentPage = (intent.getStringExtra("url") != null) && (intent.getStringExtra("title") != null);
        long root = CalbeniaBrowser.getRootFolderId(getContentResolver());
        // Falls back to the root folder when no id is passed. Writing the id back means
        // AddBookmarkPage launches, which copy this intent's extras, always carry an explicit
        // parent id.
        mParentId = intent.getLongExtra(PARENT_ID_EXTRA_KEY, root);
        intent.putExtra(PARENT_ID_EXTRA_KEY, mParentId);
        String parentTitle = intent.getStringExtra(PARENT_TITLE_EXTRA_KEY);
        setTitle(parentTitle);
        firstTimeImportBookmark();
        
        // The adapter is built off the UI thread, and the result is posted as ADAPTER_CREATED so
        // that mBookmarksAdapter is assigned and attached on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                BrowserBookmarksEditAdapter adapter = 
                    new BrowserBookmarksEditAdapter(
                            BrowserBookmarksPage.this,  null, null, mParentId);
                mHandler.obtainMessage(ADAPTER_CREATED, adapter).sendToTarget();
                return null;
            }
            
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(PreferenceValueUtils.getPreferenceValueHolder(this).isLockRotation())
        	ActivityUtils.lockScreenOrientation(this);
        // Does nothing while the adapter is still being built; in that case the handler attaches
        // the adapter when it arrives.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending ADAPTER_CREATED message so that a destroyed page never has an adapter
        // attached.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    /**
     * Only non-GRID modes build the list, and only once per instance. The inflated TouchListView
     * replaces the entire content view.
     */
    private void switchViewMode(BookmarkViewMode mode) {
        if (mViewMode == mode) {
            return;
        }
        mViewMode = mode;
        if (mBookmarksAdapter != null) {
            
        }

        if(mViewMode != BookmarkViewMode.GRID) {
            if (mVerticalList == null) {
                LayoutInflater factory =
                    (LayoutInflater)getSystemService(
                            Activity.LAYOUT_INFLATER_SERVICE);
                TouchListView vertical =
                    (TouchListView) factory.inflate(R.layout.editable_bookmark, 
                            null, false);
                vertical.setDivider(
                    this.getResources().getDrawable(
                            android.R.drawable.divider_horizontal_bright));
                setContentView(vertical);
                // The adapter exists here only if the mode is switched after creation; otherwise
                // mHandler attaches it later.
                if(mBookmarksAdapter != null)
                    vertical.setAdapter(mBookmarksAdapter);
                vertical.setDrawSelectorOnTop(false);
                vertical.setVerticalScrollBarEnabled(true);
                vertical.setOnItemClickListener(mListener);
                if (!mCreateShortcut) {
                    vertical.setOnCreateContextMenuListener(this);
                }
                vertical.setDropListener(onDrop);
                vertical.requestFocus();
                mVerticalList = vertical;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Logger.traceMethodName();
        final AdapterView.AdapterContextMenuInfo
        adapterinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int pos = adapterinfo.position;
        // In edit mode a long press opens the editor directly. Otherwise a two-item dialog
        // appears: item 0 toggles edit mode, and item 1 asks to delete, labelled by whether the
        // row is a folder.
        if(mVerticalList.isEditMode())
        	editBookmark(pos);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence items[] = new CharSequence[2];
            items[0] = getText(R.string.menu_edit_mode);
            items[1] = getText(
                mBookmarksAdapter.getIsFolder(pos) ?
                        R.string.delete_folder : R.string.delete_bookmark);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                    case 0:
                        toggleEditMode();
                        break;
                    case 1:
                        displayRemoveBookmarkDialog(pos);
                        break;
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Opens a new instance of this page for the subfolder, keeping the current extras such as url
     * and title but replacing the parent id and title. BOOKMARKS_SELECT lets a URL picked deeper
     * in the tree finish this page too.
     */
    private void openFolder(int position) {
        Intent intent = new Intent(this, BrowserBookmarksPage.class);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra(PARENT_ID_EXTRA_KEY, getId(position));
        intent.putExtra(PARENT_TITLE_EXTRA_KEY, getBookmarkTitle(position));
        startActivityForResult(intent, BOOKMARKS_SELECT);
    }
    
    private void saveCurrentPage() {
        Intent intent = new Intent(this, AddBookmarkPage.class);
        intent.putExtras(getIntent());
        startActivityForResult(intent, BOOKMARKS_SAVE);
    }
    
    /**
     * The URL is carried as the intent's action string and sent to the host. Finishing with
     * RESULT_OK makes each enclosing page opened by openFolder finish in turn.
     */
    private void loadUrl(int position) {
        Intent intent = new Intent().setAction(getUrl(position));
        setResultToParent(Activity.RESULT_OK, intent);
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmarks, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Enabled states are recomputed every time the menu is shown. Edit stays enabled on an
    	// empty folder while edit mode is on, so the mode can still be switched off. If a check
    	// throws, for example getCount before the adapter exists, the item keeps its previous
    	// state.
    	for(int i = 0; i < menu.size(); i++){
    		switch (menu.getItem(i).getItemId()) {
	            case R.id.bookmarkMenuAdd:
		    		try {
	            		menu.getItem(i).setEnabled(mHasCurrentPage && 
	            				!mVerticalList.isEditMode());
		    		}catch(Exception e){
		    		}
					break;
	            case R.id.bookmarkMenuNewFolder:
		    		try {
	            		menu.getItem(i).setEnabled(!mVerticalList.isEditMode());
		    		}catch(Exception e){
		    		}
					break;
	            case R.id.bookmarkEdit:
		    		try {
	            		menu.getItem(i).setEnabled(
	            				(mBookmarksAdapter.getCount() > 0) || 
	            				mVerticalList.isEditMode());
		    		}catch(Exception e){
		    		}
					break;
	            case R.id.bookmarkMore:
		    		try {
	            		menu.getItem(i).setEnabled(
	            				!mVerticalList.isEditMode());
		    		}catch(Exception e){
		    		}
					break;
    		}
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bookmarkMenuAdd: saveCurrentPage();               break;
            // Asks AddBookmarkPage for a folder, passing the current extras, which include the
            // parent id.
            case R.id.bookmarkMenuNewFolder:
                Intent i = new Intent(this, AddBookmarkPage.class);
                i.putExtra("isFolder", true);
                i.putExtras(getIntent());
                startActivityForResult(i, FOLDERS_SAVE);
                break;
            case R.id.bookmarkEdit: toggleEditMode(); break;
            case R.id.bookmarkImport:
            	displayImportBookmarksDialog();
            	break;
        }
        return true;
    }

    private void toggleEditMode() {
        // refreshList rebinds the adapter so that every row is redrawn for the new mode.
        mVerticalList.setEditMode(!mVerticalList.isEditMode());
        refreshList();
    }
    
    private void editBookmark(int position) {
        Intent intent = new Intent(this, AddBookmarkPage.class);
        // The row bundle comes from the adapter and is null before the adapter exists.
        intent.putExtra("bookmark", getRow(position));
        intent.putExtra("isFolder", getIsFolder(position));
        startActivityForResult(intent, BOOKMARKS_SAVE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case FOLDERS_SAVE:
            case BOOKMARKS_SAVE:
                // Results without extras just reload the list. A returned row lacking either title
                // or url changes nothing here, though onResume, which runs after this callback,
                // still refreshes the list.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle row = (intent != null) ? intent.getExtras() : null;
                    if (row == null) {
                        refreshList();
                    } else {
                        String title = row.getString("title");
                        String url   = row.getString("url");
                        if (title != null && url != null) {
                            if (mBookmarksAdapter != null) {
                                // Updates the edited row in place instead of reloading the whole
                                // folder.
                                mBookmarksAdapter.updateRow(row);
                            } else {
                                // A recreated page may get the result before its adapter; the row
                                // is saved directly and the adapter reads it when it arrives.
                                BookmarkManager.editBookmark(this, getContentResolver(),
                                        row.getLong("id"), url, title, row.getLong("parent_id", mParentId));
                            }
                        }
                    }
                }
                break;
            // A child page finished with OK because a URL was chosen; this page passes the OK on
            // and closes, unwinding the folder stack.
            case BOOKMARKS_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                break;
        }
    }

    /**
     * Returns null until the background task has delivered the adapter.
     */
    public Bundle getRow(int position) {
        return mBookmarksAdapter == null ? null : mBookmarksAdapter.getRow(position);
    }

    /**
     * Setting the adapter again after refreshing makes the list rebuild its rows.
     */
    private void refreshList() {
        if (mBookmarksAdapter != null) {
            mBookmarksAdapter.refreshList();
            mVerticalList.setAdapter(mBookmarksAdapter);
        }
    }
    
    /**
     * Returns false before the adapter exists, so a click in that window would be treated as a
     * bookmark rather than a folder.
     */
    private boolean getIsFolder(int position) {
        return mBookmarksAdapter == null ? false :
            mBookmarksAdapter.getIsFolder(position);
    }

    /**
     * Returns 0 before the adapter exists.
     */
    private long getId(int position) {
        return mBookmarksAdapter == null ? 0 :
            mBookmarksAdapter.getId(position);
    }

    /**
     * Created during construction on the main thread, so its messages run on the UI thread; only
     * ADAPTER_CREATED is handled.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case ADAPTER_CREATED: {
                    mBookmarksAdapter = (BrowserBookmarksEditAdapter) msg.obj;
                    if(mVerticalList != null) {
                        // The list can be missing only if switchViewMode never built it.
                        mVerticalList.setAdapter(mBookmarksAdapter);
                    }
                    break;
                }
                default: break;
            }
        }
    };
    /**
     * Only needs to be distinct among the messages sent to mHandler.
     */
    private static final int ADAPTER_CREATED = 1001;

    public String getUrl(int position) {
        return mBookmarksAdapter == null ? null :
            mBookmarksAdapter.getUrl(position);
    }
    
    public Bitmap getFavicon(int position) {
        return mBookmarksAdapter == null ? null :
            mBookmarksAdapter.getFavicon(position);
    }
    
    public String getBookmarkTitle(int position) {
        return mBookmarksAdapter == null ? null :
            mBookmarksAdapter.getTitle(position);
    }
    
    /**
     * In edit mode the id of the clicked view decides the action: the title edits the row, the
     * delete button asks to delete it, and any other view is ignored. In normal mode a folder
     * opens and anything else returns its URL.
     */
    private AdapterView.OnItemClickListener mListener = 
        new AdapterView.OnItemClickListener() {
        @SuppressWarnings("rawtypes")
        public void onItemClick(AdapterView parent, View v,
                int position, long id) {
            if (mVerticalList.isEditMode()) {
                switch(v.getId()) {
                    case R.id.title:        editBookmark(position);         break;
                    case R.id.deleteButton:
                        displayRemoveBookmarkDialog(position);
                        break;
                }
            } else { // normal mode
                if(mCanceled)
                    Log.e(LOGTAG,"item clicked when dismissing");
                else if(getIsFolder(position)) {
                    openFolder(position);
                } else {
                    loadUrl(position);
                }
            }
        }
    };

    /**
     * The "%s" in the warning text is replaced by the row title. Deletion happens only on OK,
     * using the position captured when the dialog was built.
     */
    private void displayRemoveBookmarkDialog(final int deletePos) {
        boolean isFolder = mBookmarksAdapter.getIsFolder(deletePos);
        new AlertDialog.Builder(this)
        .setTitle(isFolder ? R.string.delete_folder : R.string.delete_bookmark)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(
                getText(isFolder ? R.string.delete_folder_warning :
                    R.string.delete_bookmark_warning).toString()
                    .replace("%s", getBookmarkTitle(deletePos)))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteBookmark(deletePos);
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    }

    /**
     * The flag is stored in the private "import_bookmarks" preferences.
     */
    private void firstTimeImportBookmark(){
        SharedPreferences pref =
                getSharedPreferences("import_bookmarks",MODE_PRIVATE);
        boolean firstTime = pref.getBoolean("first",true);
        if(firstTime){
            new AlertDialog.Builder(this)
            .setTitle(R.string.import_bookmarks)
            .setIcon(android.R.drawable.ic_input_add)
            .setMessage(R.string.import_bookmarks_question)
            .setPositiveButton(android.R.string.ok, new
                    DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Bookmarks.importBookmarks(getContentResolver(),
                            BrowserBookmarksPage.this, true);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
            // The flag is cleared as soon as the dialog is shown, whatever the user answers, so
            // the prompt appears only on the first visit.
            SharedPreferences.Editor e = pref.edit();
            e.putBoolean("first", false);
            e.commit();
        }
    }
    
    private void displayImportBookmarksDialog() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.import_bookmarks)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(getText(R.string.import_bookmarks_question))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Bookmarks.importBookmarks(getContentResolver(), BrowserBookmarksPage.this);
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    }

    /**
     * Before the adapter exists the call does nothing.
     */
    public void deleteBookmark(int position) {
        if (mBookmarksAdapter != null) {
            mBookmarksAdapter.deleteRow(position);
        }
    }


    @Override
    public void onBackPressed() {
        // Back first leaves edit mode. Only a second press navigates away.
        if(mVerticalList.isEditMode()) {
            toggleEditMode();
        } else {
            if (getParent() != null) {
                // The host is told about the cancel before the default back handling finishes this
                // page; mCanceled then blocks late item clicks.
                setResultToParent(RESULT_CANCELED, null);
                mCanceled = true;
            }
            super.onBackPressed();
        }
    }

    /**
     * Casts the stored host, so mParentActivity must already hold a
     * CombinedBookmarkHistoryActivity recorded by some instance's onCreate.
     */
    private void setResultToParent(int resultCode, Intent data) {
        ((CombinedBookmarkHistoryActivity)mParentActivity).setResultFromChild(
            resultCode, data);
    }
}
