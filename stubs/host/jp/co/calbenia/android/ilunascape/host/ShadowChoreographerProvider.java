/*
 * Frame callbacks run 16 ms later on a main-looper handler, instead of at the display's vsync as
 * Android's Choreographer does.
 */
package jp.co.calbenia.android.ilunascape.host;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer.FrameCallback;

import com.facebook.react.internal.AndroidChoreographerProvider;
import com.facebook.react.internal.ChoreographerProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the React Native runtime stand-in: React Native asks for a display frame on every
 * frame for as long as the app runs, and Robolectric's Choreographer runs each frame at once, so
 * the main looper would never be idle. Here React Native's frames come every 16 ms of the main
 * looper's clock, as the clock moves on (JsSide.frames).
 */
@Implements(AndroidChoreographerProvider.class)
public class ShadowChoreographerProvider {
  @Implementation
  protected ChoreographerProvider.Choreographer getChoreographer() {
    Handler main = new Handler(Looper.getMainLooper());
    Map<FrameCallback, Runnable> posted = new HashMap<>();
    return new ChoreographerProvider.Choreographer() {
      @Override
      public void postFrameCallback(FrameCallback callback) {
        Runnable frame = () -> {
          posted.remove(callback);
          callback.doFrame(SystemClock.uptimeMillis() * 1_000_000L);
        };
        posted.put(callback, frame);
        main.postDelayed(frame, 16);
      }

      @Override
      public void removeFrameCallback(FrameCallback callback) {
        Runnable frame = posted.remove(callback);
        if (frame != null) main.removeCallbacks(frame);
      }
    };
  }
}
