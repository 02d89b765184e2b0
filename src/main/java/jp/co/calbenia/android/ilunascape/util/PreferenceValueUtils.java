package jp.co.calbenia.android.ilunascape.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;

public final class PreferenceValueUtils {
	/**
	 * The join character for tab URLs. Loading splits on the regex "\\^", which must match this
	 * value.
	 */
	private static final String URL_DELIMITER = "^";
	/**
	 * Cached once per process and never refreshed. versionUpPrefsIfNeeded stores the new version
	 * but does not update this field, so isInitial keeps answering from the value read before that
	 * call.
	 */
	private static String mLastSavedVersion;

	/**
	 * A snapshot of the settings at the moment it was built. Its fields are set only by
	 * getPreferenceValueHolder, through the package-private constructor, and later saves do not
	 * change an existing holder.
	 */
	public static class PreferenceValueHolder {
		private int mMigratedVersion;
		private String mHomePageUrl;
		private List<String> mTabUrlsOpened;
		private int mCurrentTabSize;
		private int mActiveTabIndex;
		private boolean mLockRotation;
		private boolean mRestoreTabs;
		private boolean mSearchInNewTab;
		private boolean mBookmarkInNewTab;
		private boolean mHideTitlebar;
		private String mLastKeyword;
		private String mUserAgentString;
		private String mCustomUserAgentString;
		private boolean mConfirmAtExit;
		private boolean mToastOnExitByMenu;
		private boolean mBooted;
		private String mGUID;
		private String mSESS;
		private String mVenusJSON;
		private String mVenusEndpointUrl;

		PreferenceValueHolder() {
		}

		public int getMigratedVersion() {
			return mMigratedVersion;
		}

		public String getHomePageUrl() {
			return mHomePageUrl;
		}

		public List<String> getTabUrlsOpened() {
			return mTabUrlsOpened;
		}

		public int getCurrentTabSize() {
			return mCurrentTabSize;
		}

		public int getActiveTabIndex() {
			return mActiveTabIndex;
		}

		public boolean isLockRotation() {
			return mLockRotation;
		}

		public boolean isRestoreTabs() {
			return mRestoreTabs;
		}

		public boolean isSearchInNewTab() {
			return mSearchInNewTab;
		}

		public boolean isBookmarkInNewTab() {
			return mBookmarkInNewTab;
		}

		public boolean isHideTitlebar() {
			return mHideTitlebar;
		}

		public String getLastKeyword() {
			return mLastKeyword;
		}

		public String getUserAgentString() {
			return mUserAgentString;
		}

		public String getCustomUserAgentString() {
			return mCustomUserAgentString;
		}

		public boolean doesConfirmAtExit() {
			return mConfirmAtExit;
		}

		public boolean doesToastOnExitByMenu() {
			return mToastOnExitByMenu;
		}

		public boolean hasBooted() {
			return mBooted;
		}

		public String getGUID() {
			return mGUID;
		}

		public String getSESS() {
			return mSESS;
		}

		public String getVenusJSON() {
			return mVenusJSON;
		}

		public String getVenusEndpointUrl() {
			return mVenusEndpointUrl;
		}
	}

	public static PreferenceValueHolder getPreferenceValueHolder(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Fills the shared version cache on first use, so whichever of the three readers runs
		// first loads it.
		if (mLastSavedVersion == null) {
			mLastSavedVersion = settings.getString(context.getString(R.string.pref_key_prefs_saved_version),
					"0.0.0.0");
		}

		PreferenceValueHolder holder = new PreferenceValueHolder();
		holder.mHomePageUrl = settings.getString(context.getString(R.string.pref_key_homepage_url),
				context.getString(R.string.default_url));
		// An empty stored value splits into a one-element list holding "", not an empty list.
		// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
		holder.mTabUrlsOpened = Arrays
				.asList(settings.getString(context.getString(R.string.pref_key_tab_urls_opened), "").split(
						"\\^"));
		holder.mCurrentTabSize = settings.getInt(context.getString(R.string.pref_key_current_tab_size), 0);
		holder.mActiveTabIndex = settings.getInt(context.getString(R.string.pref_key_active_tab_index), 0);
		holder.mLastKeyword = settings.getString(context.getString(R.string.pref_key_last_keyword), "");
		holder.mLockRotation = settings.getBoolean(context.getString(R.string.pref_key_lock_rotation), false);
		holder.mRestoreTabs = settings.getBoolean(context.getString(R.string.pref_key_restore_tabs), false);
		holder.mSearchInNewTab = settings.getBoolean(context.getString(R.string.pref_key_search_in_newtab), true);
		holder.mBookmarkInNewTab = settings.getBoolean(context.getString(R.string.pref_key_bookmark_in_newtab), true);
		holder.mHideTitlebar = settings.getBoolean(context.getString(R.string.pref_key_hide_titlebar), true);
		holder.mUserAgentString = settings.getString(context.getString(R.string.pref_key_user_agent_string), "");
		holder.mCustomUserAgentString = settings.getString(context.getString(R.string.pref_key_custom_user_agent), "");
		holder.mConfirmAtExit = settings.getBoolean(context.getString(R.string.pref_key_confirm_at_exit), true);
		holder.mToastOnExitByMenu = settings.getBoolean(context.getString(R.string.pref_key_toast_on_exit_by_menu),
				true);
		holder.mBooted = settings.getBoolean(context.getString(R.string.pref_key_has_booted), false);
		holder.mGUID = settings.getString(context.getString(R.string.pref_key_guid), "");
		holder.mSESS = settings.getString(context.getString(R.string.pref_key_sess), "");
		holder.mVenusJSON = settings.getString(context.getString(R.string.pref_key_venus_json), "");
		holder.mVenusEndpointUrl = settings.getString(context.getString(R.string.pref_key_venus_endpointurl), "");
		holder.mMigratedVersion = settings.getInt(context.getString(R.string.pref_key_migrated), 0);

		return holder;
	}

	public static void versionUpPrefsIfNeeded(Context context, String versionName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// migrate if needed
		if (mLastSavedVersion == null) {
			mLastSavedVersion = settings.getString(context.getString(R.string.pref_key_prefs_saved_version), "0.0.0.0");
		}

		if (versionCompare(versionName, mLastSavedVersion) > 0
				&& versionCompare(mLastSavedVersion, "2.2.0.0") < 0) {
			saveHomePageUrl(context, context.getString(R.string.default_url));
		}

		// Update last saved version
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_prefs_saved_version), versionName);
		// The new version is written on every call, even when nothing was migrated.
		editor.commit();
	}

	/**
	 * Compares dotted version strings part by part as integers and returns -1, 0 or 1. A part that
	 * is not a number makes Integer.valueOf throw NumberFormatException, and a null argument
	 * throws at split.
	 */
	public static Integer versionCompare(String leftVersion, String rightVersion) {
		String[] leftParts = leftVersion.split("\\.");
		String[] rightParts = rightVersion.split("\\.");
		int i = 0;

		// Skips the leading parts that are textually equal. Because the test compares text, "02"
		// and "2" count as different here and are then compared as numbers.
		while (i < leftParts.length && i < rightParts.length && leftParts[i].equals(rightParts[i])) {
			i++;
		}

		if (i < leftParts.length && i < rightParts.length) {
			int diff = Integer.valueOf(leftParts[i]).compareTo(Integer.valueOf(rightParts[i]));
			return Integer.signum(diff);
		} else {
			// Reached when one version is a prefix of the other, so the longer one counts as
			// newer: "2.2" against "2.2.0" gives -1. Equal strings give 0.
			return Integer.signum(leftParts.length - rightParts.length);
		}
	}

	public static boolean saveHomePageUrl(Context context, String url) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(context.getString(R.string.pref_key_homepage_url), url);

		// commit writes synchronously and returns false if the write failed. Every save method
		// here passes that result on.
		return editor.commit();
	}

	public static boolean saveLastKeyword(Context context, String keyword) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(context.getString(R.string.pref_key_last_keyword), keyword);

		return editor.commit();
	}

	public static boolean saveUserAgentString(Context context, String uaString) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_user_agent_string), uaString);
		return editor.commit();
	}

	public static boolean saveCustomUserAgentString(Context context, String uaString) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_custom_user_agent), uaString);
		return editor.commit();
	}

	/**
	 * Saves the tab URLs and the tab count in one commit, so both values are written together. A
	 * null list writes nothing and returns false.
	 */
	public static boolean saveCurrentTabState(Context context, List<String> urls, int tabSize) {
		if (urls == null)
			return false;

		StringBuilder sb = new StringBuilder();
		for (String url : urls) {
			sb.append(url).append(URL_DELIMITER);
		}
		// toは含まれない
		if (sb.length() > 0) {
			// Removes the delimiter added after the last URL. Example: ["a", "b"] becomes "a^b^"
			// and then "a^b". An empty list stays "", which loads back as [""].
			sb.delete(sb.length() - URL_DELIMITER.length(), sb.length());
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_tab_urls_opened), sb.toString());
		// The count is stored as given and is not checked against the number of URLs.
		editor.putInt(context.getString(R.string.pref_key_current_tab_size), tabSize);
		return editor.commit();
	}

	public static boolean saveActiveTabIndex(Context context, int index) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(context.getString(R.string.pref_key_active_tab_index), index);
		return editor.commit();
	}

	public static boolean saveConfirmAtExit(Context context, boolean enabled) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_key_confirm_at_exit), enabled);
		return editor.commit();
	}

	public static boolean saveToastOnExitByMenu(Context context, boolean enabled) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_key_toast_on_exit_by_menu), enabled);
		return editor.commit();
	}

	public static boolean saveBooted(Context context, boolean booted) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_key_has_booted), booted);
		return editor.commit();
	}

	public static boolean saveGUID(Context context, String guid) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_guid), guid);
		return editor.commit();
	}

	public static boolean saveSESS(Context context, String sess) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_sess), sess);
		return editor.commit();
	}

	public static boolean saveJSON(Context context, String json) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_venus_json), json);
		return editor.commit();
	}

	public static boolean saveVenusEndpointUrl(Context context, String endpointUrl) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_key_venus_endpointurl), endpointUrl);
		return editor.commit();
	}

	public static boolean saveMigrateVersion(Context context, int ver) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(context.getString(R.string.pref_key_migrated), ver);
		return editor.commit();
	}

	public static boolean isInitial(Context context) {
		if (mLastSavedVersion == null) {
			mLastSavedVersion = PreferenceManager.getDefaultSharedPreferences(context).getString(
					context.getString(R.string.pref_key_prefs_saved_version), "0.0.0.0");
		}
		// True only while the cached version is still the default, meaning no prefs version had
		// been stored when the cache was first filled.
		return mLastSavedVersion.equals("0.0.0.0");
	}
}
