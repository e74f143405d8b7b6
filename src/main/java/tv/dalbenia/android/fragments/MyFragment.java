/*
 * Builds the "my" overview screen with five sections: purchased movies, recent history,
 * recordings, events and bookmarks. Each section has a clickable title, a content view and an
 * empty-state label. onViewCreated binds the views and click listeners, then starts one loader per
 * section through a shared ContentLoadersForMovies. That object reports each result to
 * onLoadGroupFinished by loader id, which fills the matching view and stores the list that the
 * click handlers later copy into a detail adapter. GlobalHandlerService messages, registered in
 * onAttach and removed in onDetach, reload single sections, and refresh() restarts every loader;
 * the recordings section is used only when the settings allow recording.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapter;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.adapter.MovieSimpleAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.view.MovieListEntityView;
import tv.dalbenia.android.view.MovieSimpleListView;

/**
 * Handler.Callback receives global messages, OnClickListener serves the five section titles,
 * IRefreshable lets outside code reload or mark offline, and LoaderGroupCallback receives loader
 * results.
 */
public class MyFragment extends SherlockFragment implements Handler.Callback, OnClickListener, IRefreshable, LoaderGroupCallback<List<MovieEntity>> {

    /**
     * Section headers; each one is wired to this fragment's onClick, which opens the full section
     * that matches the view id.
     */
    private TextView vTitleMyMovies;
    private TextView vTitleMyRecent;
    private TextView vTitleMyRecordings;
    private TextView vTitleMyEvents;
    private TextView vTitleMyBookmarks;

    /**
     * The movies, events and bookmarks views show a single entity, always the first of their list,
     * while the recent and recordings grids show every loaded item.
     */
    private MovieListEntityView vContentMyMovies;
    private TextView vContentMyMoviesEmpty;
    private GridView vContentMyRecent;
    private TextView vContentMyRecentEmpty;
    private GridView vContentMyRecordings;
    private TextView vContentMyRecordingsEmpty;
    private MovieSimpleListView vContentMyEvents;
    private TextView vContentMyEventsEmpty;
    private MovieSimpleListView vContentMyBookmarks;
    private TextView vContentMyBookmarksEmpty;

    /**
     * The latest loaded lists, null until a loader delivers a non-empty result. The content views
     * stay GONE until then, so their click handlers read these only after data has arrived. An
     * empty result later does not reset them.
     */
    private List<MovieEntity> myMoviesList = null;
    private List<MovieEntity> myRecentList = null;
    private List<MovieEntity> myRecordingsList = null;
    private List<MovieEntity> myEventsList = null;
    private List<MovieEntity> myBookmarksList = null;

    /**
     * Created in onViewCreated and passed as the callbacks for every loader id, so all results
     * return to onLoadGroupFinished.
     */
    private ContentLoadersForMovies mContentLoader;

    /**
     * Instance field, so it outlives a destroyed view but not a recreated fragment. A second
     * onViewCreated on the same instance therefore only reconnects to loaders instead of forcing
     * new fetches.
     */
    private boolean mAlreadyLoaded;

    /**
     * Item id of the recent-grid entry whose detail was last opened. It is -1 when the last detail
     * came from another section or after an offline retry, and it is used to reopen the same item
     * after a certificate refresh.
     */
    private long lastItemId = -1;

    /**
     * Set by the event_refresh_certificates message and consumed by the next non-empty history
     * result in onLoadGroupFinished.
     */
    private boolean refreshDetail = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_main, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Read once here to decide whether the recordings title, grid and loader are used at all.
        AppSettingsService settings = SL.get(getActivity(), AppSettingsService.class);

        vTitleMyMovies = (TextView) v.findViewById(R.id.vTitleMyMovies);
        vTitleMyRecent = (TextView) v.findViewById(R.id.vTitleMyRecent);
        vTitleMyRecordings = (TextView) v.findViewById(R.id.vTitleMyRecordings);
        vTitleMyEvents = (TextView) v.findViewById(R.id.vTitleMyEvents);
        vTitleMyBookmarks = (TextView) v.findViewById(R.id.vTitleMyBookmarks);

        // All five titles share this fragment's onClick, which tells them apart by view id.
        vTitleMyMovies.setOnClickListener(this);
        vTitleMyRecent.setOnClickListener(this);
        vTitleMyRecordings.setOnClickListener(this);
        vTitleMyEvents.setOnClickListener(this);
        vTitleMyBookmarks.setOnClickListener(this);

        // create items
        vContentMyMovies = (MovieListEntityView) v.findViewById(R.id.vContentMyMovies);
        vContentMyMoviesEmpty = (TextView) v.findViewById(R.id.vContentMyMoviesEmpty);
        // Every section starts with its content GONE and its empty label INVISIBLE, so nothing
        // shows until a loader result decides which of the two becomes visible.
        vContentMyMovies.setVisibility(View.GONE);
        vContentMyMoviesEmpty.setVisibility(View.INVISIBLE);
        vContentMyMovies.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view holds data.get(0) from onLoadGroupFinished, so indexOf yields 0 and the
                // detail opens on the first purchased movie, with the whole list available for
                // paging.
                MovieEntity m = vContentMyMovies.getData();
                MovieSimpleAdapter msa = new MovieSimpleAdapter(getActivity(), myMoviesList, MovieSimpleListView.DISPLAY_MODE_UNIVERSAL, false, false, false, true);
                ((MainActivity) getActivity()).openDetailFragment(msa, myMoviesList.indexOf(m), null);
                // Cleared so a later certificate refresh does not reopen a recent-grid item over
                // this detail.
                lastItemId = -1;
                flurryLogEntity("movies");
            }
        });
        vContentMyEvents = (MovieSimpleListView) v.findViewById(R.id.vContentMyEvents);
        vContentMyEventsEmpty = (TextView) v.findViewById(R.id.vContentMyEventsEmpty);
        vContentMyEvents.setVisibility(View.GONE);
        vContentMyEventsEmpty.setVisibility(View.INVISIBLE);
        vContentMyEvents.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MovieEntity m = vContentMyEvents.getData();
                AppSettingsService prefs = SL.get(getSherlockActivity(), AppSettingsService.class);
                // While the parental lock is on, tapping an entity from a locked channel starts
                // the unlock flow instead of opening a detail.
                if (m.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                    ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                } else {
                    // Works on a copy, so the ParentalControl filter below leaves myEventsList
                    // untouched. indexOf is taken in the filtered copy: if the filter drops an
                    // earlier entry A from [A, B], tapping B gives index 0 in [B].
                    List<MovieEntity> data = new ArrayList<>(myEventsList);
                    ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
                    MovieAdapter ma = new MovieAdapter(getSherlockActivity(), data);
                    ((MainActivity) getActivity()).openDetailFragment(ma, data.indexOf(m), 7);
                    lastItemId = -1;
                    flurryLogEntity("events");
                }
            }
        });
        vContentMyBookmarks = (MovieSimpleListView) v.findViewById(R.id.vContentMyBookmarks);
        vContentMyBookmarksEmpty = (TextView) v.findViewById(R.id.vContentMyBookmarksEmpty);
        vContentMyBookmarks.setVisibility(View.GONE);
        vContentMyBookmarksEmpty.setVisibility(View.INVISIBLE);
        vContentMyBookmarks.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MovieEntity m = vContentMyBookmarks.getData();
                AppSettingsService prefs = SL.get(getSherlockActivity(), AppSettingsService.class);
                if (m.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                    ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                } else {
                    List<MovieEntity> data = new ArrayList<>(myBookmarksList);
                    ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
                    MovieAdapter ma = new MovieAdapter(getSherlockActivity(), data);
                    ((MainActivity) getActivity()).openDetailFragment(ma, data.indexOf(m), 8);
                    lastItemId = -1;
                    flurryLogEntity("bookmarks");
                }
            }
        });
        vContentMyRecent = (GridView) v.findViewById(R.id.vContentMyRecent);
        // Both grids share mForbidScrollListenert, which swallows move events so the grid itself
        // never scrolls, while taps still reach the item click listener.
        vContentMyRecent.setOnTouchListener(mForbidScrollListenert);
        vContentMyRecentEmpty = (TextView) v.findViewById(R.id.vContentMyRecentEmpty);
        vContentMyRecent.setVisibility(View.GONE);
        vContentMyRecentEmpty.setVisibility(View.INVISIBLE);
        vContentMyRecent.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the list set in onLoadGroupFinished after
                // ParentalControl.filterEntitiesSimple ran on it.
                MovieEntity me = (MovieEntity) vContentMyRecent.getAdapter().getItem(position);
                AppSettingsService prefs = SL.get(getSherlockActivity(), AppSettingsService.class);
                if (me.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                    ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                } else {
                    // A copy of the adapter data is filtered again and wrapped in a new
                    // GridAdapter, so the detail pager never shares the grid's adapter.
                    List<MovieEntity> data = new ArrayList<>(((GridAdapter) vContentMyRecent.getAdapter()).getData());
                    ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
                    ((ProjectBaseActivity) getActivity()).openDetailFragment(new GridAdapter(getSherlockActivity(), data), data.indexOf(me), null);
                    // Stores the adapter's item id rather than the position, so
                    // GridAdapter.getPosition can find the same item after the history list
                    // reloads in a different order.
                    lastItemId = vContentMyRecent.getAdapter().getItemId(position);
                    flurryLogEntity("recent");
                }
            }
        });
        vContentMyRecordings = (GridView) v.findViewById(R.id.vContentMyRecordings);
        vContentMyRecordings.setOnTouchListener(mForbidScrollListenert);
        vContentMyRecordingsEmpty = (TextView) v.findViewById(R.id.vContentMyRecordingsEmpty);
        vContentMyRecordings.setVisibility(View.GONE);
        vContentMyRecordingsEmpty.setVisibility(View.INVISIBLE);
        // Without recording permission the title and grid are hidden and no item listener is set.
        // The recordings loader is also skipped below and in refresh and handleMessage.
        if (settings.isRecordingAllowed()) {
            vContentMyRecordings.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MovieEntity me = (MovieEntity) vContentMyRecordings.getAdapter().getItem(position);
                    AppSettingsService prefs = SL.get(getSherlockActivity(), AppSettingsService.class);
                    if (me.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                        ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                    } else {
                        // Unlike the recent grid, the detail list is built from myRecordingsList
                        // rather than from the grid adapter.
                        List<MovieEntity> data = new ArrayList<>(myRecordingsList);
                        ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
                        ((ProjectBaseActivity) getActivity()).openDetailFragment(new MovieAdapter(getSherlockActivity(), data), data.indexOf(me), 6);
                        lastItemId = -1;
                    }
                }
            });
        } else {
            vTitleMyRecordings.setVisibility(View.GONE);
            vContentMyRecordings.setVisibility(View.GONE);
        }

        // get content and refresh data
        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
        // The loaders are owned by the activity's LoaderManager, so they and their data outlive
        // this view.
        LoaderManager slm = getActivity().getSupportLoaderManager();
        // refresh all items just once
        if (savedInstanceState == null && !mAlreadyLoaded) {
            // initLoader reuses an existing loader with the same id, and forceLoad makes it fetch
            // at once. On the first creation every section fetches fresh data; otherwise, in the
            // else branch, initLoader alone reconnects and redelivers any data it already holds.
            mAlreadyLoaded = true;
            slm.initLoader(R.id.loader_purchased_movies, null, mContentLoader).forceLoad();
            slm.initLoader(R.id.loader_history_tab, null, mContentLoader).forceLoad();
            if (settings.isRecordingAllowed()) {
                slm.initLoader(R.id.loader_recording_list, null, mContentLoader).forceLoad();
            }
            // loader_bookmark_list feeds the events section and loader_bookmark_tab feeds the
            // bookmarks section, as onLoadGroupFinished maps them.
            slm.initLoader(R.id.loader_bookmark_list, null, mContentLoader).forceLoad();
            slm.initLoader(R.id.loader_bookmark_tab, null, mContentLoader).forceLoad();
        }
        // use cached items
        else {
            slm.initLoader(R.id.loader_purchased_movies, null, mContentLoader);
            slm.initLoader(R.id.loader_history_tab, null, mContentLoader);
            if (settings.isRecordingAllowed()) {
                slm.initLoader(R.id.loader_recording_list, null, mContentLoader);
            }
            slm.initLoader(R.id.loader_bookmark_list, null, mContentLoader);
            slm.initLoader(R.id.loader_bookmark_tab, null, mContentLoader);
        }

        // in-content retry button
        getView().findViewById(R.id.vOfflineRetry).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The retry does not reload directly; it posts handler_connection_back through
                // GlobalHandlerService after clearing the remembered recent item.
                lastItemId = -1;
                // send refresh all event
                SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_back);
            }
        });

        // check connectivity, if there is no connection at the moment, show in-content "no connection" container
        if (!ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity())) {
            // Only shown here and in onOffline; refresh() hides it again.
            getView().findViewById(R.id.vContentOffline).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs one "my_main-entity-tapped" event with a single "section" parameter; the movies,
     * events, bookmarks and recent click handlers call it, each with its own section name.
     */
    private void flurryLogEntity(String section) {
        Map<String, String> flurryparams = new HashMap<String, String>();
        flurryparams.put("section", section);
        FlurryHelper.logEvent("my_main-entity-tapped", flurryparams);
    }

    @Override
    public void refresh() {
        // hide offline
        if (isAdded()) {
            getView().findViewById(R.id.vContentOffline).setVisibility(View.GONE);
        }
        // restart loaders and refresh data
        LoaderManager slm = getActivity().getSupportLoaderManager();
        // restartLoader drops the previous loader and its data. forceLoad makes the new one fetch
        // at once. The recordings loader is restarted only when recording is allowed, as in
        // onViewCreated.
        slm.restartLoader(R.id.loader_purchased_movies, null, mContentLoader).forceLoad();
        slm.restartLoader(R.id.loader_history_tab, null, mContentLoader).forceLoad();
        AppSettingsService settings = SL.get(getActivity(), AppSettingsService.class);
        if (settings.isRecordingAllowed()) {
            slm.restartLoader(R.id.loader_recording_list, null, mContentLoader).forceLoad();
        }
        slm.restartLoader(R.id.loader_bookmark_list, null, mContentLoader).forceLoad();
        slm.restartLoader(R.id.loader_bookmark_tab, null, mContentLoader).forceLoad();
    }

    @Override
    public void onOffline() {
        // Shows the offline container only while the fragment is added and has a view to search.
        if (isAdded()) {
            getView().findViewById(R.id.vContentOffline).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {

        // Results that arrive while the fragment is not added, or that are null, are dropped and
        // leave the views as they were.
        if (isAdded()) {
            if (data != null) {
                // One fade-in animation is created per call; since each branch compares a
                // different loader id, only one section uses it.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                // my movies
                if (loader.getId() == R.id.loader_purchased_movies) {
                    if (data.size() > 0) {
                        // Only the first purchased movie is displayed; the full list is kept for
                        // the click handler.
                        vContentMyMovies.setData(data.get(0));
                        vContentMyMovies.startAnimation(anim);
                        vContentMyMovies.setVisibility(View.VISIBLE);
                        vContentMyMoviesEmpty.setVisibility(View.GONE);
                        myMoviesList = data;
                    } else {
                        // An empty result swaps in the empty label but leaves myMoviesList holding
                        // the previous data.
                        vContentMyMovies.setVisibility(View.GONE);
                        vContentMyMoviesEmpty.setVisibility(View.VISIBLE);
                    }
                }
                // my events
                if (loader.getId() == R.id.loader_bookmark_list) {
                    boolean isEmpty = true;
                    if (data.size() > 0) {
                        myEventsList = data;
                        // The loop returns after its first element, so it shows data.get(0) and
                        // clears isEmpty only when at least one element exists.
                        Iterator<MovieEntity> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            MovieEntity m = iterator.next();
                            vContentMyEvents.setMode(MovieSimpleListView.DISPLAY_MODE_EVENTS);
                            vContentMyEvents.setData(m);
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty) {
                        vContentMyEventsEmpty.setVisibility(View.VISIBLE);
                        vContentMyEvents.setVisibility(View.GONE);
                    } else {
                        vContentMyEventsEmpty.setVisibility(View.GONE);
                        vContentMyEvents.startAnimation(anim);
                        vContentMyEvents.setVisibility(View.VISIBLE);
                    }
                }
                // my recent
                if (loader.getId() == R.id.loader_history_tab) {
                    if (data.size() > 0) {
                        // The list goes through ParentalControl.filterEntitiesSimple before it is
                        // stored and backs the grid adapter.
                        ParentalControl.filterEntitiesSimple(getSherlockActivity(), data);
                        myRecentList = data;
                        vContentMyRecent.setAdapter(new GridAdapter(getActivity(), data));
                        vContentMyRecent.startAnimation(anim);
                        vContentMyRecent.setVisibility(View.VISIBLE);
                        // After a certificate refresh on a Honeycomb tablet, the detail of the
                        // last opened recent item is reopened at its new position, found through
                        // lastItemId, and only a non-negative position opens anything. The flag is
                        // then cleared, so only the first non-empty history result acts on it; an
                        // empty result leaves it set.
                        if (refreshDetail && getSherlockActivity() != null && UIUtils.isTabletAndHasHoneycomb(getSherlockActivity())) {
                            int position = ((GridAdapter) vContentMyRecent.getAdapter()).getPosition(lastItemId);
                            if (position >= 0) {
                            	((ProjectBaseActivity) getActivity()).openDetailFragment(vContentMyRecent.getAdapter(), position, null);
                            }
                            refreshDetail = false;
                        }
                        vContentMyRecentEmpty.setVisibility(View.GONE);
                    } else {
                        vContentMyRecent.setVisibility(View.GONE);
                        vContentMyRecentEmpty.setVisibility(View.VISIBLE);
                    }
                }
                // my recordings
                if (loader.getId() == R.id.loader_recording_list) {
                    if (data.size() > 0) {
                        // The same list object is stored, passed to the filter and given to the
                        // grid adapter.
                        myRecordingsList = data;
                        ParentalControl.filterEntitiesSimple(getSherlockActivity(), data);
                        vContentMyRecordings.setAdapter(new GridAdapter(getActivity(), data));
                        vContentMyRecordings.startAnimation(anim);
                        vContentMyRecordings.setVisibility(View.VISIBLE);
                        vContentMyRecordingsEmpty.setVisibility(View.GONE);
                    } else {
                        vContentMyRecordings.setVisibility(View.GONE);
                        vContentMyRecordingsEmpty.setVisibility(View.VISIBLE);
                    }
                }
                // my bookmarks
                if (loader.getId() == R.id.loader_bookmark_tab) {
                    boolean isEmpty = true;
                    if (data.size() > 0) {
                        myBookmarksList = data;
                        // The display mode is set before the data, as in the events branch.
                        vContentMyBookmarks.setMode(MovieSimpleListView.DISPLAY_MODE_BOOKMARKS);
                        vContentMyBookmarks.setData(data.get(0));
                        isEmpty = false;
                    }
                    if (isEmpty) {
                        vContentMyBookmarksEmpty.setVisibility(View.VISIBLE);
                        vContentMyBookmarks.setVisibility(View.GONE);
                    } else {
                        vContentMyBookmarksEmpty.setVisibility(View.GONE);
                        vContentMyBookmarks.startAnimation(anim);
                        vContentMyBookmarks.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Resets are ignored, so views and stored lists keep their last data.
     */
    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
        // do nothing
    }

    @Override
    public void onClick(View v) {

        // The click handling assumes the host is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();

        // switch tab
        Class<? extends Fragment> clazz = null;
        // Each title sets clazz and its "section" parameter; a view id matching no title leaves
        // clazz null and the parameters empty.
        Map<String, String> flurryParams = new HashMap<String, String>();
        if (v.getId() == R.id.vTitleMyMovies) {
            clazz = MyMoviesFragment.class;
            flurryParams.put("section", "movies");
        }
        if (v.getId() == R.id.vTitleMyRecent) {
            clazz = MyRecentFragment.class;
            flurryParams.put("section", "recent");
        }
        if (v.getId() == R.id.vTitleMyRecordings) {
            clazz = MyRecordingsFragment.class;
            flurryParams.put("section", "recordings");
        }
        if (v.getId() == R.id.vTitleMyEvents) {
            clazz = MyEventsFragment.class;
            flurryParams.put("section", "events");
        }
        if (v.getId() == R.id.vTitleMyBookmarks) {
            clazz = MyBookmarksFragment.class;
            flurryParams.put("section", "bookmarks");
        }

        // flurry log
        FlurryHelper.logEvent("my_main-section-tapped", flurryParams);

        // On a Honeycomb tablet the section replaces the current tab in place; on phones it opens
        // through PhoneDetailActivity.
        if (UIUtils.isTabletAndHasHoneycomb(activity)) {
            activity.switchTab(clazz, true);
        } else {
            // call standalone fragment
            PhoneDetailActivity.callEntityDetail(activity, clazz);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The lifecycle overrides below only add debug logging around the superclass calls.
        DebugLog.d("MyFragment.onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.d("MyFragment.onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.d("MyFragment.onDestroy()");
    }

    @Override
    public void onAttach(Activity activity) {
        // Registers for seven message ids through the activity argument; onDetach removes the same
        // seven. Because this spans attach to detach rather than the view's life, messages can
        // arrive while the view is destroyed.
        GlobalHandlerService gh = SL.get(activity, GlobalHandlerService.class);
        gh.addListener(R.id.flag_my_reminders_added, this);
        gh.addListener(R.id.flag_my_reminders_remover, this);
        gh.addListener(R.id.app_message_update_add_new_reminder, this);
        gh.addListener(R.id.app_message_update_remove_reminder, this);
        gh.addListener(R.id.app_message_update_record_item, this);
        gh.addListener(R.id.app_message_update_remove_record_item, this);
        gh.addListener(R.id.event_refresh_certificates, this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Removal happens before super.onDetach, while getActivity still returns the host.
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.removeListener(R.id.flag_my_reminders_added, this);
        gh.removeListener(R.id.flag_my_reminders_remover, this);
        gh.removeListener(R.id.app_message_update_add_new_reminder, this);
        gh.removeListener(R.id.app_message_update_remove_reminder, this);
        gh.removeListener(R.id.app_message_update_record_item, this);
        gh.removeListener(R.id.app_message_update_remove_record_item, this);
        gh.removeListener(R.id.event_refresh_certificates, this);
        super.onDetach();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Returns true for any message while an activity is present, including ids it does not
        // handle, and false when detached.
        boolean result = true;
        if (getActivity() != null) {
            LoaderManager slm = getActivity().getSupportLoaderManager();
            // refresh only bookmarks items
            if (msg.what == R.id.flag_my_reminders_added) {
                // Adding a bookmark reloads only the bookmarks section through the existing
                // loader.
                slm.initLoader(R.id.loader_bookmark_tab, null, mContentLoader).forceLoad();
                return result;
            }
            if (msg.what == R.id.flag_my_reminders_remover) {
                // A removed bookmark first closes the detail opened with value 8, then reloads
                // bookmarks.
                MainActivity.closeDetail(getSherlockActivity(), 8);
                slm.initLoader(R.id.loader_bookmark_tab, null, mContentLoader).forceLoad();
                return result;
            }
            // refresh only events items
            if (msg.what == R.id.app_message_update_add_new_reminder) {
                // Reminder changes for events reload only loader_bookmark_list, which feeds the
                // events section.
                slm.initLoader(R.id.loader_bookmark_list, null, mContentLoader).forceLoad();
                return result;
            }
            if (msg.what == R.id.app_message_update_remove_reminder) {
                MainActivity.closeDetail(getSherlockActivity(), 7);
                slm.initLoader(R.id.loader_bookmark_list, null, mContentLoader).forceLoad();
                return result;
            }
            // refresh only recordings items
            if (msg.what == R.id.app_message_update_record_item) {
                // A new recording reloads only the recordings grid.
                slm.initLoader(R.id.loader_recording_list, null, mContentLoader).forceLoad();
                return result;
            }
            if (msg.what == R.id.app_message_update_remove_record_item) {
                // Removing a recording closes both the recordings detail (6) and the events detail
                // (7), then reloads both of those sections.
                MainActivity.closeDetail(getSherlockActivity(), 6);
                slm.initLoader(R.id.loader_recording_list, null, mContentLoader).forceLoad();
                MainActivity.closeDetail(getSherlockActivity(), 7);
                slm.initLoader(R.id.loader_bookmark_list, null, mContentLoader).forceLoad();
                return result;
            }
            if (msg.what == R.id.event_refresh_certificates && getSherlockActivity() != null) {
                // Sets the flag before restarting loaders, so the next history result can reopen
                // the last recent detail. These restarts are not followed by forceLoad, unlike in
                // refresh(), and the events and bookmarks loaders restart only on Honeycomb
                // tablets.
                refreshDetail = true;
                slm.restartLoader(R.id.loader_history_tab, null, mContentLoader);
                slm.restartLoader(R.id.loader_purchased_movies, null, mContentLoader);
                if (SL.get(getActivity(), AppSettingsService.class).isRecordingAllowed()) {
                    slm.restartLoader(R.id.loader_recording_list, null, mContentLoader);
                }
                if (UIUtils.isTabletAndHasHoneycomb(getSherlockActivity())) {
                    slm.restartLoader(R.id.loader_bookmark_list, null, mContentLoader);
                    slm.restartLoader(R.id.loader_bookmark_tab, null, mContentLoader);
                }
            }
        } else {
            result = false;
        }
        return result;
        
    }
    
    /**
     * Returning true for ACTION_MOVE consumes drags, so the grid never scrolls. Every other action
     * returns false and falls through to the grid's own handling, which keeps taps and item clicks
     * working.
     */
    View.OnTouchListener mForbidScrollListenert = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
                return true;
            return false;
        }
    };
}
