package jp.co.calbenia.android.ilunascape.host;

import android.app.Activity;
import android.app.PictureInPictureParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Part of the Android host: Robolectric keeps no picture-in-picture parameters. This keeps and
 * prints what an activity sets, as the system takes them, and the PiP mode the start's steps put
 * the activity in (see StartRun: leave, pip).
 */
@Implements(Activity.class)
public class ShadowPipActivity extends ShadowActivity {
  public PictureInPictureParams params;
  public boolean inPip;

  @Implementation
  protected void setPictureInPictureParams(PictureInPictureParams params) {
    this.params = params;
    System.out.println("PiP params set: " + describe(params));
  }

  /**
   * Always succeeds and counts the activity in PiP at once, where Android enters the mode later
   * and may refuse.
   */
  @Implementation
  @Override
  protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
    this.params = params;
    System.out.println("PiP entered: " + describe(params));
    inPip = true;
    return true;
  }

  @Implementation
  @Override
  protected boolean isInPictureInPictureMode() {
    return inPip;
  }

  static String describe(PictureInPictureParams p) {
    return "aspect ratio " + p.getAspectRatio() + ", source rect hint " + p.getSourceRectHint()
        + ", auto-enter " + p.isAutoEnterEnabled() + ", seamless resize " + p.isSeamlessResizeEnabled();
  }
}
