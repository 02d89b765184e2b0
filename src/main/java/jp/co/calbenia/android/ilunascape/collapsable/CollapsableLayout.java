/*
 * Runs a React Native view that keeps a collapsible header and footer around a scrolling content
 * child. Touches go through a GestureDetector. Drags move the header with the finger through
 * movingContent, and flings run a Scroller that flingRunnable steps once per frame. When a gesture
 * ends with the header part-way, resolveHeaderCollapse animates it to collapsed or fully shown.
 * Every position change goes through bodyTop, which places the header, sets the footer's Y,
 * updates the content's padding and emits a headerChange event, while size changes emit
 * contentSizeChange. Sizes must first arrive through setHeaderSize, since the position setters
 * return early while a height is zero.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

public class CollapsableLayout extends FrameLayout {

    private ReactContext reactContext;
    private Scroller scroller;
    /**
     * Both heights are in pixels, converted from the DIP values given to setHeaderSize.
     */
    private int headerHeight;
    private int footerHeight;
    /**
     * Absolute horizontal and vertical drag sums for the current gesture. When the vertical sum is
     * smaller, the gesture counts as horizontal and the header stays put.
     */
    private float totalDistanceX = 0f;
    private float totalDistanceY = 0f;
    private GestureDetector gestureDetector;
    /**
     * Recomputed on every single-finger touch down as bodyTop != 0. When the header starts fully
     * collapsed it is false, and the content child may scroll to its end before a drag moves the
     * header.
     */
    private boolean collapseWithScroll = true;
    /**
     * True while setBodyTopAnimated's animator runs, and passed to the content's updatePadding.
     */
    private boolean collapseWithAnimation = false;
    private boolean disableScroll = false;
    private boolean autoHideFooter = false;
    private Animator animator;
    /**
     * Pixels of header currently showing, kept in 0..headerHeight. The header's Y is bodyTop -
     * headerHeight, so 0 hides it above the top and headerHeight shows it fully.
     */
    private int bodyTop = 0;
    private CollapsableHeader headerView;
    private CollapsableFooter footerView;
    private CollapsableContent contentView;
    /**
     * Snapshots of bodyTop and the content's top padding taken at touch down. movingContent
     * subtracts the drag sum from them.
     */
    private int originBodyTop = 0;
    private int originPaddingTop = 0;
    private float adjustedDistanceY = 0f;

    /**
     * Advances the Scroller by one frame per run and reposts itself with postOnAnimation until the
     * fling finishes or hits a bound.
     */
    private Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.isFinished()) {
                // fling finished
                resolveHeaderCollapse();
            } else {
                // continue fling
                scroller.computeScrollOffset();
                final int toVal = scroller.getCurrY();
                setBodyTop(toVal);
                // setBodyTop clamps, so bodyTop 0 with a nonzero target means the fling passed the
                // collapsed end, and headerHeight means it reached the shown end. Further frames
                // would change nothing there, so the fling stops.
                if ((toVal != 0 && bodyTop == 0) || bodyTop == headerHeight) {
                    cancelAnimations();
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    /**
     * gestureDetection construction
     */
    public CollapsableLayout(final ReactContext context) {
        super(context);

        reactContext = context;
        scroller = new Scroller(context);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                resolveHeaderCollapse();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Any drag stops a running fling or snap animation, so the finger takes over the
                // position.
                cancelAnimations();

                if (e2.getPointerCount() != 1) {
                    return false;
                }

                // distanceY is the previous Y minus the current Y, so a positive value is an
                // upward drag, which collapses the header (direction -1).
                int direction = distanceY > 0 ? -1 : 1;
                if (!canHeaderScrollVertically(direction)) {
                    // header can not move in this direction
                    return false;
                }

                final View currentChild = contentView.getShowingChildView();
                // When the header was collapsed at touch down, the content scrolls to its end
                // first. For example, a downward drag on a list scrolled mid-way finds
                // canScrollVertically(-1) true and leaves the header hidden.
                if (!collapseWithScroll && currentChild != null) {
                    if (currentChild.canScrollVertically(distanceY > 0 ? 1 : -1)) {
                        // content is not scrolled to the end
                        return false;
                    }
                }

                totalDistanceX += Math.abs(distanceX);
                totalDistanceY += Math.abs(distanceY);

                if (totalDistanceY < totalDistanceX) {
                    // block scrolling to back
                    return true;
                }

                if (bodyTop <= 0 && contentView.getCurrentScrollOffset() != 0) {
                    // header is collapsed and content is scrolled
                    return false;
                }

                // adjustedDistanceY is the total drag since the gesture began. movingContent
                // measures from originBodyTop, so it needs the sum, not the step. It is reset on
                // touch down and ACTION_UP.
                adjustedDistanceY += distanceY;
                movingContent(Math.round(adjustedDistanceY));
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
                // velocityY is positive for a downward fling, so its sign serves as the direction:
                // positive shows the header.
                int velocity = Math.round(velocityY);
                if (!canHeaderScrollVertically(velocity)) {
                    return false;
                } else {
                    if (totalDistanceY < totalDistanceX) {
                        // block scrolling to back
                        return true;
                    }
                }

                cancelAnimations();
                // The fling starts at bodyTop with no effective bounds; flingRunnable clamps each
                // step through setBodyTop instead.
                scroller.fling(0, bodyTop, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                post(flingRunnable);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Only single-pointer downs reset the gesture state, so adding a second finger
                // does not rebase the drag.
                if (e.getPointerCount() == 1) {
                    cancelAnimations();
                    totalDistanceX = 0f;
                    totalDistanceY = 0f;
                    adjustedDistanceY = 0f;
                    originBodyTop = bodyTop;
                    originPaddingTop =  contentView.getPaddingTop();
                    collapseWithScroll = bodyTop != 0;
                }
                return true;
            }
        });
    }

    /**
     * One-argument form that ObjectAnimator finds through the "bodyTop" property name in
     * setBodyTopAnimated.
     */
    public void setBodyTop(int value) {
        setBodyTop(value, false);
    }

    /**
     * Scales a header position to the matching footer height by footerHeight/headerHeight,
     * rounding up and clamping to 0..footerHeight. For example, footer 50, header 100 and position
     * 33 give ceil(16.5) = 17. A zero headerHeight gives 0.
     */
    private int interpolateFooter(final int topPosition) {
        if (headerHeight == 0)
            return 0;

        return Math.max(0, Math.min((int)Math.ceil((( footerHeight / (float)headerHeight ) * topPosition )), footerHeight));
    }

    /**
     * Follows a drag, where delta is the drag sum since touch down (positive upward). Unlike
     * setBodyTop, it measures from the touch-down snapshots and moves the footer only when
     * autoHideFooter is set.
     */
    public void movingContent(int delta) {
        if (disableScroll || headerHeight == 0 || footerHeight == 0) {
            return;
        }

        int scrollOffset = contentView.getCurrentScrollOffset();

        // For example, with originBodyTop 100 and headerHeight 150, an upward drag of 40 gives
        // targetTop 60, and a downward drag of 80 gives 180, clamped to 150.
        int targetTop = originBodyTop - delta;
        int translation = Math.max(0, Math.min(targetTop, headerHeight));

        // The header moves only while it is partly shown or the content is at its top, so a
        // collapsed header does not reappear while the content is scrolled.
        if (translation != bodyTop && (bodyTop > 0 || scrollOffset == 0)) {
            bodyTop = translation;
            headerView.setY(bodyTop - headerHeight);
            if (autoHideFooter) {
                footerView.setY(contentView.getHeight() - interpolateFooter(bodyTop));
            }
        }

        int top = contentView.getPaddingTop();
        // Padding follows the same rule from its own snapshot; otherwise the current padding is
        // kept.
        if (top > 0 || scrollOffset == 0) {
            top = Math.max(0, Math.min(originPaddingTop - delta, headerHeight));
        }

        contentView.updatePadding(top, autoHideFooter ? interpolateFooter(top) : footerHeight, false);

        // Once the header is fully collapsed, the padding base switches to the header's touch-down
        // position for the rest of the drag.
        if (bodyTop == 0) {
            originPaddingTop = originBodyTop;
        }

        notifyHeaderChanged();
    }

    /**
     * update body top position
     */
    public void setBodyTop(int distance, boolean force) {

        if (disableScroll || headerHeight == 0 || footerHeight == 0) {
            return;
        }

        final int translation = Math.min(Math.max(distance, 0), headerHeight);
        if (translation != bodyTop || force) {
            headerView.setY(translation - headerHeight);
            footerView.setY(contentView.getHeight() - (autoHideFooter ? interpolateFooter(translation) : footerHeight));
        }

        final int top = Math.max(0, Math.min(translation, headerHeight));
        final int bottom = autoHideFooter ? interpolateFooter(top) : footerHeight;

        contentView.updatePadding(top, bottom, collapseWithAnimation);
        footerView.setY(contentView.getHeight() - (autoHideFooter ? interpolateFooter(translation) : footerHeight));

        bodyTop = translation;

        notifyHeaderChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches reach the gesture detector before the children. The exceptions are when the
        // content blocks touch or the touch lands on the footer, and those take the plain dispatch
        // path. Otherwise the event is always reported as handled.
        if (contentView == null || contentView.isBlockTouch()) {
            return super.dispatchTouchEvent(ev);
        }

        if (footerView != null) {
            Rect hitRect = new Rect();
            footerView.getHitRect(hitRect);
            if (hitRect.contains((int)ev.getX(), (int)ev.getY())) {
                return super.dispatchTouchEvent(ev);
            }
        }

        gestureDetector.onTouchEvent(ev);

        // On single-finger release the drag sum resets. A part-shown header snaps right away
        // unless a fling is still running, and a fling snaps on its own when it finishes.
        if (ev.getPointerCount() == 1 && ev.getAction() == MotionEvent.ACTION_UP) {
            adjustedDistanceY = 0f;
            if (scroller.isFinished()) {
                resolveHeaderCollapse();
            }
        }

        super.dispatchTouchEvent(ev);

        return true;
    }

    /**
     * As a target, this is clamped to headerHeight by setBodyTop, so it means header fully shown.
     */
    private int getSectionHeight() {
        return Math.max(headerHeight, footerHeight);
    }

    /**
     * Collapses to 0 only when the gesture moved the header toward collapsing and the content
     * scrolled further than the header now shows. Otherwise it shows the header. For example,
     * origin 150, now 90, offset 200 collapses, while offset 40 shows.
     */
    private void resolveHeaderCollapse() {
        final int top = bodyTop;
        if (top == 0 || top == headerHeight) {
            return;
        }

        int translationTo;

        if (top < originBodyTop && contentView.getCurrentScrollOffset() > bodyTop) {
            translationTo = 0;
        } else {
            translationTo = getSectionHeight();
        }

        setBodyTopAnimated(translationTo);
    }

    /**
     * Duration is proportional to the distance left, 250 ms for a full header height. For example,
     * headerHeight 200 and bodyTop 50 collapsing gives 250 × 50/200 = 62.5, rounded to 63 ms. When
     * expanding, the range is measured to headerHeight.
     */
    private void setBodyTopAnimated(int distance) {
        if (headerHeight == 0) {
            return;
        }

        final int startVal = bodyTop;
        final int endVal = distance;

        final int range = distance == 0 ? startVal : headerHeight - startVal;
        final long duration = Math.round(250.0f * ((float) range / headerHeight));

        cancelAnimations();

        animator = ObjectAnimator.ofInt(this, "bodyTop", startVal, endVal);
        animator.setDuration(duration);
        // Set before start so every animated setBodyTop passes true to updatePadding; the listener
        // clears it on end or cancel.
        collapseWithAnimation = true;
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                collapseWithAnimation = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                collapseWithAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Positive shows the header and is allowed while the content's top padding is below
     * headerHeight. Negative collapses it and needs some header showing and a content scroll range
     * of at least headerHeight. Zero is refused.
     */
    private boolean canHeaderScrollVertically(int direction) {
        if (contentView.getVerticalScrollRange() < headerHeight && direction < 0) {
            return false;
        }

        if (direction == 0) {
            return false;
        }

        if (direction > 0) {
            return contentView.getPaddingTop() < headerHeight;
        } else {
            return bodyTop > 0;
        }
    }

    @Override
    public void addView(View child, int index) {
        // Children are recognized by type, and a later child of the same type replaces the
        // reference. After each add the header and footer are raised above the rest, and the
        // footer is parked at Integer.MAX_VALUE until setBodyTop places it.
        if (child instanceof CollapsableHeader) {
            headerView = (CollapsableHeader)child;
        } else if (child instanceof CollapsableContent) {
            contentView = (CollapsableContent) child;
        } else if (child instanceof CollapsableFooter) {
            footerView = (CollapsableFooter) child;
        }

        super.addView(child, index);

        if (headerView != null) {
            headerView.bringToFront();

        }

        if (footerView != null) {
            footerView.bringToFront();
            footerView.setY(Integer.MAX_VALUE);
        }
    }

    /**
     * Sends the header's shown height and the matching footer height, both in DIP, and is skipped
     * while headerHeight is zero.
     */
    private void notifyHeaderChanged() {
        if (headerHeight == 0) {
            return;
        }

        final EventDispatcher dispatcher = getEventDispatcher();
        final CollapsableLayoutEvent.HeaderChangeEvent event = CollapsableLayoutEvent.createHeaderChangeEvent(
                getId(),
                PixelUtil.toDIPFromPixel(bodyTop),
                PixelUtil.toDIPFromPixel(interpolateFooter(bodyTop))
            );
        dispatcher.dispatchEvent(event);
    }

    private void notifyContentSizeChanged(int w, int h, int oldw, int oldh) {
        final EventDispatcher dispatcher = getEventDispatcher();
        final CollapsableLayoutEvent.ContentSizeChangeEvent event = CollapsableLayoutEvent.createContentSizeChangeEvent(
                getId(),
                PixelUtil.toDIPFromPixel(w),
                PixelUtil.toDIPFromPixel(h),
                PixelUtil.toDIPFromPixel(oldw),
                PixelUtil.toDIPFromPixel(oldh)
        );
        dispatcher.dispatchEvent(event);
    }

    private EventDispatcher getEventDispatcher() {
        return reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
    }

    /**
     * force places the header again even when bodyTop already equals headerHeight, so
     * orientationChanged repositions it after a rotation.
     */
    public void showHeader() {
        setBodyTop(getSectionHeight(), true);
    }

    public void orientationChanged() {
        showHeader();
    }

    /**
     * Stops the Scroller, the snap animator and any queued fling step, so a new movement does not
     * compete with a running one.
     */
    private void cancelAnimations() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        removeCallbacks(flingRunnable);
    }

    /**
     * Reads header and footer heights in DIP and stores them in pixels. Only when both header and
     * footer children exist does it resize them, show the header fully and lay out.
     */
    public void setHeaderSize(ReadableMap size) {
        final double header = size.getDouble("header");
        final double footer = size.getDouble("footer");

        // The int cast truncates; for example, 56.5 px becomes 56.
        final int headerInPixels = (int)PixelUtil.toPixelFromDIP(header);
        final int footerInPixels = (int)PixelUtil.toPixelFromDIP(footer);
        headerHeight = headerInPixels;
        footerHeight = footerInPixels;

        if (headerView == null || footerView == null) {
            return;
        }

        headerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerInPixels));
        footerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerInPixels));
        cancelAnimations();
        setBodyTop(getSectionHeight());
        requestLayout();
        // lay out immediately when the view already has a size
        if (getWidth() > 0 && getHeight() > 0) {
            measureAndLayout.run();
        }
    }

    public void setDisableScroll(boolean val) {
        disableScroll = val;
    }

    public void setAutoHideFooter(boolean val) {
        autoHideFooter = val;
    }

    // measures and lays out this view with its current bounds
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
            );
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    /**
     * Also posts measureAndLayout, so this view is measured and laid out with its current bounds
     * on the next message loop pass.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(measureAndLayout);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        notifyContentSizeChanged(w, h, oldw, oldh);
    }
}
