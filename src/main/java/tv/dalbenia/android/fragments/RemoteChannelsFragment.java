/*
 * Shows the program now airing on each channel as a remote-control channel list, with a spinner
 * that narrows the list to one favorite channels group. Two loaders feed it. One fetches the
 * favorite groups and fills the spinner. The other fetches current programs, which onLoadFinished
 * filters by the chosen group and the parental lock before handing them to the adapter. A Handler
 * created on the main thread drives two loops: a 30-second tick that redraws the rows, and a
 * refresh message that forces the programs loader to run again. Picking a group sets mFavChannels
 * and calls refresh().
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.dalbenia.android.R;
import tv.dalbenia.android.RemoteControlActivity;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.VersionUtil;
import tv.dalbenia.android.view.BroadcastingProgram;

public class RemoteChannelsFragment extends SherlockFragment implements Callback, LoaderCallbacks<Object>, IRefreshable {

    private ListView mRemoteChannelList;
    private Spinner mSpinnerFavRC;
    private Context mContext;
    private MovieAdapter mAdapter;
    private Handler mHandler;
    /**
     * Last map from the programs loader, keyed by channel key; it is read only inside
     * onLoadFinished.
     */
    private Map<String, MovieEntity> mData;
    /**
     * End time of the program closest to ending, found by checkEndTimeOfChannels and passed to the
     * server on the next load; it is 0 before the first load and survives recreation through the
     * saved state.
     */
    private long mSmallestEndTimestamp = 0;
    /**
     * Time of the user's last touch scroll; scrollToChannel skips automatic scrolling within half
     * a second of it so it doesn't fight the finger.
     */
    private long mLastScrollTimestamp = 0;
    /**
     * Guards the adapter contents shared between onLoadFinished and scrollToChannel.
     */
    private final Object mScrollLock = new Object();
    /**
     * Channel keys of the selected favorite group in display order; null means every loaded
     * channel is shown.
     */
    private List<String> mFavChannels = null;
    /**
     * Delay of the progress tick, 30 000 ms.
     */
    private static int PROGRESS_UPDATE_INTERVAL = 30 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity is later cast to both FragmentActivity and RemoteControlActivity,
        // so it must be both.
        mContext = getActivity();
        // Restores the end timestamp saved in onSaveInstanceState so the first reload after
        // recreation sends the same value.
        if (savedInstanceState != null) {
            mSmallestEndTimestamp = savedInstanceState.getLong("smallestEndTimestamp");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_rc_fragment_channels, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
            v.setBackgroundColor(getResources().getColor(R.color.rc_dark_gray2));
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.rc_default_background_color));
        }

        mRemoteChannelList = (ListView) v.findViewById(R.id.lv_remote_channels);

        //add the spinner for favorites
        mSpinnerFavRC = (Spinner) v.findViewById(R.id.spinner_favorites_rc);
        // Shows a loading placeholder until the favorites loader replaces the spinner's adapter.
        this.initSpinner();

        // The handler is created on the main thread, so its messages are handled there even when
        // checkEndTimeOfChannels queues them from the loader thread; restartLoader, unlike
        // initLoader, drops any earlier loader with the same id, so each new view starts fresh
        // loads.
        mHandler = new Handler(this);
        // favorite channels groups loader
        ((FragmentActivity) mContext).getSupportLoaderManager().restartLoader(R.id.loader_favorite_channels_groups, null, this);
        // currently played programs loader
        ((FragmentActivity) mContext).getSupportLoaderManager().restartLoader(R.id.loader_current_programs, null, this);
        mRemoteChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mRemoteChannelList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Each row is a BroadcastingProgram view, and its bound entity supplies the
                // channel key the activity switches to.
                String channelKey = ((BroadcastingProgram) view).getData().channelKey;
                ((RemoteControlActivity) mContext).switchTVChannel(channelKey);
                FlurryHelper.logEvent("remote-channel-change");
            }
        });
        // Default listener that records touch scrolls; scrollToChannel swaps it out for the length
        // of a scroll and then puts it back.
        mRemoteChannelList.setOnScrollListener(mRemoteChannelListScrollListener);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == R.id.loader_current_programs) {
            return new AppAsyncTaskLoader<Object>(mContext) {

                @Override
                public Map<String, MovieEntity> loadInBackgroundImpl() {
                    Map<String, MovieEntity> data = null;
                    try {
                        // Sends the timestamp computed by the previous load; on ApiException data
                        // stays null, and onLoadFinished ignores a null result.
                        data = SL.get(getContext(), ServerApiService.class).getCurrentlyPlayedPrograms(mSmallestEndTimestamp);
                        if (data != null) {
                            // Runs on the loader thread; it updates mSmallestEndTimestamp and
                            // queues the next refresh message.
                            checkEndTimeOfChannels(data);
                        }
                    } catch (ApiException e) {
                        DebugLog.e("RemoteChannelsFragment: Load data failed", e);
                    }
                    return data;
                }
            };
        }
        if (id == R.id.loader_favorite_channels_groups) {
            return new AppAsyncTaskLoader<LinkedHashMap<String, List<String>>>(mContext) {
                @Override
                public LinkedHashMap<String, List<String>> loadInBackgroundImpl() {
                    LinkedHashMap<String, List<String>> data = null;
                    try {
                        DebugLog.d("TVFragment - load favortied channels started");
                        // Maps each group name to its channel keys; a LinkedHashMap keeps
                        // insertion order, which becomes the spinner order.
                        data = SL.get(getContext(), ServerApiService.class).getFavoritedChannelsList();

                    } catch (ApiException e) {
                        DebugLog.w("TVFragment - load favortied channels list failed: " + e.getClass().getSimpleName(), e);
                    }
                    return data;
                }
            };
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (loader.getId() == R.id.loader_current_programs) {
            // Stored even when null, but the list is only rebuilt for non-null data.
            mData = (Map<String, MovieEntity>) data;
            if (data != null) {
                synchronized (mScrollLock) {
                    ArrayList<MovieEntity> adapterData = new ArrayList<MovieEntity>();
                    // Walks the group list rather than the map, so rows follow the group's order
                    // and keys missing from the loaded map are skipped. For example, group [B, A,
                    // X] with loaded {A, B, C} yields rows B, A.
                    if (mFavChannels != null) {
                        ArrayList<String> supportList = new ArrayList<String>(mData.keySet());
                        for (int i = 0; i < mFavChannels.size(); i++) {
                            if (supportList.contains(mFavChannels.get(i))) {
                                adapterData.add(mData.get(mFavChannels.get(i)));
                            }

                        }
                    } else {
                        // No group chosen: all programs in the map's iteration order.
                        adapterData = new ArrayList<MovieEntity>(mData.values());
                    }

                    if (SL.get(mContext, AppSettingsService.class).isParentalLockLocked()) {
                        for (Iterator<MovieEntity> iter = adapterData.iterator(); iter.hasNext();) {
                            MovieEntity me = iter.next();
                            // Drops programs whose channel is marked for parental control;
                            // removing through the iterator is what allows removal during the
                            // walk.
                            if (SL.get(mContext, ChannelInfoService.class).getChannel(me.channelKey).parentalControl) {
                                iter.remove();
                            }
                        }

                    }
                    // The adapter is created on the first delivery only; later loads swap its data
                    // so the list keeps its adapter.
                    if (mAdapter == null) {
                        mAdapter = new MovieAdapter(mContext, adapterData, R.layout.tv_active_programs);
                        mRemoteChannelList.setAdapter(mAdapter);
                    } else {
                        mAdapter.setData(adapterData);
                    }
                    // progress update message
                    mHandler.removeMessages(R.id.msg_remote_channels_tick);
                    // Clearing pending ticks first keeps a single tick chain however many loads
                    // finish.
                    mHandler.sendEmptyMessageDelayed(R.id.msg_remote_channels_tick, PROGRESS_UPDATE_INTERVAL);

                    // A second redraw is queued to run after the current callback returns.
                    mRemoteChannelList.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        // A failed favorites load delivers null, leaving the loading placeholder in place.
        if (loader.getId() == R.id.loader_favorite_channels_groups && data != null) {
            Map<String, List<String>> favoriteChannelsGroup = (Map<String, List<String>>) data;
            // With no groups, the spinner is hidden.
            mSpinnerFavRC.setVisibility(favoriteChannelsGroup.size() > 0 ? View.VISIBLE : View.GONE);
            setupFavoriteChannelsGroups(favoriteChannelsGroup);
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Finds the program that ends soonest among those with a start timestamp and stores its end
     * time in mSmallestEndTimestamp. dif is a program's remaining time, and a smaller dif replaces
     * the current best. A program already past its end (negative dif) clamps the best to 0 and
     * stops the scan, leaving that program's end time stored. It then replaces any pending refresh
     * message.
     */
    private void checkEndTimeOfChannels(Map<String, MovieEntity> data) {
        long now = System.currentTimeMillis();
        long smallestEndTimeDate = Long.MAX_VALUE;
        long dif;
        for (MovieEntity me : data.values()) {
            // Programs without a start timestamp take no part in the minimum.
            if (me.startTimestamp == null) {
                continue;
            }
            dif = me.getEndTimeStamp() - now;
            if (dif < smallestEndTimeDate) {
                mSmallestEndTimestamp = me.getEndTimeStamp();
                smallestEndTimeDate = dif;
                if (smallestEndTimeDate < 0) {
                    smallestEndTimeDate = 0;
                    break;
                }
            }
        }
        // refresh message
        mHandler.removeMessages(R.id.msg_remote_channels_refresh);
        // The nested min/max gives half a minute in every case. With 5 s left, min(5.5 s, 30 s) is
        // 5.5 s and max(5.5 s, 30 s) is 30 s; with 2 min left, min gives 30 s and max keeps 30 s.
        mHandler.sendEmptyMessageDelayed(R.id.msg_remote_channels_refresh, Math.max(Math.min(smallestEndTimeDate + DateUtils.SECOND_IN_MILLIS / 2, DateUtils.MINUTE_IN_MILLIS / 2),
                DateUtils.MINUTE_IN_MILLIS / 2));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once the fragment is detached, messages are dropped and neither loop reschedules, which
        // ends both chains.
        if (!isAdded()) {
            return false;
        }
        if (msg.what == R.id.msg_remote_channels_tick) {
            // Redraws rows from the same data, then re-arms the 30 s tick.
            mAdapter.notifyDataSetChanged();
            mHandler.removeMessages(R.id.msg_remote_channels_tick);
            mHandler.sendEmptyMessageDelayed(R.id.msg_remote_channels_tick, PROGRESS_UPDATE_INTERVAL);
        }
        if (msg.what == R.id.msg_remote_channels_refresh) {
            // refresh() forces the programs loader, whose load calls checkEndTimeOfChannels and
            // queues the next refresh, so the cycle repeats.
            refresh();
        }
        return true;
    }

    @Override
    public void refresh() {
        final FragmentActivity activity = (FragmentActivity) mContext;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // Pending fragment transactions run first so that the isAdded() check below sees them.
            activity.getSupportFragmentManager().executePendingTransactions();
            if (!isAdded() || activity.getSupportFragmentManager() == null) {
                return;
            }
            // The loader exists only after onViewCreated has started it.
            if (activity.getSupportLoaderManager().getLoader(R.id.loader_current_programs) == null) {
                return;
            }

            activity.getSupportLoaderManager().getLoader(R.id.loader_current_programs).forceLoad();
        } catch (Exception e) {
            DebugLog.wtf("RemoteChannelFragment.refresh() - failed", e);
        }
    }

    @Override
    public void onOffline() {
    }

    /**
     * Redraws the rows without reloading; does nothing before the first programs load has created
     * the adapter.
     */
    public void update() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private final AbsListView.OnScrollListener mRemoteChannelListScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                mLastScrollTimestamp = System.currentTimeMillis();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Scrolls the list so the given channel's row sits a tenth of the list height below the top.
     * Returns false when there is no usable list yet: no adapter, an empty adapter, another
     * adapter attached, or a height of 0 before layout. Otherwise it returns true, including when
     * the user scrolled within the last half second or the channel is not among the current rows.
     */
    public boolean scrollToChannel(String channelKey) {
        synchronized (mScrollLock) {
            if (mAdapter == null || mAdapter.getCount() == 0 || !mRemoteChannelList.getAdapter().equals(mAdapter) || mRemoteChannelList.getHeight() == 0) {
                return false;
            }

            if (System.currentTimeMillis() - mLastScrollTimestamp < DateUtils.SECOND_IN_MILLIS / 2) {
                return true;
            }

            int i;
            // Linear search; i ends equal to getCount() when no row matches.
            for (i = 0; i < mAdapter.getCount(); i++) {
                MovieEntity me = (MovieEntity) mAdapter.getItem(i);
                if (me.channelKey.equals(channelKey)) {
                    break;
                }
            }
            if (i < mAdapter.getCount()) {
                final int targetPosition = i;
                // For example, a list 800 px tall puts the row 80 px below the top; before
                // Honeycomb only a plain smooth scroll is used.
                mRemoteChannelList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (VersionUtil.hasHoneycomb()) {
                            mRemoteChannelList.smoothScrollToPositionFromTop(targetPosition, mRemoteChannelList.getHeight() / 10);
                        } else {
                            mRemoteChannelList.smoothScrollToPosition(targetPosition);
                        }
                    }
                });
                // This one-shot listener replaces the default one until the scroll settles or the
                // user touches the list.
                mRemoteChannelList.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // When scrolling settles, the default listener is restored and the scroll
                        // is issued once more, unless the user touched the list within the last
                        // half second.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            mRemoteChannelList.setOnScrollListener(mRemoteChannelListScrollListener);
                            if (System.currentTimeMillis() - mLastScrollTimestamp < DateUtils.SECOND_IN_MILLIS / 2) {
                                return;
                            }
                            if (VersionUtil.hasHoneycomb()) {
                                mRemoteChannelList.smoothScrollToPositionFromTop(targetPosition, mRemoteChannelList.getHeight() / 10);
                            } else {
                                mRemoteChannelList.smoothScrollToPosition(targetPosition);
                            }
                        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            // A user touch cancels the follow-up scroll and records the touch
                            // time, as the default listener does.
                            mRemoteChannelList.setOnScrollListener(mRemoteChannelListScrollListener);
                            mLastScrollTimestamp = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore it after recreation.
        outState.putLong("smallestEndTimestamp", mSmallestEndTimestamp);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the spinner with an all-channels entry at index 0 followed by each group in map order,
     * and selects the last used group by a case-insensitive name match. For example, groups
     * [Sport, News] with saved name "news" select index 2; with no match, index 0 is selected; if
     * two names match, the later one wins.
     */
    private void setupFavoriteChannelsGroups(final Map<String, List<String>> favoriteChannelsGroup) {
        int i = 0;
        int lastUsedItemIndex = 0;
        String lastUsedFavGroupName;
        Set<String> favoritesGroups = favoriteChannelsGroup.keySet();

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
        adapter.add(mContext.getString(R.string.fav_chan_all));
        lastUsedFavGroupName = SL.get(mContext, AppSettingsService.class).getLastFavoriteChannelsGroupName();

        for (String groupName : favoritesGroups) {
            adapter.add(groupName);
            i++;
            if (groupName.equalsIgnoreCase(lastUsedFavGroupName)) {
                lastUsedItemIndex = i;
            }
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is set before the adapter and selection, so a restored selection is saved
        // back and applied through displayProgramsGroup just like a user pick.
        mSpinnerFavRC.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FlurryHelper.logEvent("tv-favorites-changed");
                String groupName = mSpinnerFavRC.getSelectedItem().toString();
                SL.get(mContext, AppSettingsService.class).setLastFavoriteChannelsGroupName(groupName);
                displayProgramsGroup(groupName, favoriteChannelsGroup);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinnerFavRC.setAdapter(adapter);
        mSpinnerFavRC.setSelection(lastUsedItemIndex, true);

    }

    /**
     * Turns a spinner name into the filter used by onLoadFinished. The all-channels label clears
     * the filter, and a name absent from the map also yields null, so every channel shows.
     * refresh() then reloads so the filter takes effect.
     */
    private void displayProgramsGroup(String groupName, Map<String, List<String>> favoriteChannelsGroup) {
        if (mContext.getString(R.string.fav_chan_all).equals(groupName)) {
            mFavChannels = null;
        } else {
            //set the favorites channels
            List<String> channels = favoriteChannelsGroup.get(groupName);
            mFavChannels = channels;
        }
        refresh();
    }

    /**
     * Placeholder adapter with a single loading entry; setupFavoriteChannelsGroups replaces it
     * once the groups arrive.
     */
    public void initSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
        adapter.add(mContext.getString(R.string.fav_loading));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFavRC.setAdapter(adapter);
        mSpinnerFavRC.setSelection(0, true);
    }
}
