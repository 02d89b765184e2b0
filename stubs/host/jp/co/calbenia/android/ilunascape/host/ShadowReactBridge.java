package jp.co.calbenia.android.ilunascape.host;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the React Native runtime stand-in: the bridge's native library is not loaded on the JVM,
 * so the bridge never counts as initialized and React Native keeps its markers on the Java side
 * (classes such as NativeArray ask for the bridge when they load).
 */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
  /**
   * Empty; React Native's staticInit loads the native bridge library.
   */
  @Implementation
  protected static void staticInit() {}
}
