/*
 * Keeps two whitelist values in the private preferences file pref_whitelist: whether the list has
 * been accessed yet, and when it was last created. getValueHolder reads both into a read-only
 * snapshot, while accessed and saveLastCreated each write one key with a synchronous commit and
 * return whether it was stored.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.content.Context;
import android.content.SharedPreferences;

public final class WhitelistValueUtils {
	private static final String KEY_FIRSTACCESS = "KEY_FIRSTACCESS";
	private static final String KEY_LAST_CREATED = "KEY_LAST_CREATED";

	private static final String PREF_NAME = "pref_whitelist";

	public static class WhitelistValueHolder {
		private boolean mFirstAccess;
		private long mLastCreated;

		/**
		 * Package-private so that only getValueHolder fills the fields.
		 */
		WhitelistValueHolder() {}

		public boolean isFirstAccess() { return mFirstAccess; }
		public long getLastCreated() { return mLastCreated; }

	}

	public static WhitelistValueHolder getValueHolder(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		final WhitelistValueHolder holder = new WhitelistValueHolder();

		// First access reads true until accessed() has been committed; the last-created time reads
		// 0 until one has been saved.
		holder.mFirstAccess = pref.getBoolean(KEY_FIRSTACCESS, true);
		holder.mLastCreated = pref.getLong(KEY_LAST_CREATED, 0);

		return holder;
	}

	public static boolean accessed(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = pref.edit();
		e.putBoolean(KEY_FIRSTACCESS, false);
		return e.commit();
	}

	public static boolean saveLastCreated(Context context, long lastCreatedMillis) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = pref.edit();
		e.putLong(KEY_LAST_CREATED, lastCreatedMillis);
		return e.commit();
	}
}
