/*
 * App-wide log tag and debug flag; the class cannot be instantiated.
 */
package jp.co.calbenia.android.ilunascape.activity;

public class Constants {

    public static final String LOG_TAG = "Calbenia";

    public static final boolean DEBUG = false;

    private Constants() {
    }
}
