package tv.dalbenia.android.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Adapter implementation for the Dashboard
 */
public class DashboardAdapter extends BaseAdapter {

	/**
	 * Reference to current application context
	 */
	private Context mContext;
	
	/**
	 * List of items in navigation drawer
	 */
	private List<int[]> mItems = new LinkedList<int[]>();
	
	/**
	 * List of fragments which should be related to items in navigation drawer
	 */
	private List<Class> mFragments = new LinkedList<Class>();
	
	/**
	 * Default height of item
	 */
	private int mHeightItem;
	
	/**
	 * Default height of subitem
	 */
	private int mHeightSubItem;

    /**
     * Global adapter
     */
	private static DashboardAdapter sInstance;

    /**
     * private constructor
     * 
     * @param context
     */
	private DashboardAdapter(Context context) {
		// getInstance passes the application context, because the singleton outlives any activity.
		mContext = context;
		
		initMenuItems();

        mHeightItem = mContext.getResources().getDimensionPixelSize(R.dimen.h_nav_list_item);
        mHeightSubItem = mContext.getResources().getDimensionPixelSize(R.dimen.h_nav_list_subitem);
	}

    /**
     * Gets the dashboard adapter singleton
     *
     * @param context
     * @return
     */
    public static DashboardAdapter getInstance(Context context) {
        // Lazy creation without synchronization, so only the first caller's context is used.
        if(sInstance == null)
            sInstance = new DashboardAdapter(context.getApplicationContext());

        return sInstance;
    }

    /**
	 * Initialize list of items
	 */
	public void initMenuItems() {
		// mItems and mFragments must grow in step, because getFragmentClass and switchTab rely on
		// both sharing the same positions. Each item is {name string, icon drawable, style,
		// clickable flag}.
		mItems.clear();
		mFragments.clear();
		
		//-- ITEMS ------------------------------------------
		
		// item 0
		mItems.add(new int[] { 
				R.string.drawer_welcome,				// name 
				R.drawable.ic_ab_drawer_welcome_selector,   	// icon
				0,												// style - 0 = item, 1 = subitem
				1												// clikable 
				});
		mFragments.add(WelcomeFragment.class);
		
		// item 1
		mItems.add(new int[] { 
				R.string.drawer_search,				// name
				R.drawable.ic_ab_drawer_search_selector,	// icon
				0,												// style - 0 = item, 1 = subitem
				1												// clikable
				});
		mFragments.add(SearchFragment.class);
		
		// item 2
		mItems.add(new int[] { 
				R.string.drawer_tv,					// name 
				R.drawable.ic_ab_drawer_tv_selector,	// icon
				0,										// style - 0 = item, 1 = subitem
				1										// clikable 
				});
		
		// On phones with the flag set, the TV item opens the channel list; otherwise it opens the
		// EPG fragment.
		if ( mContext.getResources().getBoolean( R.bool.tvProgramOnMain ) && !UIUtils.isTabletAndHasHoneycomb(mContext) ) {
			mFragments.add(ChannelsTvFragment.class);
		}
		else
			mFragments.add(TVFragment.class);

		// item 3
		mItems.add(new int[] { 
				R.string.drawer_my,					// name
				R.drawable.ic_ab_drawer_me_selector,// icon	
				0,									// style - 0 = item, 1 = subitem
				1									// clikable
				});
		mFragments.add(MyFragment.class);
		
		// Sub-items exist only on tablets, so positions from 4 up differ between devices.
		if (UIUtils.isTabletAndHasHoneycomb(mContext)) {			
			// item 4
			mItems.add(new int[] { 
					R.string.drawer_my_movies,				// name
					R.drawable.ic_ab_drawer_movie_selector,	// icon
					1,										// style - 0 = item, 1 = subitem
					1										// clikable
					});
			mFragments.add(MyMoviesFragment.class);
			
			// item 5
			mItems.add(new int[] { 
					R.string.drawer_my_recent,				// name
					R.drawable.ic_ab_drawer_recent_selector,// icon
					1,										// style - 0 = item, 1 = subitem
					1										// clikable
					});
			mFragments.add(MyRecentFragment.class);
			
			// item 6 - Check if recording features are allowed
			if ( SL.get( mContext, AppSettingsService.class ).isRecordingAllowed() ) {
				mItems.add(new int[] { 
						R.string.drawer_my_recordings,				// name
						R.drawable.ic_ab_drawer_recording_selector,	// icon
						1,											// style - 0 = item, 1 = subitem
						1											// clikable
						});
				mFragments.add(MyRecordingsFragment.class);
			}
			
			// item 7
			mItems.add(new int[] { 
					R.string.drawer_my_feeds,				// name
					R.drawable.ic_ab_drawer_feeds_selector,	// icon
					1,										// style - 0 = item, 1 = subitem
					1										// clikable
					});
			mFragments.add(MyEventsFragment.class);

			// item 8
			mItems.add(new int[] { 
					R.string.drawer_my_bookmarks,				// name
					R.drawable.ic_ab_drawer_bookmarks_selector,	// icon
					1,											// style - 0 = item, 1 = subitem
					1											// clikable
					});
			mFragments.add(MyBookmarksFragment.class);

		}
	
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	public Class getFragmentClass(int position) {
		return mFragments.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Negative positions are returned unchanged. Otherwise the name string id serves as the
		// item id.
		if (position < 0) return position;
		return mItems.get(position)[0];
	}

    /**
     * Creates the view of a menu item
     */
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
            		R.layout.dashboard_menu_item, parent, false);
		}
		
		// A clickable row view consumes the touch itself, so flag 1 leaves the row non-clickable
		// and lets the list's item click handle it.
		if (mItems.get(position)[3] == 1) {
			view.setClickable(false);
		} else {
			view.setClickable(true);
		}
		
		ImageView img = (ImageView) view.findViewById(R.id.menu_item_icon);
		Drawable drawable = mContext.getResources().getDrawable(mItems.get(position)[1]);
		img.setImageDrawable(drawable);
		
		// set style of text
		int type = mItems.get(position)[2];
        TextView title = (TextView) view.findViewById(R.id.menu_item_title);
        title.setText(mContext.getResources().getText(mItems.get(position)[0]));		
		// The root of dashboard_menu_item must be a LinearLayout for the height cast below. Style
		// 0 takes the item height, anything else the sub-item height.
		title.setTextAppearance(mContext, (type == 0) ? R.style.nav_item : R.style.nav_subitem );
		
		((LinearLayout)view).getLayoutParams().height = (type == 0) ? mHeightItem : mHeightSubItem;
		
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Each notification rebuilds the menu, so setting changes such as recording permission
		// show up.
		initMenuItems(); // reset
		super.notifyDataSetChanged();
	}
	
}
