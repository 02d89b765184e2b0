package com.flurry.android;

/**
 * The project's own stand-in for the Flurry analytics SDK's FlurryAgent, written from its
 * callers (util.Logger): the events are dropped, nothing is sent anywhere.
 */
public final class FlurryAgent {
    private FlurryAgent() {}

    public static void logEvent(String event) {
    }

    public static void endTimedEvent(String event) {
    }
}
