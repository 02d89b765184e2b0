/*
 * Stores whitelisted domains in a private SQLite table and serves them through a ContentProvider.
 * A static UriMatcher sorts each incoming URI into the list, single-row, truncate or count form.
 * Each operation uses that code to pick the table and to build its WHERE clause with the nested
 * SqlSelection, which adds an _id filter for single-row URIs. DatabaseHelper creates the table the
 * first time a database is opened, so every data method relies on onCreate having set mOpenHelper.
 * Inserts, updates and row deletes notify the content resolver; truncation does not.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.util.Logger;

public final class WhitelistProvider extends ContentProvider {
	/**
	 * One name serves as the URI authority, the first path segment and, through TABLE_WHITELIST,
	 * the table name.
	 */
	public static final String NAME_WHITELIST = "whitelist";

	/** Uriパス名 */
	static final String URI_NAME = NAME_WHITELIST;

	/**
	 * Match codes returned by sURIMatcher; query, update and delete branch on them, and NO_MATCH
	 * (-1) marks a URI to reject.
	 */
	private static final int WHITELIST = 1;
	private static final int WHITELIST_ID = 2;
	private static final int WHITELIST_TRUNCATE = 3;
    private static final int WHITELIST_COUNT = 4;

	/** データベース名 */
	private static final String DB_NAME = "whitelist.db";
	/** データベースバージョン */
	private static final int DB_VERSION = 1;
	/** テーブル名 */
	private static final String TABLE_WHITELIST = NAME_WHITELIST;

	/** アプリ独自のTYPE */
	private static final String WHITELIST_TYPE = "vnd.android.cursor.item/vnd.jp.co.calbenia.android.ilunascape.whitelist";
	/**
	 * getType returns only this directory type or the item type above; the truncate and count URIs
	 * make getType throw.
	 */
	private static final String WHITELIST_LIST_TYPE = "vnd.android.cursor.dir/vnd.jp.co.calbenia.android.ilunascape.whitelist";

	private static final String APP_PACKAGE_NAME = "jp.co.calbenia.android.ilunascape";

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(URI_NAME, URI_NAME, WHITELIST);
		sURIMatcher.addURI(URI_NAME, URI_NAME + "/#", WHITELIST_ID);
		sURIMatcher.addURI(URI_NAME, URI_NAME + "/" + "truncate", WHITELIST_TRUNCATE);
        sURIMatcher.addURI(URI_NAME, URI_NAME + "/" + "count", WHITELIST_COUNT);
	}

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database; that happens on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sURIMatcher.match(uri)) {
		case WHITELIST:
			type = WHITELIST_LIST_TYPE;
			break;
		case WHITELIST_ID:
			type = WHITELIST_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri result = null;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sURIMatcher.match(uri)) {
		case WHITELIST:
			// insert returns -1 when SQLite rejects the row, for example when a NOT NULL column is
			// missing; result then stays null and the exception below is thrown.
			long rowID = db.insert(TABLE_WHITELIST, null, initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(WhitelistProviderAccessor.WHITELIST_URI, rowID);
			}

			if (result == null) {
				throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
			}
			getContext().getContentResolver().notifyChange(result, null);

			break;
		default:
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}

		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int result = 0;
		Uri insertUri = null;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sURIMatcher.match(uri)) {
		case WHITELIST:
			// All rows share one transaction: a failed insert throws before
			// setTransactionSuccessful, so endTransaction rolls back every row of the batch.
			db.beginTransaction();
			try {
				for (ContentValues value : values) {
					//すべてある場合のみ追加する
					long rowID = db.insert(TABLE_WHITELIST, null, value);
					if (rowID > 0) {
						insertUri = ContentUris.withAppendedId(
								WhitelistProviderAccessor.WHITELIST_URI, rowID);
					} else {
						throw new SQLException("Failed to insert row into " + uri);
					}
					// Each row's notification is sent inside the loop, while the transaction is
					// still open.
					getContext().getContentResolver().notifyChange(insertUri, null);
					// On success result equals values.length; an empty array commits an empty
					// transaction and returns 0.
					result++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			break;
		default:
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}

		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		int urlType = sURIMatcher.match(uri);

        // The truncate URI passes this check but then makes resolveTableName throw an
        // IllegalArgumentException, which the SQLiteException handler below does not catch.
        if (urlType == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor ret = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            // The count form ignores projection, selection and sortOrder and returns a one-row,
            // one-column cursor; no notification URI is set on it.
            if(urlType == WHITELIST_COUNT) {
                final String countSql =
                        "SELECT COUNT(" + WhitelistColumns._ID + ") FROM " + TABLE_WHITELIST;
                ret = db.rawQuery(countSql, null);
            } else{
                String table_name = resolveTableName(uri);
                // where句にするためのクエリを作成します。 IDが指し示すカラムが存在する場合には、それをselectionに付加します。
                SqlSelection sqlSelection = getWhereClause(uri, selection, selectionArgs, urlType);
                ret = db.query(table_name, projection, sqlSelection.getSelection(),
                        sqlSelection.getParameters(), null, null, sortOrder);
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }catch (SQLiteException sqe) {
            // A database error is only logged, so the caller receives a null cursor.
            Logger.e("cannot query for databases:" + sqe.getMessage());
        }
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;

		int urlType = sURIMatcher.match(uri);
		if (urlType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Empty values return 0 before the database is opened, and no notification is sent.
		if (values == null || values.size() < 1) {
			return count;
		}

		String table_name = resolveTableName(uri);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		SqlSelection w = getWhereClause(uri, selection, selectionArgs, urlType);

		count = db.update(table_name, values, w.getSelection(), w.getParameters());

		//更新通知を送る
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;

		int urlType = sURIMatcher.match(uri);
		if (urlType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Truncate ignores the caller's selection, removes every row, and runs VACUUM to shrink
		// the database file. The count URI takes the other branch and throws in resolveTableName.
		if (urlType != WHITELIST_TRUNCATE) {
			String table_name = resolveTableName(uri);

			SqlSelection w = getWhereClause(uri, selection, selectionArgs, urlType);

			count = db.delete(table_name, w.getSelection(), w.getParameters());

			//更新通知を送る
			getContext().getContentResolver().notifyChange(uri, null);
		} else {
			count = db.delete(TABLE_WHITELIST, null, null);
			db.execSQL("VACUUM ");
		}

		return count;
	}

	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file has no table yet; the DROP in createWhitelistTable
			// clears any leftover table first.
			createWhitelistTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			// The upgrade only logs, so after a version bump the existing table and rows are kept
			// unchanged.
			Logger.i("Upgrading database from version " + oldV + " to " + newV);
		}

		private void createWhitelistTable(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_WHITELIST);
				db.execSQL(createWhitelistTableSql());
			} catch (SQLException ex) {
				throw (ex);
			}
		}

		/**
		 * Builds "CREATE TABLE whitelist(_id INTEGER PRIMARY KEY AUTOINCREMENT,ind INTEGER NOT
		 * NULL, domain TEXT NOT NULL, modified_date TEXT NOT NULL); ". With AUTOINCREMENT, ids
		 * keep rising after a truncate instead of starting again at 1.
		 */
		private String createWhitelistTableSql() {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(TABLE_WHITELIST);
			sb.append("(");
			sb.append(WhitelistColumns._ID);
			sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			sb.append(",");
			sb.append(WhitelistColumns.IND);
			sb.append(" INTEGER NOT NULL");
			sb.append(", ");
			sb.append(WhitelistColumns.DOMAIN);
			sb.append(" TEXT NOT NULL");
			sb.append(", ");
			sb.append(WhitelistColumns.MODIFIED_DATE);
			sb.append(" TEXT NOT NULL");
			sb.append("); ");

			return sb.toString();
		}
	}

	/** Whitelistテーブルカラム */
	public interface WhitelistColumns extends BaseColumns {
		/**
		 * index
		 * 
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String IND = "ind";

		/**
		 * domain name
		 * 
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String DOMAIN = "domain";

        /**
         * modified date
         *
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MODIFIED_DATE = "modified_date";

    }

	private String getIdFromUri(Uri uri) {
		List<String> paths = uri.getPathSegments();
		return paths.get(1);
	}

	/**
	 * Only the list and single-row forms map to the table; any other code, truncate and count
	 * included, throws.
	 */
	private String resolveTableName(Uri uri) {
		String tableName = "";
		switch (sURIMatcher.match(uri)) {
		case WHITELIST:
		case WHITELIST_ID:
			tableName = TABLE_WHITELIST;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}

	/**
	 * The caller's clause comes first and the id filter second. For whitelist/5 with "domain = ?"
	 * and ["a.com"], the result is "(domain = ?) AND ( _id = ?)" with parameters ["a.com", "5"].
	 */
	private SqlSelection getWhereClause(Uri uri, String where, String[] args, int urlType) {
		SqlSelection sqlSelection = new SqlSelection();
		sqlSelection.appendClause(where, args);

		switch (urlType) {
		case WHITELIST_ID:
			sqlSelection.appendClause(" " + BaseColumns._ID + " = ?", new String[]{getIdFromUri(uri)});
			break;
		}
		return sqlSelection;
	}

	private static class SqlSelection {
		public StringBuilder mWhereClause = new StringBuilder();
		public List<String> mParameters = new ArrayList<String>();

		/**
		 * A null or empty clause is skipped together with its parameters. Each clause is wrapped
		 * in parentheses, so an OR inside the caller's selection cannot bind across the added AND.
		 */
		public <T> void appendClause(String newClause, T... parameters) {
			if (newClause == null || newClause.length() == 0) {
				return;
			}
			if (mWhereClause.length() != 0) {
				mWhereClause.append(" AND ");
			}
			mWhereClause.append("(");
			mWhereClause.append(newClause);
			mWhereClause.append(")");
			if (parameters != null) {
				for (Object parameter : parameters) {
					mParameters.add(parameter.toString());
				}
			}
		}

		public String getSelection() {
			return mWhereClause.toString();
		}

		public String[] getParameters() {
			// With no parameters this returns an empty array rather than null.
			String[] array = new String[mParameters.size()];
			return mParameters.toArray(array);
		}
	}

	private static final void copyInteger(String key, ContentValues from, ContentValues to) {
		// getAsInteger yields null when the key is absent or its value cannot be converted, and in
		// that case nothing is copied.
		Integer i = from.getAsInteger(key);
		if (i != null) {
			to.put(key, i);
		}
	}

	private static final void copyBoolean(String key, ContentValues from, ContentValues to) {
		Boolean b = from.getAsBoolean(key);
		if (b != null) {
			to.put(key, b);
		}
	}

	private static final void copyString(String key, ContentValues from, ContentValues to) {
		String s = from.getAsString(key);
		if (s != null) {
			to.put(key, s);
		}
	}

	private static final void copyStringWithDefault(String key, ContentValues from,
			ContentValues to, String defaultValue) {
		// The default is written only when the key is absent or holds null in from; an existing
		// string is kept.
		copyString(key, from, to);
		if (!to.containsKey(key)) {
			to.put(key, defaultValue);
		}
	}
}
