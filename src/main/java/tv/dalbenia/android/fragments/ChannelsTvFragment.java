package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.ChannelTvItem;

/**
 * Implements the TV tab fragment
 */
public class ChannelsTvFragment extends SherlockFragment implements Handler.Callback,
														  LoaderManager.LoaderCallbacks<Object>,
														  IRefreshable,
														  LoaderGroupCallback<List<MovieEntity>>
																	   {
	
	/**
	 * The common list of all channels of this app
	 */
	private Map<String, MovieEntity> mData;
	
	/**
	 * The list view of the displayed channels
	 */
	private ListView mTvChannelList;
	
	/**
	 * The adapter which holds the channel entities
	 */
	private MovieAdapter mAdapter;
	
	/**
	 * The handler used to schedule current program updates
	 */
	private Handler mHandler;
		
	/**
	 * Store the lowest end timestamp of all channels programs
	 * which is used to schedule reload of tv programs when
	 * the program ends
	 */
	private long mSmallestEndTimestamp = 0L;
	
	/**
	 * Shared lock for the {@link #mData} variable
	 */
	private final Object mScrollLock = new Object();

	/**
	 * The spinner with groups of favorite channels
	 */
	private Spinner mSpinnerFavRC;

	/**
	 * Empty list of channels view
	 */
	private TextView noChannels;

	/**
	 * EPG Grid icon button
	 */
	private ImageView btnEpgGrid;
	
	/**
	 * Channels of the selected favorite group, null when no group is selected
	 */
	private List<String> mFavChannels = null;

	/**
	 * Indicates that the groups of favorite channels have been loaded
	 */
	private boolean mFavChannelsLoaded = false;
	
	/**
	 * Activity captured in onCreate; later code casts it to FragmentActivity, so the host activity
	 * must be one.
	 */
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this.getActivity();
		
		// Restores the end timestamp sent with the next currently-played request, so a recreated
		// fragment continues from the same point.
		if (savedInstanceState != null) {
			mSmallestEndTimestamp = savedInstanceState.getLong("smallestEndTimestamp");			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_entity_list_tv, container, false);
	}	
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		setHasOptionsMenu(true);
		
		v.setBackgroundColor(getResources().getColor(R.color.global_background));
		
		noChannels = (TextView) v.findViewById(R.id.txtNoChannels);
		mTvChannelList = (ListView) v.findViewById(R.id.fragment_basic_list_listview);
		mSpinnerFavRC = (Spinner) v.findViewById(R.id.spinner_favy_rc);
		
		btnEpgGrid = (ImageView) v.findViewById(R.id.btn_epg_grid);
		
		btnEpgGrid.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				MainActivity a = (MainActivity) getActivity();
				Class<? extends Fragment> clazz = TVFragment.class;
				Bundle b = new Bundle();
				b.putString("ABTitle", "EPG"); 
				PhoneDetailActivity.callPhoneFragment(a, clazz, b);
			}
		});
		
		initSpinner();
		// The handler is built on the main thread before the loaders start, because
		// checkEndTimeOfChannels posts to it from the loader's background thread and its messages
		// must run on the main looper.
		mHandler = new Handler(this);
		
		// loader of the favorite channels groups
		((FragmentActivity) mContext).getSupportLoaderManager()
                .restartLoader(R.id.loader_favorite_channels_groups, null, this);
		// loader of the TV data
		((FragmentActivity) mContext).getSupportLoaderManager()
                .restartLoader(R.id.loader_current_programs, null, this);
				
		// Single choice keeps the tapped channel highlighted.
		mTvChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mTvChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Assumes MovieAdapter builds each row as a ChannelTvItem.
				MovieEntity me = ((ChannelTvItem) v).getData();
				AppSettingsService prefs = SL.get(mContext, AppSettingsService.class);
				
				// With the parental lock engaged, a locked channel starts the unlock flow instead
				// of opening.
				if (me.isFromLockedChannel() && prefs.isParentalLockLocked()) {
					((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
				} else {	
					// Assumes every channel key in the loaded data is known to ChannelInfoService.
					Channel channelInfo = SL.get(getActivity(), ChannelInfoService.class).getChannel(me.channelKey);
					MainActivity a = (MainActivity) getActivity();
					Class<? extends Fragment> clazz = ProgramTvFragment.class;
					Bundle b = new Bundle();
					b.putString("channelKey", me.channelKey);
					b.putString("ABTitle", channelInfo.name);
					
					// Trailer channels open the entity detail directly instead of a program list.
					if (channelInfo.trailerChannel) {
						PhoneDetailActivity.callEntityDetail(a, me);
					} else {
						PhoneDetailActivity.callPhoneFragment(a, clazz, b); 
					}
				}
			}

		});
		
		getView().findViewById(R.id.fragment_basic_list_reloading)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reload goes through the global handler, so every listener for that
						// message reacts, not just this fragment.
						SL.get(getSherlockActivity(),
								GlobalHandlerService.class)
								.sendEmptyMessage(R.id.handler_connection_back);
					}
				});

		if (!ConnectivityChangeReceiver
				.isConnectionAvailable(getSherlockActivity())) {
			getView().findViewById(R.id.fragment_basic_list_offline)
					.setVisibility(View.VISIBLE);
			// Offline also clears the loaded flag, so the next refresh fetches the favorite groups
			// again.
			mFavChannelsLoaded = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// These two listeners must be removed in onDetach with the same ids, or the global handler
		// keeps calling a detached fragment.
		GlobalHandlerService gl = SL.get(
				getActivity(), GlobalHandlerService.class);

		// favorite channels changed
		gl.addListener(
				R.id.app_message_update_favorite_channels_list,
				this);
		// change of the favorite group requested
		gl.addListener(
				R.id.PREF_LAST_FAVORITE_CHANNELS_ID,
				this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		GlobalHandlerService gl = SL.get(
				getActivity(), GlobalHandlerService.class);

		gl.removeListener(
				R.id.app_message_update_favorite_channels_list,
				this);
		gl.removeListener(
				R.id.PREF_LAST_FAVORITE_CHANNELS_ID,
				this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Schedule update of TV channels
		if (id == R.id.loader_current_programs) {
			// Returns null on an API failure. onLoadFinished still stores that null in mData but
			// leaves the displayed list unchanged.
			Loader l = new AppAsyncTaskLoader<Object>(mContext) {
				@Override
				public Map<String, MovieEntity> loadInBackgroundImpl() {
					Map<String, MovieEntity> currentlyPlayedPrograms;
					try {
						// Sends the last known earliest end time along with the request.
						currentlyPlayedPrograms = SL.get(getContext(), ServerApiService.class)
								.getCurrentlyPlayedPrograms(mSmallestEndTimestamp);
						// Runs on the loader thread; it also schedules the next reload.
						if (currentlyPlayedPrograms != null) {
							// Determine min end timestamp
							checkEndTimeOfChannels(currentlyPlayedPrograms);
						}
					} catch (ApiException e) {
						DebugLog.e("ChannelsTvFragment: Load data failed", e);
						currentlyPlayedPrograms = null;
					}
					return currentlyPlayedPrograms;
				}
			};
			return l;
		}
		
		// Update the groups of favorite channels from the server
		if (id == R.id.loader_favorite_channels_groups) {
			
			Loader l = new AppAsyncTaskLoader<LinkedHashMap<String, List<String>>>(mContext) {

				@Override
				public LinkedHashMap<String, List<String>> loadInBackgroundImpl() {
					LinkedHashMap<String, List<String>> favoritedChannelsList;
					try {
						DebugLog.d("TVFragment - load favortied channels started");
						favoritedChannelsList = SL.get(getContext(), ServerApiService.class).getFavoritedChannelsList();
					} catch (ApiException e) {
						DebugLog.w("TVFragment - load favortied channels list failed: "
									+ e.getClass().getSimpleName(), e);
						favoritedChannelsList  = null;
					}
					return favoritedChannelsList;
				}
			};
			return l;
		}
		
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {

		// When channels are loaded
		if (loader.getId() == R.id.loader_current_programs) {
			
			// Store content of all channels in memory
			mData = (Map<String, MovieEntity>) data;
			
			// It can happen that the fragment is already detached from activity at this point
			if (!isAdded()) {
				return;
			}
			
			// The header movies loader is forced to reload after every channel load, not only the
			// first one.
			LoaderManager slm = getLoaderManager();
			ContentLoadersForMovies mContentLoader = new ContentLoadersForMovies(
					getActivity(), this);		
			
			// load movies to header
			Loader<?> loaderHeaderInfo = slm.initLoader(
					R.id.loader_history_tab, null, mContentLoader);
			loaderHeaderInfo.forceLoad();
			
			if (data != null) {
				// mData and the list built from it are only touched under this lock.
				synchronized (mScrollLock) {
					ArrayList<MovieEntity> list = new ArrayList<MovieEntity>();
					if (mFavChannels != null) {
						// A selected group keeps its own channel order. Channels missing from the
						// loaded data are skipped.
						ArrayList<String> supportList = new ArrayList<String>(
								mData.keySet());
						for (int i = 0; i < mFavChannels.size(); i++) {
							if (supportList
									.contains(mFavChannels.get(i))) {
								list.add(mData.get(mFavChannels
										.get(i)));
							}
						}
					} else {
						// With no group selected, every loaded channel is shown in the map's
						// iteration order.
						list = new ArrayList<MovieEntity>(
								mData.values());
					}
					
					final AppSettingsService prefs = SL.get(mContext,
							AppSettingsService.class);

					if (prefs.isParentalLockLocked()) {
						Iterator<MovieEntity> iter = list.iterator();
						while (iter.hasNext()) {
							MovieEntity me = iter.next();
							// Only channels with parental control set are affected. The user's
							// setting decides whether they are hidden or only flagged.
							if (SL.get(mContext,
									ChannelInfoService.class)
									.getChannel(me.channelKey).parentalControl) {
								if (prefs
										.getParentalDontShowLocksHideEntirely()) {
									// Hidden channels leave the list entirely, so they are neither
									// drawn nor marked as locked.
									iter.remove();
									// continue loop so the entity won't
									// be marked as locked channel
									continue;
								} else {
									me.setFromLockedChannel(true);
								}
							}
						}
					}
					
					// change text view visibility
					noChannels.setVisibility((list.size() == 0) ? View.VISIBLE : View.GONE);
					
					// we use the same mAdapter instance forever, simply changing data
					final int listItemRes = R.layout.list_item_small;
					
					// The adapter is created once and only gets new data after that, so the list
					// keeps its adapter across reloads.
					if (mAdapter == null) {
						mAdapter = new MovieAdapter(mContext, list, listItemRes);
						mTvChannelList.setAdapter(mAdapter);
					} else {
						mAdapter.setData(list);
					}

					// Force the update of data
					mHandler.removeMessages(R.id.msg_channels_time_update);
					// Removing the old message first keeps only one 30 s redraw tick pending.
					mHandler.sendEmptyMessageDelayed(R.id.msg_channels_time_update, 30 * 1000);
					
					// The redraw is posted to the list's queue so it runs after the list has taken
					// the new adapter or data.
					mTvChannelList.post(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				
				}
			}
		}

		// The data of selected TV favorite list are loaded
		if (loader.getId() == R.id.loader_favorite_channels_groups) {
			// Grab the channels data
			Map<String, List<String>> favoriteChannelsGroup = (Map<String, List<String>>) data;
			// Update UI
			setupFavoriteChannelsGroups(favoriteChannelsGroup);
		}
		
	}
	/**
	 * Check end time of all loaded channels and update {@link #mSmallestEndTimestamp}
	 * to value which is the earliest between now and all end timestamps
	 * 
	 * @param entities loaded programs by channel key
	 */
	private void checkEndTimeOfChannels(Map<String, MovieEntity> entities) {
		// Delay to the next reload = min(5 s + min(time left, 60 s), 60 s). A program ending in 20
		// s gives 25 s, one ending in 3 min gives 60 s, and one already ended gives 5 s. An empty
		// map or one without start times gives 60 s and leaves mSmallestEndTimestamp unchanged.
		long minimumTime = Long.MAX_VALUE;
		long now = System.currentTimeMillis();
				
		for (MovieEntity me : entities.values()) {
			// Entities without a start time do not take part in the minimum.
			if (me.startTimestamp == null) {
				continue;
			}
			long toEnd = me.getEndTimeStamp() - now;
			
			if (toEnd < minimumTime) {
				// A program that has already ended sets the delay to its lowest value, so the scan
				// can stop.
				if (toEnd < 0) {
					minimumTime = 0;
					// we have to ensure that the loader will be run again in a few seconds
					mSmallestEndTimestamp = System.currentTimeMillis();
					break;
				}
				mSmallestEndTimestamp = me.getEndTimeStamp();
				minimumTime = toEnd;
			}
		}
		// run the loader a few secs after current program ends, but wait
		// at most 1 minute so we don't miss current broadcasts for long
		mHandler.sendEmptyMessageDelayed(R.id.msg_channels_program_done,
				Math.min((5 * 1000) + Math.min(minimumTime, DateUtils.MINUTE_IN_MILLIS), DateUtils.MINUTE_IN_MILLIS));
	}
	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		
		// No more messages handling when the fragment is not added
		if (!isAdded()) {
			// Messages that arrive after the fragment is removed are ignored, which also ends the
			// 30 s tick chain.
			return false;
		}
		
		// Update of elapsed TV time event
		if (msg.what == R.id.msg_channels_time_update) {
			// The periodic redraw updates elapsed-time displays without reloading data.
			mAdapter.notifyDataSetChanged();
			mHandler.removeMessages(R.id.msg_channels_time_update);
			mHandler.sendEmptyMessageDelayed(R.id.msg_channels_time_update, 30 * 1000);
		}
		
		// Refresh of TV data
		if (msg.what == R.id.msg_channels_program_done) {
			// Several loads may each have queued a reload, and handling one drops the others.
			mHandler.removeMessages(R.id.msg_channels_program_done);
			// reload the TV data
			refresh();
		}
		
		// Favorite channels have been changed
		if (R.id.app_message_update_favorite_channels_list == msg.what) {
			getActivity().getSupportLoaderManager().restartLoader(R.id.loader_favorite_channels_groups, null, this);
		}
		
		// The group of fav channels has been changed 
		if (R.id.PREF_LAST_FAVORITE_CHANNELS_ID == msg.what){
			// arg1 carries the spinner position of the requested group.
			mSpinnerFavRC.setSelection(msg.arg1, true);
		}
		
		return true;
	}

	@Override
	public void refresh() {
		
		// hide offline view
		if (isAdded()) {
			getView().findViewById(R.id.fragment_basic_list_offline).setVisibility(View.GONE);	
		}
		
		FragmentActivity a = ((FragmentActivity) mContext);
		if (a != null && !a.isFinishing()) {
			try {
				// Pending transactions run first so that isAdded() below reflects the current
				// fragment state.
				a.getSupportFragmentManager().executePendingTransactions();

				if (isAdded() && a.getSupportFragmentManager() != null
						&& a.getSupportLoaderManager()
						.getLoader(R.id.loader_current_programs) != null) {
					a.getSupportLoaderManager()
							.getLoader(R.id.loader_current_programs)
							.forceLoad();
				}
				if (isAdded() && a.getSupportFragmentManager() != null
						&& a.getSupportLoaderManager()
						.getLoader(R.id.loader_favorite_channels_groups) != null) {
					
					// update only until the favorite groups have been loaded
					if (!mFavChannelsLoaded) {
						a.getSupportLoaderManager()
						.getLoader(R.id.loader_favorite_channels_groups).forceLoad();
					}
				}
			} catch (Exception e) {
				// Any failure during refresh is logged and swallowed.
				DebugLog.wtf(
						"ChannelsTvFragment.refresh() - failed", e);
			}
		}
	}

	@Override
	public void onOffline() {
		// are we still attached to the activity ?
		if (isAdded()) {
			getView().findViewById(R.id.fragment_basic_list_offline)
					.setVisibility(View.VISIBLE);
			
			mFavChannelsLoaded = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate.
		outState.putLong("smallestEndTimestamp", mSmallestEndTimestamp);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLoadGroupFinished(Loader<List<MovieEntity>> loader,
			List<MovieEntity> data) {
	}

	@Override
	public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
	}

	private void setupFavoriteChannelsGroups( final Map<String, List<String>> favoriteChannelsGroup ) {

		// After a failed load the spinner keeps its loading entry and the loaded flag stays false,
		// so the next refresh retries.
		if ( favoriteChannelsGroup == null )
			return;
		
		Set<String> favoritesGroups = favoriteChannelsGroup.keySet();

        // set up the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		mContext,
                android.R.layout.simple_spinner_item);

        // add a name of a "vanilla" group
        adapter.add(mContext.getString(R.string.favy_main_group));

        // find selected item
        String lastUsedFavGroupName = SL.get(mContext, AppSettingsService.class).getLastFavoriteChannelsGroupName();
        // Index 0 is the main group, so i is one ahead of the group just added. The first group
        // gives i = 2 and index 1. If no name matches, the main group (0) stays selected. If
        // several names match ignoring case, the last one wins.
        int i = 1;
        int selectedItem = 0;

        for (String groupName : favoritesGroups) {
            adapter.add( groupName );
            i++;

            if ( groupName.equalsIgnoreCase(lastUsedFavGroupName) ) {
                selectedItem = i - 1; // adjust
            }
        }
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is set before the adapter and selection, so the setSelection below fires
        // it. That saves the name and reloads the channel list.
        mSpinnerFavRC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

                    FlurryHelper.logEvent("tv-favorites-changed");
                    // The group is looked up by its displayed name, not by index.
                    final String groupName = mSpinnerFavRC.getSelectedItem().toString();

                    // save the selected channels group name for a future usage
                    SL.get(mContext, AppSettingsService.class).setLastFavoriteChannelsGroupName(groupName);
                    displayProgramsGroup( groupName, favoriteChannelsGroup);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        mSpinnerFavRC.setAdapter(adapter);

        // select the one found (if found)
        mSpinnerFavRC.setSelection(selectedItem, true);
        
        // favorite groups are loaded now
        mFavChannelsLoaded = true;
    }
	
	/**
     * Update the selected group of channels and reload data
     *
     * @param groupName  Name of the group
     * @param favoriteChannelsGroup  Map of all groups and channels on them
     */
    private void displayProgramsGroup(final String groupName,
            final Map<String, List<String>> favoriteChannelsGroup)
    {
            // set the new selected group of channels
            if ( mContext.getString( R.string.favy_main_group ).equals( groupName ) ) {
                    // no group => no list
                    mFavChannels = null;
            } else {
                    // update favorite channels
                    final List<String> channels = favoriteChannelsGroup.get( groupName );
                    // A name missing from the map yields null, which shows all channels, the same
                    // as the main group. A group named like the main group is also treated as the
                    // main group.
                    mFavChannels = channels;
            }

            // refresh
            refresh();
    }
    
    /**
     * Inits the spinner.
     */
    public void initSpinner() {
            // A single loading placeholder is shown until the groups arrive. No selection listener
            // is set at this point.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            		mContext,
                            android.R.layout.simple_spinner_item);
            adapter.add(mContext.getString( R.string.favy_loading ));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerFavRC.setAdapter( adapter );
            mSpinnerFavRC.setSelection( 0, true );
    }
	
}
