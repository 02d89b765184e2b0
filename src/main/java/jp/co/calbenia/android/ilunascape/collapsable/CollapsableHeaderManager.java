/*
 * Registers CollapsableHeader as the native component "CollapsableHeader" and creates each
 * instance with the themed React context. needsCustomLayoutForChildren returns false, so React
 * Native lays out the header's children itself.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import androidx.annotation.NonNull;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

@ReactModule(name = CollapsableHeaderManager.REACT_CLASS)
public class CollapsableHeaderManager extends ViewGroupManager<CollapsableHeader> {
    public static final String REACT_CLASS = "CollapsableHeader";

    public CollapsableHeaderManager() {

    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected CollapsableHeader createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new CollapsableHeader(reactContext);
    }

    @Override
    public boolean needsCustomLayoutForChildren() {
        return false;
    }

}
