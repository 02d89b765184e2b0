/*
 * Drives the advanced settings screen through its preference dialogs. It uses start and
 * clickPreference from ICalbeniaPreferenceActivityTest, plus local helpers that find views in
 * dialog windows by type and text. It covers privacy-data deletion against the bookmarks provider,
 * cookies and the cache WebView, the user-agent chooser with its custom editor, and the
 * default-browser dialog. Each helper idles the main looper after a click, so dialog changes are
 * visible to the next step.
 */
package jp.co.calbenia.android.ilunascape.activity;

import static jp.co.calbenia.android.ilunascape.activity.ICalbeniaPreferenceActivityTest.clickPreference;
import static jp.co.calbenia.android.ilunascape.activity.ICalbeniaPreferenceActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

@RunWith(RobolectricTestRunner.class)
public class ICalbeniaAdvancedSettingsActivityTest {

    @Test
    public void deletingPrivacyDataClearsWhatItsCheckBoxesSay() throws Exception {
        ICalbeniaAdvancedSettingsActivity activity = start(ICalbeniaAdvancedSettingsActivity.class);
        ContentResolver cr = activity.getContentResolver();
        // Adds one history row that is not a bookmark and one that is. The bookmark has to survive
        // history deletion.
        visit(cr, "http://visited.example/", 0);
        visit(cr, "http://kept.example/", 1);
        CookieManager.getInstance().setCookie("http://visited.example/", "a=b");

        // With only the cookie box checked, the cookie goes and both history rows remain.
        deletePrivacyData(activity, R.id.delete_cookie_checkbox);
        assertNull(CookieManager.getInstance().getCookie("http://visited.example/"));
        assertEquals(2, historyCount(cr));

        // Once history is cleared no row counts as history, yet one bookmark row is still there.
        deletePrivacyData(activity, R.id.delete_history_checkbox, R.id.delete_cache_checkbox);
        assertEquals(0, historyCount(cr));
        try (Cursor c = cr.query(CalbeniaBrowser.BOOKMARKS_URI, null, "bookmark = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
        // The cache is cleared through a WebView held in a private field of the activity, which is
        // read here by reflection.
        WebView cacheView = ReflectionHelpers.getField(activity, "mFakeWebViewForCacheDeleting");
        assertTrue(shadowOf(cacheView).wasClearCacheCalled());
    }

    @Test
    public void userAgentChoiceIsSavedForTheApp() {
        ICalbeniaAdvancedSettingsActivity activity = start(ICalbeniaAdvancedSettingsActivity.class);
        String[] labels = activity.getResources().getStringArray(R.array.user_agent_label);
        String[] values = activity.getResources().getStringArray(R.array.user_agent_value);

        chooseUserAgent(activity, labels[1]);
        // Choosing label i stores value i of the parallel array.
        assertEquals(values[1], PreferenceValueUtils.getPreferenceValueHolder(activity).getUserAgentString());

        // the default entry takes the device's Android version
        chooseUserAgent(activity, labels[0]);
        assertEquals(values[0].replace("2.3.3", Build.VERSION.RELEASE),
                PreferenceValueUtils.getPreferenceValueHolder(activity).getUserAgentString());

        // the custom one: its editor, then the chooser again showing the new string
        clickPreference(activity, R.string.pref_key_user_agent);
        tap(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(R.string.edit));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(editor.getWindow().getDecorView(), EditText.class, null)).setText("MyAgent/1.0");
        ok(editor);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // After the editor closes, the chooser reappears with its last label followed by the
        // custom string in parentheses. Picking it sets both the active and the custom user agent.
        tap(chooser, labels[labels.length - 1] + " (MyAgent/1.0)");
        ok(chooser);
        PreferenceValueUtils.PreferenceValueHolder holder = PreferenceValueUtils.getPreferenceValueHolder(activity);
        assertEquals("MyAgent/1.0", holder.getUserAgentString());
        assertEquals("MyAgent/1.0", holder.getCustomUserAgentString());
    }

    @Test
    public void defaultBrowserDialogShowsTheLinksThisAppOpens() {
        ICalbeniaAdvancedSettingsActivity activity = start(ICalbeniaAdvancedSettingsActivity.class);
        clickPreference(activity, R.string.pref_key_set_default_browser);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // MainActivity is the only activity here that views http and https links
        CheckedTextView http = dialog.findViewById(R.id.default_http);
        assertTrue(http.isChecked());
        assertTrue(((CheckedTextView) dialog.findViewById(R.id.default_https)).isChecked());

        // Tapping http closes the dialog and opens an alert. find returns null if the alert does
        // not show the expected text, so the test fails there in that case.
        http.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.default_browser_alert_content), ((TextView) find(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.default_browser_alert_content))).getText().toString());
    }

    /**
     * Inserts a root-level row whose visits and date make it count as history. The bookmark
     * argument decides whether it is also a bookmark.
     */
    private static void visit(ContentResolver cr, String url, int bookmark) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("title", url);
        v.put("visits", 2);
        v.put("date", System.currentTimeMillis());
        v.put("bookmark", bookmark);
        v.put("parent_id", 1);
        cr.insert(CalbeniaBrowser.BOOKMARKS_URI, v);
    }

    /** Rows listed as history, as HistoryManager selects them. */
    private static int historyCount(ContentResolver cr) {
        try (Cursor c = cr.query(CalbeniaBrowser.BOOKMARKS_URI, null, "visits > 0 AND date > 0", null, null)) {
            return c.getCount();
        }
    }

    /** Checks the boxes, taps OK and waits for the task's progress dialog to go. */
    private static void deletePrivacyData(ICalbeniaAdvancedSettingsActivity activity, int... boxes) throws InterruptedException {
        clickPreference(activity, R.string.pref_key_delete_privacy_data);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : boxes) {
            ((CheckBox) dialog.findViewById(id)).setChecked(true);
        }
        ok(dialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so the
        // task's completion can dismiss the progress dialog. The final assertion fails if the
        // dialog is still showing.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }

    private static void chooseUserAgent(ICalbeniaAdvancedSettingsActivity activity, String label) {
        clickPreference(activity, R.string.pref_key_user_agent);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        tap(chooser, label);
        ok(chooser);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the text: the view showing it, or the clickable row holding it. */
    private static void tap(Dialog dialog, String text) {
        View v = find(dialog.getWindow().getDecorView(), TextView.class, text);
        // Walks up to the nearest clickable ancestor, because a list item's text view is usually
        // not clickable itself.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Class<?> type, String text) {
        // Searches depth-first and returns the first match in child order. A null text matches any
        // view of the given type; when a text is given, the view is read as a TextView.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
