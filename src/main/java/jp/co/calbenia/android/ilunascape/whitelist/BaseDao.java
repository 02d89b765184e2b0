/*
 * Base for DAOs: it holds a Context and its ContentResolver, formats times as fixed-width strings,
 * and closes cursors while ignoring errors.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Super class for DAO.
 */
public class BaseDao {

    /**
     * Fourteen digits from year to second, all fixed width, so the strings sort in time order.
     */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    private final Context mContext;
    private final ContentResolver mResolver;

    public BaseDao(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public static String getCurrentDateString() {
        return getCurrentDateString(System.currentTimeMillis());
    }

    public static String getCurrentDateString(long timeMills) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(new Date(timeMills));
    }

    public Context getContext() {
        return mContext;
    }

    public ContentResolver getContentResolver() {
        return mResolver;
    }

    public void safeClose(Cursor cursor) {
        // Null and already closed cursors are skipped, and any failure in close is swallowed, so
        // this can be called from finally blocks.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }
}
