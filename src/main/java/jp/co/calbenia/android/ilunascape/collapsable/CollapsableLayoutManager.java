/*
 * Registers CollapsableLayout with React Native under the name CollapsableLayout. It creates the
 * view, maps three props to its setters, exposes two commands and names the JavaScript callback
 * props for its two events.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = "CollapsableLayout")
public class CollapsableLayoutManager extends ViewGroupManager<CollapsableLayout> {

    public static final String REACT_CLASS = "CollapsableLayout";
    public static final int COMMAND_SHOW_HEADER = 1;
    public static final int COMMAND_NOTIFY_ORIENTATION_CHANGE = 2;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CollapsableLayout createViewInstance(ThemedReactContext context) {
        return new CollapsableLayout(context);
    }

    /**
     * Maps native event names to the JavaScript props that receive them: headerChange goes to
     * onChangeHeaderPosition and contentSizeChange to onChangeContentSize.
     */
    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                CollapsableLayoutEvent.HeaderChangeEvent.EVENT_NAME, MapBuilder.of("registrationName", "onChangeHeaderPosition"),
                CollapsableLayoutEvent.ContentSizeChangeEvent.EVENT_NAME, MapBuilder.of("registrationName", "onChangeContentSize")
        );
    }

    /**
     * Command names JavaScript uses. receiveCommand switches on the matching numbers.
     */
    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "showHeader", COMMAND_SHOW_HEADER,
                "notifyOrientationChanged", COMMAND_NOTIFY_ORIENTATION_CHANGE
        );
    }

    /**
     * Unknown command numbers match no case and do nothing, and args is never read.
     */
    @Override
    public void receiveCommand(CollapsableLayout view, int commandType, @Nullable ReadableArray args) {
        switch (commandType) {
            case COMMAND_SHOW_HEADER: {
                view.showHeader();
                break;
            }
            case COMMAND_NOTIFY_ORIENTATION_CHANGE: {
                view.orientationChanged();
                break;
            }
        }
    }

    /**
     * headerSize is a map with header and footer heights in DIP.
     */
    @ReactProp(name = "headerSize")
    public void setHeaderSize(CollapsableLayout layout, ReadableMap size) {
        layout.setHeaderSize(size);
    }

    @ReactProp(name = "disableScroll")
    public void setDisableScroll(CollapsableLayout layout, Boolean value) {
        layout.setDisableScroll(value);
    }

    @ReactProp(name = "autoHideFooter")
    public void setAutoHideFooter(CollapsableLayout layout, Boolean value) {
        layout.setAutoHideFooter(value);
    }

    /**
     * Returning true tells React Native this view lays out its own children, which
     * CollapsableLayout does through its posted measure and layout.
     */
    @Override
    public boolean needsCustomLayoutForChildren() {
        return true;
    }
}
