package jp.co.calbenia.android.ilunascape.host;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import jp.co.calbenia.android.ilunascape.MainActivity;
import jp.co.calbenia.android.ilunascape.MainApplication;

/**
 * The start's run under Robolectric. Steps, separated by ';':
 *   view URI | send TEXT | shortcut URI   the launch intent; once running, a new intent
 *   launch [CLASS]                         starts an activity (default MainActivity)
 *   service CLASS                          starts a service by class name
 *   call Module.method [JSON args ...]     a JS call through the React Native stand-in
 *   back | leave | pause | resume          user actions on the running activity
 *   png FILE                               saves the window as a PNG
 *   agencyserver ID ...                    starts the agency stub server (at server_url) knowing these agency ids
 *   whitelist DOMAIN[,DOMAIN...] [URL ...]  the whitelist server serves the list; WhitelistService fetches it, checks URLs
 *   download URL|FILE | download list | download delete N   older downloads (see DownloadSteps)
 * Without a launch step, MainActivity starts before the first step that needs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
  private Intent launchIntent;
  private ActivityController<? extends Activity> controller;

  @Test
  public void run() throws Exception {
    for (String step : System.getProperty("start.args", "").split(";")) {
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
        case "leave":
          running().userLeaving().pause().stop();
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
        case "download":
          DownloadSteps.run(arg, controller == null ? null : controller.get());
          break;
        default:
          throw new IllegalArgumentException("unknown step: " + step);
      }
      ShadowLooper.idleMainLooper();
    }
    if (controller == null) launch(MainActivity.class.getName());
    state();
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

  private void state() {
    Activity a = controller.get();
    MainApplication app = MainApplication.shareApplication();
    System.out.println("activity " + a.getClass().getSimpleName() + " " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a)
        + (app != null ? ", launch URL: " + app.getLaunchUrl() : ""));
  }

  private void png(String file) throws Exception {
    View root = running().get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }
}
