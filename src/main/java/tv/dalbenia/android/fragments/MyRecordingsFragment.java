/*
 * Shows the user's recordings in a grid filled by the loader with id loader_recording_list, plus
 * an optional panel with the remaining recording time. onViewCreated wires the views and starts
 * the loader. onLoadGroupFinished copies each filtered result into mData, the list the adapter
 * wraps, so the grid is refreshed in place rather than rebuilt. The refresh button and other
 * senders post global handler messages, which handleMessage turns into a forced reload. A tap
 * opens the detail view with a copy of mData that has locked-channel entries removed.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.MovieCollectionsUtils;

/**
 * Show all the recordings created by the user
 */
public class MyRecordingsFragment extends SherlockFragment implements Handler.Callback,
        IRefreshable, LoaderGroupCallback<List<MovieEntity>> {

    /**
     * Created on the first load result and wraps mData itself; while it is null, handleMessage
     * ignores every message.
     */
    private GridAdapter mAdapter;
    private GridView vGrid;
    private ContentLoadersForMovies mContentLoader;
    private TextView vEmptyText;
    private LinearLayout vRecoringsSpacePanel;
    private TextView vRecordingsSpaceLeft;
    private ProgressBar vRecordingsSpaceProgress;
    /**
     * Set after the first forced load, so a view recreated on the same instance without a saved
     * state does not force another load.
     */
    private boolean mAlreadyLoaded;
    private List<MovieEntity> mData;
    /**
     * First visible grid position, either read from the saved bundle or captured just before a
     * data refresh; it is reapplied after each load.
     */
    private int scrollPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.p_grid, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }

        // Each new view gets a fresh empty list; the adapter built on the next load result wraps
        // this list.
        mData = new ArrayList<MovieEntity>();

        // Inside PhoneDetailActivity the header text moves to the action bar title and the
        // in-layout header is hidden.
        if (getActivity() instanceof PhoneDetailActivity) {
            // set custom header
            TextView vHeader = (TextView) view.findViewById(R.id.vHeaderTextView);
            PhoneDetailActivity pda = (PhoneDetailActivity) getActivity();
            pda.getSupportActionBar().setTitle(vHeader.getText());
            vHeader.setVisibility(View.GONE);
            setHasOptionsMenu(true);
        }

        vGrid = (GridView) view.findViewById(R.id.vGrid);
        vEmptyText = (TextView) view.findViewById(R.id.vEmptyBlankText);
        vEmptyText.setVisibility(View.GONE);
        vRecordingsSpaceProgress = (ProgressBar) view.findViewById(R.id.vRecordingsSpaceProgress);
        vRecordingsSpaceLeft = (TextView) view.findViewById(R.id.vRecordingSpaceTextView);
        vRecoringsSpacePanel = (LinearLayout) view.findViewById(R.id.vRecoringsSpacePanel);
        vRecoringsSpacePanel.setVisibility(View.GONE);


        vGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MovieEntity m = (MovieEntity) vGrid.getAdapter().getItem(position);
                    // A locked entry starts the unlock flow instead of opening the detail view.
                    if (m.isFromLockedChannel()) { // if movie from locked channels, unlock first
                        ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                    } else {
                        // Filters a copy, so removing locked entries does not change the list the
                        // grid shows; the index of m is taken in the filtered copy so it matches
                        // the detail adapter. The 6 passed here is the same value handleMessage
                        // passes to closeDetailFragment.
                        List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
                        ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
                        ((ProjectBaseActivity) getActivity()).openDetailFragment(
                                new GridAdapter(getSherlockActivity(), data), data.indexOf(m), Integer.valueOf(6));
                        FlurryHelper.logEvent("my_recordings-entity-tapped");
                    }
            }
        });

        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
        // initLoader reuses an existing loader with this id, so a recreated view reconnects to it;
        // a forced load happens only on a fresh start.
        Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(
                R.id.loader_recording_list, null, mContentLoader);
        if (savedInstanceState == null && !mAlreadyLoaded) {
            l.forceLoad();
            mAlreadyLoaded = true;
        }
        getView().findViewById(R.id.vRefreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button reloads through the global handler, taking the same path in
                // handleMessage as the other senders.
                SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id
                        .message_append_my_recordings);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These registrations pair with the removals in onDetach.
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.addListener(R.id.message_append_my_recordings, this);
        gh.addListener(R.id.app_message_update_remove_record_item, this);
        gh.addListener(R.id.message_billings_changed, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.removeListener(R.id.message_append_my_recordings, this);
        gh.removeListener(R.id.app_message_update_remove_record_item, this);
        gh.removeListener(R.id.message_billings_changed, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false when the fragment is detached, so the message is not reported as handled.
        if (getActivity() == null || !isAdded()) {
            return false;
        }
        // Before the first result arrives, messages trigger no reload but still return true.
        if (null != mAdapter) {
            LoaderManager slm = getActivity().getSupportLoaderManager();
            if (msg.what == R.id.message_append_my_recordings || msg.what == R.id.app_message_update_remove_record_item
                    || msg.what == R.id.message_billings_changed) {

                // force refresh
                Loader<List<MovieEntity>> l = slm.initLoader(R.id.loader_recording_list, null, mContentLoader);
                l.forceLoad();

                // A removed recording closes the detail view opened with the same value 6.
                if (msg.what == R.id.app_message_update_remove_record_item) {
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment(6);
                }
                // Sorts the list currently shown; the forced load above later replaces its
                // contents.
                if (msg.what == R.id.message_append_my_recordings && msg.obj != null) {
                    MovieCollectionsUtils.sortByStartTimestamp(mData);
                }
                mAdapter.notifyDataSetChanged();

            }
        }
        return true;
    }

    @Override
    public void refresh() {
        // Hides the offline notice and forces the same loader to reload.
        if (getActivity() != null && isAdded()) {
            getView().findViewById(R.id.vOfflineMessageView).setVisibility(View.GONE);
            Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_recording_list, null, mContentLoader);
            if (l != null) {
                l.forceLoad();
            }
        }
    }

    @Override
    public void onOffline() {
        if (isAdded()) {
            getView().findViewById(R.id.vOfflineMessageView).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
        // DO nothing
    }

    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        // Results arriving after detach, and null results, are dropped; an empty list still
        // proceeds and shows the empty text.
        if (!isAdded() || data == null) {
            return;
        }
        if (loader.getId() == R.id.loader_recording_list) {
            // The loader's list is passed to the filter before it is copied into mData.
            ParentalControl.filterEntitiesSimple(getSherlockActivity(), data);
            // Clearing and refilling, rather than replacing, keeps the same list instance the
            // adapter wraps.
            if (mData != null) {
                mData.clear();
            }
            mData.addAll(data);
            if (vGrid.getAdapter() == null) {
                mAdapter = new GridAdapter(getActivity(), mData);
                vGrid.setAdapter(mAdapter);
            } else {
                // Captures the current scroll before notifying, so the posted setSelection returns
                // the grid to the same place.
                scrollPosition = vGrid.getFirstVisiblePosition();
                mAdapter.notifyDataSetChanged();
            }
            // Posting defers the selection until the grid has handled the new data.
            vGrid.post(new Runnable() {
                @Override
                public void run() {
                    vGrid.setSelection(scrollPosition);
                }
            });


            vEmptyText.setVisibility((mData.size() > 0) ? View.GONE : View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_recording_space_herader)) {
                MyRecordingStorageInfo si = SL.get(getActivity(), ServerApiService.class)
                        .getMyRecordingsStorageInfo();
                if (si != null) {
                    // The remaining time is divided by 60 into minutes; for example 17940 gives
                    // 299, which picks the highlighted drawable, while 18000 gives 300 and picks
                    // the normal one.
                    int minutes = si.recordingTimeRemaining / 60;
                    if (minutes < 300) {
                        vRecordingsSpaceProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_hilight));
                    } else {
                        vRecordingsSpaceProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_normal));
                    }
                    // The bar spans used plus remaining time; for example used 600 and remaining
                    // 1800 give max 2400 with progress 600, so the bar is a quarter full.
                    vRecordingsSpaceProgress.setMax(si.recordingTimeUsed + si.recordingTimeRemaining);
                    vRecordingsSpaceProgress.setProgress(si.recordingTimeUsed);

                    String r;
                    // More than 60 minutes is split into hours and minutes: 135 gives 2 hours and
                    // 15 minutes, and 120 gives 2 hours and 0 minutes. Exactly 60 stays a
                    // minutes-only text.
                    if (minutes > 60) {
                        int hours = minutes / 60;
                        minutes %= 60;
                        r = getResources().getQuantityString(R.plurals.q_time_hours_x, hours, hours) + " " + getString(R.string.and)
                                + " " + getResources().getQuantityString(R.plurals.q_time_minutes_x, minutes, minutes);
                    } else {
                        r = getResources().getQuantityString(R.plurals.q_time_minutes_x, minutes, minutes);
                    }
                    vRecordingsSpaceLeft.setText(r);
                    // Animates only when the panel first appears, not on every reload.
                    if (vRecoringsSpacePanel.getVisibility() != View.VISIBLE) {
                        vRecoringsSpacePanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.lay_down));
                        vRecoringsSpacePanel.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated as the initial scrollPosition.
        outState.putInt("scrollPosition", vGrid.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }
}
