/*
 * Shows one channel's TV listing for a chosen day as a scrolling list, with a day spinner,
 * previous/next buttons and a "now" button that jumps to the programme on air. Each load asks
 * ServerApiService to fetch the EPG for the channel and date, then onLoadFinished reads the
 * programmes back from DbService and binds them to a MovieAdapter. mSelectedDay is the shared
 * state: the spinner, the buttons and getDate all derive from it, and refresh forces the loader to
 * run again. A Handler redraws the list every 30 seconds and reloads once the programme on air has
 * ended. Global auth, password and favourite-channel messages also trigger reloads.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.List;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.VersionUtil;

/**
 * TV program tab fragment
 */
public class ProgramTvFragment extends SherlockFragment implements Handler.Callback,
        LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, IRefreshable {

    private Context mContext;
    private ListView mTvProgramList;
    private Spinner mDaySwitch;
    private TextView noPrograms;
    /**
     * End time of the programme found on air by checkEndTimeOfPrograms; handleMessage compares it
     * with the clock to decide whether to reload. If no entry is on air, the earlier value stays,
     * and the initial 0 is always in the past.
     */
    private long mSmallestEndTimestamp = 0L;
    private MovieAdapter mAdapter;
    private boolean mResumedAfterRotation;
    private Handler mHandler;
    /**
     * Day offset from today: 0 is today, negative values are history days, positive values are
     * future days. Spinner position is this plus the EPG history day count.
     */
    private int mSelectedDay = 0;
    /**
     * Milliseconds between list redraws (30 s) while the fragment receives msg_time_update_event.
     */
    private static int PROGRESS_UPDATE_INTERVAL = 30000;
    private ImageButton nextDayBtn;
    private ImageButton prevDayBtn;
    private TextView nowBtn;
    private String mChannelKey;
    /**
     * When true, the next finished load scrolls to the programme on air; when false, that load
     * skips the scroll and sets the flag back to true.
     */
    private boolean scrollToCurrent;

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // A restored instance skips the updateDataInDB call in onLoadFinished.
        mResumedAfterRotation = savedInstanceState != null;
        if (savedInstanceState == null) {
            mChannelKey = getActivity().getIntent().getExtras().getString("channelKey");
        } else {
            // Reads the same "channnelKey" spelling that onSaveInstanceState writes, so the two
            // keys must stay in step.
            mChannelKey = savedInstanceState.getString("channnelKey");
        }
        scrollToCurrent = true;
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (UIUtils.isTabletAndHasHoneycomb(mContext)) {
            v.setBackgroundColor(getResources().getColor(R.color.md__background_holo_alternate_item_dark));
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.md__background_holo_item_dark));
        }
        // Handler on the main thread, with this fragment as callback; onLoadFinished and
        // checkEndTimeOfPrograms queue their delayed messages through it.
        mHandler = new Handler(this);
        mTvProgramList = (ListView) v.findViewById(R.id.tvProgramList);
        mDaySwitch = (Spinner) v.findViewById(R.id.day_switch);
        noPrograms = (TextView) v.findViewById(R.id.no_programs);
        prevDayBtn = (ImageButton) v.findViewById(R.id.prev_day);
        nextDayBtn = (ImageButton) v.findViewById(R.id.next_day);
        nowBtn = (TextView) v.findViewById(R.id.now_btn);
        nowBtn.setOnClickListener(this);
        prevDayBtn.setOnClickListener(this);
        nextDayBtn.setOnClickListener(this);
        // The spinner is built and left disabled before the programme loader is restarted below;
        // onLoadFinished enables it once data is shown.
        setupDaySwitchSpinner(savedInstanceState);

        ((FragmentActivity) mContext).getSupportLoaderManager()
                .restartLoader(R.id.loader_channel_programs, null, this);
        mTvProgramList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail screen for the tapped row, passing the list's current adapter
                // and the row position.
                PhoneDetailActivity.callEntityDetail(mContext, mTvProgramList.getAdapter(), position, null);
            }
        });

        // Only on PhoneDetailActivity with a narrow split action bar is the title set: the channel
        // name with a leading space, or an empty title when the channel or its name is missing.
        if (getActivity() instanceof PhoneDetailActivity && getResources().getBoolean(R.bool.split_actionbar_is_narrow)) {
            ChannelInfoService channelInfoService = SL.get(getActivity(), ChannelInfoService.class);
            Channel channel = channelInfoService.getChannel(mChannelKey);
            final PhoneDetailActivity pda = (PhoneDetailActivity) getActivity();
            if (channel != null) {
                String channelName = channel.name;
                if (channelName != null) {
                    pda.getSupportActionBar().setTitle(" " + channelName);
                } else {
                    pda.getSupportActionBar().setTitle("");
                }
            } else {
                pda.getSupportActionBar().setTitle("");
            }
        }
        this.setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader (int, android.os.Bundle)
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only the channel-programmes id gets a loader; any other id yields null.
        if (id == R.id.loader_channel_programs) {
            return new AppAsyncTaskLoader<Object>(mContext) {
                @Override
                public Integer loadInBackgroundImpl() {
                    try {
                        // Fetches the EPG for the channel on the date from getDate, passing the
                        // force-check flag. The result is written elsewhere; onLoadFinished reads
                        // the list from the database, not from this return value.
                        SL.get(mContext, ServerApiService.class).loadEPGForChannel(mChannelKey, getDate(),
                                UpdateService.PROGRAM_UPDATE_FORCE_CHECK);
                        // Returns the day offset on success and null on ApiException.
                        // onLoadFinished ignores the value, so after a failure whatever the
                        // database already holds is still shown.
                        return mSelectedDay;
                    } catch (ApiException ex) {
                        DebugLog.e("ProgramTvFragment: Load data failed", ex);
                        return null;
                    }
                }
            };
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished (android.support.v4.content.Loader, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (loader.getId() == R.id.loader_channel_programs) {
            DbService database = SL.get(mContext, DbService.class);
            // Reads the day's programmes for the channel from the database, whether or not the
            // fetch succeeded.
            List<MovieEntity> entities = database.getProgramsListForChannel(getDate(), mChannelKey, false, false, false);
            checkEndTimeOfPrograms(entities);
            // An empty list shows the "no programs" text instead.
            noPrograms.setVisibility(entities.size() == 0 ? View.VISIBLE : View.GONE);
            // The adapter is created on the first load and swapped to new data afterwards, so the
            // list keeps the same adapter instance; scrollToCurrentProgram relies on that identity
            // check.
            if (mAdapter == null) {
                mAdapter = new MovieAdapter(mContext, entities, R.layout.prog_line);
                mTvProgramList.setAdapter(mAdapter);
            } else {
                mAdapter.setData(entities);
            }
            // Re-enables the spinner that setupDaySwitchSpinner left disabled.
            mDaySwitch.setEnabled(true);
            if (scrollToCurrent) {
                scrollToCurrentProgram();
            } else {
                scrollToCurrent = true;
            }
            // Runs only on the first load of an instance not restored from state. updateDataInDB
            // also clears scrollToCurrent, so the next load keeps the scroll position.
            if (!mResumedAfterRotation) {
                mResumedAfterRotation = true;
                updateDataInDB();
            }
        }

        // send event - used when we refresh listview
        mHandler.removeMessages(R.id.msg_time_update_event);
        // Replaces any pending redraw with one 30 s from now, starting the cycle that
        // handleMessage keeps going.
        mHandler.sendEmptyMessageDelayed(R.id.msg_time_update_event, PROGRESS_UPDATE_INTERVAL);
        // Posted so the redraw runs after the list has handled the new data in this pass.
        mTvProgramList.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android
     * .support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Scans for the first entry with start <= now < end and records its end time. Entries without
     * a start time are skipped. Example: entries 20:00–21:00 and 21:00–22:30 at 21:15 give the
     * 22:30 end time.
     */
    private void checkEndTimeOfPrograms(List<MovieEntity> entities) {
        long minimumTime = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (MovieEntity me : entities) {
            if (me.startTimestamp == null) {
                continue;
            }
            if (me.startTimestamp <= now && me.endTimestamp > now) {
                // first we will find the currently playing program
                mSmallestEndTimestamp = me.getEndTimeStamp();
                break;
            }
        }
        // send event - used when we refresh listview
        mHandler.removeMessages(R.id.msg_episode_done);
        // Queues one "episode done" check and drops any pending one. The nested min/max always
        // evaluates to 30000 ms, so the check comes 30 seconds later.
        mHandler.sendEmptyMessageDelayed(R.id.msg_episode_done, Math.max(Math.min(500 + minimumTime, 30000), 30000));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after the fragment is removed are left unhandled.
        if (!isAdded()) {
            return false;
        }
        if (msg.what == R.id.msg_time_update_event) {
            // Redraws the rows so time-dependent content is updated, then schedules the next
            // redraw 30 s later.
            mAdapter.notifyDataSetChanged();
            mHandler.removeMessages(R.id.msg_time_update_event);
            mHandler.sendEmptyMessageDelayed(R.id.msg_time_update_event, PROGRESS_UPDATE_INTERVAL);
        }
        if (msg.what == R.id.msg_episode_done) {
            // update data if the current program has already ended
            if (mSmallestEndTimestamp < System.currentTimeMillis()) {
                refresh();
            }
        }
        if (msg.what == R.id.msg_auth_token_reset || msg.what == R.id.msg_password_reset) {
            // After an auth token or password reset the list reloads without jumping to the
            // current programme.
            scrollToCurrent = false;
            ((FragmentActivity) mContext).getSupportLoaderManager().restartLoader(R.id.loader_channel_programs, null, this);
        }
        if (msg.what == R.id.msg_favourite_channel_update) {
            ((FragmentActivity) mContext).getSupportLoaderManager().restartLoader(R.id.loader_channel_programs, null, this);
        }

        return true;
    }

    @Override
    public void refresh() {
        // Bails out if the activity is gone or finishing, since the loader manager belongs to it.
        FragmentActivity activity = ((FragmentActivity) mContext);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {

            // Pending fragment transactions are run first so that isAdded reflects the latest
            // state before the loader is touched.
            activity.getSupportFragmentManager().executePendingTransactions();
            if (isAdded() && activity.getSupportFragmentManager() != null) {
                // forceLoad is used only when the loader already exists; refresh never creates it.
                // Any exception here is logged, not rethrown.
                if (activity.getSupportLoaderManager()
                        .getLoader(R.id.loader_channel_programs) != null) {
                    activity.getSupportLoaderManager()
                            .getLoader(R.id.loader_channel_programs).forceLoad();
                }
            }
        } catch (Exception e) {
            DebugLog.wtf("ProgramTvFragment.refresh() - failed", e);
        }
    }

    @Override
    public void onOffline() {
        // nothing to do here
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the last on-air end time and the channel key. Only the channel key is read back
        // in onCreate.
        outState.putLong("smallestEndTimestamp", mSmallestEndTimestamp);
        outState.putString("channnelKey", mChannelKey);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the spinner with one label per day, from minus the EPG history days to epg_days
     * inclusive. Example: 2 history days and epg_days 7 give 10 entries, with today at position 2.
     */
    private void setupDaySwitchSpinner(Bundle savedInstanceState) {
        Time dtime = new Time();
        dtime.setToNow();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item);
        AppSettingsService appSettings = SL.get(getActivity(), AppSettingsService.class); 

        for (int i = -appSettings.getEpgHistoryDays(); i < (getResources().getInteger(R.integer.epg_days) + 1); i++) {
            // The day is offset only long enough to format the label and is then restored, so
            // every pass starts from today.
            dtime.monthDay = dtime.monthDay + i;
            String dayInWeek = DateTimeUtil.getDayInWeekName(getActivity(), dtime);
            String date = DateTimeUtil.toLongDateWithoutYear(getActivity(), dtime);
            adapter.add(dayInWeek + ", " + date);
            dtime.monthDay = dtime.monthDay - i;
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Kept disabled until the first load finishes in onLoadFinished.
        mDaySwitch.setEnabled(false);
        mDaySwitch.setAdapter(adapter);
        // Maps the day offset to a spinner position; with 2 history days, offset 0 selects
        // position 2.
        mDaySwitch.setSelection(appSettings.getEpgHistoryDays() + mSelectedDay);
        mDaySwitch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppSettingsService appSettings = SL.get(getActivity(), AppSettingsService.class);
                // Converts the position back to a day offset, updates the arrow buttons and
                // reloads the list for that day.
                mSelectedDay = position - appSettings.getEpgHistoryDays();
                initButtons();
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        AppSettingsService appSettings = null;
        switch (v.getId()) {
        case R.id.prev_day:
            // The arrows change the offset and move the spinner to match, then reload. initButtons
            // hides an arrow at either end of the range.
            mSelectedDay--;
            appSettings = SL.get(getActivity(), AppSettingsService.class);
            mDaySwitch.setSelection(appSettings.getEpgHistoryDays() + mSelectedDay);
            refresh();
            break;
        case R.id.next_day:
            mSelectedDay++;
            appSettings = SL.get(getActivity(), AppSettingsService.class);
            mDaySwitch.setSelection(appSettings.getEpgHistoryDays() + mSelectedDay);
            refresh();
            break;
        case R.id.now_btn:
            // On today the list only scrolls. On any other day, selecting today's spinner position
            // triggers a reload, and onLoadFinished scrolls once the data arrives.
            if (mSelectedDay == 0) {
                scrollToCurrentProgram();
            } else {
                appSettings = SL.get(getActivity(), AppSettingsService.class);
                mDaySwitch.setSelection(appSettings.getEpgHistoryDays());
            }
            break;
        default:
            break;
        }
    }

    public void initButtons() {
        AppSettingsService appSettings = SL.get(getActivity(), AppSettingsService.class);
        // Previous is hidden at the earliest history day; next is hidden once the offset reaches
        // epg_days. Example: with 2 history days, offset -2 hides previous.
        prevDayBtn.setVisibility(mSelectedDay <= -appSettings.getEpgHistoryDays() ? View.INVISIBLE
                : View.VISIBLE);
        nextDayBtn.setVisibility(mSelectedDay < getResources().getInteger(R.integer.epg_days) ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * Returns false when nothing can be scrolled: no adapter, an empty list, or a list showing a
     * different adapter. Otherwise it returns true even when no programme is on air, and in that
     * case nothing scrolls.
     */
    public boolean scrollToCurrentProgram() {
        long currentTime = System.currentTimeMillis();
        if (mAdapter != null && mAdapter.getCount() != 0 && mTvProgramList.getAdapter().equals(mAdapter)) {
            int i = 0;
            for (i = 0; i < mAdapter.getCount(); i++) {
                MovieEntity programItem = (MovieEntity) mAdapter.getItem(i);
                // The first entry with start <= now < end is the target; entries without a start
                // time are skipped.
                if (programItem.startTimestamp != null && programItem.startTimestamp <= currentTime) {
                    if (programItem.endTimestamp > currentTime) {
                        break;
                    }
                }
            }
            if (i < mAdapter.getCount()) {
                final int targetPosition = i;
                // Posted so the scroll runs after the list has laid out its rows.
                mTvProgramList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (VersionUtil.hasHoneycomb()) {
                            // Scrolls the target to a tenth of the list height from the top. Once
                            // that scroll goes idle, the same scroll runs a second time and the
                            // listener removes itself, so the correction happens only once.
                            mTvProgramList.smoothScrollToPositionFromTop(targetPosition,
                                    mTvProgramList.getHeight() / 10);
                            mTvProgramList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    if (scrollState == SCROLL_STATE_IDLE) {
                                        mTvProgramList.setOnScrollListener(null);
                                        mTvProgramList.smoothScrollToPositionFromTop(targetPosition,
                                                mTvProgramList.getHeight() / 10);
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem,
                                        int visibleItemCount, int totalItemCount) {
                                }
                            });
                        } else {
                            int first = mTvProgramList.getFirstVisiblePosition();
                            int last = mTvProgramList.getLastVisiblePosition();
                            // Above the visible rows it scrolls directly to the target. Below, it
                            // aims past the target by the visible span minus 2 so the target lands
                            // near the top. Example: first 10, last 17, target 20 aims at 25.
                            if (targetPosition < first) {
                                mTvProgramList.smoothScrollToPosition(targetPosition);
                            } else {
                                mTvProgramList.smoothScrollToPosition(targetPosition + (last - first)
                                        - 2);
                            }
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the date for the selected offset. Before 03:00 it steps back one day, so at 01:30
     * with offset 0 it gives yesterday. normalize(true) folds an out-of-range day, such as the
     * 32nd, into the next month.
     */
    private Time getDate() {
        Time date = new Time();

        date.setToNow();
        date.monthDay = date.monthDay + mSelectedDay;
        if (date.hour < 3) { // before 3 o'clock the previous day's listing is used
            date.monthDay--;
        }
        date.normalize(true);

        return date;
    }

    @Override
    public void onAttach(Activity activity) {
        // Subscribes to the three global messages that handleMessage turns into reloads; onDetach
        // removes the same three.
        GlobalHandlerService globalHandler = SL.get(getActivity(), GlobalHandlerService.class);
        globalHandler.addListener(R.id.msg_auth_token_reset, this);
        globalHandler.addListener(R.id.msg_password_reset, this);
        globalHandler.addListener(R.id.msg_favourite_channel_update, this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        GlobalHandlerService globalHandler = SL.get(getActivity(), GlobalHandlerService.class);
        globalHandler.removeListener(R.id.msg_auth_token_reset, this);
        globalHandler.removeListener(R.id.msg_password_reset, this);
        globalHandler.removeListener(R.id.msg_favourite_channel_update, this);
        super.onDetach();
    }

    /**
     * Asks the activity's service to update the recorded flags in the programmes table when a
     * channel key is set. In every case it turns off the scroll for the next finished load.
     */
    public void updateDataInDB() {
        ProjectBaseActivity activity = (ProjectBaseActivity) mContext;
        if (activity != null && activity.getService() != null) {
            if (mChannelKey != null) {
                activity.getService().updateRecordedFlagsInProgramsTable(true);
            }
        }
        scrollToCurrent = false;
    }
}
