package eu.inmite.android.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

/**
 * Feeds a {@link ScrollGrid}. A line is a row, or a column when {@link #getOrientation()} is not
 * landscape: getColumnsCount(line) gives its cells and getCellInfo is asked in (x, y) order.
 */
public abstract class ScrollGridAdapter {

	public static final int HEADER_ROW_TYPE = -1;
	public static final int HEADER_COLUMN_TYPE = -2;

	private final Context mContext;
	ScrollGrid mGrid;

	public ScrollGridAdapter(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Resets and redraws the grid on its UI thread; may be called from any thread.
	 */
	public void notifyDataSetChanged() {
		if (mGrid != null) {
			mGrid.onDataSetChanged();
		}
	}

	public abstract View newView(CellInfo cellInfo, Context context, ViewGroup parent);

	public abstract void bindView(CellInfo cellInfo, View view, Context context);

	public abstract View newHeaderView(HeaderCellInfo cellInfo, Context context, ViewGroup parent);

	public abstract void bindHeaderView(HeaderCellInfo cellInfo, View view, Context context);

	/**
	 * @return the cell, or null past the end of the line
	 */
	public abstract CellInfo getCellInfo(int x, int y);

	public abstract int getRowsCount(int column);

	public abstract int getColumnsCount(int row);

	/**
	 * Header row cells are asked as (index, -1), header column cells as (-1, index).
	 */
	public HeaderCellInfo getHeaderCellInfo(int x, int y) {
		HeaderCellInfo cellInfo = new HeaderCellInfo(x, y);
		cellInfo.type = cellInfo.isHeaderRow() ? HEADER_ROW_TYPE : HEADER_COLUMN_TYPE;
		return cellInfo;
	}

	/**
	 * Called when the grid drops all its views.
	 */
	public void gridResetCallback() {
	}

	public int getOrientation() {
		return Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * A cell at x, y spanning width x height raster cells. Views of one type are recycled for
	 * each other.
	 */
	public static class CellInfo {
		public final int xPos;
		public final int yPos;
		public int x;
		public int y;
		public int width = 1;
		public int height = 1;
		public int type;
		public int epgId;
		public long startTimestamp;
		public View viewReference;

		public CellInfo(int xPos, int yPos) {
			this.xPos = xPos;
			this.yPos = yPos;
			x = xPos;
			y = yPos;
		}
	}

	/**
	 * A cell of the header row (along the top) or of the header column (down the left side).
	 */
	public static class HeaderCellInfo extends CellInfo {

		public HeaderCellInfo(int xPos, int yPos) {
			super(xPos, yPos);
		}

		public boolean isHeaderRow() {
			return yPos < 0;
		}

		public int getHeaderIndex() {
			return isHeaderRow() ? xPos : yPos;
		}
	}
}
