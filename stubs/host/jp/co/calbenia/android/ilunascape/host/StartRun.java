/*
 * Plays the system's side around the app from a list of steps. One ActivityController is the front
 * screen, below and starts hold the covered ones, and settle after each step plays Android's
 * activity starts, finishes and results in a simpler order.
 */
package jp.co.calbenia.android.ilunascape.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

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
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 *   back [long] | searchkey                the back key (long: held) or the search key, down and up through the front window
 *   leave | pause | resume                 user actions on the running activity (leave enters PiP if auto-enter is set)
 *   agencyserver ID ...                    starts the agency stub server (at server_url) knowing these agency ids
 *   whitelist DOMAIN[,DOMAIN...] [URL ...]  the whitelist server serves the list; WhitelistService fetches it, checks URLs
 *   library charset|adblock|static ...     library calls on the caller's input (see LibrarySteps)
 *   download URL|FILE | download list | download delete N   older downloads (see DownloadSteps)
 *   png FILE                               saves the window (and dialogs showing) as a PNG
 *   click TEXT|ID|#N                       clicks what shows TEXT in the front popup menu, dialog or activity (a
 *                                          list's row), else the view of that id name, or cell N of the list or grid
 *   longclick TEXT                         long-presses what shows TEXT there (a list's row: its context menu)
 *   menu [ID]                              opens the options menu of the screen in front (prints its items);
 *                                          with ID picks the item of that id name; back or a click closes it
 *   show                                   prints what the front window shows: texts, field errors, list rows
 *   tab N                                  picks tab N (from 0) of the tab activity in front
 *   type ID TEXT | enter                   types TEXT into the field of that id name in the front window;
 *                                          enter presses the keyboard's action key in it
 *   onlinebookmark server|login|add ...    the Weave stub server and the OnlineBookmark screen (OnlineBookmarkSteps)
 *   bookmark PARENT_ID TITLE [URL]         adds a bookmark (without URL a folder) to the browser database
 *   pref KEY JSON                          stores a default shared preference (boolean, int or string)
 *   insert CONTENT_URI JSON                inserts a row through the ContentResolver
 *   wait MS                                lets the app's background work and delayed posts run for MS ms
 *   pip on | off | close                   the system puts the activity in PiP, back to full screen, or closes PiP
 *   collapsable HEADER FOOTER [PAGE]       JS renders CollapsableLayout 3 (header 5, content 7 with RNCWebView 9,
 *                                          footer 13) and sets headerSize (dp); PAGE: the web page's height (px)
 *   scroll DY                              a one-finger drag up by DY px (down if negative) on the window
 *   page link|image URL | page download URL [MIME [DISPOSITION]] | page video   the web page shown (ShadowWebPage)
 *   screen open URI | screen start | screen close N | ...   the older main screen (see MainScreenSteps)
 *   refuse on|off | install PACKAGE [SCHEME ...] | file NAME [BYTES] | consent ask|OK|CANCELED |
 *   systembrowser TITLE URL ...            Android's answers (AndroidSteps)
 * Without a launch step, MainActivity starts before the first step that needs it. After each step,
 * each activity the app started prints; one of this app starts as Android would and is then in
 * front, and when it finishes the screen below comes back (with its result, if it asked for one).
 * Toasts and copied text print when shown. A step that cannot act (a text, id or request the front
 * window lacks) ends the run with Unable, which the start prints as one line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
  private Intent launchIntent;
  private ActivityController<? extends Activity> controller;
  private String fullQualifiers;
  /** The screens below the front one, each with the start that brought up the one above it. */
  private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
  private final Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
  /** The pages a tab activity started for its tabs, by tab tag (as its LocalActivityManager holds them). */
  private final Map<Activity, Map<String, ActivityController<? extends Activity>>> tabPages = new HashMap<>();
  private TextView typed;
  private Menu openMenu;
  private int toasts;

  @Test
  public void run() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    clipboard.addPrimaryClipChangedListener(() -> System.out.println("copied: " + clipboard.getPrimaryClip().getItemAt(0).getText()));
    String spec = System.getProperty("start.args", System.getenv("START"));
    for (String step : (spec == null ? "" : spec).split(";(\\s+|$)")) {
      step = step.trim();
      if (step.isEmpty()) continue;
      String[] w = step.split("\\s+", 2);
      String arg = w.length > 1 ? w[1].trim() : "";
      System.out.println("> " + step);
      if (openMenu != null && !w[0].matches("menu|click|back|show|png")) closeMenu(); // the menu closes as the user goes on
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
          if (openMenu != null) {
            closeMenu();
          } else {
            key(KeyEvent.KEYCODE_BACK, arg.equals("long"));
            if (below.isEmpty() && controller.get().isFinishing()) state();
          }
          break;
        case "searchkey":
          key(KeyEvent.KEYCODE_SEARCH, false);
          break;
        case "page":
          ShadowWebPage.step(arg, frontWindow());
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
          // Each round idles 100 ms of the main looper's clock after at least 50 ms of real sleep,
          // so the app's clock can run ahead of the wall clock: wait 1000 gives at most about 20
          // rounds and so about 2000 ms of delayed posts. On a device both clocks run together.
          for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
          }
          break;
        case "click":
          click(arg, false);
          if (openMenu != null) closeMenu();
          break;
        case "longclick":
          click(arg, true);
          break;
        case "menu":
          menu(arg);
          break;
        case "type": {
          String[] it = arg.split("\\s+", 2);
          Activity a = running().get();
          typed = frontWindow().findViewById(a.getResources().getIdentifier(it[0], "id", a.getPackageName()));
          if (typed == null) throw new Unable("the front window has no field " + it[0]);
          // The whole text is set at once, with no key events as a keyboard would send, so only
          // text-change listeners see it.
          typed.setText(it.length > 1 ? it[1] : "");
          break;
        }
        case "tab":
          tab(Integer.parseInt(arg));
          break;
        case "show":
          System.out.println("window of " + running().get().getClass().getSimpleName() + " \"" + controller.get().getTitle() + "\"");
          show(frontWindow());
          break;
        case "enter":
          // This is always the Go action, whatever imeOptions the field sets; a keyboard sends the
          // field's own action.
          typed.onEditorAction(EditorInfo.IME_ACTION_GO);
          break;
        case "onlinebookmark":
          OnlineBookmarkSteps.run(arg, page() != null ? page().get() : controller == null ? null : controller.get());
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
        case "refuse":
        case "install":
        case "file":
        case "consent":
        case "systembrowser":
          AndroidSteps.run(w[0], arg, controller == null ? null : controller.get());
          break;
        default:
          throw new IllegalArgumentException("unknown step: " + step);
      }
      settle();
    }
    if (controller == null) launch(MainActivity.class.getName());
    state();
  }

  /** A step that cannot act on what the front window shows; the start prints it as one line. */
  static final class Unable extends RuntimeException {
    Unable(String why) {
      super(why, null, false, false);
    }
  }

  /** Runs the steps as the start does (tests use this); returns the activity they ran. */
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
    // The intent always goes to MainActivity; Android would resolve it through the manifest's
    // intent filters.
    intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
    if (controller == null) {
      launchIntent = intent;
    } else {
      controller.newIntent(intent);
    }
  }

  @SuppressWarnings("unchecked")
  private void launch(String className) throws Exception {
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
    Intent intent = launchIntent;
    if (intent == null || !cls.equals(MainActivity.class)) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    intent.setClassName(RuntimeEnvironment.getApplication(), className);
    controller = Robolectric.buildActivity(cls, intent).setup();
    ShadowLooper.idleMainLooper();
    if (controller.get() instanceof MainActivity) { // the app's JS, once its root runs, hides the boot splash
      JsSide.call("RNBootSplash", "hide", "[false]");
      // Polls for up to 250 rounds of 20 ms, about 5 s, until the JS side reports the hide
      // resolved; if it never does, the run goes on without notice.
      for (int i = 0; i < 250 && !JsSide.received.contains("resolve RNBootSplash.hide true"); i++) {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
      }
    }
    state();
  }

  @SuppressWarnings("unchecked")
  private void startService(String className) throws ClassNotFoundException {
    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
    Robolectric.buildService(cls, new Intent().setClassName(RuntimeEnvironment.getApplication(), className))
        .create().startCommand(0, 1);
    System.out.println("service " + cls.getSimpleName() + " started");
  }

  /** What Android does after a step: shows toasts, starts the activities asked for, returns from finished ones. */
  private void settle() throws Exception {
    ShadowLooper.idleMainLooper();
    List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toasts < shown.size(); toasts++) {
      System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
    }
    Deque<ShadowActivity.IntentForResult> started = new ArrayDeque<>();
    for (ShadowActivity.IntentForResult r; controller != null
        && (r = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
      shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      started.push(r); // the newest comes first
    }
    for (ShadowActivity.IntentForResult r : started) {
      ComponentName c = r.intent.getComponent();
      System.out.println("started " + r.intent.toUri(0) + (r.requestCode >= 0 ? " for result " + r.requestCode : ""));
      if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
        // Another app's activity is never started here; it only becomes AndroidSteps.showing.
        AndroidSteps.showing = r.intent; // another app's screen: in front until answered
        continue;
      }
      ActivityController<? extends Activity> page = page();
      starts.push(r);
      if (page != null) page.pause().stop();
      // The covered screen is paused and stopped before the new one is created. On Android the new
      // screen resumes between the old one's pause and its stop.
      below.push(controller.pause().stop());
      controller = Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), r.intent).setup();
      ShadowLooper.idleMainLooper();
      state();
    }
    ActivityController<? extends Activity> page = page();
    if (page != null && page.get().isFinishing()) controller.get().finish(); // finishFromChild
    while (controller != null && controller.get().isFinishing() && !below.isEmpty()) {
      ShadowActivity done = shadowOf(controller.get());
      String name = controller.get().getClass().getSimpleName();
      Map<String, ActivityController<? extends Activity>> pages = tabPages.remove(controller.get());
      if (pages != null) pages.values().forEach(StartRun::end);
      // The finished screen is destroyed before the one below restarts. Android restarts and
      // resumes the screen below first, then stops and destroys the finished one.
      end(controller);
      ShadowActivity.IntentForResult r = starts.pop();
      controller = below.pop().restart();
      if ((page = page()) != null) page.restart();
      if (r.requestCode >= 0) {
        Intent data = done.getResultIntent();
        System.out.println(name + " finished: result " + done.getResultCode() + (data == null ? "" : " " + data.toUri(0)));
        // the screen that asked: a tab's page asks through its tab activity, and its tab stays while covered
        shadowOf((page != null ? page : controller).get()).receiveResult(r.intent, done.getResultCode(), data);
      }
      controller.resume();
      if (page != null) page.resume();
      ShadowLooper.idleMainLooper();
      state();
      if (page != null && page.get().isFinishing()) controller.get().finish();
    }
  }

  /** Pauses, stops and destroys an activity from wherever it is in its lifecycle. */
  private static void end(ActivityController<? extends Activity> c) {
    Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
    if (stage == Stage.RESUMED) c.pause();
    if (stage == Stage.RESUMED || stage == Stage.PAUSED) c.stop();
    c.destroy();
  }

  /**
   * The front tab activity's current tab content, started as its LocalActivityManager does (with
   * the tab activity as its parent) the first time the tab shows; null for other screens.
   */
  private ActivityController<? extends Activity> page() throws Exception {
    if (controller == null || !(controller.get() instanceof TabActivity)) return null;
    TabActivity tabs = (TabActivity) controller.get();
    TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getCurrentTabSpec();
    Map<String, ActivityController<? extends Activity>> pages = tabPages.computeIfAbsent(tabs, k -> new HashMap<>());
    ActivityController<? extends Activity> page = pages.get(spec.getTag());
    // Android's LocalActivityManager starts a tab's activity when that tab becomes current; here
    // it starts on the first call that asks for the page.
    if (page == null) {
      Intent intent = shadowOf(spec).getContentAsIntent();
      page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
      shadowOf(page.get()).setParent(tabs);
      pages.put(spec.getTag(), page.setup());
      ((ShadowActivityGroup) Shadow.extract(tabs)).setCurrentActivity(page.get());
      ShadowLooper.idleMainLooper();
      System.out.println("tab " + spec.getTag() + ": " + page.get().getClass().getSimpleName() + " "
          + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(page.get()));
    }
    return page;
  }

  /** The user picks tab N of the front tab activity: the page shown pauses, the picked one shows. */
  private void tab(int n) throws Exception {
    page().pause();
    TabActivity tabs = (TabActivity) controller.get();
    tabs.getTabHost().setCurrentTab(n);
    ActivityController<? extends Activity> page = tabPages.get(tabs).get(shadowOf(tabs.getTabHost()).getCurrentTabSpec().getTag());
    if (page != null) {
      ((ShadowActivityGroup) Shadow.extract(tabs)).setCurrentActivity(page.resume().get());
    } else {
      page();
    }
  }

  private ActivityController<? extends Activity> running() throws Exception {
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
      // The PiP size is assumed here: half the screen width, with the height from the aspect ratio
      // (16:9 when the activity set none). A 411 dp wide screen gives 205x115 dp; the system picks
      // its own PiP size and position.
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
      // Events go straight to the activity's dispatchTouchEvent, skipping the view root's input
      // stages, with one MOVE per 10 px and at least one. A DY of 35 gives DOWN at y, three MOVEs
      // ending at y-35, then UP at y-35.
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
        + (a.isFinishing() ? ", finishing" : "")
        + (app != null ? ", launch URL: " + app.getLaunchUrl() : ""));
  }

  private void png(String file) throws Exception {
    View root = (page() != null ? page() : running()).get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    for (Dialog d : frontDialogs()) { // the front screen's dialogs, centred over it
      View w = d.getWindow().getDecorView();
      canvas.save();
      // A dialog's gravity and offsets are ignored and no dim is drawn behind it, unlike the
      // window manager's placement.
      canvas.translate((bitmap.getWidth() - w.getWidth()) / 2f, (bitmap.getHeight() - w.getHeight()) / 2f);
      w.draw(canvas);
      canvas.restore();
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }

  /** The dialogs showing over the front screen (or a page it hosts), oldest first; a context menu's by its window token. */
  private List<Dialog> frontDialogs() throws Exception {
    Activity front = running().get();
    android.os.IBinder token = front.getWindow().getDecorView().getWindowToken();
    List<Dialog> dialogs = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      android.content.Context c = d.getContext();
      while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
      if (d.isShowing() && (c == front || c instanceof Activity && ((Activity) c).getParent() == front
          || token != null && token == d.getWindow().getAttributes().token)) dialogs.add(d);
    }
    return dialogs;
  }

  /** The front window: the front screen's last dialog still showing, else the screen's own. */
  private View frontWindow() throws Exception {
    List<Dialog> dialogs = frontDialogs();
    Activity screen = page() != null ? page().get() : running().get();
    return dialogs.isEmpty() ? screen.getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
  }

  /** A key pressed and released as Android sends it to the front window; held, it repeats flagged as a long press. */
  private void key(int code, boolean held) throws Exception {
    View window = frontWindow();
    long t = SystemClock.uptimeMillis(), up = held ? t + ViewConfiguration.getLongPressTimeout() : t;
    KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0);
    if (!window.dispatchKeyEvent(down)) {
      window.getKeyDispatcherState().startTracking(down, window); // the view root's fallback handler tracks it (the search key)
    }
    // A single repeat flagged FLAG_LONG_PRESS stands for the hold; Android keeps sending repeats
    // for as long as the key is held.
    if (held) window.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, up, 1, KeyEvent.FLAG_LONG_PRESS));
    window.dispatchKeyEvent(new KeyEvent(t, up, KeyEvent.ACTION_UP, code, 0));
  }

  /** Clicks (or long-presses) what shows TEXT in the front window; waits up to 5 s for it there. */
  private void click(String text, boolean longPress) throws Exception {
    for (int i = 0; i < 500; i++, Thread.sleep(10), ShadowLooper.idleMainLooper()) {
      View window = frontWindow();
      if (!longPress && popupItem(text) || click(window, text, longPress) || clickIdOrCell(window, text, longPress)) {
        System.out.println((longPress ? "long-pressed " : "clicked ") + text);
        return;
      }
    }
    throw new Unable("nothing in the front window shows " + text);
  }

  /** The item showing TEXT in the popup menu showing, picked as its popup does (then it closes). */
  private static boolean popupItem(String text) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    if (popup == null || !shadowOf(popup).isShowing()) return false;
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      if (item.isVisible() && item.isEnabled() && text.equals(String.valueOf(item.getTitle()))) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        popup.dismiss();
        return true;
      }
    }
    return false;
  }

  /** #N: cell N of the front window's list or grid; else the shown view of that id name. */
  private boolean clickIdOrCell(View window, String text, boolean longPress) throws Exception {
    if (text.matches("#\\d+")) {
      AdapterView<?> list = shown(window, AdapterView.class);
      int n = Integer.parseInt(text.substring(1));
      if (list == null || n >= list.getCount()) return false;
      View cell = list.getAdapter().getView(n, null, list);
      if (longPress) list.showContextMenuForChild(cell);
      else list.performItemClick(cell, n, list.getItemIdAtPosition(n));
      return true;
    }
    Activity a = running().get();
    int id = a.getResources().getIdentifier(text, "id", a.getPackageName());
    View v = id == 0 ? null : window.findViewById(id);
    if (v == null || !v.isShown()) return false;
    if (longPress) v.performLongClick();
    else v.performClick();
    return true;
  }

  /** The first shown view of TYPE in v, depth first, or null. */
  static <T extends View> T shown(View v, Class<T> type) {
    if (!v.isShown()) return null;
    if (type.isInstance(v)) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T found = shown(((ViewGroup) v).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Depth first; the shown view or its nearest clickable parent, or in a list the row holding it (or its clickable part). */
  private static boolean click(View v, String text, boolean longPress) {
    if (!v.isShown()) return false;
    if (v instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v;
      for (int i = 0; i < list.getCount(); i++) {
        int at = i - list.getFirstVisiblePosition();
        View row = at >= 0 && at < list.getChildCount() ? list.getChildAt(at) : list.getAdapter().getView(i, null, list);
        View hit = found(row, text);
        if (hit == null) continue;
        while (hit != row && !(hit.isClickable() && hit.hasOnClickListeners())) hit = (View) hit.getParent();
        if (!longPress && hit.isClickable() && hit.hasOnClickListeners()) {
          hit.performClick();
        } else if (!longPress) {
          list.performItemClick(row, i, list.getItemIdAtPosition(i));
        } else {
          list.showContextMenuForChild(row); // the item's long click listener, else its context menu
        }
        return true;
      }
      return false;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (click(((ViewGroup) v).getChildAt(i), text, longPress)) return true;
      }
      return false;
    }
    if (found(v, text) == null) return false;
    while (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) v = (View) v.getParent();
    if (longPress) v.performLongClick();
    else v.performClick();
    return true;
  }

  /** Opens the options menu as the window does (created, prepared, opened); with an id, picks that item and closes it. */
  private void menu(String id) throws Exception {
    Activity a = running().get();
    if (openMenu == null) {
      // The menu is a PopupMenu's Menu handed to the panel callbacks with a null panel view;
      // Android's window builds its own panel menu and view.
      openMenu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
      a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, openMenu);
      a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, openMenu);
      a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, openMenu);
    }
    if (id.isEmpty()) {
      for (int i = 0; i < openMenu.size(); i++) {
        MenuItem item = openMenu.getItem(i);
        if (item.isVisible()) System.out.println("menu item " + a.getResources().getResourceEntryName(item.getItemId())
            + ": " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
      }
      return;
    }
    MenuItem item = openMenu.findItem(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    if (item == null || !item.isVisible() || !item.isEnabled()) {
      System.out.println("menu " + id + (item == null ? " is not in the menu" : " is disabled"));
    } else {
      System.out.println("menu: " + item.getTitle());
      a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }
    closeMenu();
  }

  private void closeMenu() {
    // Only onOptionsMenuClosed is called here, whereas the window calls onPanelClosed, which in
    // turn calls onOptionsMenuClosed for the options panel.
    controller.get().onOptionsMenuClosed(openMenu);
    openMenu = null;
  }

  /** The texts shown (a field's hint when empty, its error), a list's rows one a line. */
  private static void show(View v) {
    if (!v.isShown()) return;
    if (v instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v;
      for (int i = 0; i < list.getCount(); i++) {
        List<String> texts = new ArrayList<>();
        texts(list.getAdapter().getView(i, null, list), texts);
        System.out.println("  row " + i + ": " + String.join(" | ", texts));
      }
    } else if (v instanceof TextView) {
      TextView t = (TextView) v;
      String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
      if (!text.isEmpty() || t.getError() != null) System.out.println("  " + text + (t.getError() != null ? " (error: " + t.getError() + ")" : ""));
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
    }
  }

  private static void texts(View v, List<String> texts) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), texts);
  }

  /** The text view showing TEXT in v, or null. */
  private static View found(View v, String text) {
    if (v instanceof TextView) return text.equals(((TextView) v).getText().toString().trim()) ? v : null;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View hit = found(((ViewGroup) v).getChildAt(i), text);
      if (hit != null) return hit;
    }
    return null;
  }
}
