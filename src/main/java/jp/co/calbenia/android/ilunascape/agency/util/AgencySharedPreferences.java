/*
 * Wraps one private SharedPreferences file with a typed getter and setter per agency value, and
 * builds the agency page addresses from string resources. Each setter commits at once, so the
 * value is on disk when the call returns; the getters give 0, false or null for values never
 * written. The search URL reads the stored agency and shop ids, so it reflects whatever their
 * setters last stored.
 */
package jp.co.calbenia.android.ilunascape.agency.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.calbenia.android.ilunascape.R;

/**
 * The agency state kept by AgencyMode and AgencyAsyncTask: status, first start time, retry time
 * and count, and the ids sent and registered. The addresses of the agency pages are settings
 * (string resources).
 */
public class AgencySharedPreferences {
    private static final String NAME = "agency";
    private static final String KEY_STATUS = "agency_status";
    private static final String KEY_FIRST_START_TIME = "first_start_time";
    private static final String KEY_RETRY_TIME = "retry_time";
    private static final String KEY_RETRY_COUNT = "retry_count";
    private static final String KEY_INPUT_ID = "agency_input_id";
    private static final String KEY_AGENCY_ID = "agency_id";
    private static final String KEY_SHOP_ID = "shop_id";
    private static final String KEY_WIDGET = "widget_setting";

    /**
     * Kept only for the resource lookups of the URL methods.
     */
    private Context mContext;
    private SharedPreferences mPrefs;

    public AgencySharedPreferences(Context context) {
        mContext = context;
        // MODE_PRIVATE keeps the file to this app; every instance opened with the same name reads
        // and writes the same entries.
        mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getAgencyStatus() {
        // 0 when the status was never set.
        return mPrefs.getInt(KEY_STATUS, 0);
    }

    public void setAgencyStatus(int status) {
        // commit writes synchronously on the calling thread, unlike apply.
        mPrefs.edit().putInt(KEY_STATUS, status).commit();
    }

    public long getFirstStartTime() {
        // Returns 0 until setFirstStartTime has run.
        return mPrefs.getLong(KEY_FIRST_START_TIME, 0L);
    }

    public void setFirstStartTime(long time) {
        mPrefs.edit().putLong(KEY_FIRST_START_TIME, time).commit();
    }

    public long getRetryTime() {
        return mPrefs.getLong(KEY_RETRY_TIME, 0L);
    }

    public void setRetryTime(long time) {
        mPrefs.edit().putLong(KEY_RETRY_TIME, time).commit();
    }

    public int getRetryCount() {
        return mPrefs.getInt(KEY_RETRY_COUNT, 0);
    }

    /** Counts one more retry. */
    public void incrementRetryCount() {
        // Reads the stored count and writes it plus one, e.g. 2 becomes 3; never set, it starts
        // from 0 and becomes 1.
        mPrefs.edit().putInt(KEY_RETRY_COUNT, getRetryCount() + 1).commit();
    }

    public String getAgencyInputID() {
        // null until setAgencyInputId has stored an id.
        return mPrefs.getString(KEY_INPUT_ID, null);
    }

    public void setAgencyInputId(String inputId) {
        mPrefs.edit().putString(KEY_INPUT_ID, inputId).commit();
    }

    public String getAgencyID() {
        return mPrefs.getString(KEY_AGENCY_ID, null);
    }

    public void setAgencyId(String agencyId) {
        mPrefs.edit().putString(KEY_AGENCY_ID, agencyId).commit();
    }

    public String getShopID() {
        return mPrefs.getString(KEY_SHOP_ID, null);
    }

    public void setShopID(String shopId) {
        mPrefs.edit().putString(KEY_SHOP_ID, shopId).commit();
    }

    /**
     * The agency's search page for the registered agency and shop ids, with a query string that
     * callers extend with "&Keywords=". Every caller passes false.
     */
    public String getAgencySearchURL(boolean widget) {
        // The stored agency id and shop id fill the resource's format arguments in that order.
        return mContext.getString(R.string.agency_search_url, getAgencyID(), getShopID());
    }

    public String getTopPageURL() {
        return mContext.getString(R.string.agency_top_page_url);
    }

    /** Whether the ids come from the widget (project 1) rather than the app (project 2). */
    public boolean getWidgetSetting() {
        // false when the key was never written.
        return mPrefs.getBoolean(KEY_WIDGET, false);
    }
}
