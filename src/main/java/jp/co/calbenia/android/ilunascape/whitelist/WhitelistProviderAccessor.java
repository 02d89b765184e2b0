package jp.co.calbenia.android.ilunascape.whitelist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import jp.co.calbenia.android.ilunascape.whitelist.dao.WhitelistDao;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

/**
 * Thin facade: every operation is delegated to WhitelistDao.
 */
public class WhitelistProviderAccessor {

	public static final Uri WHITELIST_URI = Uri.parse("content://" + WhitelistProvider.URI_NAME
			+ "/" + WhitelistProvider.NAME_WHITELIST);

	public static final Uri WHITELIST_BY_ID_URI = Uri.parse("content://"
			+ WhitelistProvider.URI_NAME + "/" + WhitelistProvider.NAME_WHITELIST + "/#");

	/**
	 * The provider honours this URI only in delete; query, update and getType reject it.
	 */
	public static final Uri TRUNCATE_WHITELIST_URI = Uri.parse("content://"
			+ WhitelistProvider.URI_NAME + "/" + WhitelistProvider.NAME_WHITELIST + "/" + "truncate");

    /**
     * The provider honours this URI only in query, which returns a single row holding the count.
     */
    public static final Uri COUNT_WHITELIST_URI = Uri.parse("content://"
            + WhitelistProvider.URI_NAME + "/" + WhitelistProvider.NAME_WHITELIST + "/" + "count");

    private final Context mContext;
	private final WhitelistDao mWhitelistDao;

	/**
	 * The context is passed to the DAO, which performs the actual provider calls.
	 */
	public WhitelistProviderAccessor(final Context context) {
		mContext = context;
		mWhitelistDao = new WhitelistDao(context);
	}

	/**
	 * Returns list of whitelist.
	 *
	 * @return all Cursor.
	 */
	public Cursor getWhitelistCursor() {
		return mWhitelistDao.getCursor();
	}

	/**
	 * Get the registered whitelist number
	 *
	 * @return whitelist number.
	 */
	public int getWhitelistCount() {
		return mWhitelistDao.getCount();
	}

	/**
	 * Get one Whitelist
	 *
	 * @param domain
	 * @return Whitelist object or null
	 */
	public Whitelist getOneWhitelistByDomain(String domain) {
		return mWhitelistDao.getOneByDomain(domain);
	}

	/**
	 * Get one Whitelist
	 *
	 * @param _id
	 * @return Whitelist object or null
	 */
	public Whitelist getOneWhitelist(long _id) {
		return mWhitelistDao.getOne(_id);
	}

	/**
	 * Delete whitelist
	 *
	 * @param white
	 */
	public void deleteWhitelist(Whitelist white) {
		mWhitelistDao.delete(white);
	}

	/**
	 * Delete whitelist
	 *
	 * @param domain
	 */
	public void deleteWhitelistByDomain(String domain) {
		mWhitelistDao.deleteByDomain(domain);
	}

	/**
	 * Delete all whitelists
	 *
	 */
	public void deleteAllWhitelist() {
		mWhitelistDao.truncate();
	}

	/**
	 * Insert or update whitelist
	 *
	 */
	public Uri save(Whitelist white) {
		return mWhitelistDao.insertOrUpdate(white);
	}

	/**
	 * Insert whitelists
	 *
	 */
	public int bulkInsert(List<Whitelist> whitelist){
		return mWhitelistDao.bulkInsert(whitelist);
	}
}
