/*
 * Registers CollapsableContent as the native component "CollapsableContent". It maps the
 * showingIndex and blockTouch props to the view's setters and exports the blockTouch event as the
 * JS prop onBlockTouch. After each child insert or removal it asks the view to rebuild its child
 * index ranges.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

@ReactModule(name = CollapsableContentManager.REACT_CLASS)
public class CollapsableContentManager extends ViewGroupManager<CollapsableContent> {

    public static final String REACT_CLASS = "CollapsableContent";

    public CollapsableContentManager() {

    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected CollapsableContent createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new CollapsableContent(reactContext);
    }

    @Override
    public void onDropViewInstance(@NonNull CollapsableContent view) {
        super.onDropViewInstance(view);
    }

    @Override
    public boolean needsCustomLayoutForChildren() {
        // Tells React Native that this view positions its own children.
        return true;
    }

    @Override
    public void addView(CollapsableContent parent, View child, int index) {
        super.addView(parent, child, index);

        // Called after super so the new child is counted; the ranges are rebuilt asynchronously
        // and applied later on the UI thread.
        parent.resolveIndexedIds();
    }

    @Override
    public  void removeViewAt(CollapsableContent parent, int index){
        super.removeViewAt(parent, index);

        // Rebuilds the ranges after a removal as well, so the indexes do not point past the
        // remaining children.
        parent.resolveIndexedIds();
    }


    @ReactProp(name = "showingIndex")
    public void setShowingIndex(CollapsableContent view, int showingIndex) {
        view.setShowingIndex(showingIndex);
    }

    @javax.annotation.Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JS callback prop onBlockTouch.
        return MapBuilder.of(
                CollapsableContentEvent.BLOCK_TOUCH_EVENT_NAME,
                                MapBuilder.of(
                                        "registrationName",
                                        "onBlockTouch"));
    }


    @ReactProp(name = "blockTouch")
    public void setBlockTouch(CollapsableContent view, boolean blockTouch) {
        view.setBlockTouch(blockTouch);
    }
}
