/*
 * Checks the preference screen against the values the app reads back through PreferenceValueUtils,
 * so what the screen shows and saves matches what the rest of the app uses. start builds any
 * PreferenceActivity subclass from an explicit intent. clickPreference taps a preference's row the
 * same way the list would. One test flips the rotation lock and restarts the screen to see it take
 * effect. The other compares each check box and the home page field with the holder's values when
 * nothing has been saved.
 */
package jp.co.calbenia.android.ilunascape.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

@RunWith(RobolectricTestRunner.class)
public class ICalbeniaPreferenceActivityTest {

    static <T extends PreferenceActivity> T start(Class<T> cls) {
        // Names the class through the application, so the intent resolves to the activity under
        // test.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A tap on the row of the preference with this key, as the list passes it on. */
    static void clickPreference(PreferenceActivity activity, int keyResId) {
        // Rows may include headers or other items, so each row is matched by its preference key
        // rather than by position.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && activity.getString(keyResId).equals(((Preference) item).getKey())) {
                // A null view is passed, as the preference only needs the position and id; idling
                // lets posted work finish before the caller asserts.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row carries the key, for example when the preference is not on this
        // screen.
        throw new AssertionError("no preference " + activity.getString(keyResId));
    }

    @Test
    public void lockingRotationHereIsWhatTheAppReadsAndLocksTheNextScreen() {
        ICalbeniaPreferenceActivity activity = start(ICalbeniaPreferenceActivity.class);
        // With nothing saved, no orientation is requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        clickPreference(activity, R.string.pref_key_lock_rotation);

        assertTrue(PreferenceValueUtils.getPreferenceValueHolder(activity).isLockRotation());
        // The lock is applied when a screen is created, so a fresh instance is started to see
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                start(ICalbeniaPreferenceActivity.class).getRequestedOrientation());
    }

    @Test
    public void checkBoxesShowTheDefaultsTheAppReadsWhenNothingIsSaved() {
        ICalbeniaPreferenceActivity activity = start(ICalbeniaPreferenceActivity.class);
        PreferenceValueUtils.PreferenceValueHolder holder = PreferenceValueUtils.getPreferenceValueHolder(activity);
        // The order must match keys below, since the two arrays are compared index by index.
        boolean[] read = {holder.isLockRotation(), holder.isRestoreTabs(), holder.isSearchInNewTab(),
                holder.isBookmarkInNewTab(), holder.isHideTitlebar(), holder.doesConfirmAtExit()};
        int[] keys = {R.string.pref_key_lock_rotation, R.string.pref_key_restore_tabs,
                R.string.pref_key_search_in_newtab, R.string.pref_key_bookmark_in_newtab,
                R.string.pref_key_hide_titlebar, R.string.pref_key_confirm_at_exit};
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) activity.findPreference(activity.getString(keys[i]));
            // The key is the failure message, so a mismatch names the box.
            assertEquals(box.getKey(), read[i], box.isChecked());
        }
        assertEquals(holder.getHomePageUrl(), ((EditTextPreference) activity.findPreference(
                activity.getString(R.string.pref_key_homepage_url))).getText());
    }
}
