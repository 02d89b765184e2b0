/*
 * Exposes one React Native method, under the JavaScript name LSAutoPip, that forwards the page's
 * candidate video reports to the main activity's Picture-in-Picture helper.
 */
package jp.co.calbenia.android.ilunascape.pip;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import jp.co.calbenia.android.ilunascape.MainActivity;

public class LSAutoPipModule extends ReactContextBaseJavaModule {
    public static final String NAME = "LSAutoPip";

    public LSAutoPipModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setCandidate(
        boolean isCandidate, int width, int height, int viewTag,
        int x, int y, int videoViewWidth, int videoViewHeight
    ) {
        // The helper touches views and the activity's PiP params, so the call is posted to the UI
        // thread instead of running on the module's calling thread.
        UiThreadUtil.runOnUiThread(() -> {
            Activity activity = getCurrentActivity();
            // A report is dropped when no activity is attached or the attached activity is not
            // MainActivity.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).getAutoPipHelper().setCandidate(
                    isCandidate, width, height, viewTag, x, y, videoViewWidth, videoViewHeight
                );
            }
        });
    }
}
