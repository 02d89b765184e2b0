/*
 * Runs startup scenarios through the step script of StartRun.steps and counts what JsSide
 * received. A shortcut intent must reach JS as exactly one onShortcutItemPressed event, whether it
 * arrives before or after the React context exists. A back press must go to JS before the task
 * moves back.
 */
package jp.co.calbenia.android.ilunascape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import jp.co.calbenia.android.ilunascape.host.JsSide;
import jp.co.calbenia.android.ilunascape.host.StartRun;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAndBackTest {
  /**
   * The whole event string is compared, so a shortcut event carrying different data or a different
   * type does not count.
   */
  private static final String SHORTCUT_EVENT =
      "event onShortcutItemPressed {\"data\":\"https://example.com/shortcut/newtab\",\"type\":\"newtab\"}";

  /**
   * Counting, rather than a contains check, also catches a shortcut that was delivered twice.
   */
  private static long shortcutEvents() {
    return JsSide.received.stream().filter(SHORTCUT_EVENT::equals).count();
  }

  @Test
  public void aShortcutAtLaunchReachesJsOnceTheReactContextIsCreated() throws Exception {
    StartRun.steps("shortcut https://example.com/shortcut/newtab");
    assertEquals(1, shortcutEvents());
  }

  @Test
  public void aShortcutWithAReactContextStartsAtOnce() throws Exception {
    // An empty script only brings the React context up. The shortcut activity created afterwards
    // must therefore dispatch its event immediately.
    StartRun.steps("");
    Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/shortcut/newtab"));
    Robolectric.buildActivity(MainActivity.class, shortcut).create();
    assertEquals(1, shortcutEvents());
  }

  /** JS gets the back press first; with no handler of its own it asks for the default: the task goes back. */
  @Test
  public void backGoesToJsThenMovesTheTaskBack() throws Exception {
    MainActivity a = (MainActivity) StartRun.steps("back");
    assertTrue(JsSide.received.contains("event hardwareBackPress null"));
    assertTrue(Shadows.shadowOf(a).isTaskMovedToBack());
  }
}
