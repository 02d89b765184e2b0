// The project's own stand-in for Crashlytics (com.crashlytics.android.Crashlytics), written from
// its callers (ICalbeniaForAndroidActivity, TabWindowManager): it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
    /**
     * The body is empty in this stub, whereas Crashlytics keeps the message for the next crash
     * report and also writes it to logcat.
     */
    public static void log(int priority, String tag, String msg) {
    }
}
