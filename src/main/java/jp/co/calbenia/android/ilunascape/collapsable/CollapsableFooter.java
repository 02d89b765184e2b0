/*
 * A React view group that takes no touches: dispatchTouchEvent returns false, so neither it nor
 * its children handle any event. Each requestLayout also posts a measure and layout pass at the
 * current size and bounds.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import android.content.Context;
import android.view.MotionEvent;

import com.facebook.react.views.view.ReactViewGroup;

public class CollapsableFooter extends ReactViewGroup {

    public CollapsableFooter(Context context) {
        super(context);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        this.post(measureAndLayout);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false hands every touch back to the parent, including touches aimed at this
        // view's children.
        return false;
    }

    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

}
