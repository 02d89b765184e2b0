/*
 * Gives JavaOnlyMap and JavaOnlyArray, where React Native's Arguments gives native-backed ones.
 */
package jp.co.calbenia.android.ilunascape.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the React Native runtime stand-in: Arguments builds JNI-backed maps and arrays; on the
 * JVM they are react-android's own JavaOnlyMap/JavaOnlyArray.
 */
@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
