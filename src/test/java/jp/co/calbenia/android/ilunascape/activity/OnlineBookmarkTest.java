/*
 * Exercises the online bookmark screen against a local WeaveServer that holds sample records for a
 * sync account. setUp starts the server at the app's configured weave_server URL and stores the
 * samples; tearDown stops it and closes the bookmark database, so each test begins with a fresh
 * server. The tests go through the OnlineBookmarkSteps helpers to log in, tap dialog buttons and
 * wait for syncs. They then compare the screen's rows, the stored credentials, the local database
 * and the server's records. The last test runs a StartRun script from the main screen through the
 * bookmark picker.
 */
package jp.co.calbenia.android.ilunascape.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.OnlineBookmarkDBManager;
import jp.co.calbenia.android.ilunascape.bookmark.OnlineCredentials;
import jp.co.calbenia.android.ilunascape.host.OnlineBookmarkSteps;
import jp.co.calbenia.android.ilunascape.host.StartRun;
import jp.co.calbenia.android.ilunascape.host.SyncAccount;
import jp.co.calbenia.android.ilunascape.host.WeaveServer;
import jp.co.calbenia.android.ilunascape.view.TabLayout;

@RunWith(RobolectricTestRunner.class)
public class OnlineBookmarkTest {
    /**
     * The key in plain form; the first test also logs in with it written in display form.
     */
    private static final String KEY = "qwertyuiopasdfghjklzxcvbnm";
    private final Context context = RuntimeEnvironment.getApplication();
    private WeaveServer server;
    private SyncAccount account;

    @Before
    public void setUp() throws Exception {
        server = new WeaveServer(context.getString(R.string.weave_server));
        // The account's records are made with KEY, so only logins using that key can read them.
        account = new SyncAccount(server, "alice", "secret", KEY);
        account.putSampleBookmarks();
    }

    @After
    public void tearDown() {
        server.stop();
        new OnlineBookmarkDBManager(context).close();
    }

    /**
     * Titles in row order, as the screen lists them.
     */
    private static List<String> titles(OnlineBookmark screen) {
        List<String> titles = new ArrayList<>();
        for (Bundle row : OnlineBookmarkSteps.rows(screen)) titles.add(row.getString("title"));
        return titles;
    }

    @Test
    public void loginListsTheServersBookmarksAndLogoutForgetsThem() throws Exception {
        OnlineBookmark screen = Robolectric.buildActivity(OnlineBookmark.class).setup().get();
        // the sync key as Firefox shows it: dashes, 9 for o, 8 for l
        OnlineBookmarkSteps.login(screen, "alice", "secret", "q-werty-ui9pa-sdfgh-jk8zx-cvbnm");

        assertEquals(List.of("Reading", "Example"), titles(screen));
        // The first row, Reading, is a folder.
        assertTrue(OnlineBookmarkSteps.rows(screen).get(0).getBoolean("isFolder"));
        assertEquals(View.GONE, screen.findViewById(R.id.onlineLoginContainer).getVisibility());
        assertNotNull(OnlineCredentials.loadToken(context));
        // the server's modified times kept to the hundredth of a second
        OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
        double newest = 0;
        // Takes the latest modified time over every bookmark record on the server.
        for (String id : server.ids("alice", "bookmarks")) newest = Math.max(newest, server.record("alice", "bookmarks", id).getDouble("modified"));
        // The local timestamp must equal that newest value within 0.001.
        assertEquals(newest, db.getTimeStamp(), 0.001);
        assertEquals(server.record("alice", "bookmarks", "example").getDouble("modified"), db.getRowModified("example"), 0.001);

        // While logged in, the login menu item asks to log out, and the positive button confirms
        // it.
        shadowOf(screen).clickMenuItem(R.id.onlineMenuLogin);
        OnlineBookmarkSteps.click(DialogInterface.BUTTON_POSITIVE);
        assertNull(OnlineCredentials.loadToken(context));
        assertNull(OnlineCredentials.loadCryptoKeys(context)[0]);
        // Logging out also empties the local menu folder.
        assertEquals(0, new OnlineBookmarkDBManager(context).getSortedBookmarks("menu").getCount());

        // another account, whose password holds a quote and a backslash
        new SyncAccount(server, "bob", "p\"w\\1", KEY).putSampleBookmarks();
        OnlineBookmarkSteps.login(screen, "bob", "p\"w\\1", KEY);
        assertEquals(List.of("Reading", "Example"), titles(screen));
    }

    @Test
    public void aWrongSyncKeyOrAChangedRecordFailsTheHmacCheck() throws Exception {
        OnlineBookmark screen = Robolectric.buildActivity(OnlineBookmark.class).setup().get();
        // This key differs from KEY only in its last letter.
        OnlineBookmarkSteps.login(screen, "alice", "secret", "qwertyuiopasdfghjklzxcvbna");
        assertEquals(context.getString(R.string.wrong_sync_key), OnlineBookmarkSteps.message(ShadowDialog.getLatestDialog()));
        // A failed login stores no token.
        assertNull(OnlineCredentials.loadToken(context));

        // the right key, but a record whose ciphertext is not the one its HMAC was made over
        JSONObject wbo = server.record("alice", "bookmarks", "example");
        JSONObject payload = new JSONObject(wbo.getString("payload"));
        // The example record keeps its own HMAC but gets the ciphertext of the wiki record, so the
        // HMAC check fails even with the right key.
        payload.put("ciphertext", new JSONObject(server.record("alice", "bookmarks", "wiki").getString("payload")).getString("ciphertext"));
        server.store("alice", "bookmarks", wbo.put("payload", payload.toString()));
        // Dismisses the previous error dialog before the next attempt.
        OnlineBookmarkSteps.click(DialogInterface.BUTTON_POSITIVE);
        OnlineBookmarkSteps.login(screen, "alice", "secret", KEY);
        assertEquals(context.getString(R.string.wrong_sync_key), OnlineBookmarkSteps.message(ShadowDialog.getLatestDialog()));
        assertNull(OnlineCredentials.loadToken(context));
    }

    @Test
    public void anAddedBookmarkReachesTheServerAndADeletedOneIsMarkedDeletedThere() throws Exception {
        // The title and url extras give the page to add.
        Intent page = new Intent(context, OnlineBookmark.class).putExtra("title", "Calbenia").putExtra("url", "https://calbenia.example/");
        OnlineBookmark screen = Robolectric.buildActivity(OnlineBookmark.class, page).setup().get();
        OnlineBookmarkSteps.login(screen, "alice", "secret", KEY);

        shadowOf(screen).clickMenuItem(R.id.onlineAddBookmark);
        // The add dialog is confirmed; the new bookmark is only shown after the refresh and sync
        // below.
        OnlineBookmarkSteps.click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).clickMenuItem(R.id.onlineMenuRefresh);
        OnlineBookmarkSteps.waitForSync();
        assertEquals(List.of("Reading", "Example", "Calbenia"), titles(screen));
        // The new bookmark is the third row; its id finds the record on the server.
        String id = OnlineBookmarkSteps.rows(screen).get(2).getString("id");
        JSONObject onServer = account.get(id);
        assertEquals("https://calbenia.example/", onServer.getString("bmkUri"));
        // It is stored under the menu folder.
        assertEquals("menu", onServer.getString("parentid"));

        // edit mode: the row's delete button, confirmed; leaving edit mode and a refresh send it
        shadowOf(screen).clickMenuItem(R.id.onlineEdit);
        ListView list = screen.findViewById(R.id.onlinebookmarkList);
        // Runs the posted UI work, so the rows exist in edit mode with their delete buttons.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        list.getChildAt(2).findViewById(R.id.deleteButton).performClick();
        OnlineBookmarkSteps.click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).clickMenuItem(R.id.onlineEdit);
        shadowOf(screen).clickMenuItem(R.id.onlineMenuRefresh);
        OnlineBookmarkSteps.waitForSync();
        assertEquals(List.of("Reading", "Example"), titles(screen));
        // The server keeps the record, with deleted set to true.
        assertTrue(account.get(id).getBoolean("deleted"));
    }

    @Test
    public void aBookmarkPickedInThePickersOnlineTabOpensInTheMainScreen() throws Exception {
        // StartRun.steps runs the semicolon-separated steps and returns the main activity; tab 1
        // is the picker's online tab.
        ICalbeniaForAndroidActivity main = (ICalbeniaForAndroidActivity) StartRun.steps("screen open https://a.example/; "
                + "click Cancel; click Bookmarks; click Cancel; tab 1; onlinebookmark login alice secret " + KEY + "; click Example");
        TabLayout tabs = main.findViewById(R.id.mainTabLayout);
        assertEquals("http://example.com/", tabs.getActiveView().getWebView().getUrl());
    }
}
