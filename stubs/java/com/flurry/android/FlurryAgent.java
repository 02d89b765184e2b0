// The project's own stand-in for Flurry's FlurryAgent (analytics, no registry serves it), written
// from its callers: every call does nothing.
package com.flurry.android;

import android.content.Context;

/**
 * Every method here is empty, whereas Flurry records sessions and events and sends them.
 */
public final class FlurryAgent {
    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void onPageView() {}

    public static void logEvent(String eventId) {}

    public static void endTimedEvent(String eventId) {}
}
