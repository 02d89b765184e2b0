/*
 * Reads and writes whitelist rows through WhitelistProvider's content URIs, mapping cursor rows to
 * Whitelist objects and objects to ContentValues. Lookups by id and by domain share one query that
 * maps only the first matching row. insertOrUpdate uses the domain lookup to choose between insert
 * and update, so the domain acts as the key for writes. Counting and clearing use their own URIs
 * rather than the plain table URI.
 */
package jp.co.calbenia.android.ilunascape.whitelist.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.calbenia.android.ilunascape.whitelist.BaseDao;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistProvider.WhitelistColumns;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistProviderAccessor;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

/**
 * Whitelist rows through WhitelistProvider. modified_date is kept as BaseDao's date string.
 */
public class WhitelistDao extends BaseDao {

    /**
     * The domain is bound as a selection argument, so it is never spliced into the SQL text.
     */
    private static final String WHERE_DOMAIN = WhitelistColumns.DOMAIN + " = ?";

    public WhitelistDao(Context context) {
        super(context);
    }

    public Cursor getCursor() {
        return getContentResolver().query(WhitelistProviderAccessor.WHITELIST_URI, null, null, null, null);
    }

    public int getCount() {
        Cursor cursor = getContentResolver().query(WhitelistProviderAccessor.COUNT_WHITELIST_URI, null, null, null, null);
        try {
            // The count URI answers one row whose first column is the count; a null or empty
            // cursor gives 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            safeClose(cursor);
        }
    }

    /** @return null if the domain is not stored (a null domain never is). */
    public Whitelist getOneByDomain(String domain) {
        if (domain == null) {
            return null;
        }
        return getOne(WHERE_DOMAIN, new String[] { domain });
    }

    /** @return null if there is no such row. */
    public Whitelist getOne(long _id) {
        return getOne(WhitelistColumns._ID + " = ?", new String[] { String.valueOf(_id) });
    }

    public void delete(Whitelist white) {
        // Only _id is used to pick the row.
        getContentResolver().delete(ContentUris.withAppendedId(WhitelistProviderAccessor.WHITELIST_URI, white._id), null, null);
    }

    public void deleteByDomain(String domain) {
        getContentResolver().delete(WhitelistProviderAccessor.WHITELIST_URI, WHERE_DOMAIN, new String[] { domain });
    }

    public void truncate() {
        getContentResolver().delete(WhitelistProviderAccessor.TRUNCATE_WHITELIST_URI, null, null);
    }

    /** Updates the row of the same domain if there is one, else inserts. */
    public Uri insertOrUpdate(Whitelist white) {
        Whitelist stored = getOneByDomain(white.domain);
        if (stored == null) {
            return getContentResolver().insert(WhitelistProviderAccessor.WHITELIST_URI, toValues(white));
        }
        // The update targets the stored row's id, and toValues leaves _id out, so the row keeps
        // its id.
        Uri uri = ContentUris.withAppendedId(WhitelistProviderAccessor.WHITELIST_URI, stored._id);
        getContentResolver().update(uri, toValues(white), null, null);
        return uri;
    }

    public int bulkInsert(List<Whitelist> whitelist) {
        // An empty list gives an empty array; the result is the row count the provider reports.
        ContentValues[] values = new ContentValues[whitelist.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toValues(whitelist.get(i));
        }
        return getContentResolver().bulkInsert(WhitelistProviderAccessor.WHITELIST_URI, values);
    }

    private Whitelist getOne(String selection, String[] args) {
        Cursor cursor = getContentResolver().query(WhitelistProviderAccessor.WHITELIST_URI, null, selection, args, null);
        try {
            // When several rows match, only the first is read.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Whitelist white = new Whitelist();
            white._id = cursor.getLong(cursor.getColumnIndexOrThrow(WhitelistColumns._ID));
            white.ind = cursor.getInt(cursor.getColumnIndexOrThrow(WhitelistColumns.IND));
            white.domain = cursor.getString(cursor.getColumnIndexOrThrow(WhitelistColumns.DOMAIN));
            try {
                // A new SimpleDateFormat is made on each call, since its instances must not be
                // shared across threads. The stored string is fourteen digits from year to second,
                // and a string that fails to parse leaves modifiedDate null.
                white.modifiedDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(
                        cursor.getString(cursor.getColumnIndexOrThrow(WhitelistColumns.MODIFIED_DATE)));
            } catch (ParseException e) {
            }
            return white;
        } finally {
            safeClose(cursor);
        }
    }

    private static ContentValues toValues(Whitelist white) {
        ContentValues values = new ContentValues();
        values.put(WhitelistColumns.IND, white.ind);
        values.put(WhitelistColumns.DOMAIN, white.domain);
        // It is the object's own modifiedDate, in milliseconds, that is passed to BaseDao's
        // formatter.
        values.put(WhitelistColumns.MODIFIED_DATE, getCurrentDateString(white.modifiedDate.getTime()));
        return values;
    }
}
