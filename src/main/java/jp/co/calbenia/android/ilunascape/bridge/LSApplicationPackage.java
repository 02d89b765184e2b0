/*
 * Registers the app's native parts with React Native: two native modules, and four view managers
 * that make up the collapsable layout.
 */
package jp.co.calbenia.android.ilunascape.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

import jp.co.calbenia.android.ilunascape.collapsable.CollapsableContentManager;
import jp.co.calbenia.android.ilunascape.collapsable.CollapsableFooterManager;
import jp.co.calbenia.android.ilunascape.collapsable.CollapsableHeaderManager;
import jp.co.calbenia.android.ilunascape.collapsable.CollapsableLayoutManager;
import jp.co.calbenia.android.ilunascape.pip.LSAutoPipModule;

public class LSApplicationPackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		// Each call builds new module instances, each bound to the given context.
		return Arrays.asList(new LSApplicationModule(reactContext), new LSAutoPipModule(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		// The layout, header, footer and content views each get their own manager.
		return Arrays.asList(
			new CollapsableLayoutManager(),
			new CollapsableHeaderManager(),
			new CollapsableFooterManager(),
			new CollapsableContentManager()
		);
	}
}
