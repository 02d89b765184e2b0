/*
 * Registers CollapsableFooter as the native component "CollapsableFooter" and creates each
 * instance with the themed React context. needsCustomLayoutForChildren returns false, so React
 * Native lays out the footer's children itself.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import androidx.annotation.NonNull;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

@ReactModule(name = CollapsableFooterManager.REACT_CLASS)
public class CollapsableFooterManager extends ViewGroupManager<CollapsableFooter> {
    public static final String REACT_CLASS = "CollapsableFooter";

    public CollapsableFooterManager() {

    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected CollapsableFooter createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new CollapsableFooter(reactContext);
    }

    @Override
    public boolean needsCustomLayoutForChildren() {
        return false;
    }
}
