/*
 * Shows one folder of a bookmark tree kept in a local database that mirrors an encrypted server
 * collection, and lets the user browse, open, add, edit, delete, reorder and sync its entries.
 * Each folder level is a new instance of this activity, started for a result with the folder id
 * and name as extras. Choosing a bookmark passes its URL up to the hosting
 * CombinedBookmarkHistoryActivity, and each instance in the chain then finishes in turn. Edits go
 * through OBHelper with the shared OnlineBookmarkSerializer and are then re-read into mCursor, the
 * one cursor the adapter shows. BookmarkSyncTask pushes local changes, downloads and decrypts the
 * full collection, and writes it in a database transaction, while the onResume handler waits for
 * that lock before querying.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.OBBookmark;
import jp.co.calbenia.android.ilunascape.bookmark.OBHelper;
import jp.co.calbenia.android.ilunascape.bookmark.OnlineBookmarkDBManager;
import jp.co.calbenia.android.ilunascape.bookmark.OnlineBookmarkSerializer;
import jp.co.calbenia.android.ilunascape.bookmark.OnlineCredentials;
import jp.co.calbenia.android.ilunascape.util.BackupUtil;
import jp.co.calbenia.android.ilunascape.util.ConnectivityUtils;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

import org.emergent.android.weave.client.Base32;
import org.emergent.android.weave.client.BulkKeyCouplet;
import org.emergent.android.weave.client.UserWeave;
import org.emergent.android.weave.client.WeaveAccountInfo;
import org.emergent.android.weave.client.WeaveBasicObject;
import org.emergent.android.weave.client.WeaveException;
import org.emergent.android.weave.client.WeaveFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.gecko.sync.setup.activities.SetupSyncActivity;

/**
 * Online bookmark list activity, synced through Weave.
 */
public class OnlineBookmark extends Activity {
    /**
     * Request code for SetupSyncActivity; onActivityResult checks for it after its switch and
     * opens a credentials dialog pre-filled from that activity's extras.
     */
    public static final int REQUEST_CODE_PRESET_CATEGORY_INFO = 11;
    /**
     * Intent extra keys for the folder a new instance shows and its title; when the id extra is
     * absent, onCreate falls back to the folder id "menu".
     */
    private static final String PARENT_ID = "parant_id";
    private static final String PARENT_NAME = "parant_name";
    private static final boolean ENABLE_DEBUG_ACCOUNT = true;
    /**
     * Filled positionally by String.format with the sync key, password, user name and server, in
     * that order, each quoted by JSONObject.quote.
     */
    public static final String WEAVE_AUTH_TOKEN_SCHEME =
            "{\"secret\":%s,\"password\":%s,\"username\":%s,\"server\":%s}";
    public static final String WEAVE_DEFAULT_SERVER =
            "https://auth.services.mozilla.com/";
    /**
     * Opened in onResume; its db field is also used directly for lock checks and for the
     * transactions in BookmarkSyncTask.
     */
    OnlineBookmarkDBManager dbManager;
    AlertDialog dialog;
    /**
     * Static, so it is shared by every instance of this activity; it is only overwritten when
     * getParent() is non-null, so a subfolder instance without a parent keeps the value stored by
     * an earlier one and can still hand URLs up.
     */
    private static Activity mParentActivity;
    private LinearLayout onlineLoginContainer;
    private OnlineBookmarkAdapter mAdapter;
    /**
     * The single cursor behind mAdapter; updateCursor closes and replaces it, and getItem and
     * arrangeOrder read it directly, so each replacement must be followed by
     * mAdapter.changeCursor(mCursor).
     */
    private Cursor mCursor;
    private TouchListView mListView;
    private OnlineBookmarkSerializer mSerializer;
    private String mFolder;
    private String mFolderName;
    /**
     * Belongs to the most recent add or edit dialog; onActivityResult request 0 writes the chosen
     * folder's title onto it.
     */
    private Button mFolderButton;
    /**
     * True only when the launching intent has both "url" and "title" extras; it enables the
     * add-bookmark menu item, whose dialog is pre-filled from those same extras.
     */
    private boolean mHasCurrentPage;
    private BookmarkSyncTask mSyncTask;
    private LinearLayout progressBar;
    /**
     * Rebuilt in every onResume; only message code 2 is used, and onPause removes pending ones.
     */
    Handler handler;
    private BackupUtil mBackupUtil;
    private EditText addTitle;
    private EditText addUri;
    /**
     * Target folder picked in the edit dialog; reset to null each time a dialog opens, so a value
     * only comes from a pick made in the current dialog.
     */
    private String newParentId;
    private String newParentName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock orientation if set in preferences
        if (PreferenceValueUtils.getPreferenceValueHolder(this).isLockRotation()) {
            ActivityUtils.lockScreenOrientation(this);
        }

        setContentView(R.layout.onlinebookmark);

        mSerializer = new OnlineBookmarkSerializer(this);
        mBackupUtil = new BackupUtil(this);

        Activity parent = getParent();
        // Only overwrite the shared parent when this instance has one.
        if(parent != null) mParentActivity = parent;

        progressBar = (LinearLayout) findViewById(R.id.onlineProgressBar);

        // The root folder id is "menu" when no parent extra was passed.
        String folder = getIntent().getStringExtra(PARENT_ID);
        if (folder == null) {
            folder = "menu";
        }
        mFolder = folder;
        mFolderName = getIntent().getStringExtra(PARENT_NAME);
        setTitle(mFolderName);

        dbManager = new OnlineBookmarkDBManager(this);

        mHasCurrentPage = getIntent().getStringExtra("url") != null && getIntent().getStringExtra("title") != null;

        // mCursor is still null here; the first real cursor arrives when the handler posted in
        // onResume runs.
        mAdapter = new OnlineBookmarkAdapter(this, mCursor);

        mListView = (TouchListView) findViewById(R.id.onlinebookmarkList);
        mListView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
        // In edit mode getView registers the title and the delete button with the list as click
        // listeners, so view.getId() tells which of them was tapped; outside edit mode the whole
        // row is clicked.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (mListView.isEditMode()) {
                    switch (view.getId()) {
                        case R.id.title:
                            Bundle bundle = (Bundle)mAdapter.getItem(pos);
                            addBookmarkDialog(bundle.getBoolean("isFolder"), bundle, null);
                            break;
                        case R.id.deleteButton:
                            bundle = (Bundle)mAdapter.getItem(pos);
                            deleteDialog(bundle);
                            break;
                    }
                } else {
                    Bundle bundle = (Bundle) mAdapter.getItem(pos);
                    if (bundle.getBoolean("isFolder")) {
                        //Navigate to sub folder
                        Intent i = new Intent(OnlineBookmark.this, OnlineBookmark.class);
                        i.putExtras(getIntent().getExtras());
                        i.putExtra(PARENT_ID, bundle.getString("id"));
                        i.putExtra(PARENT_NAME, bundle.getString("title"));
                        startActivityForResult(i, 100);
                    } else {
                        //Show url in this browser
                        loadUrl(bundle.getString("url"));
                    }
                }
            }
        });
        // Long press always opens the delete dialog, in both modes; returning false leaves the
        // event unconsumed.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                Bundle bundle = (Bundle) mAdapter.getItem(pos);
                deleteDialog(bundle);
                return false;
            }
        });
        // After a drag, arrangeOrder stores the new position, then the folder is re-queried so the
        // list shows the saved order.
        mListView.setDropListener(new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                mAdapter.arrangeOrder(from, to);
                updateCursor(mFolder);
                mAdapter.changeCursor(mCursor);
            }
        });
        mListView.setAdapter(mAdapter);
        onlineLoginContainer = (LinearLayout)findViewById(R.id.onlineLoginContainer);
        // A null stored token means no login yet, so the login panel is shown over the list.
        String authToken = OnlineCredentials.loadToken(getApplicationContext());
        // Show login screen if not logged in
        if (authToken == null) {
            onlineLoginContainer.setVisibility(View.VISIBLE);
        }
        Button onlineLogin = (Button)findViewById(R.id.onlineLoginButton);
        onlineLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLogin();
            }
        });
        Button onlineHelp = (Button)findViewById(R.id.onlineHelpButton);
        onlineHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help page goes through loadUrl, so it is handed to the parent and this
                // activity finishes.
                loadUrl(getResources().getString(R.string.onlinebookmark_help_url));
            }
        });
    }

    @Override
    protected void onPause() {
        // Drop any pending poll so the handler does not query after the cursor below is closed.
        handler.removeMessages(2);
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The database is opened on each resume, before the handler's first query needs it.
        dbManager.open();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // While another thread holds the database lock (for example the sync transaction),
                // show the progress bar and poll again every 100 ms; a one-second transaction
                // gives about ten retries before the folder is loaded.
                if (dbManager.db.isDbLockedByOtherThreads()) {
                    progressBar.setVisibility(View.VISIBLE);
                    Message msg2 = new Message();
                    msg2.what = 2;
                    handler.sendMessageDelayed(msg2, 100);
                } else {
                    updateCursor(mFolder);
                    mAdapter.changeCursor(mCursor);
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        // The first poll is sent right away, so an unlocked database loads the folder without
        // delay.
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back leaves edit mode and stores the current row order through
        // OBHelper.changeFolderSort instead of closing the activity.
        if (mListView.isEditMode()) {
            OBBookmark folder = dbManager.getFolderWithoutChildren(mFolder);
            OBHelper.changeFolderSort(mCursor, folder,
                    getApplicationContext(), mSerializer);
            mListView.setEditMode(false);
            mAdapter.changeCursor(mCursor);
            mAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * setupSync is true, so this launches SetupSyncActivity for REQUEST_CODE_PRESET_CATEGORY_INFO
     * and the credentials dialog is built later in onActivityResult.
     */
    public void openAuthDialog(Context context) {
        boolean setupSync = true;
        if(setupSync) {
            Intent intent = new Intent(context, SetupSyncActivity.class);
            intent.putExtra("isSetup", false);
            startActivityForResult(intent, REQUEST_CODE_PRESET_CATEGORY_INFO);
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.onlinebookmark_auth_dialog, null);
            final EditText idText = (EditText)view.findViewById(R.id.onlineIdText);
            final EditText passText = (EditText)view.findViewById(R.id.onlinePasswordText);
            final EditText keyText = (EditText)view.findViewById(R.id.onlineKeyText);
            new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.online_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String userName = idText.getText().toString();
                        String password = passText.getText().toString();
                        String key = keyText.getText().toString();
                        doSync(String.format(WEAVE_AUTH_TOKEN_SCHEME, JSONObject.quote(key), JSONObject.quote(password),
                                JSONObject.quote(userName), JSONObject.quote(getString(R.string.weave_server))));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
        }
    }
    /**
     * Builds one dialog for four cases chosen by isFolder and edit mode: new folder, new bookmark,
     * edit folder, edit bookmark. In edit mode data is the row bundle from getItem and the folder
     * picker is shown; otherwise data is the launching intent's extras, so a new bookmark starts
     * with the current page's title and url while a new folder starts empty.
     */
    private void addBookmarkDialog(final boolean isFolder, Bundle bundle, Bundle moveFolder) {
        View view = LayoutInflater.from(this).inflate(R.layout.online_add_bookmark, null);
        addTitle = (EditText)view.findViewById(R.id.online_title);
        addUri = (EditText)view.findViewById(R.id.online_address);
        LinearLayout folderContainer = (LinearLayout)view.findViewById(R.id.online_folderContainer);
        LinearLayout uriContainer = (LinearLayout)view.findViewById(R.id.online_urlContainer);
        mFolderButton = (Button)view.findViewById(R.id.folderButton);

        // Clear any folder chosen in an earlier dialog.
        newParentId = null;
        newParentName = null;
        Bundle data;
        if (mListView.isEditMode()) {
            data = bundle;
            final String mid = data.getString("id");
            folderContainer.setVisibility(View.VISIBLE);
            // Opens SelectOnlineFolderPage with request code 0, passing the edited item's id;
            // onActivityResult case 0 stores the picked folder.
            mFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(OnlineBookmark.this, SelectOnlineFolderPage.class);
                    i.putExtra("id", mid);
                    startActivityForResult(i, 0);
                }
            });
        } else {
            folderContainer.setVisibility(View.GONE);
            data = getIntent().getExtras();
        }
        if (isFolder) {
            uriContainer.setVisibility(View.GONE);
            if (mListView.isEditMode()) {
                addTitle.setText(data.getString("title"));
            }
        } else {
            addTitle.setText(data.getString("title"));
            addUri.setText(data.getString("url"));
        }
        // Only the edit branches below use this id; in add mode it comes from the intent extras.
        final String id = data.getString("id");
        dialog = new AlertDialog.Builder(this)
            .setView(view)
            .setIcon(android.R.drawable.ic_input_add)
            .setTitle(isFolder ? (mListView.isEditMode() ? R.string.edit_folder : R.string.new_folder) : (mListView.isEditMode() ? R.string.edit_bookmark :  R.string.add_bookmark))
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                // The fields are read when Save is clicked; the four branches mirror the dialog
                // title, and add modes place the item in this activity's folder.
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (isFolder) {
                        if (mListView.isEditMode()) {
                            OBHelper.editFolder(id, addTitle.getText()
                                    .toString(), newParentId, newParentName,
                                    getApplicationContext(), mSerializer);
                        } else {
                            OBHelper.addFolder(addTitle.getText().toString(), mFolder,
                                    mFolderName, getApplicationContext(), mSerializer);
                        }
                    } else {
                        if (mListView.isEditMode()) {
                            OBHelper.editBookmark(id, addUri.getText().toString(),
                                    addTitle.getText().toString(), newParentId,
                                    newParentName, getApplicationContext(), mSerializer);
                        } else {
                            OBHelper.addNewBookmark(addTitle.getText().toString(),
                                    addUri.getText().toString(), mFolder, mFolderName,
                                    getApplicationContext(), mSerializer);
                        }
                    }
                    // Re-query so the list shows the change just written.
                    updateCursor(mFolder);
                    mAdapter.changeCursor(mCursor);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create();
        dialog.show();
    }
    /**
     * The string id is passed to OBHelper and the numeric _id row key to dbManager, so both come
     * from the bundle built by getItem.
     */
    private void deleteDialog(Bundle bundle) {
        final boolean isFolder = bundle.getBoolean("isFolder");
        final String id = bundle.getString("id");
        final long _id = bundle.getLong("_id");
        final String bookmarkTitle = bundle.getString("title");
        // The warning text's literal "%s" is replaced with the title by plain string replacement,
        // not String.format.
        new AlertDialog.Builder(this)
        .setTitle(isFolder ? R.string.delete_folder : R.string.delete_bookmark)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(getText(isFolder ? R.string.delete_folder_warning : R.string.delete_bookmark_warning)
                .toString().replace("%s", bookmarkTitle))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The item is handed to OBHelper first, then its local row is deleted and
                        // the folder is re-read.
                        OBHelper.delete(id, getApplicationContext(), mSerializer);
                        dbManager.deleteRow(_id);
                        updateCursor(mFolder);
                        mAdapter.changeCursor(mCursor);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
            }).create().show();
    }
    /**
     * Token is the JSON string built from WEAVE_AUTH_TOKEN_SCHEME; with no network a toast is
     * shown and nothing runs, and a null token silently does nothing.
     */
    private void doSync(final String token) {
        if(ConnectivityUtils.isNotConnected(this)) {
            Toast.makeText(this, R.string.internet_connectivity_problem, Toast.LENGTH_SHORT).show();
            return;
        }
        if(token != null) {
            // An AsyncTask can be executed only once, so each sync creates a new task.
            mSyncTask = new BookmarkSyncTask(this);
            mSyncTask.execute(new String[] { token });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onlinebookmark, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from the stored token on each preparation; logged out, only the
        // login item (titled login) and items not listed keep their state.
        String authToken = OnlineCredentials.loadToken(getApplicationContext());
        if (authToken == null) {
            for (int i = 0; i < menu.size(); i++) {
                switch (menu.getItem(i).getItemId()) {
                case R.id.onlineMenuLogin:
                    menu.getItem(i).setTitle(R.string.online_menu_login);
                    break;
                case R.id.onlineMenuRefresh:
                    menu.getItem(i).setEnabled(false);
                    break;
                case R.id.onlineAddBookmark:
                    menu.getItem(i).setEnabled(false);
                    break;
                case R.id.onlineAddFolder:
                    menu.getItem(i).setEnabled(false);
                    break;
                case R.id.onlineEdit:
                    menu.getItem(i).setEnabled(false);
                    break;
                }
            }
        } else {
            // Logged in, the login item becomes logout; login, refresh, add bookmark and add
            // folder are disabled in edit mode, adding a bookmark also needs a current page, and
            // every other item is enabled.
            for (int i = 0; i < menu.size(); i++) {
                switch (menu.getItem(i).getItemId()) {
                    case R.id.onlineMenuLogin:
                        menu.getItem(i).setTitle(R.string.online_menu_logout);
                        menu.getItem(i).setEnabled(!mListView.isEditMode());
                        break;
                    case R.id.onlineMenuRefresh:
                        menu.getItem(i).setEnabled(!mListView.isEditMode());
                        break;
                    case R.id.onlineAddBookmark:
                        menu.getItem(i).setEnabled(!mListView.isEditMode() && mHasCurrentPage);
                        break;
                    case R.id.onlineAddFolder:
                        menu.getItem(i).setEnabled(!mListView.isEditMode());
                        break;
                    default:
                        menu.getItem(i).setEnabled(true);
                        break;
                }
            }
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.onlineMenuLogin:
                toggleLogin();
                break;
            case R.id.onlineMenuRefresh:
                doSync(OnlineCredentials.loadToken(getApplicationContext()));
                break;
            case R.id.onlineMenuHelp:
                loadUrl(getResources().getString(R.string.onlinebookmark_help_url));
                break;
            case R.id.onlineAddBookmark:
                addBookmarkDialog(false, null, null);
                break;
            case R.id.onlineAddFolder:
                addBookmarkDialog(true, null, null);
                break;
            case R.id.onlineEdit:
                // The edit item toggles edit mode: leaving it stores the row order, but only when
                // the folder record has a non-empty id; entering it lets dbManager.editMode derive
                // the edit-mode cursor from the current one.
                if (mListView.isEditMode()) {
                    mListView.setEditMode(false);
                    OBBookmark folder = dbManager.getFolderWithoutChildren(mFolder);
                    if (!TextUtils.isEmpty(folder.id)) {
                        OBHelper.changeFolderSort(mCursor, folder,
                                getApplicationContext(), mSerializer);
                    }
                } else {
                    mListView.setEditMode(true);
                    mCursor = dbManager.editMode(mCursor, mFolder);
                }
                // Swap and refresh so getView redraws each row with or without grabber and delete
                // button.
                mAdapter.changeCursor(mCursor);
                mAdapter.notifyDataSetChanged();
                break;
        }
        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }
    /**
     * The stored token decides between login and the logout confirmation.
     */
    private void toggleLogin() {
        String authToken = OnlineCredentials.loadToken(getApplicationContext());
        if (authToken == null) {
            openAuthDialog(OnlineBookmark.this);
        } else {
            new AlertDialog.Builder(this)
            .setTitle(R.string.online_alert_logout_title)
            .setMessage(R.string.online_alert_logout_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Logout deletes the local bookmark rows and the token, then reloads the now
                    // empty folder and shows the login panel; the storage server and crypto keys
                    // saved by a sync stay in OnlineCredentials and are reused by the next sync.
                    dbManager.deleteDatabase();
                    OnlineCredentials.removeToken(getApplicationContext());
                    updateCursor(mFolder);
                    mAdapter.changeCursor(mCursor);
                    onlineLoginContainer.setVisibility(View.VISIBLE);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setCancelable(true)
            .create()
            .show();
        }
    }
    /**
     * The old cursor is closed before it is replaced, so only one is open at a time.
     */
    private void updateCursor(String parent) {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mCursor = dbManager.getSortedBookmarks(parent);
    }
    /**
     * The URL travels as the intent's action; after handing it to the parent this instance returns
     * RESULT_OK, so each opener's case 100 finishes it in turn up to the root.
     */
    private void loadUrl(String url) {
        Intent intent = new Intent().setAction(url);
        setResultToParent(RESULT_OK, intent);
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Requires the stored parent to be a CombinedBookmarkHistoryActivity; it receives the result
     * directly rather than through setResult.
     */
    private void setResultToParent(int resultCode, Intent data) {
        ((CombinedBookmarkHistoryActivity)mParentActivity).setResultFromChild(resultCode, data);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Folder picked in the edit dialog: it is kept for Save and shown on the folder
                // button.
                if (resultCode == Activity.RESULT_OK){
                    Bundle bundle = data.getExtras();
                    newParentName = bundle.getString("title");
                    newParentId = bundle.getString("id");
                    mFolderButton.setText(newParentName);
                }
                break;
            case 100:
                // A child folder opened a URL, so this level closes as well.
                if(resultCode == RESULT_OK){
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
        // Handled after the switch because 11 has no case there; the returned account name,
        // password and sync key pre-fill the credentials dialog.
        if (requestCode == REQUEST_CODE_PRESET_CATEGORY_INFO && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra("fireFoxSyncAccountName");
            String password = data.getStringExtra("fireFoxSyncPassword");
            String syncKey = data.getStringExtra("fireFoxSyncSyncKey");
            View view = LayoutInflater.from(this).inflate(R.layout.onlinebookmark_auth_dialog, null);
            final EditText idText = (EditText)view.findViewById(R.id.onlineIdText);
            final EditText passText = (EditText)view.findViewById(R.id.onlinePasswordText);
            final EditText keyText = (EditText)view.findViewById(R.id.onlineKeyText);
            idText.setText(accountName);
            passText.setText(password);
            keyText.setText(syncKey);
            new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.online_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String userName = idText.getText().toString();
                        String password = passText.getText().toString();
                        String key = keyText.getText().toString();
                        // The server part comes from the weave_server resource, not from
                        // WEAVE_DEFAULT_SERVER.
                        doSync(String.format(WEAVE_AUTH_TOKEN_SCHEME, JSONObject.quote(key), JSONObject.quote(password),
                                JSONObject.quote(userName), JSONObject.quote(getString(R.string.weave_server))));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * Runs one sync for the token given to execute; the background step sets message on failure,
     * and onPostExecute shows it or, on success, saves the token and reloads the list.
     */
    class BookmarkSyncTask extends AsyncTask<String, Integer, Boolean> {
        private boolean mCancel;
        private Context mContext;
        private WeaveFactory mWeaveFactory;
        private ProgressDialog mProgress;
        private String message;
        private String mToken;

        private static final String WEAVE_HEADER_TYPE = "type";
        private static final String WEAVE_FOLDER_KEY = "folder";
        private static final String WEAVE_BOOKMARK_KEY = "bookmark";
        private static final String WEAVE_PATH = "/storage/bookmarks";

        public BookmarkSyncTask(Context c) {
            mContext = c;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress max starts at 1 and is reset to the number of downloaded items in
            // getBookmarks.
            mProgress = new ProgressDialog(mContext);
            mProgress.setMessage(mContext.getString(R.string.online_connecting));
            mProgress.setIndeterminate(false);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMax(1);
            mProgress.incrementProgressBy(0);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not interrupt the background thread; the download loop
                    // checks isCancelled() between items.
                    cancel(false);
                }
            });
            mProgress.show();
        }
        @Override
        protected Boolean doInBackground(String... params) {

            // Local changes are pushed first; a negative result only shows a toast, posted to the
            // UI thread because this runs in the background, and the download still goes ahead.
            int result = OBHelper.updateToServerData(mContext, mSerializer);
            if (result < 0) {
                OnlineBookmark.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.failed_sync, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Get authToken from params
            mToken = params[0];
            // The token is the JSON built from WEAVE_AUTH_TOKEN_SCHEME, parsed back into server,
            // user name, password and secret.
            WeaveAccountInfo accountInfo = WeaveAccountInfo.createWeaveAccountInfo(mToken);
            Boolean ret = false;
            // Syncing
            UserWeave userWeave = getWeaveFactory().createUserWeave(accountInfo.getServer(), accountInfo.getUsername(), accountInfo.getPassword());
            try {
                // The storage server is cached; only the first sync asks the server for the
                // cluster URI. The collection URL is the storage value plus "1.1/", the legal user
                // name and WEAVE_PATH, asking for full objects sorted by index.
                String storage = OnlineCredentials.loadStorageServer(getApplicationContext());
                if (storage == null) {
                    storage = userWeave.getClusterUri().toString();
                    OnlineCredentials.saveStorageServer(storage, getApplicationContext());
                }
                userWeave.setClusterUri(new URI(storage));
                URI uri = URI.create(storage + "1.1/" + userWeave.getLegalUsername() + WEAVE_PATH + "?full=1&sort=index");
                List<WeaveBasicObject> wboList = userWeave.getWboCollection(uri).getValue();

                // The token is only saved after a successful sync, so none stored means a first
                // download that inserts directly, while later syncs replace all local rows.
                if (OnlineCredentials.loadToken(getApplicationContext()) == null) {
                    getBookmarks(accountInfo, userWeave, wboList);
                } else {
                    updateBookmarks(accountInfo, userWeave, wboList);
                }

                ret = true;
            } catch (Exception e) {
                // Format error message
                if (e.getMessage() == null) {
                    // getBookmarks rewraps every exception with the same message, so these
                    // substring tests still match after wrapping; messages are mapped in this
                    // order and the first match wins.
                    message = getString(R.string.unknown_error) + ": " + e;
                } else if (e.getMessage().contains("refused")) {
                    message = getString(R.string.internet_connectivity_problem);
                } else if (e.getMessage().contains("Not Found")) {
                    message = getString(R.string.wrong_username);
                } else if (e.getMessage().contains("Unauthorized")) {
                    message = getString(R.string.wrong_password);
                } else if (e.getMessage().contains("mac failed")) {
                    message = getString(R.string.wrong_sync_key);
                } else {
                    message = getString(R.string.unknown_error) + ": " + e.getMessage();
                }
            }
            return ret;
        }
        /**
         * Created lazily, once per task.
         */
        private WeaveFactory getWeaveFactory() {
            if (mWeaveFactory == null) {
                mWeaveFactory = new WeaveFactory(true);
            }
            return mWeaveFactory;
        }
        /**
         * Decrypts and stores every downloaded object in one transaction, with progress set to the
         * object count. Crypto keys come from OnlineCredentials, or from the server when either
         * cached string is null, and are then cached. Only payloads whose "type" is bookmark or
         * folder are stored, with the object's modified time; others still count for progress. Any
         * exception is rethrown as WeaveException with the same message, and endTransaction then
         * discards the inserts.
         */
        private void getBookmarks(WeaveAccountInfo accountInfo, UserWeave userWeave, List<WeaveBasicObject> wboList) throws WeaveException, JSONException, IOException, GeneralSecurityException, NullPointerException {
            JSONObject decryptedPayload;
            int count = wboList.size();
            mProgress.setMax(count);
            int i = 0;
            dbManager.db.beginTransaction();
            try {
                byte[] syncKey = Base32.decodeModified(accountInfo.getSecretAsString());
                String[] keysString = OnlineCredentials.loadCryptoKeys(getApplicationContext());
                if (keysString[0] == null || keysString[1] == null) {
                    keysString = userWeave.getKeysAsStringsFromServer(syncKey);
                    OnlineCredentials.saveCryptoKeys(keysString, getApplicationContext());
                }
                BulkKeyCouplet keys = userWeave.getKeysFromString(keysString[0], keysString[1]);
                for (WeaveBasicObject wbo : wboList) {
                    decryptedPayload = wbo.myGetEncryptedPayload(userWeave, keys);
                    i++;
                    if (decryptedPayload.has(WEAVE_HEADER_TYPE)) {
                        OBBookmark b = new OBBookmark();
                        if (decryptedPayload.getString(WEAVE_HEADER_TYPE).equals(WEAVE_BOOKMARK_KEY)) {
                            b.createFromJSON(decryptedPayload, Double.valueOf(wbo.getModified()));
                            dbManager.insertBookmark(b);
                        } else if (decryptedPayload.getString(WEAVE_HEADER_TYPE).equals(WEAVE_FOLDER_KEY)) {
                            b.createFromJSON(decryptedPayload, Double.valueOf(wbo.getModified()));
                            dbManager.insertFolder(b);
                        }
                    }
                    publishProgress(i, count);
                    // Cancelling stops the loop after the current item, and the transaction is
                    // still marked successful, so the items read so far are kept.
                    if (mCancel || isCancelled()) { break; }
                }
                dbManager.db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new WeaveException(e.getMessage());
            } finally {
                dbManager.db.endTransaction();
            }
        }
        /**
         * getBookmarks opens its own transaction inside this one; SQLite on Android commits only
         * when the outer one ends with every nested one marked successful.
         */
        private void updateBookmarks(WeaveAccountInfo accountInfo, UserWeave userWeave, List<WeaveBasicObject> wboList) throws WeaveException, JSONException, IOException, GeneralSecurityException {
            // A refresh is a full replace: every local row is deleted before the server list is
            // inserted again, in one transaction, so a failed decryption keeps the old rows.
            dbManager.db.beginTransaction();
            try {
                dbManager.deleteDatabase();
                getBookmarks(accountInfo, userWeave, wboList);
                dbManager.db.setTransactionSuccessful();
            } finally {
                dbManager.db.endTransaction();
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values are (items done, total); the maximum was already set in getBookmarks.
            mProgress.setProgress(values[0]);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the stored token is removed unless the message starts with "Internet", so
            // a connectivity failure does not log the user out.
            mProgress.dismiss();
            if (!success) {
                // Show error message
                if (!message.startsWith("Internet")) {
                    OnlineCredentials.removeToken(getApplicationContext());
                }
                new AlertDialog.Builder(mContext).setMessage(message).setPositiveButton(R.string.ok, null).create().show();
            } else {
                // Success hides the login panel and saves the token, so the next sync takes the
                // replace path, then the current folder is reloaded.
                onlineLoginContainer.setVisibility(View.GONE);
                Logger.v("Successed to sync");
                // Successed to sync
                OnlineCredentials.saveToken(mToken, getApplicationContext());
                updateCursor(mFolder);
                mAdapter.changeCursor(mCursor);
            }
        }
        @Override
        protected void onCancelled() {
            // Read by the download loop together with isCancelled().
            mCancel = true;
        }

    }

    /**
     * Column names of the bookmark cursor; IS_FOLDER holds 1 for folders, and BMK_URI is exposed
     * as "url" in getItem's bundle.
     */
    class OnlineBookmarkAdapter extends CursorAdapter {
        private static final String TITLE = "title";
        private static final String ID = "id";
        private static final String BMK_URI = "bmkUri";
        private static final String _ID = "_id";
        private static final String IS_FOLDER = "isFolder";
        public OnlineBookmarkAdapter(Context context, Cursor c) {
            super(context, c);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView)view.findViewById(R.id.title);
            tv.setText(cursor.getString(cursor.getColumnIndex(TITLE)));
            ImageView img = (ImageView)view.findViewById(R.id.favicon);
            // If is folder
            if (cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) == 1) {
                img.setImageResource(R.drawable.app_folder);
            } else {
                img.setImageResource(R.drawable.app_web_browser_sm);
            }
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflate online bookmark item default view
            return ((Activity)context).getLayoutInflater().inflate(R.layout.online_bookmark_item, parent, false);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Set custom view settings
            View view = super.getView(position, convertView, parent);
            TextView title = (TextView)view.findViewById(R.id.title);
            ImageView grabber = (ImageView)view.findViewById(R.id.grabber);
            Button deleteButton = (Button)view.findViewById(R.id.deleteButton);
            // In edit mode the grabber and delete button appear, and the title and delete button
            // carry the position as tag and report clicks to the list while the row itself ignores
            // clicks; otherwise those are hidden and the whole row is clickable with its position
            // as tag.
            if (mListView.isEditMode()) {
                // Convert to edit mode
                grabber.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setClickable(true);
                deleteButton.setTag(position);
                deleteButton.setOnClickListener((TouchListView) parent);
                title.setClickable(true);
                title.setTag(position);
                title.setOnClickListener((TouchListView) parent);
                view.setClickable(false);
                view.setLongClickable(false);
            } else {
                deleteButton.setClickable(false);
                title.setClickable(false);
                deleteButton.setVisibility(View.GONE);
                grabber.setVisibility(View.GONE);
                // Set default view
                view.setClickable(true);
                view.setTag(position);
                view.setOnClickListener((TouchListView) parent);
                view.setLongClickable(true);
            }
            return view;
        }
        /**
         * super.getItem moves the adapter's cursor to the position; the bundle is then read from
         * mCursor, which is the same cursor as long as every changeCursor call passes mCursor.
         */
        @Override
        public Object getItem(int position) {
            super.getItem(position);
            Bundle bundle = new Bundle();
            bundle.putBoolean(
                    IS_FOLDER,
                    mCursor.getInt(mCursor.getColumnIndex(IS_FOLDER)) == 1);
            bundle.putString("url", mCursor.getString(mCursor
                    .getColumnIndex(BMK_URI)));
            bundle.putString(ID, mCursor.getString(mCursor
                    .getColumnIndex(ID)));
            bundle.putString(TITLE, mCursor.getString(mCursor
                    .getColumnIndex(TITLE)));
            bundle.putLong(_ID, mCursor.getLong(mCursor
                    .getColumnIndex(_ID)));
            return bundle;
        }
        /**
         * Out-of-range indexes or a drop onto the same row do nothing. The ids are read from
         * column index 1 at both positions, so dragging row 3 to row 0 passes row 3's value as
         * fromId and row 0's as toId.
         */
        public void arrangeOrder(int from, int to) {
            if (from < 0 || from >= getCount() || to < 0 || to >= getCount() || to == from) {
                return;
            }
            mCursor.moveToPosition(to);
            long toId = mCursor.getLong(1);
            mCursor.moveToPosition(from);
            long fromId = mCursor.getLong(1);
            dbManager.rearange(mCursor, fromId, toId);
        }
    }
}
