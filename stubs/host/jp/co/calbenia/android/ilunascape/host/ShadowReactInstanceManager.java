package jp.co.calbenia.android.ilunascape.host;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.ReactStage;
import com.facebook.react.uimanager.UIManagerHelper;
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
    // Builds the context through JsSide, where React Native starts a background thread that loads
    // the JS bundle.
    JsSide.startContext(manager);
  }

  /** The root is registered with the UIManager as React Native does; the JS side starts the root component. */
  @Implementation
  protected void attachRootViewToInstance(ReactRoot reactRoot) {
    UIManager uiManager = UIManagerHelper.getUIManager(manager.getCurrentReactContext(), reactRoot.getUIManagerType());
    reactRoot.setRootViewTag(uiManager.addRootView(reactRoot.getRootViewGroup(), null));
    // the root's size, as ReactRootView.runApplication hands it over before calling JS
    uiManager.updateRootLayoutSpecs(reactRoot.getRootViewTag(), reactRoot.getWidthMeasureSpec(), reactRoot.getHeightMeasureSpec(), 0, 0);
    JsSide.receive("js AppRegistry.runApplication " + reactRoot.getJSModuleName());
    UiThreadUtil.runOnUiThread(() -> reactRoot.onStage(ReactStage.ON_ATTACH_TO_INSTANCE));
  }
}
