/*
 * A React view group whose requestLayout also posts a measure and layout pass at the current size
 * and bounds, so changes to its children are laid out. Touch handling is inherited unchanged.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

public class CollapsableHeader extends ReactViewGroup {

    public CollapsableHeader(Context context) {
        super(context);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        this.post(measureAndLayout);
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
