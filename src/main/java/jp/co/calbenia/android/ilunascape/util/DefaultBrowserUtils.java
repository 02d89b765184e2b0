package jp.co.calbenia.android.ilunascape.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import jp.co.calbenia.android.ilunascape.R;

/**
 * Whether this app is the default browser for http and https links, and the ways to make it so.
 */
public final class DefaultBrowserUtils {

	/** Which resolver was last shown from here and is still to be checked: 0 none, 1 http, 2 https. */
	private static int sAsked;

	private DefaultBrowserUtils() {
	}

	/**
	 * On the first start only, asks whether this app should be the default browser and, if so,
	 * shows the system's choice for http links.
	 */
	public static void firstStartCheck(final Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String key = activity.getString(R.string.pref_key_first_start);
		if (!prefs.getBoolean(key, true)) {
			return;
		}
		prefs.edit().putBoolean(key, false).commit();
		new AlertDialog.Builder(activity).setTitle(R.string.set_as_default_browser)
				.setMessage(R.string.first_start_dialog_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sAsked = 1;
						startResolver(activity);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Back from a choice asked for here: once this app is the default for http links, asks to
	 * make it the default for https links too; a choice made tells so.
	 */
	public static void showSetAsDefaultDialog(PackageManager pm, Intent launchIntent,
			final Activity activity) {
		final int asked = sAsked;
		sAsked = 0;
		if (asked == 0) {
			return;
		}
		int defaults = checkDefaults(pm, launchIntent);
		if (asked == 1 && (defaults & 1) != 0) {
			Toast.makeText(activity, R.string.set_as_default_success, Toast.LENGTH_SHORT).show();
			if ((defaults & 2) == 0) {
				new AlertDialog.Builder(activity).setTitle(R.string.set_as_default_browser)
						.setMessage(R.string.https_after_http_dialog_text)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sAsked = 2;
								startResolverHttps(activity);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		} else if (asked == 2 && (defaults & 2) != 0) {
			Toast.makeText(activity, R.string.set_as_default_https_success, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns 0 when this app (the package of launchIntent) is the default for neither scheme,
	 * 1 for http only, 2 for https only and 3 for both.
	 */
	public static int checkDefaults(PackageManager pm, Intent launchIntent) {
		String packageName = launchIntent.getComponent().getPackageName();
		int defaults = 0;
		if (isDefault(pm, "http://", packageName)) {
			defaults |= 1;
		}
		if (isDefault(pm, "https://", packageName)) {
			defaults |= 2;
		}
		return defaults;
	}

	/** Offers this app for http links: see {@link #startResolver(Activity, int)}. */
	public static void startResolver(Activity activity) {
		startResolver(activity, R.string.default_browser_http_link);
	}

	/** Offers this app for https links: see {@link #startResolver(Activity, int)}. */
	public static void startResolverHttps(Activity activity) {
		startResolver(activity, R.string.default_browser_https_link);
	}

	/**
	 * Opens the link so that the system asks which browser to use, where this one can be chosen
	 * "always". Since Android 10 the default browser is a role, so the system's request for the
	 * role is shown instead while another app holds it.
	 */
	private static void startResolver(Activity activity, int linkResId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			RoleManager roleManager = activity.getSystemService(RoleManager.class);
			if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER)
					&& !roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)) {
				activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER), 0);
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(linkResId)));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		activity.startActivity(intent);
	}

	private static boolean isDefault(PackageManager pm, String url, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null && packageName.equals(info.activityInfo.packageName);
	}
}
