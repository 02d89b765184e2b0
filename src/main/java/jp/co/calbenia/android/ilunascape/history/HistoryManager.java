/*
 * Reads browsing history rows from the browser content provider and turns them into a React Native
 * array of maps for the JavaScript side. It also clears history through the provider's static
 * helper. Each getAllHistory call runs a fresh query into the shared cursor field and closes that
 * cursor before returning.
 */
package jp.co.calbenia.android.ilunascape.history;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;

public class HistoryManager {
    private ContentResolver mContentResolver;
    private Cursor mCursor;
    private Context mCurrentContext;

    public HistoryManager(Context context) {
        mCurrentContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Returns true once the provider's clear call has returned.
     */
    public Boolean deleteAllHistory() {
        CalbeniaBrowser.clearHistory(mContentResolver);
        return true;
    }

    public WritableArray getAllHistory() {
        final WritableArray array = Arguments.createArray();
        // Only rows with at least one visit and a positive date count as history, newest first.
        // The numeric column indexes below are positions within HISTORY_PROJECTION, so they must
        // change together with it.
        mCursor = mCurrentContext.getContentResolver().query(
                CalbeniaBrowser.BOOKMARKS_URI, CalbeniaBrowser.HISTORY_PROJECTION,
                "visits > 0 AND date > 0", null, "date DESC");
        // A null cursor and an empty result both yield an empty array; the cursor is closed
        // whenever one exists.
        if (mCursor == null || !mCursor.moveToFirst()) {
            if (mCursor != null) {
                mCursor.close();
            }
            return array;
        }
        do {
            String title = mCursor.getString(5);
            String url = mCursor.getString(1);
            String favicon = mCursor.getString(6);
            String id = mCursor.getString(0);
            String date = mCursor.getString(3);
            // All five values are written as strings, so id and date reach JavaScript as text.
            WritableMap map = Arguments.createMap();
            map.putString("title", title);
            map.putString("url", url);
            map.putString("favicon", favicon);
            map.putString("id", id);
            map.putString("date", date);
            array.pushMap(map);
        } while (mCursor.moveToNext());
        mCursor.close();
        return array;
    }
}
