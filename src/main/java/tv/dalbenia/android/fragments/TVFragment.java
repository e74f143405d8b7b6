/*
 * Shows a TV programme guide as a scrolling grid of channels against the hours of one day, with a
 * day picker and a favourite-group picker above it. Data arrives in two loader stages: the
 * favourite-groups loader fills the group spinner, the chosen group restarts the channel cursor
 * loader, and that cursor builds or refreshes the nested EpgGridAdapter, which reads each
 * channel's programmes from DbService only when the grid first asks for that row. Day changes
 * reset the adapter's day start and scroll the grid by converting timestamps to pixel offsets and
 * back. Static fields carry the last pressed programme between this fragment, its cells and the
 * detail screens, while global handler messages trigger reloads and reselection.
 */
package tv.dalbenia.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;
import eu.inmite.android.widgets.ScrollGrid;
import eu.inmite.android.widgets.ScrollGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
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
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ChannelsPrograms;
import tv.dalbenia.android.model.ProgramColumns;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.ProgramChannelHeader;
import tv.dalbenia.android.view.ProgramItem;

/**
 * Listens to the global handler from onAttach to onDetach, receives both loaders' results through
 * one callback, and hands the channel cursor to a single EpgGridAdapter that it keeps for its
 * whole life.
 */
public class TVFragment extends SherlockFragment implements Handler.Callback, LoaderManager.LoaderCallbacks<Object>, IRefreshable {

    /**
     * Bundle key for the ordered channel keys of a favourite group; onCreateLoader filters and
     * orders the channel query by it, and a missing array means every IPTV channel.
     */
    private static final String PARAM_CHANNELS = "channels";
    /**
     * Keys for onSaveInstanceState: the scroll values are raw grid pixels, the selected time is a
     * timestamp in milliseconds and the selected day is an offset from today.
     */
    private static final String STATE_SCROLL_X = "scrollX";
    private static final String STATE_SCROLL_Y = "scrollY";
    private static final String STATE_SELECTED_TIME = "selectedTime";
    private static final String STATE_SELECTED_DAY = "selectedDay";
    /**
     * Used only to delay the scroll of the day tab strip after the tabs are built.
     */
    private final Handler mHandler = new Handler();
    /**
     * Timestamp in milliseconds to scroll to after the next channel load; 0 means none, and
     * onLoadFinished resets it to 0 once it has scrolled there.
     */
    private long mSelectedTime = 0;
    /**
     * Day offset from today that the grid shows: negative for past days, 0 for today; on tablets
     * it is also the tag of the current day tab.
     */
    private int mSelectedDay = 0;
    /**
     * Set to the moment of creation; its date is handed to the adapter on every channel load.
     */
    private Time mDisplayTime;
    private EpgGridAdapter mAdapter;
    /**
     * Group name to ordered channel keys, as delivered by the favourite-groups loader; null until
     * that loader succeeds.
     */
    private Map<String, List<String>> mFavoriteChannelsGroup;
    private Spinner mFavSelect;
    private Spinner mDaySwitch;
    private TabHost mDayTabs;
    /**
     * Axis choice for the grid: the device orientation on Honeycomb tablets, otherwise always
     * landscape, where time runs horizontally and channels vertically.
     */
    private int mOrientation;
    /**
     * True whenever the fragment is rebuilt from saved state, which makes onLoadFinished restore
     * day, time and scroll instead of jumping to now.
     */
    private boolean mResumedAfterRotation;
    /**
     * Scroll values restored from saved state; onLoadFinished applies them once and sets them back
     * to 0.
     */
    private int mScrollX = 0;
    private int mScrollY = 0;

    private TextView noChannels;
    /**
     * These statics outlive any one fragment and are shared with the adapter's click handlers: the
     * cell view pressed last, whose status is rerun when another cell is pressed, and the channel
     * row of that cell.
     */
    private static ProgramItem lastPressedItem = null;
    private static int channelPosition;
    /**
     * Epg id of the programme pressed last; set by cell clicks and by handleMessage, read through
     * getLastPressedEpgId.
     */
    public static Integer lastPressedEpgId = null;
    /**
     * loadChannelPrograms compares each freshly loaded row index with it to push the new row into
     * the open detail list.
     */
    private static int sDetailChannelIndex; // current channel in detail

    /**
     * Tag attached to each bound programme cell and read back by the click handler; position is
     * the programme index minus one, and channelKey is filled only for trailer channels.
     */
    private static class CellCoord {
        public int channelIndex;
        public int position;
        public String channelKey;
        public boolean trailerChannel;
    }

    /**
     * Maps favourite spinner positions, starting at 1, to group names; position 0 is the
     * all-channels entry and has no mapping.
     */
    private SparseArray<String> mFavoriteChannelsGroupIndex;
    /**
     * Scroller around the day tabs; looked up only on Honeycomb tablets, so it stays null
     * elsewhere.
     */
    private HorizontalScrollView tabScrollView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.v("TVFragment.onCreate()");
        // Any saved state counts as a resume, which skips the scroll to now and the EPG update
        // request in onLoadFinished.
        mResumedAfterRotation = savedInstanceState != null;
        if (savedInstanceState != null) {
            mSelectedTime = savedInstanceState.getLong(STATE_SELECTED_TIME);
            mSelectedDay = savedInstanceState.getInt(STATE_SELECTED_DAY, 0);
            mScrollX = savedInstanceState.getInt(STATE_SCROLL_X, 0);
            mScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
        }

        // Phones always use the landscape layout of the grid, whatever the device orientation, so
        // axis swapping happens only on tablets.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            mOrientation = getActivity().getResources().getConfiguration().orientation;
        } else {
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        mDisplayTime = new Time();
        mDisplayTime.setToNow();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.v("TVFragment.onCreateView(" + savedInstanceState + ")");
        return inflater.inflate(R.layout.frag_tv, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() instanceof PhoneDetailActivity){
            if (getResources().getBoolean(R.bool.phone_two_pane)) {
                PhoneDetailActivity pda = (PhoneDetailActivity)getActivity();
                pda.getSupportActionBar().setTitle(" EPG");
            }
        }
        int rastrWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.rastrSize);
        grid = (ScrollGrid) view.findViewById(R.id.grid);
        grid.setRasterSize(rastrWidth, getActivity().getResources().getDimensionPixelSize(R.dimen.rastrSizeBig));
        grid.setEnableBounce(true);
        grid.setHeaderSize(getActivity().getResources().getDimensionPixelSize(R.dimen.rowHeaderSize), getActivity().getResources()
                .getDimensionPixelSize(R.dimen.columnHeaderSize));

        grid.setHeaderFixedPosition(true);
        grid.setForceRenderCellsUnderHeaders(true);
        grid.setCellBorderPaint(null);
        mDayTabs = (TabHost) view.findViewById(android.R.id.tabhost);
        mFavSelect = (Spinner) view.findViewById(R.id.favorite_selector);
        mDaySwitch = (Spinner) view.findViewById(R.id.day_selector);
        noChannels = (TextView) view.findViewById(R.id.no_channels);

        // Until the favourite groups arrive the selector holds only the all-channels entry, so
        // position 0 always means every channel.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.add(getActivity().getString(R.string.favorite_tv_group_all));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFavSelect.setAdapter(adapter);

        // Tablets with Honeycomb get a scrollable row of day tabs, other devices a day spinner;
        // only the control in use is set up, and the now button below checks each for null.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            tabScrollView = (HorizontalScrollView) view.findViewById(R.id.slib);
            setupDaySwitchTabs(savedInstanceState);
        } else {
            setupDaySwitchSpinner(savedInstanceState);
        }

        // Corner header button that returns the grid to today and the current time.
        View nowButton = LayoutInflater.from(getActivity()).inflate(R.layout.list_epg_now_button, grid, false);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mDaySwitch != null) {
                    // Spinner position equal to the history-day count is offset 0, that is today,
                    // by the mapping in setupDaySwitchSpinner.
                    mDaySwitch.setSelection(SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays());
                }
                // The tab strip is switched and scrolled only when a day other than today is
                // selected.
                if (mDayTabs != null && (mDayTabs.getCurrentTabTag() != null && !mDayTabs.getCurrentTabTag().equals("0"))) {
                    mDayTabs.setCurrentTabByTag("0");
                    tabScrollView.postDelayed(new Runnable() {
                        @Override public void run() {
                            scrollToCurrentTab();
                        }
                    }, 200);
                }
                // The smooth scroll to the current time is posted 200 ms after the click, whether
                // or not the day changed.
                grid.postDelayed(new Runnable() {
                    @Override public void run() {
                        scrollToTime(System.currentTimeMillis(), true);
                    }
                }, 200);
            }
        });
        grid.setLeftTopHeaderView(nowButton);
        // Starts the data chain: this loader's result fills the group selector, whose selection in
        // turn starts the channel loader.
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_favorite_channels_groups, null, this);
        // The lock button only broadcasts a refresh message; handleMessage answers it here too by
        // restarting the favourite-groups loader.
        getView().findViewById(R.id.btn_lock).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GlobalHandlerService gl = SL.get(getSherlockActivity(), GlobalHandlerService.class);
                gl.sendEmptyMessage(R.id.msg_handler_call_refresh);
            }
        });
        // The offline notice is shown only if there is no connection when the view is created;
        // refresh hides it again and onOffline shows it later.
        if(!ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity())){
            getView().findViewById(R.id.network_message).setVisibility(View.VISIBLE);
        }
    }

    @Override public void onStart() {
        DebugLog.v("TVFragment.onStart()");
        super.onStart();
    }

    @Override public void onResume() {
        DebugLog.v("TVFragment.onResume()");
        super.onResume();
    }

    @Override public void onStop() {
        // On phones the chosen favourite position is sent through the global handler under the
        // preference message id before the fragment stops.
        if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            Message msg = new Message();
            msg.what = R.id.PREF_LAST_FAVORITE_CHANNELS_ID;
            msg.arg1 = mFavSelect.getSelectedItemPosition();
            SL.get(getActivity().getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
        }
        super.onStop();
    }

    @Override public void onDestroy() {
        // The grid stops watching its day's programs with the fragment that shows it.
        if (mAdapter != null && mAdapter.mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mAdapter.mContentObserver);
        }
        super.onDestroy();
    }


    private ScrollGrid grid;

    @Override public Loader onCreateLoader(int id, Bundle args) {
        // Builds a cursor over the purchased-channels URI; while the database service is closed it
        // returns null and no channel load takes place.
        if (id == R.id.loader_channels_subscribed) {
            if (SL.get(getActivity(), DbService.class).isClosed()) {
                return null;
            }
            DebugLog.d("TVFragment.onCreateLoader(loader_channels_subscribed) - " + args);
            CursorLoader cursorLoader = new CursorLoader(getActivity());
            cursorLoader.setUri(Contract.getUriChannelsPurchased(getActivity().getApplicationContext()));
            String selection = "";
            if (args != null) {
                String[] channels = args.getStringArray(PARAM_CHANNELS);
                if (channels != null) {
                    // channel keys are escaped as SQL literals
                    String[] quotedChannels = new String[channels.length];
                    for (int k = 0; k < channels.length; k++) {
                        quotedChannels[k] = DatabaseUtils.sqlEscapeString(String.valueOf(channels[k]));
                    }
                    // For keys a and b this gives channelKey IN ('a','b'); sqlEscapeString quotes
                    // each key and doubles any quote inside it.
                    selection = ChannelColumns.channelKey + " IN (" + TextUtils.join(",", quotedChannels) + ")";
                    StringBuilder whens = new StringBuilder();
                    int i = 0;
                    for (String quotedChannel : quotedChannels) {
                        whens.append(" WHEN " + quotedChannel + " THEN " + i++);
                    }
                    // Sorts rows by their place in the group rather than by a column: CASE
                    // channelKey WHEN 'a' THEN 0 WHEN 'b' THEN 1 END keeps the group's own order.
                    cursorLoader.setSortOrder("CASE " + ChannelColumns.channelKey + " " + whens + " END");
                }
            }
            AppSettingsService settings = SL.get(getActivity(), AppSettingsService.class);
            // Locked channels are left out of the query only when the hide-entirely setting is on
            // and the parental lock is locked; otherwise they load and bindHeaderView masks them.
            if (settings.getParentalDontShowLocksHideEntirely() && settings.isParentalLockLocked()) {
                if(!TextUtils.isEmpty(selection)){
                    selection+=" AND ";
                }
                selection += ChannelColumns.parentalControl + " = 0";
            }
            // The IPTV condition is always appended, so the final selection is never empty; AND is
            // added only after an earlier clause.
            if(!TextUtils.isEmpty(selection)){
                selection+=" AND ";
            }
            selection += ChannelColumns.iptv+" = 1";
            cursorLoader.setSelection(selection);
            return cursorLoader;
        } else if (id == R.id.loader_favorite_channels_groups) {
            DebugLog.d("TVFragment.onCreateLoader(loader_favorite_channels_groups) - " + args);
            // Runs the server call on the loader's background thread; an ApiException is logged
            // and the loader yields null, which onLoadFinished drops.
            return new AppAsyncTaskLoader<LinkedHashMap<String, List<String>>>(getActivity()) {
                @Override public LinkedHashMap<String, List<String>> loadInBackgroundImpl() {
                    LinkedHashMap<String, List<String>> favoritedChannelsList = null;
                    try {
                        DebugLog.d("TVFragment - load favortied channels started");
                        favoritedChannelsList = SL.get(getContext(), ServerApiService.class).getFavoritedChannelsList();
                    } catch (ApiException e) {
                        DebugLog.w("TVFragment - load favortied channels list failed: " + e.getClass().getSimpleName(), e);
                    }
                    return favoritedChannelsList;
                }
            };

        }
        return null;
    }

    @Override public void onLoadFinished(Loader<Object> loader, Object data) {
        // Results that arrive after detachment, or null results, are dropped without touching the
        // grid.
        if (!isAdded()) {
            return;
        }
        if (data == null) {
            return;
        }
        if (loader.getId() == R.id.loader_channels_subscribed) {
            Cursor c = ((Cursor) data);
            DebugLog.d("TVFragment.onLoadFinished(loader_channels_subscribed) - channels count:" + ((Cursor) data).getCount());
            // The adapter is made once, on the first channel result; the day controls stay
            // disabled until then, so a day switch always finds an adapter.
            if (mAdapter == null) {
                mAdapter = new EpgGridAdapter(getActivity());
                if (mDayTabs != null) {
                    mDayTabs.setEnabled(true);
                }
                if (mDaySwitch != null) {
                    mDaySwitch.setEnabled(true);
                }
            }
            // The no-channels notice shows only for an empty cursor; the grid is still given the
            // adapter with zero rows.
            noChannels.setVisibility(c.getCount()> 0 ? View.GONE : View.VISIBLE);
            // Swapping the cursor in an existing adapter also clears its cached programme rows, so
            // every channel reloads for the new channel set.
            mAdapter.setChannelsCursor(((Cursor) data));
            mAdapter.setDate(mDisplayTime.format3339(true));
            // One grid row per channel in the cursor.
            grid.setGridSizeInRastrCells(840, ((Cursor) data).getCount());
            grid.setAdapter(mAdapter);

            DebugLog.e("SCROLL", "SCROLLING START! " + mSelectedDay + " " + mSelectedTime + " " + mResumedAfterRotation + " " + mScrollX + " " + mScrollY);
            // Only a fresh load asks for an EPG update of all loaded channels; a restored load
            // instead reapplies the saved day and time.
            if (!mResumedAfterRotation) {
                // first load
                if (mSelectedTime > 0) {
                    // open last selected time
                    scrollToTime(mSelectedTime, false);
                    mSelectedTime = 0;
                } else {
                    // open current time
                    scrollToTime(System.currentTimeMillis(), false);
                }
                mAdapter.updateDataInDB();
            } else {
                if (mSelectedDay != 0) {
                    // nastaveni dne ktery by mel byt aktualni pro tab view
                    switchDisplayedDay(mSelectedDay);
                }

                if (mSelectedTime > 0) {
                    // posunuti scroll baru na urcity timestamp
                    scrollToTime(mSelectedTime, false);
                    mSelectedTime = 0;
                }
            }
            // Phones always lay the grid out in landscape, so only the saved vertical offset is
            // restored here; the horizontal position came from scrollToTime above.
            if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                if (mScrollY != 0) {
                    grid.scrollTo(grid.getScrollX(), mScrollY);
                    mScrollY = 0;
                }
            } else {
                // Restored offsets are moved across axes: in landscape the saved horizontal offset
                // becomes the vertical one scaled by 80/256, so 512 becomes 160, and in portrait
                // the saved vertical offset becomes the horizontal one scaled by 256/80.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mScrollX > 0) {
                        grid.scrollTo(grid.getScrollX(), (int) (mScrollX / 256f * 80f));
                    }
                } else {
                    if (mScrollY > 0) {
                        grid.scrollTo((int) (mScrollY / 80f * 256f), grid.getScrollY());
                    }
                }
                mScrollX = 0;
                mScrollY = 0;
            }
            DebugLog.i("TVFragment.onLoadFinished - set new adapter");

        }
        // Setting up the selector also starts the channel loader for the remembered group, which
        // completes the two-stage load.
        if (loader.getId() == R.id.loader_favorite_channels_groups) {
            DebugLog.d("TVFragment.onLoadFinished(loader_favorite_channels_groups)");
            mFavoriteChannelsGroup = (Map<String, List<String>>) data;
            setupFavoriteChannelsGroups();
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) private void setupDaySwitchTabs(Bundle savedInstanceState) {
        TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
            @Override public View createTabContent(String tag) {
                return new View(getActivity());
            }
        };
        Time dtime = new Time();
        dtime.setToNow();

        // Disabled until the first channel cursor creates the adapter in onLoadFinished.
        mDayTabs.setEnabled(false);
        mDayTabs.setup();
        LayoutInflater inf = LayoutInflater.from(getActivity());

        // One tab per day offset from minus the history days up to the future-day maximum
        // inclusive, each tagged with its offset; 3 history days and 7 future days give tags -3 to
        // 7, eleven tabs.
        for (int i = -SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays(); i < getResources().getInteger(R.integer.max_epg_future_days) + 1; i++) {
            // monthDay is shifted by i and shifted back at the end of each pass, so dtime keeps
            // today as its base.
            dtime.monthDay += i;
            View indicator = inf.inflate(R.layout.list_epg_indicator, (ViewGroup) getView().findViewById(android.R.id.tabs), false);
            ((TextView) indicator.findViewById(android.R.id.title)).setText(DateTimeUtil.getDayInWeekName(getActivity(), dtime));
            ((TextView) indicator.findViewById(R.id.date_title)).setText(DateTimeUtil.toLongDateWithoutYear(getActivity(), dtime));
            int j = i + SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays();
            // When the tab widget already has a child at this index, its labels are rewritten
            // instead of adding a duplicate tab.
            if (j < mDayTabs.getTabWidget().getChildCount() && mDayTabs.getTabWidget().getChildAt(j) != null) {
                View ind = mDayTabs.getTabWidget().getChildAt(j);
                ((TextView) ind.findViewById(android.R.id.title)).setText(DateTimeUtil.getDayInWeekName(getActivity(), dtime));
                ((TextView) ind.findViewById(R.id.date_title)).setText(DateTimeUtil.toLongDateWithoutYear(getActivity(), dtime));
            } else {
                mDayTabs.addTab(mDayTabs.newTabSpec(Integer.toString(i)).setIndicator(indicator).setContent(tabContentFactory));
            }
            dtime.monthDay -= i;
        }
        // Restores the saved day by its tag; the tag for today is "0".
        mDayTabs.setCurrentTabByTag("" + mSelectedDay);
        mHandler.postDelayed(new Runnable() {

            @Override public void run() {
                scrollToCurrentTab();
            }
        }, 500);

        // Tags are the integers written in the loop above, so parsing one gives back the day
        // offset.
        mDayTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override public void onTabChanged(String tabId) {
                DebugLog.d("TVFragment changed active day to offset " + tabId);
                int offset = Integer.parseInt(tabId);
                switchDisplayedDay(offset);
            }
        });
    }

    private void setupDaySwitchSpinner(Bundle savedInstanceState) {
        Time dtime = new Time();
        dtime.setToNow();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        // Entries run from minus the history days to the future maximum, so position p means
        // offset p minus the history days; with 3 history days, position 0 is three days ago and
        // position 3 is today.
        for (int i = -SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays(); i < getResources().getInteger(R.integer.max_epg_future_days) + 1; i++) {
            dtime.monthDay += i;
            String dayInWeek = DateTimeUtil.getDayInWeekName(getActivity(), dtime);
            String date = DateTimeUtil.toLongDateWithoutYear(getActivity(), dtime);
            adapter.add(dayInWeek + ", " + date);
            dtime.monthDay -= i;
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDaySwitch.setEnabled(false);
        mDaySwitch.setAdapter(adapter);
        // Selects the saved day by the same mapping, offset plus history days.
        mDaySwitch.setSelection(mSelectedDay + SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays());

        mDaySwitch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int offset = position - SL.get(getActivity(), AppSettingsService.class).getEpgHistoryDays();
                switchDisplayedDay(offset);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void switchDisplayedDay(int offset) {
        DebugLog.d("TVFragment changed active day to offset " + offset);
        Time date = new Time();
        date.setToNow();
        // normalize carries an overflowing day into the month, so the 31st of a 31-day month plus
        // 1 becomes the 1st of the next month.
        date.monthDay += offset;
        date.normalize(true);
        if (mAdapter != null) {
            // Both values are taken before setDate moves the adapter's day start, because they
            // describe the old day.
            long scrollTime = getCurrentScrollTime();
            long lastListStartTime = mAdapter.getScrollStartTime();
            // The new date re-registers the content observer, the refresh makes the grid rebind,
            // and updateDataInDB asks the service for this day's EPG of every loaded channel.
            mAdapter.setDate(date.format3339(true));
            // reload listview with new data
            mAdapter.notifyDataSetChanged();
            mAdapter.updateDataInDB();

            // posunuti scroll baru na stejny cas
            if (scrollTime - lastListStartTime < 3 * 60 * 60 * 1000 && offset < mSelectedDay) {
                scrollToTime(scrollTime, false);
            }
            // Going forward keeps the timestamp only when it already lies after the new day's
            // start, for example when the old view had scrolled past midnight.
            if (scrollTime > mAdapter.getScrollStartTime() && offset > mSelectedDay) {
                scrollToTime(scrollTime, false);
            }
            // The stored day changes only after both comparisons and only when an adapter exists;
            // without one a switch just logs the event.
            mSelectedDay = offset;
            // On tablets the day switch closes the detail pane.
            if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                // zavreni detailu po prepnuti data
                ((MainActivity) getActivity()).closeDetailFragment(2);
            }
        }
        FlurryHelper.logEvent("tv-date-changed");
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        if (grid != null) {
            outState.putInt(STATE_SCROLL_X, grid.getScrollX());
            outState.putInt(STATE_SCROLL_Y, grid.getScrollY());
        }
        // Day 0 is not written; onCreate reads a missing key as 0.
        if (mSelectedDay != 0) {
            outState.putInt(STATE_SELECTED_DAY, mSelectedDay);
        }
        if (mAdapter != null) {
            // offset is negative, so the saved time lies one hour (tablets) or 30 minutes (phones)
            // after the current scroll time.
            int offset = UIUtils.isTabletAndHasHoneycomb(getActivity()) ? -1 * 60 * 60 * 1000 : -1 * 30 * 60 * 1000;
            outState.putLong(STATE_SELECTED_TIME, getCurrentScrollTime() - offset);
        }
        super.onSaveInstanceState(outState);
    }

    private long getCurrentScrollTime() {
        // Turns the scroll position on the time axis back into a timestamp: x with the raster
        // width in landscape, y with the raster height in portrait; mAdapter must exist.
        return (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? mAdapter.getCurrentScrollTime(grid.getRastrWidth(), grid.getScrollX()) : mAdapter.getCurrentScrollTime(grid.getRastrHeight(), grid.getScrollY());
    }

    /**
     * Supplies the grid with one row of programmes per channel cursor row and one hour per header
     * cell along the time axis. Rows are loaded from DbService the first time their size is asked
     * for and cached in channelsPrograms until closeAllRows replaces it, which happens on a new
     * cursor and on a grid reset. Orientation decides which axis is time: in landscape x is time
     * and y the channel, in portrait the reverse.
     */
    private static class EpgGridAdapter extends ScrollGridAdapter {
        /**
         * Static, so it holds the context of the adapter built most recently; isPhoneActivity and
         * the click handlers use it to reach the host activity.
         */
        private static Context mContext;
        private Cursor mChannels;
        private Time mDayStartTime;
        /**
         * Start of the shown day in seconds; every timestamp to pixel conversion is relative to
         * it.
         */
        private long mDayStartTimeInS;
        private int mOrientation;
        private String mDate;
        private int mChannelNameIndex;
        private int mChannelKeyIndex;
        private int mChannelLogoIndex;
        private int mChannelParentalIndex;
        private ContentObserver mContentObserver;
        private long mLastDisplayedDayStartTime;
        private ChannelsPrograms channelsPrograms = new ChannelsPrograms();
        private final DbService mDb;

        public EpgGridAdapter(Context context) {
            super(context);
            mContext = context;
            mDb = SL.get(getContext(), DbService.class);
            if (UIUtils.isTabletAndHasHoneycomb(context)) {
                mOrientation = getContext().getResources().getConfiguration().orientation;
            } else {
                mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        public void setChannelsCursor(Cursor channels) {
            // The old cursor is closed unless it is closed already, so the adapter owns exactly
            // one open cursor at a time.
            if (mChannels != null && !mChannels.isClosed()) {
                mChannels.close();
            }
            mChannels = channels;
            closeAllRows();
            // Column indexes are read once per cursor; binding and loading reuse them after each
            // move.
            if (!mChannels.isClosed()) {
                mChannels.moveToFirst();
                mChannelNameIndex = mChannels.getColumnIndex(ChannelColumns.channelName.toString());
                mChannelLogoIndex = mChannels.getColumnIndex(ChannelColumns.logo.toString());
                mChannelKeyIndex = mChannels.getColumnIndex(ChannelColumns.channelKey.toString());
                mChannelParentalIndex = mChannels.getColumnIndex(ChannelColumns.parentalControl.toString());
            } else {
                DebugLog.wtf("TVFragment.setChannelsCursor() - cursor is closed already");
            }

        }

        public void setDate(String date) {
            // Dates are compared as RFC 3339 strings, so passing the same day again keeps the
            // observer and the day start as they are.
            if (date.equals(mDate)) {
                // no change
                return;
            }
            if (mContentObserver != null) {
                getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            }

            mDate = date;
            // The day start is local midnight of the given date: hour, minute and second are
            // zeroed and normalize recomputes the remaining fields.
            Time time = new Time();
            time.parse3339(date);
            time.allDay = false;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            time.normalize(true);
            mDayStartTime = time;
            mDayStartTimeInS = time.toMillis(true) / 1000;

            DebugLog.d("EPG grid display from " + mDayStartTime.format3339(false));
            // Any change under the day's programme URI, child URIs included since
            // notifyForDescendants is true, makes the grid rebind its cells.
            mContentObserver = new ContentObserver(null) {
                @Override public void onChange(boolean selfChange) {
                    notifyDataSetChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(Contract.buildProgramUri(mContext, mDate), true, mContentObserver);
        }

        /**
         * Raster cells per hour along the time axis; a time maps to pixels as HOUR_WIDTH times the
         * raster size per 3600 seconds.
         */
        private static final int HOUR_WIDTH = 30;

        /**
         * With raster size 10 and a time two hours after the day start: 30*10/3600*(7200+3600) =
         * 900, since one hour is added to the elapsed time.
         */
        public int getScrollForTime(float rastrWidth, long timeInMs) {
            return (int) (HOUR_WIDTH * rastrWidth / 3600f * (timeInMs / 1000f - mDayStartTimeInS + 3600f));
        }

        public long getCurrentScrollTime(float rastrWidth, int currentScrollX) {
            // Scroll 900 with raster size 10 gives 900*3600/300 = 10800 s after the day start;
            // currentScrollX*3600 is computed in int before the float division.
            return (long) ((currentScrollX * 3600) / (HOUR_WIDTH * rastrWidth) + mDayStartTimeInS) * 1000;
        }

        public long getScrollStartTime() {
            return mDayStartTimeInS * 1000;
        }

        @Override public View newHeaderView(HeaderCellInfo cellInfo, Context context, ViewGroup parent) {
            boolean isRow = cellInfo.isHeaderRow();
            // After the swap, isRow is true for the hour headers in either orientation, since
            // portrait exchanges the grid's own row flag.
            if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                isRow = !isRow;
            }
            final View view;
            if (isRow) {
                view = LayoutInflater.from(context).inflate(R.layout.list_epg_column_header, parent, false);
            } else {
                 view = LayoutInflater.from(context).inflate(R.layout.list_epg_row_header, parent, false);
                 // Click order on a channel header: a hidden channel starts the lock dialog, else
                 // its epg id opens the detail, else the currently playing programme, else a
                 // placeholder entity.
                 view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ProgramChannelHeader pChHeader = (ProgramChannelHeader) v;
                        if(pChHeader.getChannelHidden()){
                            ((ProjectBaseActivity)getContext()).performLockUnlockOperation();
                        } else {
                            if(pChHeader.getEpgId()!= null){
                                if(isPhoneActivity())
                                    PhoneDetailActivity.callEntityDetail(getContext(), pChHeader.getEpgId(),MovieEntity.TYPE_EPG);
                                else ((MainActivity)mContext).openDetailFragment(pChHeader.getEpgId(), MovieEntity.TYPE_EPG);
                            } else if(pChHeader.getCurrentlyPlayingProgram()!= 0){
                                if(isPhoneActivity())
                                    PhoneDetailActivity.callEntityDetail(getContext(), pChHeader.getCurrentlyPlayingProgram(),MovieEntity.TYPE_EPG);
                                else ((MainActivity)mContext).openDetailFragment(pChHeader.getCurrentlyPlayingProgram(), MovieEntity.TYPE_EPG);
                            } else {
                                //noEPG
                                MovieEntity e = new MovieEntity();
                                e.epgId = 0; // invalid epgId (program doesn't exist)
                                e.type = MovieEntity.TYPE_EPG;
                                e.title = ""; // hide title
                                // The placeholder runs from now with no end and carries only the
                                // channel key and the no-programme text.
                                e.startTimestamp = System.currentTimeMillis();
                                e.endTimestamp = Long.MAX_VALUE;
                                e.channelKey = pChHeader.getChannelKey();
                                e.longDescription = mContext.getString(R.string.detail_no_program_on_this_channel);
                                if(isPhoneActivity()){
                                    PhoneDetailActivity.callEntityDetail(getContext(), e);
                                }else ((MainActivity) mContext).openDetailFragment(e);
                            }
                        }

                    }
                });
            }
            return view;
        }

        public static boolean isPhoneActivity() {
            // Exact class comparison, so a subclass of PhoneDetailActivity counts as not a phone.
            return mContext.getClass().equals(PhoneDetailActivity.class);
        }

        @Override public void bindHeaderView(HeaderCellInfo cellInfo, View view, Context context) {
            // Binding is skipped while the database or cursor is closed, leaving the header view
            // unchanged.
            if (mDb.isClosed() || mChannels.isClosed()) {
                DebugLog.e("bindHeaderView - db or cursor closed.");
                return;
            }
            boolean isRow = cellInfo.isHeaderRow();

            if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                isRow = !isRow;
            }
            if (isRow) {
                String mn = "";
                // Date labels are added only on phones or on tablets held in landscape.
                if (!UIUtils.isTablet(mContext) || mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (cellInfo.getHeaderIndex() == 0) {
                        mn = "  " + DateTimeUtil.getDayInWeekName(mContext, mDayStartTime) + ", "+ DateTimeUtil.toLongDateWithoutYear(mContext, mDayStartTime);
                    } else if (cellInfo.getHeaderIndex() == 24) {
                        Time nextDay = new Time(mDayStartTime);
                        nextDay.monthDay += 1;
                        mn = "  " + DateTimeUtil.getDayInWeekName(mContext, nextDay) + ", "+ DateTimeUtil.toLongDateWithoutYear(mContext, nextDay);
                    }
                }

                ((TextView) view).setText(((mDayStartTime.hour+cellInfo.getHeaderIndex())%24)+":00"+mn);
            } else {
                // Channel headers read the cursor row at the header index; a parental channel
                // while the lock is locked gets the locked logo, the hidden flag and no info
                // panel.
                if (mChannels.moveToPosition(cellInfo.getHeaderIndex())) {
                    ProgramChannelHeader pChHeader = (ProgramChannelHeader) view;
                    pChHeader.setChannelname(mChannels.getString(mChannelNameIndex));
                    pChHeader.setChannelKey(mChannels.getString(mChannelKeyIndex));
                    if (mChannels.getInt(mChannelParentalIndex) == 1 && SL.get(mContext, AppSettingsService.class).isParentalLockLocked()) {
                        pChHeader.setChannelLogo(mChannels.getString(mChannelLogoIndex), true);
                        pChHeader.setChannelHidden(true);
                        pChHeader.hideProgramInfoPanel();
                    } else {
                        pChHeader.setChannelLogo(mChannels.getString(mChannelLogoIndex), false);
                        pChHeader.setChannelHidden(false);
                        pChHeader.updateUI();
                    }

                    // Alternate shading by channel index, matching setEven on the programme cells
                    // of the same row.
                    pChHeader.setEven(cellInfo.getHeaderIndex() % 2 == 0);
                } else {
                    ((TextView) view).setText("?");
                }
            }
        }

        /**
         * Hour headers are HOUR_WIDTH long along the time axis, wide in landscape and high in
         * portrait, matching the cell scale in getCellInfo.
         */
        @Override public HeaderCellInfo getHeaderCellInfo(int xPosition, int yPosition) {
            HeaderCellInfo cellInfo = super.getHeaderCellInfo(xPosition, yPosition);
            if (cellInfo.isHeaderRow()) {
                cellInfo.type = HEADER_ROW_TYPE;
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    cellInfo.width = HOUR_WIDTH;
                }
            } else {
                cellInfo.type = HEADER_COLUMN_TYPE;
                if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                    cellInfo.height = HOUR_WIDTH;
                }
            }
            return cellInfo;
        }

        @Override public View newView(CellInfo cellInfo, Context context, ViewGroup parent) {
            ProgramItem programCell = (ProgramItem) LayoutInflater.from(context).inflate(R.layout.list_epg_item, parent, false);
            programCell.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    // Cells bound without a programme carry a null tag, so clicking them does
                    // nothing.
                    if (v.getTag() != null) {
                        CellCoord cc = (CellCoord) v.getTag();
                        // On trailer channels the cell opens whatever programme is playing on that
                        // channel now; nothing opens when none is playing.
                        if (cc.trailerChannel) {
                            Map<String, Map<String, Object>> currentProgramInfo = SL.get(getContext(), DbService.class).getCurrentlyPlayingPrograms();
                            Map<String, Object> p = currentProgramInfo.get(cc.channelKey);
                            if (p != null) {
                                Integer epgId = (Integer) p.get(ProgramColumns.epgId.toString());
                                if (isPhoneActivity()) {
                                    PhoneDetailActivity.callEntityDetail(getContext(), epgId, MovieEntity.TYPE_EPG);
                                } else {
                                    ((MainActivity) mContext).openDetailFragment(epgId, MovieEntity.TYPE_EPG);
                                }
                            }
                        } else {
                            ProgramItem item = (ProgramItem)v;
                            // Marks this programme as pressed and reruns the status of the
                            // previously pressed item and of this one, so the highlight moves.
                            lastPressedEpgId = item.getEpgId();
                            if (lastPressedItem != null) {
                                lastPressedItem.mUpdateStatus.run();
                            }
                            item.mUpdateStatus.run();
                            channelPosition = cc.channelIndex;
                            // cc.position is the programme index minus one, so adding one reads
                            // the pressed programme itself.
                            int pressedEpgId = channelsPrograms.getRow(cc.channelIndex).get(cc.position + 1).epgId;
                            // Gaps with negative epg ids are removed and the pressed programme's
                            // index is recomputed; row [A 5, gap -1, B 7] with B pressed gives the
                            // list [A, B] and position 1.
                            List<MovieEntity> entities = new ArrayList<MovieEntity>(channelsPrograms.getRow(cc.channelIndex));
                            int index = 0, position = cc.position;
                            for (Iterator<MovieEntity> iterator = entities.iterator(); iterator.hasNext(); ) {
                                MovieEntity me = iterator.next();
                                if(me.epgId > 0 && me.epgId == pressedEpgId) position = index;
                                if(me.epgId < 0) iterator.remove();
                                else index ++;
                            }
                            MovieAdapter adapter = new MovieAdapter(getContext(), entities );
                            // Remembered so loadChannelPrograms can refresh the open detail list
                            // when this row is reloaded.
                            sDetailChannelIndex = cc.channelIndex;
                            if (isPhoneActivity())
                                PhoneDetailActivity.callEntityDetail(getContext(), adapter, position, null);
                            else ((MainActivity) mContext).openDetailFragment(adapter, position, null);
                        }
                        // The channel key is only filled for trailer channels, so other taps log a
                        // null channel.
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("channel", cc.channelKey);
                        FlurryHelper.logEvent("tv-epg-tapped", flurryParams);
                    }
                }
            });
            return programCell;
        }

        @Override public void bindView(CellInfo cellInfo, View view, Context context) {
            // draw cell data
            int channelIndex;
            int programIndex;
            // Landscape puts channels on y and programmes on x; portrait swaps them, as in
            // getCellInfo.
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                channelIndex = cellInfo.yPos;
                programIndex = cellInfo.xPos;
            } else {
                channelIndex = cellInfo.xPos;
                programIndex = cellInfo.yPos;
            }

            ProgramItem cellView = (ProgramItem) view;
            ArrayList<MovieEntity> entities = channelsPrograms.getRow(channelIndex);
            // Rows not yet loaded, and indexes past the end of a row, leave the view as it was.
            if (entities == null || entities.size() <= programIndex) {
                return;
            }
            if (entities.get(programIndex) != null) {
                MovieEntity me = entities.get(programIndex);
                String channelKey = me.channelKey;
                Channel channelInfo = SL.get(context, ChannelInfoService.class).getChannel(channelKey);

                int epgId = me.epgId;
                Long startTimestamp = me.startTimestamp;
                Long endTimestamp = me.endTimestamp;
                boolean timeShiftEnabled = me.timeShiftEnabled;

                cellView.setEpgId(epgId);
                cellView.setName(me.title);
                // Descriptions show only in portrait; landscape cells always get an empty
                // description.
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT && !TextUtils.isEmpty(me.shortDescription)) {
                    cellView.setDescription(me.shortDescription);
                } else {
                    cellView.setDescription("");
                }
                cellView.setEven(channelIndex % 2 == 0);
                // A programme counts as recorded only when pvrProgramId is present and greater
                // than 0.
                boolean recorded = true;
                if (me.pvrProgramId == null) {
                    recorded = false;
                } else if(me.pvrProgramId > 0){
                } else {
                    recorded = false;
                }
                // Playable when the channel allows live TV and the programme is airing now, or has
                // ended but is still stored and both the channel and the programme allow time
                // shift.
                cellView.setPlayable(
                        channelInfo != null && channelInfo.liveTvPlayable && (
                                MovieEntity.isPlayingTVProgram(startTimestamp, endTimestamp)
                                        || (MovieEntity.isEndedTVProgram(endTimestamp) && MovieEntity.isStillStored(channelInfo, startTimestamp)
                                        && channelInfo.timeShiftEnabled && timeShiftEnabled)
                        )
                );
                cellView.setLiveTvPlayable(channelInfo != null && channelInfo.liveTvPlayable);
                cellView.setStartOverEnabled(channelInfo != null && channelInfo.startOverTvEnabled);
                cellView.setRecorded(recorded);
                cellView.setTimeStart(startTimestamp);
                cellView.setTimeEnd(endTimestamp);
                CellCoord cc = new CellCoord();
                cc.channelIndex = channelIndex;
                // Stored one lower than the index; the click handler adds the one back.
                cc.position = programIndex-1;
                if (channelInfo != null && channelInfo.trailerChannel) {
                    cc.trailerChannel = true;
                    cc.channelKey = channelKey;
                    view.setTag(cc);
                    // umoznit pristup k trailer programu
                    cellView.setFocusable(true);
                    cellView.setClickable(true);
                } else {
                    cc.trailerChannel = false;
                    view.setTag(cc);
                    // disable clicking on items without detail
                    cellView.setFocusable(epgId > 0);
                    cellView.setClickable(epgId > 0);
                }
            } else {
                // zobrazeni informace ze tato doba nema zadny porad
                cellView.setName(context.getString(R.string.tv_no_program_title));
                view.setTag(null);
            }
        }

        /**
         * Landscape example with the day start at midnight: a programme from 06:00 to 06:20 gives
         * x = 30*21600/3600 = 180, end 190, width 10.
         */
        @Override public CellInfo getCellInfo(int x, int y) {
            CellInfo i = new CellInfo(x, y);
            if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
                ArrayList<MovieEntity> entities = channelsPrograms.getRow(y);
                if(entities != null && x < entities.size()){
                    MovieEntity me = entities.get(x);
                    long startInSeconds = me.startTimestamp/1000 -mDayStartTimeInS;
                    long endInSeconds = me.endTimestamp/1000 -mDayStartTimeInS;
                    int epgId = me.epgId;
                    long startTimestamp = me.startTimestamp;
                    i.epgId = epgId;
                    i.x = (int) ((HOUR_WIDTH * startInSeconds)/3600f);
                    int end = (int) ((HOUR_WIDTH * endInSeconds)/3600f);
                    i.width = Math.max(1, end-i.x);// sirka min 1px, aby programy s dobou trvani min 1sec byly videt a nepadl v rastru !!
                    i.y = y;
                    i.startTimestamp = startTimestamp;
                } else {
                    // A missing row or index yields null, which callers such as handleMessage
                    // check for.
                    i = null;
                }
            } else {
                // Portrait loads the row first if needed; the landscape branch uses the row only
                // if it is already cached.
                getProgramCountsForChannel(x);
                ArrayList<MovieEntity> entities = channelsPrograms.getRow(x);
                if(entities != null && y < entities.size()) {
                    MovieEntity me = entities.get(y);
                    long startInSeconds = me.startTimestamp/1000 -mDayStartTimeInS;
                    long endInSeconds = me.endTimestamp/1000 -mDayStartTimeInS;
                    int epgId = me.epgId;
                    long startTimestamp = me.startTimestamp;
                    i.epgId = epgId;
                    i.y = (int) ((HOUR_WIDTH * startInSeconds)/3600f);
                    int end = (int) ((HOUR_WIDTH * endInSeconds)/3600f);
                    i.height = Math.max(1, end-i.y);// sirka min 1px, aby programy s dobou trvani min 1sec byly videt a nepadl v rastru !!
                    i.x = x;
                    i.startTimestamp = startTimestamp;
                } else {
                    i = null;
                }
            }
            return i;
        }

        @Override public int getRowsCount(int column) {
            // Every column holds one row per channel in the cursor.
            return getChannelsCount();
        }

        @Override public int getColumnsCount(int row) {
            int columnsCount = 0;
            // Rows below -1 have no columns; row -1 goes to getProgramCountsForChannel, which
            // returns 720 for negative rows.
            if (row < -1) {
                columnsCount = 0;
            } else {
                // An IllegalStateException from the database while counting is swallowed and
                // counts as zero programmes.
                try {
                    columnsCount = getProgramCountsForChannel(row);
                } catch (IllegalStateException e) {
                    // ignore (we're in ending state)
                    DebugLog.i("TVFragment.getColumnsCount() - DB connection was already closed, application is in ending state.");
                }
            }
            return columnsCount;
        }

        public int getChannelsCount() {
            return mChannels.getCount();
        }

        /**
         * Returns the cached row size, loading the row on first request; the cursor is moved to
         * the row first because loadChannelPrograms reads the current cursor row.
         */
        public int getProgramCountsForChannel(int row) {

            int c = 0;
            if (channelsPrograms == null) {
                return c;
            } else if (row < 0) {
                return 720;
            }
            if (channelsPrograms.getRow(row) == null) {
                if (!mChannels.isClosed() && mChannels.moveToPosition(row)) {
                    loadChannelPrograms(row);
                } else {
                    return 0;
                }
            }
            if (channelsPrograms.getRow(row) != null) {
                c = channelsPrograms.getRow(row).size();
            }
            // Empty rows are removed from the cache, so the next call queries the database again.
            if (c <= 0) {
                channelsPrograms.clearRow(row);
                c = 0;
            }
            return c;
        }

        /**
         * Expects the channel cursor to sit on the given row, as getProgramCountsForChannel
         * arranges.
         */
        private void loadChannelPrograms(int row) {
            boolean isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;
            // Same lock rule as bindHeaderView: a parental channel counts as hidden only while the
            // lock is locked.
            boolean isChannelHidden = mChannels.getInt(mChannelParentalIndex) == 1 && SL.get(mContext, AppSettingsService.class).isParentalLockLocked();
            String channelKey = mChannels.getString(mChannelKeyIndex);
            Channel channel = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
            // nacitani programu s detaily pro zobrazeni ve vertikalnim zobrazeni EPG
            ArrayList<MovieEntity> programRow;
            if(channel != null && channel.trailerChannel){
                programRow = mDb.getProgramsListForChannel(mDate, channelKey, isChannelHidden, isPortrait, true, mDayStartTime);
            } else {
                programRow = mDb.getProgramsListForChannel(mDate, channelKey, isChannelHidden, isPortrait, true, mDayStartTime);
            }
            channelsPrograms.addRow(row, programRow);
            // When the reloaded row is the channel in the open detail, its MovieAdapter gets the
            // new row with gaps removed, the same filter as the cell click.
            if(row == sDetailChannelIndex && DetailFragment.getAdapter() != null && DetailFragment.getAdapter() instanceof MovieAdapter){
                MovieAdapter adapter = (MovieAdapter) DetailFragment.getAdapter();
                List<MovieEntity> entities = new ArrayList<MovieEntity>(channelsPrograms.getRow(row));
                for (Iterator<MovieEntity> iterator = entities.iterator(); iterator.hasNext(); ) {
                    MovieEntity me = iterator.next();
                    if(me.epgId < 0) iterator.remove();
                }
                adapter.setData(entities);
            }

            // Logs the first programme's start time of the new row, or just the row index when it
            // is empty.
            if(channelsPrograms.getRow(row) != null && channelsPrograms.getRow(row).size() > 0){
                MovieEntity me = channelsPrograms.getRow(row).get(0);
                long start = me.startTimestamp;
                Time startTime = new Time();
                startTime.set(start);
                DebugLog.v("MyGridAdapter.getCellInfo() - added new row " + row+", startTime: " + startTime.format3339(false)+",count: " + channelsPrograms.getRow(row).size());
            }   else {
                DebugLog.v("MyGridAdapter.getCellInfo() - added new row " + row);
            }
        }

        @Override public void notifyDataSetChanged() {
            DebugLog.d("MyGridAdapter.notifyDataSetChanged()");
            super.notifyDataSetChanged();
        }

        public void updateDataInDB() {
            // mContext must be a ProjectBaseActivity for this cast; without a service or an open
            // cursor no update is requested.
            ProjectBaseActivity activity = (ProjectBaseActivity) mContext;
            if (activity == null
                    || activity.getService() == null
                    || mChannels == null
                    || mChannels.isClosed()) {
                return;
            }
            // Moving to -1 lets moveToNext start at the first row; the cursor is left past the
            // end, and other readers move it again before reading.
            mChannels.moveToPosition(-1);
            String[] channelsKeys = new String[mChannels.getCount()];
            for (int i = 0; mChannels.moveToNext(); i++) {
                channelsKeys[i] = mChannels.getString(mChannelKeyIndex);
            }
            activity.getService().updateEPGs(mDayStartTime, channelsKeys);

        }

        /**
         * A grid reset drops all cached rows so they reload for the current date and records the
         * day start at that moment.
         */
        @Override public void gridResetCallback() {
            super.gridResetCallback();
            closeAllRows();
            mLastDisplayedDayStartTime = mDayStartTime.toMillis(true);
        }

        @Override public int getOrientation() {
            return mOrientation;
        }

        private void closeAllRows() {
            // Replacing the container discards every cached row at once; rows reload lazily on the
            // next count request.
            channelsPrograms = new ChannelsPrograms();
        }
    }

    /**
     * Called from outside to set the view whose status is rerun on the next press or update
     * message.
     */
    public static void setLastPressedView(ProgramItem s) {
        lastPressedItem = s;
    }

    /**
     * Entity picked elsewhere; handleMessage reads it to move the pressed highlight and scroll to
     * that programme.
     */
    public static MovieEntity mEntity = null;

    public static void setLastPressedMovieEntity(MovieEntity me) {
        mEntity = me;
    }

    public static Integer getLastPressedEpgId() {
        return lastPressedEpgId;
    }

    @Override public boolean handleMessage(Message message) {
        // Returns false for every message; the sort messages and any message while detached are
        // ignored.
        if (!isAdded() || R.id.msg_handler_call_tv_sort_by_name == message.what || R.id.msg_handler_call_tv_sort_by_channel_num == message.what) {
            return false;
        } else if (R.id.msg_handler_call_refresh == message.what) {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_favorite_channels_groups, null, this);
        } else if (R.id.msg_handler_call_tv_update_item_position_and_list == message.what) {
            // Works only when an entity has been set; the pressed id is switched to it and the old
            // pressed view refreshed.
            if (isAdded() && mEntity != null) {
                lastPressedEpgId = mEntity.epgId;
                lastPressedItem.mUpdateStatus.run();
                // Among the cells currently rendered, only the first one showing the same
                // programme has its status rerun.
                SparseArray<ScrollGridAdapter.CellInfo> cellInfoList = grid.getRenderedViews();
                for (int i = 0; i < cellInfoList.size(); i++) {
                    if (cellInfoList.valueAt(i) == null || cellInfoList.valueAt(i).epgId != mEntity.epgId)
                        continue;
                    if (cellInfoList.valueAt(i).viewReference != null) {
                        ProgramItem pi = (ProgramItem) cellInfoList.valueAt(i).viewReference;
                        pi.mUpdateStatus.run();
                    }
                    break;
                }
                // posunuti scroll baru na defaultni pozici s vybranym programem
                if (mAdapter != null) {
                    // Searches the remembered channel row for the programme to bring into view.
                    for (int i = 0; i < mAdapter.getColumnsCount(channelPosition); i++) {
                        ScrollGridAdapter.CellInfo ci;
                        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ci = mAdapter.getCellInfo(i, channelPosition);
                        } else {
                            ci = mAdapter.getCellInfo(channelPosition, i);
                        }
                        if (ci != null && ci.epgId == lastPressedEpgId) {
                            if (ci.startTimestamp > 0) {
                                // Phones aim 25 minutes after the start, tablets 55; a phone
                                // programme at 20:00 targets 20:25, and scrollToTime then
                                // subtracts 90 minutes before converting.
                                long sTimestamp = ci.startTimestamp + 25 * 60 * 1000;
                                if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                                    sTimestamp = ci.startTimestamp + 55 * 60 * 1000;
                                }
                                final long startTimestamp = sTimestamp;

                                grid.postDelayed(new Runnable() {

                                    @Override public void run() {
                                        scrollToTime(startTimestamp, true);
                                    }
                                }, 200);
                            }
                            break;
                        }
                    }
                }
            }
        }

        return false;
    }

    private void scrollToTime(long timeInMillis, boolean smooth) {
        EpgGridAdapter adapter = mAdapter;
        int timeOffset;
        // Lead time before the target: two hours on tablets, 90 minutes on phones.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            timeOffset = -2 * 60 * 60 * 1000;
        } else {
            timeOffset = -1 * 90 * 60 * 1000;
        }
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Phone example with raster size 10 and a target of 10:00: 8:30 after the day start is
            // 30600 s, plus 3600 is 34200, times 300/3600 gives 2850; a target at midnight gives
            // -150, clamped to 0.
            int scrollX = adapter.getScrollForTime(grid.getRastrWidth(), timeOffset + timeInMillis);
            scrollX = Math.max(0, scrollX);
            // scroll grid to force header repaint
            grid.scrollTo(grid.getScrollX() + 1, grid.getScrollY() + 1, false);
            grid.scrollTo(scrollX, grid.getScrollY(), smooth);
        } else {
            int scrollY = adapter.getScrollForTime(grid.getRastrHeight(), timeOffset + timeInMillis);
            scrollY = Math.max(0, scrollY);
            grid.scrollTo(grid.getScrollX() + 1, grid.getScrollY() + 1, false);
            grid.scrollTo(grid.getScrollX(), scrollY, smooth);
        }
    }

    private void scrollToCurrentTab() {
        // The selected tab is placed a quarter of its width from the left edge; a tab at 600 with
        // width 200 scrolls the strip to 550.
        int positionToToday = mDayTabs.getCurrentTabView().getLeft();
        int offsetToLeft = mDayTabs.getCurrentTabView().getWidth() / 4;
        tabScrollView.scrollTo(positionToToday - offsetToLeft, tabScrollView.getScrollY());
    }

    @Override public void onOffline() {
        if (isAdded()) {
            // Shows the network notice while attached; refresh hides it.
            getView().findViewById(R.id.network_message).setVisibility(View.VISIBLE);
        }
    }

    @Override public void onLoaderReset(Loader<Object> loader) {
        if (isAdded()) {
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        GlobalHandlerService gl = SL.get(getSherlockActivity(), GlobalHandlerService.class);
        // These registrations must match the removals in onDetach, or the global handler keeps
        // calling a detached fragment.
        gl.addListener(R.id.PREF_LAST_FAVORITE_CHANNELS_ID, this);
        gl.addListener(R.id.msg_handler_call_refresh, this);
        gl.addListener(R.id.msg_handler_call_tv_sort_by_name, this);
        gl.addListener(R.id.msg_handler_call_tv_sort_by_channel_num, this);
        gl.addListener(R.id.msg_handler_call_tv_update_item_position_and_list, this);
    }

    @Override public void onDetach() {
        GlobalHandlerService gl = SL.get(getSherlockActivity(), GlobalHandlerService.class);
        gl.removeListener(R.id.PREF_LAST_FAVORITE_CHANNELS_ID, this);
        gl.removeListener(R.id.msg_handler_call_refresh, this);
        gl.removeListener(R.id.msg_handler_call_tv_sort_by_name, this);
        gl.removeListener(R.id.msg_handler_call_tv_sort_by_channel_num, this);
        gl.removeListener(R.id.msg_handler_call_tv_update_item_position_and_list, this);
        super.onDetach();
    }

    @Override public void refresh() {
        if (isAdded()) {
            View nwError = getView().findViewById(R.id.network_message);
            nwError.setVisibility(View.GONE);
        }

        // offset is negative, so the remembered time lies one hour (tablets) or 30 minutes
        // (phones) after the current scroll time, the same rule as onSaveInstanceState.
        int offset = UIUtils.isTabletAndHasHoneycomb(getActivity()) ? -1 * 60 * 60 * 1000 : -1 * 30 * 60 * 1000;
        mSelectedTime = getCurrentScrollTime() - offset;
        // Reloading the shown group restarts the channel loader, and onLoadFinished then scrolls
        // to mSelectedTime.
        displayProgramsGroup(mFavSelect.getSelectedItemPosition());
    }

    private void setupFavoriteChannelsGroups() {
        Set<String> favoritesGroups = mFavoriteChannelsGroup.keySet();
        mFavoriteChannelsGroupIndex = new SparseArray<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.add(getActivity().getString(R.string.favorite_tv_group_all));
        for (String favorite : favoritesGroups) {
            adapter.add(favorite);
        }

        String lastUsedFavGroupName = SL.get(getActivity(), AppSettingsService.class).getLastFavoriteChannelsGroupName();
        int i = 0;
        int selectedItem = 0;
        // Groups are numbered from 1 in key order; with groups Sport and News and News used last,
        // the index holds 1 Sport and 2 News and the selection is 2, or 0 when no name matches.
        for (String groupName : favoritesGroups) {
            mFavoriteChannelsGroupIndex.put(++i, groupName);
            if (groupName.equals(lastUsedFavGroupName)) {
                selectedItem = i;
            }
        }
        // The channel load starts before the spinner gets its adapter, so the remembered group
        // loads even if no selection event fires.
        this.displayProgramsGroup(selectedItem);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFavSelect.setAdapter(adapter);
        mFavSelect.setSelection(selectedItem);
        // The listener goes on after setSelection; each selection reloads the group and on
        // MainActivity closes the detail pane.
        AdapterView.OnItemSelectedListener favListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FlurryHelper.logEvent("tv-favorites-changed");

                displayProgramsGroup(position);
                if (getSherlockActivity().getClass().equals(MainActivity.class)) {
                    ((MainActivity) getSherlockActivity()).closeDetailFragment(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        mFavSelect.setOnItemSelectedListener(favListener);
    }

    private void displayProgramsGroup(int position) {
        Bundle args = new Bundle();
        String groupName = null;
        // Position 0 sends no channel list, so the loader returns every IPTV channel and the
        // remembered group name is stored as null.
        if (position != 0) {
            groupName = mFavoriteChannelsGroupIndex.get(position);
            String[] channels = mFavoriteChannelsGroup.get(groupName).toArray(new String[]{""});
            args.putStringArray(PARAM_CHANNELS, channels);
            // When the horizontal scroll exceeds 10, an animated 1000 ms scroll keeps x and moves
            // y to 0; portrait does the mirror image.
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (grid.getScrollX() > 10) {
                    grid.scrollTo(grid.getScrollX(), 0, true, 1000);
                }
            } else {
                if (grid.getScrollY() > 10) {
                    grid.scrollTo(0, grid.getScrollY(), true, 1000);
                }
            }
        }
        FragmentActivity activity = getActivity();
        // Skipped when the fragment has no activity, so neither the group name nor the loader
        // changes.
        if (activity != null) {
            SL.get(getActivity(), AppSettingsService.class).setLastFavoriteChannelsGroupName(groupName);
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_channels_subscribed, args, this);
        }

    }

}
