/*
 * Builds the two events the layout sends to JavaScript: headerChange with the header and footer
 * shown heights, and contentSizeChange with the new and previous sizes. Each event fills its
 * WritableMap once in its constructor. When React Native dispatches the event, the map goes to the
 * RCTEventEmitter under the event's view tag and name.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CollapsableLayoutEvent {

    public static HeaderChangeEvent createHeaderChangeEvent(int viewTag, double headerSize, double footerSize) {
        return new HeaderChangeEvent(viewTag, headerSize, footerSize);
    }

    public static ContentSizeChangeEvent createContentSizeChangeEvent(int viewTag, double w, double h, double oldw, double oldh) {
        return new ContentSizeChangeEvent(viewTag, w, h, oldw, oldh);
    }

    /**
     * Values come from notifyHeaderChanged in DIP and are stored under the keys header and footer.
     */
    public static class HeaderChangeEvent extends Event<HeaderChangeEvent> {

        public static final String EVENT_NAME = "headerChange";

        /**
         * A fresh map per event; dispatch sends this same map.
         */
        private WritableMap eventData = Arguments.createMap();

        public HeaderChangeEvent(int viewTag, double header, double footer) {
            super(viewTag);
            eventData.putDouble("header", header);
            eventData.putDouble("footer", footer);
        }

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, eventData);
        }
    }

    public static class ContentSizeChangeEvent extends Event<ContentSizeChangeEvent> {

        public static final String EVENT_NAME = "contentSizeChange";

        private WritableMap eventData = Arguments.createMap();

        /**
         * Sizes arrive in DIP from onSizeChanged and are stored as width, height, oldWidth and
         * oldHeight.
         */
        public ContentSizeChangeEvent(int viewTag, double width, double height, double prevWidth, double prevHeight) {
            super(viewTag);
            eventData.putDouble("width", width);
            eventData.putDouble("height", height);
            eventData.putDouble("oldWidth", prevWidth);
            eventData.putDouble("oldHeight", prevHeight);
        }

        @Override
        public String getEventName() {
            return EVENT_NAME;
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, eventData);
        }
    }
}
