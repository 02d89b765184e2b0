/*
 * A plain holder of one whitelist row, filled and read by WhitelistDao, with public and unchecked
 * fields.
 */
package jp.co.calbenia.android.ilunascape.whitelist.entity;

import java.util.Date;

/**
 * One row of the whitelist table (WhitelistProvider.WhitelistColumns).
 */
public class Whitelist {
    /** Row id; 0 until the row is stored. */
    public long _id;
    /** The ind column (NOT NULL). */
    public int ind;
    public String domain;
    public Date modifiedDate;
}
