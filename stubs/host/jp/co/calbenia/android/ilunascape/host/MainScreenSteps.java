/*
 * run returns the controller of the screen that runs next, so later steps act on whichever screen
 * the last one started. Every step but venus ends by printing the tabs and the agency state of
 * that screen. venus returns early and never touches the screen, so it can run before any screen
 * exists.
 */
package jp.co.calbenia.android.ilunascape.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.activity.ICalbeniaForAndroidActivity;
import jp.co.calbenia.android.ilunascape.agency.util.AgencySharedPreferences;
import jp.co.calbenia.android.ilunascape.download.FileDownloadService;
import jp.co.calbenia.android.ilunascape.view.TabBar;
import jp.co.calbenia.android.ilunascape.view.TabLayout;
import jp.co.calbenia.android.ilunascape.view.TabView;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistService;

/**
 * The start's screen step, for the older main screen (ICalbeniaForAndroidActivity):
 *   screen open URI     starts it by class name with a VIEW intent of URI (while it runs, 'view URI'
 *                       opens another URL)
 *   screen start [AGENCY_ID STORE_ID]   starts it as a launcher would (after 'leave', a restart); with
 *                       the two ids as extras, as an agency's launcher does, and waits for the id check
 *   screen search WORDS sends it a web search (ACTION_WEB_SEARCH) of WORDS, as another app does
 *   screen close N      closes tab N (from 0) from its tab button's popup
 *   screen tabs         prints the tab layout: each tab's web view, URL and title, whether its whitelist
 *                       label shows and its page can go back or forward, the active one marked
 *   screen venus JSON   starts the endpoint stub server (at venus_endpoint_url) serving JSON as the
 *                       app's settings, which the screen fetches when it starts
 * Each but venus then prints the agency state that AgencyMode and AgencyAsyncTask stored.
 * Returns the controller of the screen that runs next.
 */
public final class MainScreenSteps {
  private MainScreenSteps() {}

  static ActivityController<? extends Activity> run(String arg, ActivityController<? extends Activity> running)
      throws InterruptedException {
    String[] w = arg.split("\\s+", 2);
    Application app = RuntimeEnvironment.getApplication();
    switch (w[0]) {
      case "open":
      case "start": {
        bindServices(app);
        Intent intent = w[0].equals("open") ? new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])) : new Intent(Intent.ACTION_MAIN);
        String[] ids = w[0].equals("start") && w.length > 1 ? w[1].split("\\s+") : null;
        if (ids != null) intent.putExtra("AGENCY_ID", ids[0]).putExtra("STORE_ID", ids[1]);
        running = Robolectric.buildActivity(ICalbeniaForAndroidActivity.class,
            intent.setClass(app, ICalbeniaForAndroidActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // the id check (status 3) ends in 6 or 7 when AgencyAsyncTask's answer is back (12 s at most)
        AgencySharedPreferences agency = new AgencySharedPreferences(app);
        // Polls every 50 ms for at most 240 rounds, about 12 s, idling the main looper each time.
        // Without ids the loop never runs.
        for (int i = 0; ids != null && i < 240 && agency.getAgencyStatus() == 3; i++) {
          Thread.sleep(50);
          ShadowLooper.idleMainLooper();
        }
        break;
      }
      case "search": {
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, w[1]).setClass(app, ICalbeniaForAndroidActivity.class);
        if (running != null && running.get() instanceof ICalbeniaForAndroidActivity) {
          running.newIntent(search);
        } else {
          bindServices(app);
          running = Robolectric.buildActivity(ICalbeniaForAndroidActivity.class, search).setup();
        }
        ShadowLooper.idleMainLooper();
        break;
      }
      case "close": {
        TabBar bar = running.get().findViewById(R.id.mainTabBar);
        bar.getChildAt(Integer.parseInt(w[1])).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the tab button's popup is taken as its close entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        ShadowLooper.idleMainLooper();
        break;
      }
      case "tabs":
        break;
      case "venus":
        try {
          new VenusServer(app.getString(R.string.venus_endpoint_url), w[1]);
        } catch (java.io.IOException e) {
          throw new IllegalStateException(e);
        }
        System.out.println("venus server at " + app.getString(R.string.venus_endpoint_url) + ": " + w[1]);
        return running;
      default:
        throw new IllegalArgumentException("unknown screen step: " + arg);
    }
    printTabs(running.get());
    printAgency(running.get());
    return running;
  }

  private static void printAgency(Activity a) {
    AgencySharedPreferences p = new AgencySharedPreferences(a);
    System.out.println("agency: status " + p.getAgencyStatus() + ", ids sent " + p.getAgencyInputID() + ", agency id "
        + p.getAgencyID() + ", shop id " + p.getShopID() + ", retries " + p.getRetryCount()
        + (p.getRetryTime() > 0 ? ", last try " + new java.text.SimpleDateFormat("HH:mm:ss").format(p.getRetryTime()) : "")
        + (a.findViewById(R.id.agencyMode).isShown() ? ", label shows" : ""));
  }

  private static void printTabs(Activity a) {
    TabLayout tabs = a.findViewById(R.id.mainTabLayout);
    System.out.println("TabLayout: " + tabs.getAllViewsUrl().size() + " tab(s)");
    for (int i = 0, n = 0; i < tabs.getChildCount(); i++) {
      if (tabs.getChildAt(i) instanceof TabView) {
        TabView tab = (TabView) tabs.getChildAt(i);
        System.out.println("  TabView " + n++ + (tab == tabs.getActiveView() ? " (active, shown)" : " (hidden)")
            + ": WebView " + tab.getWebView().getUrl() + ", title " + tab.getCurrentTitle()
            + (tab.getChildAt(1).getVisibility() == View.VISIBLE ? ", whitelist label shows" : "")
            + (tab.getWebView().canGoBack() ? ", can go back" : "") + (tab.getWebView().canGoForward() ? ", can go forward" : ""));
      }
    }
  }

  /** Makes the two services the screen binds bindable, as Android binds declared services. */
  public static void bindServices(Application app) {
    bindable(app, FileDownloadService.class, FileDownloadService.BIND);
    bindable(app, WhitelistService.class, WhitelistService.BIND);
  }

  private static void bindable(Application app, Class<? extends Service> cls, String action) {
    Intent intent = new Intent(action).setPackage(app.getPackageName());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
        Robolectric.buildService(cls, intent).create().get().onBind(intent));
  }
}
