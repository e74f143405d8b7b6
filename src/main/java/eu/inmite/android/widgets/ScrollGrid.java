/*
 * Lays out a large virtual grid whose cells, header row, header column and corner view come from a
 * ScrollGridAdapter, reusing child views by cell type. Every layout, scroll change and adapter
 * reset runs render. render works out the visible rectangle in content coordinates, gives views to
 * the cells and headers inside it, and returns the rest to per-type pools. Sizes are stored per
 * axis and read through dim, which swaps the axes when the adapter is not landscape. Touch drags
 * and flings the grid and, with bounce on, lets it run past the edges and springs back.
 */
package eu.inmite.android.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

import eu.inmite.android.widgets.ScrollGridAdapter.CellInfo;
import eu.inmite.android.widgets.ScrollGridAdapter.HeaderCellInfo;

/**
 * A virtual grid scrolling both ways, with a header row along the top, a header column down the
 * left side and a view in the corner between them. Only the cells on screen have views.
 * Sizes are set in landscape terms (time along X) and swapped when the adapter is not landscape.
 */
public class ScrollGrid extends ViewGroup {

	private static final int DEFAULT_DURATION = 500;
	private static final int OVERSCROLL_DP = 48;

	// index 0: along X in landscape, 1: along Y in landscape
	private final int[] mRastr = {1, 1};
	/**
	 * Indexed like mRastr: dim(mHeader, 0) is the on-screen width of the left header column and
	 * dim(mHeader, 1) the height of the top header row.
	 */
	private final int[] mHeader = new int[2];
	private final int[] mCells = new int[2];

	private ScrollGridAdapter mAdapter;
	private View vLeftTopHeader;
	private Paint mBorderPaint;
	private boolean mBounce;
	private boolean mHeaderFixed;
	private boolean mForceRenderUnderHeaders;
	private SparseArray<CellInfo> mRendered = new SparseArray<CellInfo>();
	/**
	 * Header cells that have a view: row headers under their index, column headers under its
	 * bitwise complement, so both fit in one array.
	 */
	private SparseArray<CellInfo> mHeaders = new SparseArray<CellInfo>();
	/**
	 * Detached views waiting for reuse, one stack per cell type, shared by cells and headers.
	 */
	private final SparseArray<ArrayList<View>> mRecycled = new SparseArray<ArrayList<View>>();

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFling;
	private final int mMaxFling;
	private final int mOverscroll;
	private boolean mDragging;
	/**
	 * While this is set and bounce is on, scrollTo lets the position pass each edge by
	 * mOverscroll; a drag or fling sets it, and a finished animation, a smooth scrollTo or a slow
	 * release clears it.
	 */
	private boolean mOverscrolling;
	private float mLastX;
	private float mLastY;

	private final Runnable mScrollAnimation = new Runnable() {
		@Override public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			} else {
				mOverscrolling = false;
			}
		}
	};

	private final Runnable mReset = new Runnable() {
		@Override public void run() {
			reset();
		}
	};

	public ScrollGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
		// The bounce distance in pixels; at density 2 it is 96 px.
		mOverscroll = (int) (OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * @param rastrWidth px of a raster cell along the time axis
	 * @param rastrHeight px of a raster cell along the channel axis
	 */
	public void setRasterSize(int rastrWidth, int rastrHeight) {
		mRastr[0] = rastrWidth;
		mRastr[1] = rastrHeight;
	}

	public void setHeaderSize(int rowHeader, int columnHeader) {
		mHeader[0] = rowHeader;
		mHeader[1] = columnHeader;
	}

	public void setGridSizeInRastrCells(int cols, int rows) {
		mCells[0] = cols;
		mCells[1] = rows;
	}

	public void setEnableBounce(boolean enable) {
		mBounce = enable;
	}

	public void setHeaderFixedPosition(boolean fixed) {
		mHeaderFixed = fixed;
	}

	public void setForceRenderCellsUnderHeaders(boolean force) {
		mForceRenderUnderHeaders = force;
	}

	public void setCellBorderPaint(Paint paint) {
		mBorderPaint = paint;
	}

	public void setLeftTopHeaderView(View view) {
		if (vLeftTopHeader != null) {
			removeView(vLeftTopHeader);
		}
		vLeftTopHeader = view;
		addView(view);
	}

	/**
	 * A new adapter may give cell types different meanings, so the current views are detached and
	 * the whole pool is dropped; the reset runs even when the adapter is the same.
	 */
	public void setAdapter(ScrollGridAdapter adapter) {
		if (mAdapter != adapter) {
			recycle(mRendered);
			recycle(mHeaders);
			mRecycled.clear();
			if (mAdapter != null) {
				mAdapter.mGrid = null;
			}
			mAdapter = adapter;
			adapter.mGrid = this;
		}
		reset();
	}

	public int getRastrWidth() {
		return dim(mRastr, 0);
	}

	public int getRastrHeight() {
		return dim(mRastr, 1);
	}

	/**
	 * @return the cells on screen, with their views in viewReference
	 */
	public SparseArray<CellInfo> getRenderedViews() {
		return mRendered;
	}

	public void scrollTo(int x, int y, boolean smooth) {
		scrollTo(x, y, smooth, DEFAULT_DURATION);
	}

	public void scrollTo(int x, int y, boolean smooth, int duration) {
		mScroller.forceFinished(true);
		mOverscrolling = false;
		if (smooth) {
			int sx = getScrollX(), sy = getScrollY();
			mScroller.startScroll(sx, sy, clamp(x, 0, 0) - sx, clamp(y, 1, 0) - sy, duration);
			animateScroll();
		} else {
			scrollTo(x, y);
		}
	}

	@Override public void scrollTo(int x, int y) {
		// Every scroll passes through here, including scrollBy and the animation frames, so the
		// range check lives in one place.
		int over = mBounce && mOverscrolling ? mOverscroll : 0;
		super.scrollTo(clamp(x, 0, over), clamp(y, 1, over));
	}

	void onDataSetChanged() {
		// Removing before posting folds several data changes made before the next looper pass into
		// a single reset.
		removeCallbacks(mReset);
		post(mReset);
	}

	private void reset() {
		recycle(mRendered);
		recycle(mHeaders);
		if (mAdapter != null) {
			mAdapter.gridResetCallback();
		}
		scrollTo(getScrollX(), getScrollY());
		render();
	}

	private boolean swapped() {
		return mAdapter != null && mAdapter.getOrientation() != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @param axis 0 for X, 1 for Y on screen
	 */
	private int dim(int[] values, int axis) {
		return values[swapped() ? 1 - axis : axis];
	}

	private int clamp(int value, int axis, int over) {
		// The maximum is the header plus cells times raster size, minus the view size, and never
		// below zero: a header of 100, 24 cells of 50 and a width of 800 give 500, so X stays
		// within -over to 500+over.
		int max = Math.max(0, dim(mHeader, axis) + dim(mCells, axis) * dim(mRastr, axis) - (axis == 0 ? getWidth() : getHeight()));
		return Math.max(-over, Math.min(value, max + over));
	}

	private void animateScroll() {
		removeCallbacks(mScrollAnimation);
		postOnAnimation(mScrollAnimation);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		scrollTo(getScrollX(), getScrollY());
		render();
	}

	@Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		render();
	}

	/**
	 * Gives views to the cells and headers on screen and takes them from the others.
	 */
	private void render() {
		if (mAdapter == null || getWidth() == 0) {
			return;
		}
		boolean swap = swapped();
		int rw = dim(mRastr, 0), rh = dim(mRastr, 1), hw = dim(mHeader, 0), hh = dim(mHeader, 1);
		int sx = getScrollX(), sy = getScrollY();
		// Fixed headers are drawn at the scroll offset so they stay on screen; otherwise they sit
		// at the content origin and scroll away with the cells.
		int ox = mHeaderFixed ? sx : 0, oy = mHeaderFixed ? sy : 0;
		// The visible area in content coordinates, trimmed by the headers unless cells are forced
		// under them.
		int left = mForceRenderUnderHeaders ? sx : Math.max(sx, ox + hw), top = mForceRenderUnderHeaders ? sy : Math.max(sy, oy + hh);
		int right = sx + getWidth(), bottom = sy + getHeight();

		SparseArray<CellInfo> old = mRendered;
		mRendered = new SparseArray<CellInfo>();
		int lines = mAdapter.getRowsCount(0);
		int last = swap ? (right - hw) / rw : (bottom - hh) / rh;
		for (int line = Math.max(0, swap ? (left - hw) / rw : (top - hh) / rh); line <= last && line < lines; line++) {
			int count = mAdapter.getColumnsCount(line);
			for (int i = 0; i < count; i++) {
				CellInfo c = swap ? mAdapter.getCellInfo(line, i) : mAdapter.getCellInfo(i, line);
				if (c == null) {
					break;
				}
				int l = hw + c.x * rw, t = hh + c.y * rh, w = c.width * rw, h = c.height * rh;
				// Cells wholly outside the visible area get no view; the edges are exclusive, so a
				// cell ending exactly at left is skipped.
				if (l + w <= left || l >= right || t + h <= top || t >= bottom) {
					continue;
				}
				// The key packs the line into the high bits and the cell index into the low 16, so
				// it stays unique while a line has fewer than 65536 cells.
				int key = line << 16 | i;
				show(c, old.get(key), l, t, w, h);
				old.remove(key);
				mRendered.put(key, c);
			}
		}
		recycle(old);

		old = mHeaders;
		mHeaders = new SparseArray<CellInfo>();
		// The header row spans X from the left header's edge, sits at oy and is hh thick; the
		// column call mirrors this along Y.
		renderHeaders(true, old, Math.max(sx, ox + hw), right, rw, hw, oy, hh);
		renderHeaders(false, old, Math.max(sy, oy + hh), bottom, rh, hh, ox, hw);
		recycle(old);
		if (vLeftTopHeader != null) {
			place(vLeftTopHeader, ox, oy, hw, hh);
		}
		invalidate();
	}

	/**
	 * Header cells follow each other from the start of the grid, each spanning its width (header
	 * row) or height (header column) in raster cells.
	 */
	private void renderHeaders(boolean row, SparseArray<CellInfo> old, int from, int to, int unit, int origin, int across, int thickness) {
		int end = dim(mCells, row ? 0 : 1);
		// pos counts the raster cells covered so far, so each header starts where the previous one
		// ended: unit 50, origin 100 and spans of 2 put headers at 100, 200 and 300, and with from
		// at 300 the first two end at or before it and are skipped.
		for (int i = 0, pos = 0; pos < end; i++) {
			HeaderCellInfo c = mAdapter.getHeaderCellInfo(row ? i : -1, row ? -1 : i);
			int span = row ? c.width : c.height;
			int start = origin + pos * unit;
			pos += span;
			if (start >= to) {
				break;
			}
			if (start + span * unit <= from) {
				continue;
			}
			// ~i is negative for every i of zero or more, so column keys never collide with row
			// keys.
			int key = row ? i : ~i;
			if (row) {
				show(c, old.get(key), start, across, span * unit, thickness);
			} else {
				show(c, old.get(key), across, start, thickness, span * unit);
			}
			old.remove(key);
			mHeaders.put(key, c);
		}
	}

	/**
	 * Keeps the view the cell had on screen, or binds a recycled or new one.
	 */
	private void show(CellInfo c, CellInfo shown, int l, int t, int w, int h) {
		View view = shown != null ? shown.viewReference : null;
		// A view kept from the previous pass is only moved, not bound again; binding happens only
		// when the cell gets a recycled or new view.
		if (view == null) {
			boolean header = c instanceof HeaderCellInfo;
			ArrayList<View> recycled = mRecycled.get(c.type);
			Context context = mAdapter.getContext();
			if (recycled != null && !recycled.isEmpty()) {
				view = recycled.remove(recycled.size() - 1);
			} else if (header) {
				view = mAdapter.newHeaderView((HeaderCellInfo) c, context, this);
			} else {
				view = mAdapter.newView(c, context, this);
			}
			if (header) {
				mAdapter.bindHeaderView((HeaderCellInfo) c, view, context);
			} else {
				mAdapter.bindView(c, view, context);
			}
			// cells below the headers, headers below the corner view
			int index = !header ? 0 : vLeftTopHeader != null ? indexOfChild(vLeftTopHeader) : -1;
			// With preventRequestLayout true, the view is added without asking for a new layout,
			// which would run onLayout and render again.
			addViewInLayout(view, index, generateDefaultLayoutParams(), true);
		}
		c.viewReference = view;
		place(view, l, t, w, h);
	}

	private void recycle(SparseArray<CellInfo> cells) {
		for (int i = 0; i < cells.size(); i++) {
			CellInfo c = cells.valueAt(i);
			removeViewInLayout(c.viewReference);
			// Pools are keyed by type alone, so cell and header views share a pool whenever their
			// types are equal.
			ArrayList<View> recycled = mRecycled.get(c.type);
			if (recycled == null) {
				recycled = new ArrayList<View>();
				mRecycled.put(c.type, recycled);
			}
			recycled.add(c.viewReference);
		}
		cells.clear();
	}

	private static void place(View view, int l, int t, int w, int h) {
		// Exact measure specs force the child to the cell's size; the layout is in content
		// coordinates, which the grid's scroll offset shifts when drawn.
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		view.layout(l, t, l + w, t + h);
	}

	@Override protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mBorderPaint != null) {
			int sx = getScrollX(), sy = getScrollY();
			canvas.save();
			// borders stay under the headers
			canvas.clipRect((mHeaderFixed ? sx : 0) + dim(mHeader, 0), (mHeaderFixed ? sy : 0) + dim(mHeader, 1), sx + getWidth(), sy + getHeight());
			for (int i = 0; i < mRendered.size(); i++) {
				View v = mRendered.valueAt(i).viewReference;
				canvas.drawRect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom(), mBorderPaint);
			}
			canvas.restore();
		}
	}

	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true once the grid is dragging, which takes the gesture from the child views and
		// sends the rest of it to onTouchEvent.
		return onTouch(ev);
	}

	@Override public boolean onTouchEvent(MotionEvent ev) {
		onTouch(ev);
		return true;
	}

	/**
	 * Drags and flings the grid; a drag past the touch slop takes the touch from the cells.
	 *
	 * @return whether the grid is being dragged
	 */
	private boolean onTouch(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// a touch that stops a fling is no tap
				mDragging = !mScroller.isFinished();
				mScroller.forceFinished(true);
				mLastX = x;
				mLastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && (Math.abs(x - mLastX) > mTouchSlop || Math.abs(y - mLastY) > mTouchSlop)) {
					mDragging = true;
					mOverscrolling = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (mDragging) {
					int dx = (int) (mLastX - x), dy = (int) (mLastY - y);
					// Only the whole pixels scrolled are taken off the last position, so fractions
					// carry over: a last position of 100 and an x of 97.6 scroll by 2 and leave
					// 98, keeping 0.4 for the next move.
					mLastX -= dx;
					mLastY -= dy;
					scrollBy(dx, dy);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
				int vx = (int) mVelocityTracker.getXVelocity(), vy = (int) mVelocityTracker.getYVelocity();
				// Clamping Integer.MAX_VALUE with no overscroll yields the largest scroll position
				// on each axis.
				int maxX = clamp(Integer.MAX_VALUE, 0, 0), maxY = clamp(Integer.MAX_VALUE, 1, 0);
				if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.max(Math.abs(vx), Math.abs(vy)) > mMinFling) {
					int over = mBounce ? mOverscroll : 0;
					mOverscrolling = true;
					// The velocities are negated because scrolling moves the content opposite to
					// the finger; over lets the fling run past the edges by the bounce distance.
					mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxX, 0, maxY, over, over);
					animateScroll();
				} else if (mScroller.springBack(getScrollX(), getScrollY(), 0, maxX, 0, maxY)) {
					animateScroll();
				} else {
					mOverscrolling = false;
				}
				mDragging = false;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
		}
		return mDragging;
	}
}
