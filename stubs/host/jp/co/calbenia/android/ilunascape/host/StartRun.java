package jp.co.calbenia.android.ilunascape.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.facebook.react.ReactRootView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import jp.co.calbenia.android.ilunascape.MainActivity;
import jp.co.calbenia.android.ilunascape.MainApplication;
import jp.co.calbenia.android.ilunascape.bookmark.BookmarkManager;

/**
 * The start's run under Robolectric. Steps come in the environment variable START, separated by
 * "; " (a ';' followed by a space, so intent: URIs keep theirs):
 *   view URI | send TEXT | shortcut URI   the launch intent; once running, a new intent
 *   launch [CLASS]                         starts an activity (default MainActivity)
 *   service CLASS                          starts a service by class name
 *   call Module.method [JSON args ...]     a JS call through the React Native stand-in
 *   back | leave | pause | resume          user actions on the running activity (leave enters PiP if auto-enter is set)
 *   agencyserver ID ...                    starts the agency stub server (at server_url) knowing these agency ids
 *   whitelist DOMAIN[,DOMAIN...] [URL ...]  the whitelist server serves the list; WhitelistService fetches it, checks URLs
 *   download URL|FILE | download list | download delete N   older downloads (see DownloadSteps)
 *   png FILE                               saves the window (and dialogs showing) as a PNG
 *   click TEXT                             clicks what shows TEXT in the front dialog or activity (a list's row)
 *   onlinebookmark server|login|add ...    the Weave stub server and the OnlineBookmark screen (OnlineBookmarkSteps)
 *   bookmark PARENT_ID TITLE [URL]         adds a bookmark (without URL a folder) to the browser database
 *   pref KEY JSON                          stores a default shared preference (boolean, int or string)
 *   insert CONTENT_URI JSON                inserts a row through the ContentResolver
 *   wait MS                                lets the app's background work and delayed posts run for MS ms
 *   pip on | off | close                   the system puts the activity in PiP, back to full screen, or closes PiP
 *   collapsable HEADER FOOTER [PAGE]       JS renders CollapsableLayout 3 (header 5, content 7 with RNCWebView 9,
 *                                          footer 13) and sets headerSize (dp); PAGE: the web page's height (px)
 *   scroll DY                              a one-finger drag up by DY px (down if negative) on the window
 *   screen open URI | screen start | screen menu ID | screen close N | ...   the older main screen (see MainScreenSteps)
 * Without a launch step, MainActivity starts before the first step that needs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
  private Intent launchIntent;
  private ActivityController<? extends Activity> controller;
  private String fullQualifiers;

  @Test
  public void run() throws Exception {
    org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    String spec = System.getProperty("start.args", System.getenv("START"));
    for (String step : (spec == null ? "" : spec).split(";(\\s+|$)")) {
      step = step.trim();
      if (step.isEmpty()) continue;
      String[] w = step.split("\\s+", 2);
      String arg = w.length > 1 ? w[1].trim() : "";
      System.out.println("> " + step);
      switch (w[0]) {
        case "view":
        case "shortcut":
          deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
          break;
        case "send":
          deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg));
          break;
        case "launch":
          launch(arg.isEmpty() ? MainActivity.class.getName() : arg);
          break;
        case "service":
          startService(arg);
          break;
        case "call": {
          running();
          String[] c = arg.split("\\s+", 2);
          int dot = c[0].indexOf('.');
          JsSide.call(c[0].substring(0, dot), c[0].substring(dot + 1), "[" + (c.length > 1 ? c[1] : "") + "]");
          break;
        }
        case "back":
          ((androidx.activity.ComponentActivity) running().get()).getOnBackPressedDispatcher().onBackPressed();
          break;
        case "leave": {
          ShadowPipActivity pip = Shadow.extract(running().get());
          controller.userLeaving().pause();
          // as the system does: auto-enter, or an entry asked for on leaving, takes it into PiP
          if (pip.inPip || pip.params != null && pip.params.isAutoEnterEnabled()) {
            pip("on");
          } else {
            controller.stop();
          }
          break;
        }
        case "pip":
          pip(arg);
          break;
        case "collapsable":
          collapsable(arg.split("\\s+"));
          break;
        case "scroll":
          scroll(Integer.parseInt(arg));
          break;
        case "pause":
          running().pause();
          break;
        case "resume":
          running().start().resume();
          break;
        case "png":
          png(arg);
          break;
        case "agencyserver":
          new AgencyServer(RuntimeEnvironment.getApplication().getString(jp.co.calbenia.android.ilunascape.R.string.server_url), arg.split("\\s+"));
          break;
        case "whitelist":
          WhitelistStep.run(arg);
          break;
        case "library":
          LibrarySteps.run(arg);
          break;
        case "download":
          DownloadSteps.run(arg, controller == null ? null : controller.get());
          break;
        case "pref": {
          String[] kv = arg.split("\\s+", 2);
          Object v = new JSONTokener(kv[1]).nextValue();
          SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
          if (v instanceof Boolean) e.putBoolean(kv[0], (Boolean) v);
          else if (v instanceof Integer) e.putInt(kv[0], (Integer) v);
          else e.putString(kv[0], String.valueOf(v));
          e.commit();
          break;
        }
        case "insert": {
          String[] uv = arg.split("\\s+", 2);
          JSONObject row = new JSONObject(uv[1]);
          ContentValues values = new ContentValues();
          for (java.util.Iterator<String> k = row.keys(); k.hasNext(); ) {
            String key = k.next();
            Object v = row.get(key);
            if (v instanceof Number) values.put(key, ((Number) v).longValue());
            else values.put(key, String.valueOf(v));
          }
          System.out.println("inserted " + RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uv[0]), values));
          break;
        }
        case "wait":
          for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
          }
          break;
        case "click":
          click(arg);
          break;
        case "onlinebookmark":
          OnlineBookmarkSteps.run(arg, controller == null ? null : controller.get());
          break;
        case "bookmark": {
          String[] b = arg.split("\\s+");
          android.content.Context app = RuntimeEnvironment.getApplication();
          long parent = Long.parseLong(b[0]);
          System.out.println("bookmark row " + (b.length > 2
              ? BookmarkManager.addBookmark(app, app.getContentResolver(), b[2], b[1], parent)
              : BookmarkManager.addFolder(app, app.getContentResolver(), b[1], parent)));
          break;
        }
        case "screen":
          controller = MainScreenSteps.run(arg, controller);
          break;
        default:
          throw new IllegalArgumentException("unknown step: " + step);
      }
      ShadowLooper.idleMainLooper();
    }
    if (controller == null) launch(MainActivity.class.getName());
    state();
  }

  /** Runs the steps as the start does (tests of a job use this); returns the activity they ran. */
  public static Activity steps(String steps) throws Exception {
    JsSide.received.clear();
    System.setProperty("start.args", steps);
    StartRun start = new StartRun();
    try {
      start.run();
    } finally {
      System.clearProperty("start.args");
    }
    return start.controller.get();
  }

  /** Before the activity runs, the intent is its launch intent; after, it arrives as a new intent. */
  private void deliver(Intent intent) {
    intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
    if (controller == null) {
      launchIntent = intent;
    } else {
      controller.newIntent(intent);
    }
  }

  @SuppressWarnings("unchecked")
  private void launch(String className) throws ClassNotFoundException {
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
    Intent intent = launchIntent;
    if (intent == null || !cls.equals(MainActivity.class)) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    intent.setClassName(RuntimeEnvironment.getApplication(), className);
    controller = Robolectric.buildActivity(cls, intent).setup();
    ShadowLooper.idleMainLooper();
    state();
  }

  @SuppressWarnings("unchecked")
  private void startService(String className) throws ClassNotFoundException {
    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
    Robolectric.buildService(cls, new Intent().setClassName(RuntimeEnvironment.getApplication(), className))
        .create().startCommand(0, 1);
    System.out.println("service " + cls.getSimpleName() + " started");
  }

  private ActivityController<? extends Activity> running() throws ClassNotFoundException {
    if (controller == null) launch(MainActivity.class.getName());
    return controller;
  }

  /** The system's side of picture-in-picture: the window's size and the activity's PiP mode. */
  private void pip(String how) throws Exception {
    Activity a = running().get();
    ShadowPipActivity pip = Shadow.extract(a);
    if (fullQualifiers == null) fullQualifiers = RuntimeEnvironment.getQualifiers();
    if (how.equals("on")) {
      Rational r = pip.params != null && pip.params.getAspectRatio() != null ? pip.params.getAspectRatio() : new Rational(16, 9);
      int w = a.getResources().getConfiguration().screenWidthDp / 2, h = Math.round(w / r.floatValue());
      pip.inPip = true;
      RuntimeEnvironment.setQualifiers("+w" + w + "dp-h" + h + "dp");
    } else {
      if (how.equals("close")) controller.stop(); // the PiP window dismissed: stopped, then out of PiP
      pip.inPip = false;
      RuntimeEnvironment.setQualifiers(fullQualifiers);
    }
    a.onPictureInPictureModeChanged(pip.inPip, a.getResources().getConfiguration());
    controller.configurationChange();
    if (how.equals("off")) controller.resume();
    JsSide.frames();
    View content = a.findViewById(android.R.id.content);
    View root = reactRoot();
    System.out.println("window " + content.getWidth() + "x" + content.getHeight() + (pip.inPip ? " in picture-in-picture" : "")
        + "; React root " + root.getWidth() + "x" + root.getHeight() + ", scale " + root.getScaleX() + ", translation ("
        + root.getTranslationX() + ", " + root.getTranslationY() + ")");
  }

  /** What the app's JS renders for a collapsable page: the views, then their header size. */
  private void collapsable(String[] a) throws Exception {
    running();
    int root = reactRoot().getRootViewTag();
    ShadowWebPage.contentHeight = a.length > 2 ? Integer.parseInt(a[2]) : 2000;
    String[][] views = {{"3", "CollapsableLayout"}, {"5", "CollapsableHeader"}, {"7", "CollapsableContent"},
        {"9", "RNCWebView"}, {"13", "CollapsableFooter"}};
    for (String[] v : views) JsSide.call("UIManager", "createView", "[" + v[0] + ", \"" + v[1] + "\", " + root + ", {}]");
    JsSide.call("UIManager", "setChildren", "[7, [9]]");
    JsSide.call("UIManager", "setChildren", "[3, [5, 7, 13]]");
    JsSide.call("UIManager", "setChildren", "[" + root + ", [3]]");
    JsSide.call("UIManager", "updateView", "[3, \"CollapsableLayout\", {\"headerSize\": {\"header\": " + a[0]
        + ", \"footer\": " + a[1] + "}}]");
  }

  /** A drag as the touch screen reports it, one move a frame. */
  private void scroll(int dy) throws Exception {
    Activity a = running().get();
    View content = a.findViewById(android.R.id.content);
    int[] at = new int[2];
    content.getLocationInWindow(at);
    float x = at[0] + content.getWidth() / 2f, y = at[1] + content.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    int steps = Math.max(1, Math.abs(dy) / 10);
    for (int i = 0; i <= steps + 1; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y - dy * Math.min(i, steps) / (float) steps, 0);
      a.dispatchTouchEvent(ev);
      ev.recycle();
      JsSide.frames();
    }
  }

  private ReactRootView reactRoot() throws Exception {
    ViewGroup content = running().get().findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof ReactRootView) return (ReactRootView) content.getChildAt(i);
    }
    throw new IllegalStateException("no React root");
  }

  private void state() {
    Activity a = controller.get();
    MainApplication app = MainApplication.shareApplication();
    System.out.println("activity " + a.getClass().getSimpleName() + " " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a)
        + (((ShadowActivity) Shadow.extract(a)).isTaskMovedToBack() ? ", task moved to back" : "")
        + (app != null ? ", launch URL: " + app.getLaunchUrl() : ""));
  }

  private void png(String file) throws Exception {
    View root = running().get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    for (Dialog d : ShadowDialog.getShownDialogs()) { // dialogs still showing, centred over it
      View w = d.getWindow().getDecorView();
      if (!d.isShowing()) continue;
      canvas.save();
      canvas.translate((bitmap.getWidth() - w.getWidth()) / 2f, (bitmap.getHeight() - w.getHeight()) / 2f);
      w.draw(canvas);
      canvas.restore();
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }

  /** The front window is the last dialog still showing, else the activity's; waits up to 5 s for TEXT there. */
  private void click(String text) throws Exception {
    for (int i = 0; i < 500; i++, Thread.sleep(10), ShadowLooper.idleMainLooper()) {
      View root = running().get().getWindow().getDecorView();
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d.isShowing()) root = d.getWindow().getDecorView();
      }
      if (click(root, text)) {
        System.out.println("clicked " + text);
        return;
      }
    }
    throw new IllegalArgumentException("nothing shows " + text);
  }

  /** Depth first; the shown view or its nearest clickable parent, or in a list the row holding it. */
  private static boolean click(View v, String text) {
    if (!v.isShown()) return false;
    if (v instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v;
      for (int i = 0; i < list.getCount(); i++) {
        View row = list.getAdapter().getView(i, null, list);
        if (find(row, text)) {
          list.performItemClick(row, i, list.getItemIdAtPosition(i));
          return true;
        }
      }
      return false;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (click(((ViewGroup) v).getChildAt(i), text)) return true;
      }
      return false;
    }
    if (!find(v, text)) return false;
    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick();
    return true;
  }

  private static boolean find(View v, String text) {
    if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      if (find(((ViewGroup) v).getChildAt(i), text)) return true;
    }
    return false;
  }
}
