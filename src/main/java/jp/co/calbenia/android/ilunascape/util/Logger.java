/*
 * Writes warning, info and error messages to the Android log under one tag, prefixed with the
 * calling thread's id. It also reports install and session events to Flurry. Each event name is
 * composed from the app type, an agency name for non-original builds, and the event type.
 */
package jp.co.calbenia.android.ilunascape.util;

import android.graphics.Rect;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class Logger {
    /**
     * Single log tag for all messages, so they can be filtered together.
     */
    private static final String TAG = "Calbenia";
    private Logger() {}
    public static void v(String msg) {
    }

    public static void w(String msg) {
        // Output looks like "[12] msg", where 12 is the current thread's id.
        Log.w(TAG,  "[" + Thread.currentThread().getId() + "] " + msg);
    }

	public static void i(String msg) {
    	Log.i(TAG,  "[" + Thread.currentThread().getId() + "] " + msg);
    }

	public static void d(String msg) {
    }

    public static void e(String msg) {
            Log.e(TAG,  "[" + Thread.currentThread().getId() + "] " + msg);
    }

	public static void traceLog() {
	}

	public static void traceLog(String extra) {
	}

	public static void printRect(String title, Rect rect) {
	}
	
	public static void traceMethodName(){
	}

    /**
     * Each constant carries the label used as the last part of the Flurry event name.
     */
    public enum EventLogType {
        INSTALL("Install"),
        SESSION("Session");

        private String tag;

        private EventLogType(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Each constant carries the label used as the first part of the Flurry event name. ORIGINAL is
     * the only type without an agency name.
     */
    public enum AppType {
        ORIGINAL("Original"),
        OEM("Oem"),
        AGENCY("Agency");
        
        private String tag;
        
        private AppType(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }
    
    /**
     * Shortcut for an original build, where no agency name is needed.
     */
    public static void saveInstallLog() {
        saveInstallLog(AppType.ORIGINAL, null);
    }
    
    public static void saveInstallLog(AppType appType, String agencyName) {
       saveFlurryLog(appType, agencyName, EventLogType.INSTALL);
    }

    public static void saveSessionLog() {
        saveSessionLog(AppType.ORIGINAL, null);
    }
    
    public static void saveSessionLog(AppType appType, String agencyName) {
        saveFlurryLog(appType, agencyName, EventLogType.SESSION);
    }
    
    private static void saveFlurryLog(AppType appType, String agencyName, EventLogType eventLogType) {
        StringBuilder eventString = new StringBuilder();
        eventString.append("App - " + appType.getTag()); // App - Original/Oem/Agency
        
        // The agency name is appended for every type except ORIGINAL, so for ORIGINAL it is
        // ignored even when given.
        if (appType != AppType.ORIGINAL) {
            eventString.append(" - " + agencyName); // App - Oem/Agency - AgencyName
        }

        eventString.append(" : " + eventLogType.getTag()); // e.g. App - Original : Install
        // App - Oem - AgencyName : Session
        // App - Agency - AgencyName : Install

        String event = eventString.toString();
        Logger.v("Saving Flurry Log: " + event);
		FlurryAgent.logEvent(event);
        // Ends the event right after logging it, so each call records a single complete
        // occurrence.
        FlurryAgent.endTimedEvent(event);
    }
}
