/*
 * Stand-in for DragSortController of the DragSortListView library (com.mobeta.android.dslv),
 * which is not available: it watches the touches on a DragSortListView, starts a drag from a
 * row's drag handle, and makes the float view (an image of the dragged row). Without a drag
 * handle the whole row is one, and a long press starts the drag, so that the list still scrolls.
 */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, AdapterView.OnItemLongClickListener {

    /** Drag starts as soon as the handle is touched. */
    public static final int ON_DOWN = 0;
    /** Drag starts when the touch on the handle moves. */
    public static final int ON_DRAG = 1;
    /** Remove by dragging the row sideways past half the list's width. */
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mDslv;
    private final int mTouchSlop;
    private int mDragHandleId;
    private int mDragInitMode = ON_DOWN;
    private int mRemoveMode = FLING_REMOVE;
    private boolean mRemoveEnabled;
    boolean mSortEnabled = true;
    private int mDownPos = AdapterView.INVALID_POSITION;
    private int mDownX;
    private int mDownY;
    private int mOffsetX;
    private int mOffsetY;

    public DragSortController(DragSortListView dslv) {
        mDslv = dslv;
        mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
        dslv.setOnItemLongClickListener(this);
    }

    /**
     * Id of the view inside a row that starts a drag; 0 makes the whole row the handle.
     */
    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    boolean isRemoveOn() {
        return mRemoveEnabled && mRemoveMode == FLING_REMOVE;
    }

    public boolean startDrag(int position, int deltaX, int deltaY) {
        return (mSortEnabled || isRemoveOn()) && mDslv.startDrag(position, deltaX, deltaY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mDslv.isDragging()) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPos = handlePosition(x, y);
                mDownX = x;
                mDownY = y;
                if (mDownPos != AdapterView.INVALID_POSITION && mDragInitMode == ON_DOWN) {
                    startDrag(mDownPos, mOffsetX, mOffsetY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownPos != AdapterView.INVALID_POSITION && mDragInitMode == ON_DRAG
                        && Math.max(Math.abs(x - mDownX), Math.abs(y - mDownY)) > mTouchSlop) {
                    startDrag(mDownPos, mOffsetX, mOffsetY);
                }
                break;
            default:
                mDownPos = AdapterView.INVALID_POSITION;
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return mDragHandleId == 0 && startDrag(position, mDownX - view.getLeft(), mDownY - view.getTop());
    }

    /**
     * The position of the row whose drag handle is under the touch, or INVALID_POSITION.
     */
    private int handlePosition(int x, int y) {
        int position = mDslv.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION || mDragHandleId == 0) {
            return AdapterView.INVALID_POSITION;
        }
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        mDslv.offsetDescendantRectToMyCoords(handle, bounds);
        if (!bounds.contains(x, y)) {
            return AdapterView.INVALID_POSITION;
        }
        mOffsetX = x - row.getLeft();
        mOffsetY = y - row.getTop();
        return position;
    }

    /**
     * An image of the row at the list position.
     */
    public View onCreateFloatView(int position) {
        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView image = new ImageView(mDslv.getContext());
        image.setImageBitmap(bitmap);
        return image;
    }

    /**
     * Moves the float view to floatPoint; it stays in line with the list unless remove is on.
     */
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        if (!isRemoveOn()) {
            floatPoint.x = 0;
        }
    }
}
