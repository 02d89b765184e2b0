/*
 * Pushes native events to the JavaScript side as device events, through the React context of a
 * stored ReactNativeHost. setup must run before any send. A send does nothing when the host is
 * gone or has no current React context.
 */
package jp.co.calbenia.android.ilunascape.bridge;

import android.net.Uri;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;

public class LSEventEmitter
{
	/**
	 * Event names that JavaScript listeners subscribe to.
	 */
	static final String OPEN_URL = "OpenURL";

	static final String OPEN_TEXT = "OpenText";


	/**
	 * Held weakly so this static field does not keep the host alive.
	 */
	private static WeakReference<ReactNativeHost> weakReference;

	public static void setup(ReactNativeHost nativeHost)
	{
		weakReference = new WeakReference<>(nativeHost);

	}

	public static void sendOpenUrlEvent(String url)
	{
		// Same event with an empty sourceApplication.
		sendOpenUrlEvent(url, null);
	}

	public static void sendOpenUrlEvent(String url, Uri referrer)
	{
		WritableMap params = Arguments.createMap();
		params.putString("url", url);
		// The sending app's package, from the activity's referrer (android-app://PACKAGE). Empty
		// when the referrer is null or names no app.
		String source = "";
		if(referrer != null && "android-app".equals(referrer.getScheme()) && referrer.getHost() != null)
		{
			source = referrer.getHost();
		}
		params.putString("sourceApplication", source);
		sendEvent(OPEN_URL, params);
	}

	public static void sendOpenTextEvent(String text)
	{
		WritableMap params = Arguments.createMap();
		params.putString("text", text);
		sendEvent(OPEN_TEXT, params);
	}

	public static void sendEvent(String eventName, WritableMap params)
	{
		// weakReference is dereferenced directly, so setup must have been called first.
		ReactNativeHost nativeHost = weakReference.get();
		if (nativeHost == null) {
			return;
		}
		ReactInstanceManager manager = nativeHost.getReactInstanceManager();
		ReactContext reactContext = manager.getCurrentReactContext();
		if (reactContext == null) {
			return;
		}
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit(eventName, params);
	}
}
