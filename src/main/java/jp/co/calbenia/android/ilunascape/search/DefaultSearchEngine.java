package jp.co.calbenia.android.ilunascape.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;

/**
 * The system's web search: the activity of another app that takes web search requests.
 */
public class DefaultSearchEngine implements SearchEngine {
    private final ComponentName mSearchActivity;
    private final CharSequence mLabel;

    private DefaultSearchEngine(ComponentName searchActivity, CharSequence label) {
        mSearchActivity = searchActivity;
        mLabel = label;
    }

    /** Returns null when no other app takes web searches. */
    public static SearchEngine create(Context context) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(new Intent(Intent.ACTION_WEB_SEARCH),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null
                || context.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        ActivityInfo activity = info.activityInfo;
        return new DefaultSearchEngine(new ComponentName(activity.packageName, activity.name),
                info.loadLabel(pm));
    }

    public CharSequence getLabel() {
        return mLabel;
    }

    public String getName() {
        return mSearchActivity.getPackageName();
    }

    public boolean supportsSuggestions() {
        return false;
    }

    public boolean supportsVoiceSearch() {
        return false;
    }

    public Cursor getSuggestions(Context context, String query) {
        return null;
    }

    public void startSearch(Context context, String query, Bundle appSearchData, String extraData) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.setComponent(mSearchActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SearchManager.QUERY, query);
        if (appSearchData != null) {
            intent.putExtra(SearchManager.APP_DATA, appSearchData);
        }
        if (extraData != null) {
            intent.putExtra(SearchManager.EXTRA_DATA_KEY, extraData);
        }
        context.startActivity(intent);
    }

    public void close() {
    }
}
