package com.fendenex.shortcuts;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Stand-in for the app shortcuts library's native module, which no registry serves: written from
 * MainActivity's calls. startApplication hands the shortcut's data URI to JS as a device event.
 */
public class RNShortcutsModule extends ReactContextBaseJavaModule {
    public static final String NAME = "RNShortcuts";
    public static final String EVENT = "onShortcutItemPressed";

    public RNShortcutsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void startApplication(Uri uri) {
        WritableMap shortcut = Arguments.createMap();
        shortcut.putString("type", uri.getLastPathSegment());
        shortcut.putString("data", uri.toString());
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT, shortcut);
    }
}
