package tv.dalbenia.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import eu.inmite.android.fw.SL;

import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.view.MovieGridEntityView;

/**
 * Adapter for lists with MovieGridEntityView
 *
 */
public class GridAdapter extends BaseAdapter {

    /**
     * Used for inflating views and for the service lookup.
     */
    private final Activity mActivity;

    /**
     * data for adapter
     */
    private final List<MovieEntity> mData;

    /**
     * api url
     */
    private final Object mApiUrl;
	
	/**
	 * Default constructor.
	 * @param activity
	 * @param data data for adapter
	 */
	public GridAdapter(Activity activity, List<MovieEntity> data) {


		mActivity	= activity;
		mData	= data;

        final ConfigService config = SL.get(mActivity, ConfigService.class);
        // Read once, at construction.
        mApiUrl = config.getAPIUrl();
	}

	/**
	 * Create or reuse MovieGridEntityView for each item in the adapter
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MovieGridEntityView movieGridEntityView;
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(mActivity);
			// The layout root must be a MovieGridEntityView. Passing the parent with false gives
			// it layout params without attaching it.
			movieGridEntityView = (MovieGridEntityView) inflater.inflate(R.layout.movie_grid_entity_view, parent, false);
		} else {
			// There is only one view type, so recycled views are always MovieGridEntityView.
			movieGridEntityView = (MovieGridEntityView) convertView;
		}

		movieGridEntityView.setData((MovieEntity) getItem(position));
		return movieGridEntityView;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// GridView.setSelection asks for the id outside touch mode even when the list is empty.
		return position < getCount() ? mData.get(position).getId() : AdapterView.INVALID_ROW_ID;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Get data for adapter
	 * @return data for adapter
	 */
	public List<MovieEntity> getData() {
		// Returns the live list; call notifyDataSetChanged after changing it.
		return mData;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// A null list counts as empty, but getItem, getItemId and getPosition still need a
		// non-null list.
		return this.mData == null ? 0 : this.mData.size();
	}

	/**
	 * Linear search that returns the first match, or -1 if none. For example, ids [7, 3, 9] and id
	 * 9 give 2.
	 */
	public int getPosition(long id) {
		int position = 0;

		Iterator<MovieEntity> iter = mData.iterator();
		while (iter.hasNext()) {

			MovieEntity entity = iter.next();
			if (entity.getId() == id) {
				return position;
			}
			position++;
		}

		return -1;

	}
}
