/*
 * Tests the auto picture-in-picture helper through the test host. StartRun.steps plays a script
 * against MainActivity: a collapsable header, a JS call to LSAutoPip.setCandidate, a user leave
 * and PiP window events. ShadowPipActivity records the PiP params the activity set and whether it
 * is in PiP. The scenario tests then read the React root view's size, scale and translation, and
 * the last JavaScript evaluated in the web view at React tag 9. The last two tests call the static
 * helpers clampedRatio and cropTransform directly.
 */
package jp.co.calbenia.android.ilunascape.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import jp.co.calbenia.android.ilunascape.MainActivity;
import jp.co.calbenia.android.ilunascape.host.JsSide;
import jp.co.calbenia.android.ilunascape.host.ShadowPipActivity;
import jp.co.calbenia.android.ilunascape.host.StartRun;

@RunWith(RobolectricTestRunner.class)
public class AutoPipTest {
  /**
   * In the setCandidate call, 1920 and 1080 give the 16:9 ratio and 9 is the React tag that
   * pageScript also resolves. The last four values are the video's left 0, top 100, width 320 and
   * height 180.
   */
  private static final String VIDEO = "collapsable 56 48; call LSAutoPip.setCandidate true, 1920, 1080, 9, 0, 100, 320, 180; leave";

  private static View reactRoot(MainActivity a) {
    return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String pageScript() {
    // Tag 9 resolves to a wrapper ViewGroup whose first child is the WebView; its shadow keeps the
    // last script passed to evaluateJavascript.
    View wrapper = ((UIManagerModule) JsSide.module("UIManager")).resolveView(9);
    return ((ShadowWebView) Shadow.extract(((ViewGroup) wrapper).getChildAt(0))).getLastEvaluatedJavascript();
  }

  /** A candidate video and a user leave: auto-enter is set, and in PiP the frozen root is cropped to the video. */
  @Test
  public void leavingWithACandidateVideoEntersPipCroppedToTheVideo() throws Exception {
    MainActivity a = (MainActivity) StartRun.steps(VIDEO);
    ShadowPipActivity pip = Shadow.extract(a);
    assertTrue(pip.params.isAutoEnterEnabled());
    assertEquals(new Rational(16, 9), pip.params.getAspectRatio());
    assertTrue(JsSide.received.contains("event PIP_MODE_CHANGE true"));
    // the video (320x180 at 100 below the web view's top, itself below the 56 dp header) fills the 160x90 window
    View root = reactRoot(a);
    assertEquals(320, root.getWidth());
    // The scale is 160/320 = 90/180 = 0.5, so the video exactly fills the window in both
    // directions.
    assertEquals(0.5f, root.getScaleX(), 1e-4f);
    assertEquals(0f, root.getTranslationX(), 1e-3f);
    // The video's centre lies 56 + 100 + 90 = 246 px down the root. Scaled by 0.5 that is 123, and
    // moving it to the window's centre row 45 gives 45 - 123 = -78. Across, the centre 160 scales
    // to 80, which is already the window's centre, so translationX is 0.
    assertEquals(45 - (56 + 100 + 90) * 0.5f, root.getTranslationY(), 1e-3f);
  }

  @Test
  public void closingThePipWindowAsksThePageToPauseAndRestoresTheRoot() throws Exception {
    View root = reactRoot((MainActivity) StartRun.steps(VIDEO + "; pip close"));
    assertTrue(pageScript().contains("__lsAutoPip.pause()"));
    assertEquals(1f, root.getScaleX(), 0f);
    assertEquals(0f, root.getTranslationY(), 0f);
    // Leaving PiP releases the root's fixed height back to MATCH_PARENT.
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
  }

  @Test
  public void backInFullScreenThePageReportsItsCandidateAgain() throws Exception {
    // "pip off" returns the window to full screen, and the page is asked to report its candidate
    // again.
    View root = reactRoot((MainActivity) StartRun.steps(VIDEO + "; pip off"));
    assertTrue(pageScript().contains("__lsAutoPip.report()"));
    assertEquals(1f, root.getScaleY(), 0f);
  }

  @Test
  public void candidateNeedsASizeATagAndSomewhereToTakeTheVideoFrom() throws Exception {
    MainActivity a = (MainActivity) StartRun.steps("collapsable 56 48");
    AutoPipHelper helper = a.getAutoPipHelper();
    ShadowPipActivity pip = Shadow.extract(a);
    helper.setCandidate(true, 1920, 1080, 9, 0, 0, 320, 180);
    assertTrue(pip.params.isAutoEnterEnabled());
    helper.setCandidate(false, 640, 480, 9, 0, 0, 320, 180);
    assertFalse(pip.params.isAutoEnterEnabled());
    assertEquals(new Rational(16, 9), pip.params.getAspectRatio()); // the last good size stays
    // A zero height refuses the candidate.
    helper.setCandidate(true, 640, 0, 9, 0, 0, 320, 180);
    assertFalse(pip.params.isAutoEnterEnabled());
    helper.setCandidate(true, 640, 480, 1001, 0, 0, 320, 180); // no such view, so no web view
    assertFalse(pip.params.isAutoEnterEnabled());
    helper.setCandidate(true, 640, 480, 9, 0, 0, 0, 0); // no video rect and no fullscreen player
    assertFalse(pip.params.isAutoEnterEnabled());
    // A good size still updates the ratio to 4:3 even though auto-enter stays off; the call whose
    // first argument is false left the old 16:9 instead.
    assertEquals(new Rational(4, 3), pip.params.getAspectRatio());
    // With no usable candidate a user leave does not enter PiP and returns false.
    assertFalse(helper.onUserLeaveHint(false));
    a.enterPipMode(0, -1);
    // A direct enterPipMode call enters PiP even without a candidate, using a ratio of its own,
    // 380:214.
    assertEquals(new Rational(380, 214), pip.params.getAspectRatio());
    assertTrue(pip.inPip);
  }

  @Test
  public void ratioIsClampedToWhatPipAllows() {
    // A zero or negative side gives the 16:9 default.
    assertEquals(new Rational(16, 9), AutoPipHelper.clampedRatio(0, 1080));
    assertEquals(new Rational(16, 9), AutoPipHelper.clampedRatio(1920, -1));
    // 2400:1000 is 2.4, above the 2.39:1 that Android's PiP allows, so it is clamped to 239:100.
    // The tall case is clamped to the mirror value, 100:239.
    assertEquals(new Rational(239, 100), AutoPipHelper.clampedRatio(2400, 1000));
    assertEquals(new Rational(100, 239), AutoPipHelper.clampedRatio(1000, 2400));
    // 9:16 lies inside the allowed range and is kept as it is.
    assertEquals(new Rational(9, 16), AutoPipHelper.clampedRatio(1080, 1920));
  }

  @Test
  public void cropFillsTheAreaAroundTheVideosCentre() {
    // The arguments are a video at (10, 50) sized 320x180 and a 400x300 window. The width factor
    // is 400/320 = 1.25 and the height factor 300/180 ≈ 1.667.
    float[] t = AutoPipHelper.cropTransform(10, 50, 320, 180, 400, 300);
    assertEquals(300f / 180, t[0], 1e-4f); // the taller factor: the sides are clipped
    // t[1] moves the scaled video centre x, 10 + 160 = 170, to the window's centre x 200; t[2]
    // does the same for y, 50 + 90 = 140, to 150.
    assertEquals(200 - 170 * t[0], t[1], 1e-3f);
    assertEquals(150 - 140 * t[0], t[2], 1e-3f);
    // A 100x100 video in a 200x100 window has factors 2 and 1, and the larger one, 2, is used.
    assertEquals(2f, AutoPipHelper.cropTransform(0, 0, 100, 100, 200, 100)[0], 0f);
    // A zero video side or a zero window side gives null.
    assertNull(AutoPipHelper.cropTransform(0, 0, 0, 180, 400, 300));
    assertNull(AutoPipHelper.cropTransform(0, 0, 320, 180, 400, 0));
  }
}
