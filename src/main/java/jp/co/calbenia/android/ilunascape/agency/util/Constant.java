/*
 * Holds shared agency constants, here the set of outcomes an id check can end in.
 */
package jp.co.calbenia.android.ilunascape.agency.util;

public class Constant {
    /** The outcome of one id check by AgencyAsyncTask. */
    public enum IdCheckStatus {
        ID_SUCCESS, ID_FAILED, ANDROID_EXCEPTION, SERVER_DOWN, SERVER_ERROR
    }
}
