/*
 * Wraps an inflated GridView together with a "more data" text footer, and shows that footer only
 * while the user is scrolled to the end of the loaded items. The caller reports counts through
 * setItemCount, which decides whether the scroll listener is attached at all and sets the footer
 * text. The listener then toggles the footer using mItemsInAdapter and mFooterVisible, both of
 * which setItemCount can update.
 */
package eu.inmite.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.dalbenia.android.R;

public class FooterableGridView extends RelativeLayout {

	private GridView mGridView;
	private TextView txtMoreData;
	/**
	 * Tracks the footer state so each scroll callback changes visibility only on a transition, not
	 * on every scroll event.
	 */
	private boolean mFooterVisible = false;
    private int mItemsInAdapter = 0;

	public FooterableGridView(Context context) {
		super(context);
		init();
	}

	
	public FooterableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {		
		View gridLayout =  LayoutInflater.from(getContext()).inflate(R.layout.listview_footerable, null);
		mGridView = (GridView) gridLayout.findViewById(R.id.gridView);
		txtMoreData = (TextView) gridLayout.findViewById(R.id.txtMoreData);
		
		addView(gridLayout);
		
	}
    private final AbsListView.OnScrollListener footerViewListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// all zero means the adapter was cleared
			if (firstVisibleItem != 0 || visibleItemCount != 0 || totalItemCount != 0) {
				if (! mFooterVisible) {
					// not displayed
					if(firstVisibleItem + visibleItemCount == mItemsInAdapter) {
						// display
						txtMoreData.setVisibility(View.VISIBLE);
						mFooterVisible = true;
					}
				}
				// Hiding needs a scroll back of more than one row, so the footer does not flicker
				// at the edge; e.g. with 20 items and 3 columns it appears when first+visible
				// reaches 20 and hides only once that sum drops below 17.
				if (mFooterVisible) {
                    if (firstVisibleItem + visibleItemCount < mItemsInAdapter - mGridView.getNumColumns()) {
						txtMoreData.setVisibility(View.GONE);
						mFooterVisible = false;
					}
				}
			}
		}
	};
	
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemclick) {
		mGridView.setOnItemClickListener(itemclick);
	}
	
	public GridView getGridView(){
		return mGridView;
	}
	
	
	public void setItemCount(int ItemsInAdapter, int ItemsOnRequest, int allItems){
        mItemsInAdapter = ItemsInAdapter;
        // The footer is used only when the total is at least the page size; otherwise the listener
        // is detached and the footer hidden and reset, so it cannot stay shown from an earlier
        // count.
        if(allItems >= ItemsOnRequest) {
            mGridView.setOnScrollListener(footerViewListener);
            if (txtMoreData != null){
                txtMoreData.setText(getContext().getResources().getString(R.string.how_many_items, ItemsOnRequest, allItems));
            }
        }
		else {
			mGridView.setOnScrollListener(null);
			txtMoreData.setVisibility(GONE);
			mFooterVisible = false;
		}
	}


}
