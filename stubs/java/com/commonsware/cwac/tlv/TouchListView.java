// The project's own stand-in for CWAC TouchListView (the app used a modified copy), written from
// its callers: a ListView with an edit mode in which a row is dragged by its grabber view
// (id "grabber") and dropped on another row, reported through DropListener, and in which row
// children that carry their position as tag report clicks to the list's OnItemClickListener.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import jp.co.calbenia.android.ilunascape.R;

public class TouchListView extends ListView implements View.OnClickListener {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private boolean mEditMode;
    private int mDragFrom = INVALID_POSITION;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    /** A click on a row child whose tag is its position, as the list's item click on that child. */
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (getOnItemClickListener() != null) {
            getOnItemClickListener().onItemClick(this, v, position, getItemIdAtPosition(position));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mEditMode && mDropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            View row = position == INVALID_POSITION ? null
                    : getChildAt(position - getFirstVisiblePosition());
            View grabber = row == null ? null : row.findViewById(R.id.grabber);
            if (grabber != null && grabber.getVisibility() == VISIBLE
                    && ev.getX() >= row.getLeft() + grabber.getLeft()
                    && ev.getX() < row.getLeft() + grabber.getRight()) {
                mDragFrom = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * While a drag is under way this stub only remembers the start row and reports the drop on
     * release, whereas CWAC's TouchListView also floats an image of the dragged row under the
     * finger as it moves.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = mDragFrom;
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            mDragFrom = INVALID_POSITION;
            if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from) {
                mDropListener.drop(from, to);
            }
        }
        return true;
    }
}
