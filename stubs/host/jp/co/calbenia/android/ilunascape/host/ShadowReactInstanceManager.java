package jp.co.calbenia.android.ilunascape.host;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.ReactRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Part of the React Native runtime stand-in: instead of loading Hermes and the JS bundle, the
 * React context is the stand-in's own (see JsSide), created on the main looper as the real one
 * is handed over after its background start.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
  @RealObject private ReactInstanceManager manager;

  @Implementation
  protected void createReactContextInBackground() {
    JsSide.startContext(manager);
  }

  /** The JS side starts the root component; there is no native UIManager to register the root. */
  @Implementation
  protected void attachRootViewToInstance(ReactRoot reactRoot) {
    JsSide.receive("js AppRegistry.runApplication " + reactRoot.getJSModuleName());
  }
}
