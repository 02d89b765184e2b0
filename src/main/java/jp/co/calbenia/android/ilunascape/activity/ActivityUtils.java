/*
 * Holds static screen helpers; the private constructor keeps the class from being instantiated.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Helpers shared by the older screens.
 */
public final class ActivityUtils {

	private ActivityUtils() {
	}

	/**
	 * Keeps the activity in the orientation it is shown in now, as the main screen does when the
	 * lock rotation setting is on. Callers check that setting first.
	 */
	public static void lockScreenOrientation(Activity activity) {
		Configuration config = activity.getResources().getConfiguration();
		// Pins the orientation the configuration reports now; any value other than landscape or
		// portrait leaves the activity's requested orientation unchanged.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
