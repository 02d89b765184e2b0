package jp.co.calbenia.android.ilunascape.host;

import android.content.Context;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the React Native runtime stand-in. No native code of react-android loads on the JVM:
 * init only marks SoLoader initialized (its own test mode) and gives React Native the feature
 * flags the native runtime would; loadLibrary reports success so static initializers pass (also those
 * loading through NativeLoader, which SoLoader.init points at SoLoader as it does for real).
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    SoLoader.setInTestMode();
    NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }

  @Implementation
  protected static boolean loadLibrary(String shortName, int loadFlags) {
    // Loads nothing and reports success, where SoLoader would load the named native library or
    // throw.
    return true;
  }
}
