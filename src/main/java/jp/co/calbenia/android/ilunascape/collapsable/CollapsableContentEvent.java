/*
 * Event sent when a CollapsableContent intercepts a touch while blocking is on; it goes as
 * "blockTouch", with no payload, to the view whose id was given at construction.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CollapsableContentEvent extends Event<CollapsableContentEvent> {
    public static final String BLOCK_TOUCH_EVENT_NAME = "blockTouch";

    public CollapsableContentEvent(int viewId) {
        super(viewId);
    }

    @Override
    public String getEventName() {
        return BLOCK_TOUCH_EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), BLOCK_TOUCH_EVENT_NAME, null);
    }
}
