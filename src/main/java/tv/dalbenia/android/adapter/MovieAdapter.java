/*
 * Shows a list of MovieEntity items by inflating the row layout and handing each item to the row's
 * IMovieEntityView.setData, reusing rows through convertView.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;

/**
 * Adapter of MovieEntity rows. The root of the row layout implements IMovieEntityView; by default
 * it is a MovieListEntityView (movie_list_item).
 */
public class MovieAdapter extends BaseAdapter {

	private final Context mContext;
	private final int mItemLayoutRes;
	private List<MovieEntity> mData;

	public MovieAdapter(Context context, List<MovieEntity> data) {
		this(context, data, R.layout.movie_list_item);
	}

	public MovieAdapter(Context context, List<MovieEntity> data, int itemLayoutRes) {
		mContext = context;
		mData = data;
		mItemLayoutRes = itemLayoutRes;
	}

	/**
	 * Replaces the list and redraws the rows.
	 */
	public void setData(List<MovieEntity> data) {
		// The caller's list is held, not copied.
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem and getItemId have no such check and expect a
		// position below getCount.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated with the parent for its layout params but not attached, as the list view
			// adds rows itself.
			view = LayoutInflater.from(mContext).inflate(mItemLayoutRes, parent, false);
		}
		((IMovieEntityView) view).setData((MovieEntity) getItem(position));
		return view;
	}
}
