/*
 * Hosts React children and shows only the native children that belong to one selected JS child,
 * hiding the rest. It also tracks the visible view and any WebView inside an RNCWebViewWrapper, so
 * callers can read scroll range and offset, and so a change in top padding can shift the WebView's
 * scroll. Each child insert or removal calls resolveIndexedIds. That method builds the index
 * ranges on the native modules thread and hands them to the UI thread, where updateShowingView
 * applies them. setShowingIndex reapplies the existing ranges. While blockTouch is set, touches
 * are intercepted and a blockTouch event is sent to JS.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIManagerModule;
import com.reactnativecommunity.webview.RNCWebViewWrapper;

public class CollapsableContent extends FrameLayout {
    /**
     * Clamped to 0 or more by setShowingIndex; used as the slot into indexedRanges.
     */
    private int showingIndex;
    /**
     * Entry i is the first native child index of JS child i, and the last entry is the total
     * native child count, so JS child i owns the range from r[i] up to, but not including, r[i+1].
     * Null until resolveIndexes first finishes.
     */
    private int[] indexedRanges;
    private WebView showingChildWebView;
    /**
     * Set to the last visible child the loop in updateShowingView meets.
     */
    private View showingChildView;
    /**
     * Pending top-padding delta; onLayout applies it once to the WebView's scroll and resets it to
     * 0.
     */
    private int adjustScrollOffset = 0;
    private ReactContext reactContext;
    private boolean blockTouch;

    public CollapsableContent(@NonNull Context context) {
        super(context);
        // The context must be a ReactContext, or this cast throws ClassCastException.
        reactContext = (ReactContext)context;
    }

    void setShowingIndex(int index){
        this.showingIndex = Math.max(index, 0);
        updateShowingView();
    }

    public void updatePadding(int top, int bottom, boolean scrollAdjust){
        // The old padding is read before setPadding so the delta can be found. Example: top goes
        // from 100 to 40, so the delta is -60 and the WebView's scrollY is lowered by 60 at the
        // next layout.
        int currentPadding = getPaddingTop();
        setPadding(0,top,0,bottom);
        if(scrollAdjust){
            // Overwrites any pending delta rather than adding to it; when scrollAdjust is false,
            // any earlier pending delta stays as it was.
            adjustScrollOffset = top - currentPadding;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after super.onLayout so the new padding is already in effect; with no WebView
        // showing, the delta stays pending.
        if(adjustScrollOffset != 0 && showingChildWebView != null){
            int currentOffset = showingChildWebView.getScrollY();
            showingChildWebView.setScrollY(currentOffset + adjustScrollOffset);
            adjustScrollOffset = 0;
        }
    }

    public View getShowingChildView(){
        return showingChildView;
    }

    public WebView getShowingChildWebView() {
        return showingChildWebView;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Queues a measure and layout at the current size so that child changes get laid out.
        this.post(measureAndLayout);
    }

    // Shows only the native children belonging to the selected JS child; hides the rest.
    void updateShowingView(){
        showingChildView = null;
        showingChildWebView = null;

        int startChildrenIndex, endChildrenIndex;
        // Falls back to showing every child. Example: 3 JS children give 4 ranges, and
        // showingIndex 3 satisfies 3 >= 3, so all are shown.
        if(indexedRanges == null || this.showingIndex >= indexedRanges.length-1){
            startChildrenIndex = 0;
            endChildrenIndex = getChildCount();
        }
        else {
            // Example: ranges [0,1,3,4] with index 1 show native children 1 and 2.
            startChildrenIndex = indexedRanges[this.showingIndex];
            endChildrenIndex = indexedRanges[this.showingIndex+1];
        }

        for (int i = 0; i < getChildCount(); i++) {
            boolean showing = i >= startChildrenIndex && i < endChildrenIndex;
            View v = getChildAt(i);

            if(showing){
                v.setVisibility(VISIBLE);
                showingChildView = v;
                if(v instanceof RNCWebViewWrapper){
                    RNCWebViewWrapper wrapper = ((RNCWebViewWrapper) v);
                    if(wrapper.getChildCount() > 0){
                        v = wrapper.getChildAt(0);
                        if(v instanceof WebView){
                            showingChildWebView = (WebView)v;
                        }
                    }
                }
            }
            else {
                // INVISIBLE rather than GONE, so hidden children still take part in layout.
                v.setVisibility(INVISIBLE);
            }
        }
    }

    public int getVerticalScrollRange(){
        if(showingChildWebView == null){
            return 0;
        }
        // Can be negative when the page is shorter than the view.
        return showingChildWebView.getContentHeight() - showingChildWebView.getHeight();
    }

    public int getCurrentScrollOffset(){
        if(showingChildWebView == null){
            return 0;
        }
        return showingChildWebView.getScrollY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children, and the JS side is told at the point
        // of interception.
        if(blockTouch == false){
            return super.onInterceptTouchEvent(ev);
        }
        else {
            notifyBlockTouch();
            return true;
        }
    }

    public void setBlockTouch(boolean blockTouch){
        this.blockTouch = blockTouch;
    }

    public boolean isBlockTouch(){
        return this.blockTouch;
    }

    private void notifyBlockTouch(){
        UIManagerModule uiManagerModule = reactContext.getNativeModule(UIManagerModule.class);
        // The event carries this view's id; the manager exports it to JS as onBlockTouch.
        uiManagerModule.getEventDispatcher().dispatchEvent(new CollapsableContentEvent(this.getId()));
    }

    /**
     * Re-measures at the current size and re-lays out at the current bounds; removeCallbacks drops
     * copies queued by later requestLayout calls, so several requests collapse into one pass.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
            removeCallbacks(measureAndLayout);
        }
    };

    public void resolveIndexedIds() {
        // Shadow nodes are read on the native modules thread, so the work is queued there.
        this.reactContext.runOnNativeModulesQueueThread(this.resolveIndexes);
    }

    // Runs on the native modules thread: maps each JS child to its range of native children,
    // then applies the result on the UI thread.
    private Runnable resolveIndexes = new Runnable(){
        @Override
        public void run() {
            UIImplementation uiImplementation = reactContext.getNativeModule(UIManagerModule.class).getUIImplementation();
            ReactShadowNode virtualView = uiImplementation.resolveShadowNode(getId());
            // A view not yet in the shadow tree keeps its previous ranges.
            if(virtualView == null) return;
            int childrenCount = virtualView.getChildCount();
            final int[] indexedRanges = new int[childrenCount+1];
            for (int i=0; i < childrenCount; i++) {
                ReactShadowNode child = virtualView.getChildAt(i);
                // One JS child may map to several native views, or to none, so its native offset
                // can differ from i.
                indexedRanges[i] = virtualView.getNativeOffsetForChild(child);
            }
            indexedRanges[childrenCount] = virtualView.getTotalNativeChildren();
            // Views are changed only on the UI thread, so the finished ranges are posted back to
            // it.
            post(new Runnable(){
                @Override
                public void run() {
                    CollapsableContent.this.indexedRanges = indexedRanges;
                    updateShowingView();
                }
            });

        }
    };

}
