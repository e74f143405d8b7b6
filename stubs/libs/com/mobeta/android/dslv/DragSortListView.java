/*
 * Stand-in for DragSortListView of the DragSortListView library (com.mobeta.android.dslv), which
 * is not available: a ListView whose rows can be dragged to a new place. The controller starts a
 * drag; the float view follows the finger and, on release, the drop listener gets the source and
 * target positions (or, when remove is on and the row was dragged aside, the remove listener).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /**
     * An adapter that implements this gets the drops and removes of the list it is set on.
     */
    public interface DragSortListener extends DropListener, RemoveListener {
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragSortController mController;
    private View mFloatView;
    private int mSrcPos;
    private int mDeltaX;
    private int mDeltaY;
    private final Point mFloatPoint = new Point();
    private final Point mTouchPoint = new Point();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setFloatViewManager(DragSortController controller) {
        mController = controller;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DragSortListener) {
            setDropListener((DragSortListener) adapter);
            setRemoveListener((DragSortListener) adapter);
        }
    }

    public boolean isDragging() {
        return mFloatView != null;
    }

    /**
     * Starts dragging the row at the list position; deltaX/deltaY are the touch point's offset
     * from the row's top left corner.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        // a list that nobody listens to for drops and removes does not drag
        if (mFloatView != null || mController == null || (mDropListener == null && mRemoveListener == null)) {
            return false;
        }
        View floatView = mController.onCreateFloatView(position);
        if (floatView == null) {
            return false;
        }
        floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        mFloatView = floatView;
        mSrcPos = position;
        mDeltaX = deltaX;
        mDeltaY = deltaY;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFloatView == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                moveFloatView(x, y);
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                moveFloatView(x, y);
        }
        return true;
    }

    private void moveFloatView(int x, int y) {
        mTouchPoint.set(x, y);
        mFloatPoint.set(x - mDeltaX, y - mDeltaY);
        mController.onDragFloatView(mFloatView, mFloatPoint, mTouchPoint);
        invalidate();
    }

    private void stopDrag(boolean drop) {
        int centerY = mFloatPoint.y + mFloatView.getHeight() / 2;
        mFloatView = null;
        invalidate();
        if (!drop) {
            return;
        }
        if (mController.isRemoveOn() && Math.abs(mFloatPoint.x) > getWidth() / 2) {
            if (mRemoveListener != null) {
                mRemoveListener.remove(mSrcPos);
            }
        } else if (mController.mSortEnabled && mDropListener != null) {
            int to = positionAt(centerY);
            if (to != mSrcPos) {
                mDropListener.drop(mSrcPos, to);
            }
        }
    }

    /**
     * The position of the visible row at y; above or below all rows, the first or the last one.
     */
    private int positionAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getLastVisiblePosition();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(mFloatPoint.x, mFloatPoint.y);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
