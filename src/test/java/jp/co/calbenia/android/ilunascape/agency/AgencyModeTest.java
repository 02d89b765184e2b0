/*
 * Tests AgencyMode's state machine, which it keeps in AgencySharedPreferences, with a stub
 * AgencyServer at the configured server_url that knows agency 5012. MainScreen creates a new
 * AgencyMode in every onStart and deletes it in onStop, so each start call makes a fresh instance
 * that reads the saved state. The tests set a status number, start the screen or call
 * setAgencyInfo, and advance the main looper to check the new status, the stored ids and retry
 * times, the label's visibility and what the server registered. The statuses seen are 1 in the
 * label window, 2 after it, 3 after a long press, 4 after it, 6 once registered and 7 while a
 * retry is pending.
 */
package jp.co.calbenia.android.ilunascape.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;
import java.util.concurrent.TimeUnit;


import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.agency.util.AgencySharedPreferences;
import jp.co.calbenia.android.ilunascape.host.AgencyServer;

@RunWith(RobolectricTestRunner.class)
public class AgencyModeTest {
  /** Until the old main screen lands: its layout main, with AgencyMode run from onStart/onStop as that screen does. */
  public static class MainScreen extends Activity {
    /**
     * Null until onStart; a new object after each start.
     */
    AgencyMode agencyMode;

    @Override protected void onCreate(Bundle state) { super.onCreate(state); setContentView(R.layout.main); }
    @Override protected void onStart() { super.onStart(); agencyMode = new AgencyMode(this); }
    @Override protected void onStop() { super.onStop(); agencyMode.delete(); }
  }

  private static final long MINUTE = 60000L, HOUR = 60 * MINUTE;
  /**
   * Kept so tearDown can undo tests that change the default locale.
   */
  private final Locale locale = Locale.getDefault();
  private AgencySharedPreferences prefs;
  private AgencyServer server;

  @Before
  public void setUp() throws Exception {
    // The id check runs in the calling thread; its result still comes back through the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    prefs = new AgencySharedPreferences(RuntimeEnvironment.getApplication());
    // The stub serves the app's server_url and knows only the agency id 5012.
    server = new AgencyServer(RuntimeEnvironment.getApplication().getString(R.string.server_url), "5012");
  }

  @After
  public void tearDown() {
    server.stop();
    Locale.setDefault(locale);
  }

  private MainScreen start() {
    MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
    ShadowLooper.idleMainLooper();
    return screen;
  }

  private View label(Activity a) {
    return a.findViewById(R.id.agencyMode);
  }

  @Test
  public void idCheckAgainstStubServer() {
    MainScreen screen = start();
    // The stored agency id becomes "5012", the first four characters of "501299", and the shop id
    // is "77".
    screen.agencyMode.setAgencyInfo("501299", "77");
    ShadowLooper.idleMainLooper();
    assertEquals(6, prefs.getAgencyStatus());
    assertEquals("5012", prefs.getAgencyID());
    assertEquals("77", prefs.getShopID());
    // The server records the registration under the client's address.
    assertEquals("5012 77 2", server.registered.get("127.0.0.1"));
    assertEquals(View.GONE, label(screen).getVisibility());
    ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES); // the label's window ends; the result stays
    assertEquals(6, prefs.getAgencyStatus());
    Locale.setDefault(Locale.JAPAN);
    // Only the Japan locale is set here; getAgencyID returns the stored id.
    assertEquals("5012", screen.agencyMode.getAgencyID());

    // unknown agency id: the ids are kept and a retry is pending
    Locale.setDefault(locale);
    // Each case below first sets the status back to 1.
    prefs.setAgencyStatus(1);
    screen.agencyMode.setAgencyInfo("9999", null);
    ShadowLooper.idleMainLooper();
    assertEquals(7, prefs.getAgencyStatus());
    // The unknown id is kept with 0 for the missing shop, ready for a retry.
    assertEquals("9999 0", prefs.getAgencyInputID());
    assertEquals("9999", prefs.getAgencyID());
    // The retry time is set to the moment of the failure.
    assertTrue(System.currentTimeMillis() - prefs.getRetryTime() < MINUTE);

    // an agency id shorter than four characters is split at the space
    prefs.setAgencyStatus(1);
    screen.agencyMode.setAgencyInfo("12", null);
    ShadowLooper.idleMainLooper();
    assertEquals("12", prefs.getAgencyID());
    assertEquals("0", prefs.getShopID());

    // server down
    server.stop();
    prefs.setAgencyStatus(1);
    // Cleared, so a positive retry time can only come from this failed attempt.
    prefs.setRetryTime(0);
    screen.agencyMode.setAgencyInfo("5012", "8");
    ShadowLooper.idleMainLooper();
    assertEquals(7, prefs.getAgencyStatus());
    assertEquals("5012 8", prefs.getAgencyInputID());
    assertTrue(prefs.getRetryTime() > 0);
  }

  @Test
  public void labelWindowCountsFromFirstStart() {
    MainScreen screen = start();
    // The first start gives status 1 and records the first start time.
    assertEquals(1, prefs.getAgencyStatus());
    assertTrue(System.currentTimeMillis() - prefs.getFirstStartTime() < MINUTE);
    assertEquals(View.VISIBLE, label(screen).getVisibility());
    ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
    assertEquals(View.GONE, label(screen).getVisibility());
    assertEquals(2, prefs.getAgencyStatus());

    // a relaunch one minute after the first start shows the label for the two minutes left
    prefs.setAgencyStatus(1);
    // The window counts from the first start: started one minute ago, the label has two minutes
    // (120 s) left.
    prefs.setFirstStartTime(System.currentTimeMillis() - MINUTE);
    screen = start();
    ShadowLooper.idleMainLooper(115, TimeUnit.SECONDS);
    // At 115 s it is still shown; at 125 s it is gone and the status is 2.
    assertEquals(View.VISIBLE, label(screen).getVisibility());
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals(View.GONE, label(screen).getVisibility());
    assertEquals(2, prefs.getAgencyStatus());

    // after the window: 1 becomes 2, 3 becomes 4, with no label
    prefs.setFirstStartTime(System.currentTimeMillis() - 4 * MINUTE);
    prefs.setAgencyStatus(1);
    screen = start();
    assertEquals(2, prefs.getAgencyStatus());
    assertEquals(View.GONE, label(screen).getVisibility());
    prefs.setAgencyStatus(3);
    start();
    assertEquals(4, prefs.getAgencyStatus());
  }

  @Test
  public void longPressAndBrowserCheckInsideWindow() {
    MainScreen screen = start();
    label(screen).performLongClick();
    // A long press inside the window sets status 3, opens the top page URL in a browser and
    // finishes the screen.
    assertEquals(3, prefs.getAgencyStatus());
    Intent opened = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(prefs.getTopPageURL(), opened.getDataString());
    assertTrue(screen.isFinishing());

    // relaunched in 3 while this app is not the default: the dialog explains how to set it
    start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(3, prefs.getAgencyStatus());

    // once this app holds a preferred activity, the fixed id is registered
    screen.getPackageManager().addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW),
        IntentFilter.MATCH_CATEGORY_SCHEME, null, new ComponentName(screen, MainScreen.class));
    start();
    assertEquals(6, prefs.getAgencyStatus());
    // The fixed id is registered: agency 5012, shop 0.
    assertEquals("5012 0 2", server.registered.get("127.0.0.1"));
  }

  @Test
  public void retriesEveryEightHoursUpToThreeTimes() {
    prefs.setAgencyStatus(7);
    prefs.setAgencyInputId("9999 1");
    prefs.incrementRetryCount();
    // Retry count 1, last attempt one hour ago.
    prefs.setRetryTime(System.currentTimeMillis() - HOUR);
    start();
    // Under eight hours since the last attempt, so start does not retry and the count stays 1.
    assertEquals(1, prefs.getRetryCount());

    // Nine hours ago, so start retries: the count goes to 2, the status stays 7 and the retry time
    // is reset to now.
    prefs.setRetryTime(System.currentTimeMillis() - 9 * HOUR);
    start();
    assertEquals(2, prefs.getRetryCount());
    assertEquals(7, prefs.getAgencyStatus());
    assertTrue(System.currentTimeMillis() - prefs.getRetryTime() < MINUTE);

    prefs.setRetryTime(System.currentTimeMillis() - 9 * HOUR);
    start();
    assertEquals(3, prefs.getRetryCount());
    // After the third retry the status is 6 and the input id "9999 1" is kept.
    assertEquals(6, prefs.getAgencyStatus());
    assertEquals("9999 1", prefs.getAgencyInputID());
  }

  @Test
  public void agencyModeOnlyInJapaneseLocaleFromStatusThree() {
    prefs.setAgencyStatus(6);
    prefs.setAgencyId("5012");
    prefs.setShopID("77");
    AgencyMode mode = start().agencyMode;
    Locale.setDefault(Locale.JAPANESE);
    // Language-only Japanese, with no country, gives no access URL.
    assertNull(mode.getAccessURL());
    Locale.setDefault(Locale.JAPAN);
    // The Japan locale gives the search URL carrying the stored agency and shop ids.
    assertEquals(prefs.getAgencySearchURL(false), mode.getAccessURL());
    assertTrue(mode.getAccessURL().contains("agencyId=5012&shopId=77"));
    prefs.setAgencyStatus(2);
    // With status 2 the shop id is null.
    assertNull(mode.getShopID());
  }
}
