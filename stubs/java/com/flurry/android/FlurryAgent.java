// The project's own stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent),
// written from its callers (ICalbeniaForAndroidActivity, Logger): it reports nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onPageView() {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String event) {
    }

    public static void endTimedEvent(String event) {
    }
}
