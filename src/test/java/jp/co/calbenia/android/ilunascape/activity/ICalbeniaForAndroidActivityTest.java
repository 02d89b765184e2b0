/*
 * Drives the main browser activity under Robolectric through view intents, tab popup menus, the
 * options menu and activity results, checking the tab list and the active tab after each step.
 * Every test begins with start, which prepares the host services, builds the activity and drains
 * the main looper. open then delivers further VIEW intents to that same running instance. The
 * controller field is shared between start and open, so open only works after a start. The tests
 * cover closing tabs, the six-tab limit, how typed text becomes a URL or a search, tab restore
 * across a restart and the whitelist check.
 */
package jp.co.calbenia.android.ilunascape.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Date;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.util.ChooseSearchProvider;
import jp.co.calbenia.android.ilunascape.host.MainScreenSteps;
import jp.co.calbenia.android.ilunascape.view.TabBar;
import jp.co.calbenia.android.ilunascape.view.TabLayout;
import jp.co.calbenia.android.ilunascape.view.TabView;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistProviderAccessor;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

@RunWith(RobolectricTestRunner.class)
public class ICalbeniaForAndroidActivityTest {
  /**
   * Three distinct pages; getAllViewsUrl lists tabs in the order they were opened, so the expected
   * lists below follow the order of the open calls.
   */
  private static final String A = "https://a.example/", B = "https://b.example/", C = "https://c.example/";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by every start call and read by open; the restart test calls start twice, and the second
   * call replaces the first instance's controller.
   */
  private ActivityController<ICalbeniaForAndroidActivity> controller;

  /**
   * MainScreenSteps.bindServices is always called on the application before the build. setClass
   * retargets whatever intent is passed, so callers only choose its action and data.
   */
  private ICalbeniaForAndroidActivity start(Intent intent) {
    MainScreenSteps.bindServices(app);
    controller = Robolectric.buildActivity(ICalbeniaForAndroidActivity.class,
        intent.setClass(app, ICalbeniaForAndroidActivity.class)).setup();
    // setup runs create, start and resume; idling then runs the work posted during them, so
    // callers see the tabs as loaded.
    ShadowLooper.idleMainLooper();
    return controller.get();
  }

  private static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  private void open(String url) {
    // newIntent goes to the running instance instead of creating a new activity; each URL adds a
    // tab, so A then B gives [A, B].
    controller.newIntent(view(url));
    ShadowLooper.idleMainLooper();
  }

  private static TabLayout tabs(Activity a) {
    return a.findViewById(R.id.mainTabLayout);
  }

  private static String active(Activity a) {
    return tabs(a).getActiveView().getCurrentUrl();
  }

  /** Long press on the tab's button, then the popup's first (close) or second (close others) item. */
  private static void tabPopup(Activity a, int tab, int item) {
    // tab is a child index in the TabBar, so 0 is the first tab's button.
    TabBar bar = a.findViewById(R.id.mainTabBar);
    bar.getChildAt(tab).performLongClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The listener is invoked directly with the item at index item, which skips any click on the
    // popup's own views.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
  }

  @Test
  public void opensUrlsInTabsAndClosesThem() {
    ICalbeniaForAndroidActivity a = start(view(A));
    assertEquals(Arrays.asList(A), tabs(a).getAllViewsUrl());
    assertEquals(View.VISIBLE, tabs(a).getActiveView().getVisibility());

    open(B);
    assertEquals(Arrays.asList(A, B), tabs(a).getAllViewsUrl());
    assertEquals(B, active(a));

    // Tab 1 is B, the active one; closing it leaves [A] with A active.
    tabPopup(a, 1, 0);
    assertEquals(Arrays.asList(A), tabs(a).getAllViewsUrl());
    assertEquals(A, active(a));
  }

  @Test
  public void tabIdHolderPicksTheNeighbourAndStopsAtSixTabs() {
    ICalbeniaForAndroidActivity a = start(view(A));
    open(B);
    open(C);
    tabPopup(a, 0, 0); // closing the first tab activates its right neighbour
    assertEquals(B, active(a));
    tabPopup(a, 1, 0); // closing the last one, its left neighbour
    assertEquals(Arrays.asList(B), tabs(a).getAllViewsUrl());
    assertEquals(B, active(a));

    // B plus the tabs for 2 to 6 makes six.
    for (int i = 2; i <= 6; i++) open("https://" + i + ".example/");
    assertEquals(6, tabs(a).getAllViewsUrl().size());
    // The seventh URL is refused: the count stays at six and an alert is shown instead.
    open("https://7.example/");
    assertEquals(6, tabs(a).getAllViewsUrl().size());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    // The list is now [B, 2, 3, 4, 5, 6], so index 2 is the tab for 3, the only tab left
    // afterwards.
    tabPopup(a, 2, 1); // close the others
    assertEquals(Arrays.asList("https://3.example/"), tabs(a).getAllViewsUrl());
  }

  @Test
  public void optionsMenu() {
    ICalbeniaForAndroidActivity a = start(view(A));
    ShadowActivity sa = shadowOf(a);

    // getNextStartedActivity removes the intent it returns, so each click must be read before the
    // next one to pair items with intents.
    sa.clickMenuItem(R.id.menuDownload);
    assertEquals(DownloadListActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    sa.clickMenuItem(R.id.menuGoSettings);
    assertEquals(ICalbeniaAdvancedSettingsActivity.class.getName(),
        sa.getNextStartedActivity().getComponent().getClassName());
    sa.clickMenuItem(R.id.menuShareThisPage);
    Intent share = sa.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // Only requires the shared text to include the page URL; any other text in it is not checked.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(A));
    sa.clickMenuItem(R.id.menuHome);
    // Home loads the default_url string resource into the active tab.
    assertEquals(a.getString(R.string.default_url), active(a));
    sa.clickMenuItem(R.id.menuInPageSearch);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    // saving a page whose URL has no path: about:blank is saved as about.html
    open("about:blank");
    sa.clickMenuItem(R.id.menuSaveThisPage);
    AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
    // Picking the first item dismisses the list dialog.
    shadowOf(items).clickOnItem(0);
    assertFalse(items.isShowing());
  }

  @Test
  public void enteredTextOpensAUrlHereOrASearchInANewTab() {
    ICalbeniaForAndroidActivity a = start(view(A));
    ShadowActivity sa = shadowOf(a);
    a.onMenuOpened(android.view.Window.FEATURE_OPTIONS_PANEL, null); // shows the URL bar
    // The URL bar is TabLayout's last child.
    View urlBar = tabs(a).getChildAt(tabs(a).getChildCount() - 1);
    urlBar.performClick();
    // The bar starts UrlInputActivity for a result, passing the current page under KEY_URL; the
    // result comes back under the same key.
    Intent edit = sa.getNextStartedActivityForResult().intent;
    assertEquals(UrlInputActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals(A, edit.getStringExtra("KEY_URL"));

    sa.receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("KEY_URL", "example.org/x"));
    assertEquals(Arrays.asList("http://example.org/x"), tabs(a).getAllViewsUrl());

    // Text with a space is taken as a search and opens in a new tab, the space becoming '+'.
    urlBar.performClick();
    sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("KEY_URL", "two words"));
    assertEquals(Arrays.asList("http://example.org/x", "https://www.google.com/search?q=two+words"),
        tabs(a).getAllViewsUrl());

    // engines whose words the manager encodes itself: encoded once
    ChooseSearchProvider.set(3, app);
    urlBar.performClick();
    sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("KEY_URL", "kyoto ramen"));
    assertEquals("https://ja.wikipedia.org/w/index.php?search=kyoto%20ramen", active(a));
    // With index 7 the space becomes '+' and the non-ASCII words appear as percent-encoded bytes
    // in the URL path.
    ChooseSearchProvider.set(7, app);
    urlBar.performClick();
    sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("KEY_URL", "日本 テレビ"));
    assertEquals("https://kakaku.com/search_results/%93%FA%96%7B+%83%65%83%8C%83%72/", active(a));
  }

  @Test
  public void restartRestoresTheTabsWhenTheSettingIsOn() {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.pref_key_restore_tabs), true).commit();
    ICalbeniaForAndroidActivity a = start(view(A));
    open(B);
    ((TabBar) a.findViewById(R.id.mainTabBar)).getChildAt(0).performClick();
    // The first instance is torn down completely before the second start.
    controller.pause().stop().destroy();

    // ACTION_MAIN carries no URL, so the only tabs are the restored ones.
    ICalbeniaForAndroidActivity b = start(new Intent(Intent.ACTION_MAIN));
    assertEquals(Arrays.asList(A, B), tabs(b).getAllViewsUrl());
    assertEquals(A, active(b));
  }

  @Test
  public void pagesAreCheckedAgainstTheWhitelistService() {
    Whitelist white = new Whitelist();
    white.domain = "localhost";
    white.modifiedDate = new Date();
    new WhitelistProviderAccessor(app).save(white);
    // AsyncTasks run inline in the calling thread.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    ICalbeniaForAndroidActivity a = start(view("http://www.localhost/listed"));
    open(B);
    for (int i = 0; i < 2; i++) { // each page loads (again), now with the web view's callbacks
      TabView tab = (TabView) tabs(a).getChildAt(i);
      shadowOf(tab.getWebView()).performSuccessfulPageLoadClientCallbacks();
      tab.getWebView().loadUrl(tab.getCurrentUrl());
    }
    ShadowLooper.idleMainLooper();

    // The tab's second child is shown for the page under the listed domain and stays gone for B.
    assertEquals(View.VISIBLE, ((TabView) tabs(a).getChildAt(0)).getChildAt(1).getVisibility());
    assertEquals(View.GONE, ((TabView) tabs(a).getChildAt(1)).getChildAt(1).getVisibility());
  }
}
