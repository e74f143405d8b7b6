/*
 * Feeds a list view with movie rows, optionally grouped into time sections such as today, tomorrow
 * or this week, with title rows between groups. When grouping is on, the constructor captures the
 * current Julian day and week once, and groupByTime builds mData from mDataOriginal, inserting a
 * MovieEntityTitleSeparator whenever the section name changes; notifyDataSetChanged rebuilds it.
 * getItemViewType tells separators (0) from movies (1), and getView, isEnabled and the view-type
 * count all rely on that split.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.MovieSimpleListView;

/**
 * Adapter for lists with MovieSimpleListView
 */
public class MovieSimpleAdapter extends BaseAdapter {

	/**
	 * data for adapter
	 */
	private List<MovieEntity> mData;

	/**
	 * List supplied by the caller; grouping reads from it and, with VOD ordering, sorts it in
	 * place.
	 */
	private List<MovieEntity> mDataOriginal;

	/**
	 * diplay mode of list item
	 */
	private final int mDisplayMode;

	private final Context mContext;

	private final boolean morderByCreatedTimestamp;

	private final boolean mOrderWithVod;

	/**
	 * Offset of the default time zone from UTC in seconds at construction time, as
	 * Time.getJulianDay expects; with grouping off, this and the next three fields stay 0.
	 */
	private int mTimezoneOffset;

	private int mCurrentJulianDay;

	private int mFirstDayInWeek;

	private int mCurrentJulianWeek;

	private final boolean displayPauseIcon = true;

	/**
	 * Default constructor.
	 * 
	 * @param context
	 * @param data
	 */
	public MovieSimpleAdapter(Context context, List<MovieEntity> data, int displayMode) {
		// Defaults: grouping on, start-time ordering, no VOD ordering.
		this(context, data, displayMode, true, false, false, true);
	}

	public MovieSimpleAdapter(Context context, List<MovieEntity> data, int displayMode, boolean groupItemByTime, boolean orderByCreatedTimestamp, boolean orderWithVod, boolean displayPauseIcon) {
		super();
		this.mContext = context;
		this.mDisplayMode = displayMode;
		mDataOriginal = data;
		this.mData = data;
		this.morderByCreatedTimestamp = orderByCreatedTimestamp;
		this.mOrderWithVod = orderWithVod;
		
		if (groupItemByTime) {
			// for grouping purpose
			mTimezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
			mCurrentJulianDay = Time.getJulianDay(System.currentTimeMillis(), mTimezoneOffset);
			// Calendar numbers days from 1 for Sunday, so subtracting 1 gives a 0-based day for
			// the week computation, e.g. Monday's 2 becomes 1.
			mFirstDayInWeek = Calendar.getInstance().getFirstDayOfWeek() - 1;
			mCurrentJulianWeek = DateTimeUtil.getWeeksSinceEpochFromJulianDay(mCurrentJulianDay, mFirstDayInWeek);
			groupByTime();
		}


	}

	/**
	 * Group items by time.
	 */
	private void groupByTime() {
		MovieEntity movieEntity;

		// clean data
		String lastGroup = null;
		// Rebuilt from scratch on each call, so repeated calls never duplicate separators.
		mData = new ArrayList<MovieEntity>(mDataOriginal.size());
		Long timestamp = 0L;
		int julianDay;
		int weekNumber;
		String currentGroup;
		
		if (mOrderWithVod){
			// Sorting happens only with VOD ordering; otherwise items keep the caller's order and
			// a section can appear more than once, e.g. items dated today, tomorrow, today produce
			// three separators.
			Collections.sort(mDataOriginal, new CustomComparator());
		}
		

		for (Iterator<MovieEntity> iterator = mDataOriginal.iterator(); iterator.hasNext();) {
			movieEntity = iterator.next();

			timestamp = 0L;
			
			// With VOD ordering, VOD items use their created time even when start times are chosen
			// for the rest; this matches CustomComparator, so sorted order and grouping agree.
			if (mOrderWithVod){
				if ( morderByCreatedTimestamp || movieEntity.isVod()){
					timestamp = movieEntity.createdTimestamp;	
				}else {
					timestamp = movieEntity.startTimestamp;
				}
				
			}else{
				if (morderByCreatedTimestamp){
					timestamp = movieEntity.createdTimestamp;
				}else {
					timestamp = movieEntity.startTimestamp;
				}
			}

			
			if (timestamp == null) {
				timestamp = 0L;
			}

			julianDay = Time.getJulianDay(timestamp, mTimezoneOffset);
			weekNumber = DateTimeUtil.getWeeksSinceEpochFromJulianDay(julianDay, mFirstDayInWeek);

			currentGroup = getSectionName(julianDay, weekNumber);

			if (!currentGroup.equals(lastGroup)) {
				MovieEntity.MovieEntityTitleSeparator separator = new MovieEntity.MovieEntityTitleSeparator();
				separator.title = currentGroup;
				mData.add(separator);
				lastGroup = currentGroup;
			}
			mData.add(movieEntity);
		}

	}
	
	/**
	 * Orders ascending by the same timestamp choice groupByTime makes; as an inner class it reads
	 * the adapter's ordering flag.
	 */
	public class CustomComparator implements Comparator<MovieEntity> {
	    @Override
	    public int compare(MovieEntity me1, MovieEntity me2) {
	    	Long timestamp1;
	    	
	    	if (morderByCreatedTimestamp || me1.isVod()){
	    		timestamp1 = me1.createdTimestamp;	
	    	}else {
	    		timestamp1 = me1.startTimestamp;
			}
	    	
	    	Long timestamp2;
			
			if (morderByCreatedTimestamp || me2.isVod()){
				timestamp2 = me2.createdTimestamp;	
	    	}else {
	    		timestamp2 = me2.startTimestamp;
			}

			// missing timestamps count as 0, like in groupByTime()
			if (timestamp1 == null) {
				timestamp1 = 0L;
			}
			if (timestamp2 == null) {
				timestamp2 = 0L;
			}
			
	    	return timestamp1.compareTo(timestamp2);
	    }
	}

	/**
	 * Get section name by julianDay
	 * 
	 * @param julianDay
	 * @param weekNumber
	 * @return name of section
	 */
	private String getSectionName(int julianDay, int weekNumber) {
		// Tests run in a fixed order so the nearest label wins: with current day 1000 in week 142,
		// day 1001 is tomorrow even if it falls in week 143, day 999 is yesterday even in week
		// 141, and day 1003 is next week in week 143 but this week in week 142.
		if (mCurrentJulianDay == julianDay)
			return mContext.getString(R.string.movie_group_title_today);
		if (mCurrentJulianDay + 1 == julianDay)
			return mContext.getString(R.string.movie_group_title_tomorrow);
		if (mCurrentJulianWeek + 1 == weekNumber)
			return mContext.getString(R.string.movie_group_title_next_week);
		if (mCurrentJulianWeek < weekNumber)
			return mContext.getString(R.string.movie_group_title_next_weeks);
		if (mCurrentJulianDay - 1 == julianDay)
			return mContext.getString(R.string.movie_group_title_yesterday);
		if (mCurrentJulianWeek > weekNumber)
			return mContext.getString(R.string.movie_group_title_last_weeks);
		if (mCurrentJulianWeek == weekNumber)
			return mContext.getString(R.string.movie_group_title_this_week);
		return "";
	}

	@Override
	public void notifyDataSetChanged() {
		// When grouping is on, regroups from mDataOriginal, so changes must be made to the original list.
		if (mData != mDataOriginal)
			groupByTime();
		// The base notification comes after regrouping so the list reads the rebuilt data; without
		// grouping mData is the caller's list itself and needs no rebuild.
		super.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the list recycle separator rows and movie rows separately, which keeps
		// getView's casts of convertView matching the row type.
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {

		// Only movie rows are clickable; separators report disabled, as areAllItemsEnabled's false
		// tells the list.
		if (getItemViewType(position) == 1)
			return true;
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		if (mData.get(position) instanceof MovieEntity.MovieEntityTitleSeparator) {
			return 0;
		}
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return mData.get(position) instanceof MovieEntity ? mData.get(position).getId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;

		int viewType = this.getItemViewType(position);

		if (viewType == 1) {
			MovieSimpleListView movieView;
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				movieView = (MovieSimpleListView) inflater.inflate(R.layout.movie_simple_list_view, parent, false);
				view = movieView;
				// The display mode is applied only when a row is inflated; recycled rows keep the
				// mode set at creation, which holds because the mode is fixed for the adapter.
				movieView.setMode(mDisplayMode);

			} else {
				movieView = (MovieSimpleListView) convertView;
				view = movieView;
			}
			movieView.setData((MovieEntity) getItem(position));
		} else if (viewType == 0) {

			TextView titleSeparatorView;
			if (convertView == null) { // create new view
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				titleSeparatorView = (TextView) inflater.inflate(R.layout.title_separator_item, parent, false);
				view = titleSeparatorView;
			} else { // reuse existing view
				titleSeparatorView = (TextView) convertView;
				view = titleSeparatorView;
			}
			titleSeparatorView.setText(((MovieEntity.MovieEntityTitleSeparator) getItem(position)).title);
		}

		return view;
	}

}
