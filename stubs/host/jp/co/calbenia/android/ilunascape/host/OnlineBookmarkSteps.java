/*
 * The static account set by 'server' is used by the later records and add steps, so 'server' must
 * come first. login and add drive the screen's dialogs through Robolectric shadows. Both then call
 * waitForSync, which polls every 10 ms until no progress dialog is showing or 20 s have passed.
 */
package jp.co.calbenia.android.ilunascape.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.mozilla.gecko.sync.setup.activities.SetupSyncActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;

/**
 * The start's online bookmark steps ("onlinebookmark ..." in StartRun), done as a user does them
 * on the running OnlineBookmark screen; the tests take the same ways.
 *   server USER PASSWORD SYNCKEY [TITLE URL ...]   the Weave stub server (at weave_server) holding
 *                                  that account with these bookmarks (else a few samples), encrypted
 *   records                        prints the account's bookmark records on the server, decrypted
 *   login USER PASSWORD SYNCKEY    login button, the sign-in form, Connect; prints the list
 *                                  or the message shown
 *   add TITLE URL                  with TITLE and URL as the page shown (the extras the
 *                                  bookmarks screen hands), menu Add bookmark, Save, Refresh;
 *                                  prints the list and the server's copy
 */
public final class OnlineBookmarkSteps {
  private static SyncAccount account;

  private OnlineBookmarkSteps() {
  }

  public static void run(String arg, Activity screen) throws Exception {
    String[] w = arg.split("\\s+");
    switch (w[0]) {
      case "server":
        account = new SyncAccount(new WeaveServer(RuntimeEnvironment.getApplication().getString(R.string.weave_server)), w[1], w[2], w[3]);
        if (w.length > 4) {
          account.putBookmarks(java.util.Arrays.copyOfRange(w, 4, w.length));
        } else {
          account.putSampleBookmarks();
        }
        System.out.println("weave server holds account " + w[1] + " with " + (w.length > 4 ? (w.length - 4) / 2 + 1 : 4) + " encrypted bookmark records");
        break;
      case "records":
        for (String id : new java.util.TreeSet<>(account.server.ids(account.user, "bookmarks"))) {
          System.out.println("on the server: " + account.get(id));
        }
        break;
      case "login":
        login(screen, w[1], w[2], w[3]);
        print(screen);
        break;
      case "add":
        screen.getIntent().putExtra("title", w[1]).putExtra("url", w[2]);
        shadowOf(screen).clickMenuItem(R.id.onlineAddBookmark);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).clickMenuItem(R.id.onlineMenuRefresh);
        waitForSync();
        print(screen);
        for (Bundle row : rows(screen)) {
          if (row.getString("title").equals(w[1])) System.out.println("on the server: " + account.get(row.getString("id")));
        }
        break;
      default:
        throw new IllegalArgumentException("unknown onlinebookmark step: " + arg);
    }
  }

  /** The login button, the sign-in form filled in, then Connect in the dialog it fills; waits for the sync. */
  public static void login(Activity screen, String user, String password, String syncKey) throws Exception {
    screen.findViewById(R.id.onlineLoginButton).performClick();
    Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
    SetupSyncActivity form = Robolectric.buildActivity(SetupSyncActivity.class, request).setup().get();
    ((EditText) form.getWindow().getDecorView().findViewWithTag("account")).setText(user);
    ((EditText) form.getWindow().getDecorView().findViewWithTag("password")).setText(password);
    ((EditText) form.getWindow().getDecorView().findViewWithTag("syncKey")).setText(syncKey);
    form.getWindow().getDecorView().findViewWithTag("signIn").performClick();
    // The sign-in form's result is handed back to the screen by hand, because the form is built as
    // a separate Robolectric activity.
    shadowOf(screen).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    click(DialogInterface.BUTTON_POSITIVE);
    waitForSync();
  }

  public static void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Until the sync task's progress dialog is gone. */
  public static void waitForSync() throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    do {
      Thread.sleep(10);
      ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    } while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
        && System.currentTimeMillis() < end);
  }

  /** The rows the list shows (title, url, id, isFolder). */
  public static List<Bundle> rows(Activity screen) {
    ListView list = screen.findViewById(R.id.onlinebookmarkList);
    List<Bundle> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((Bundle) list.getAdapter().getItem(i));
    return rows;
  }

  /** The message of the dialog showing, or null. */
  public static String message(Dialog d) {
    TextView v = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
    return v == null ? null : v.getText().toString();
  }

  private static void print(Activity screen) {
    String m = message(ShadowDialog.getLatestDialog());
    if (m != null) System.out.println("dialog: " + m);
    for (Bundle row : rows(screen)) {
      System.out.println("row: " + (row.getBoolean("isFolder") ? "[folder] " + row.getString("title")
          : row.getString("title") + " <" + row.getString("url") + ">"));
    }
  }
}
