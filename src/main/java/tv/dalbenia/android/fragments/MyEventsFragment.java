/*
 * Shows the user's bookmarked events as a list, loaded through a support loader with the id
 * loader_bookmark_list; results arrive in onLoadGroupFinished and are copied into mData, the list
 * that backs the adapter. While the fragment is attached it listens on the global handler for
 * record and reminder messages. Add messages append the entity and re-sort the list by start time,
 * and remove messages reload the whole list and close the detail view. Tapping a row either starts
 * the parental unlock flow or opens a detail view. The first visible row is kept across reloads
 * and saved state.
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
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieSimpleAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.util.MovieCollectionsUtils;
import tv.dalbenia.android.view.MovieSimpleListView;

public class MyEventsFragment extends SherlockListFragment implements Handler.Callback, IRefreshable, LoaderGroupCallback<List<MovieEntity>> {

    /**
     * Created on the first successful load and reused after that; handleMessage changes nothing
     * while it is still null.
     */
    private MovieSimpleAdapter mAdapter;

    /**
     * The same list instance the adapter holds, so loads clear and refill it instead of replacing
     * it.
     */
    private List<MovieEntity> mData;

    private ContentLoadersForMovies mContentLoader;

    /**
     * Kept while the instance lives on the back stack, so a recreated view does not force a second
     * load.
     */
    private boolean mAlreadyLoaded;

    /**
     * Index of the first visible row, read from saved state or captured before a reload, then
     * applied with setSelection once data arrives.
     */
    private int scrollPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default list view is wrapped in an inflated container that also holds the offline
        // notice and try-again views.
        View list = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }

        ViewGroup vf = (ViewGroup) inflater.inflate(2130903079, container, false);
        vf.addView(list);

        // Created only once, so a view rebuilt from the back stack keeps the rows already loaded.
        if (mData == null) mData = new ArrayList<MovieEntity>();


        return vf;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        setEmptyText(getResources().getString(R.string.no_events));

        if (getActivity() instanceof PhoneDetailActivity) {
            PhoneDetailActivity pda = ((PhoneDetailActivity) getActivity());
            pda.getSupportActionBar().setTitle(R.string.title_myevents);

            setHasOptionsMenu(true);
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSettingsService prefs = SL.get(getSherlockActivity(), AppSettingsService.class);

                MovieEntity m = (MovieEntity) getListAdapter().getItem(position);

                // A locked-channel row tapped while the lock is on starts the unlock flow instead
                // of opening details.
                if (m.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                    ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                }
                else {
                    // Works on a copy so that removing locked entries leaves the visible list
                    // alone. The index is taken in the filtered copy: if row 2 is tapped and row 0
                    // is locked, m sits at index 1.
                    List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
                    ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);

                    MovieSimpleAdapter ma = new MovieSimpleAdapter(getActivity(), data, MovieSimpleListView.DISPLAY_MODE_UNIVERSAL, false, false, false, true);
                    ((ProjectBaseActivity) getActivity()).openDetailFragment(ma, data.indexOf(m), Integer.valueOf(7));
                     FlurryHelper.logEvent("my_events-entity-tapped");
                }
            }
        });

        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
        // initLoader reuses an existing loader with this id, so its earlier results can be
        // delivered again.
        Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_bookmark_list, null, mContentLoader);
        // Loading is forced only on a fresh start, never when there is saved state or the data was
        // already loaded.
        if (savedInstanceState == null && !mAlreadyLoaded) { // in case we were restored from backstack, don't reload data
            l.forceLoad();
            mAlreadyLoaded = true;
        }

        getView().findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only posts the connection-back message; reloading is left to whoever handles it.
                SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_back);
            }
        });

        if (ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity()) == false) {
            getView().findViewById(R.id.offlineNotif).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same four ids are removed in onDetach; both lists must change together, or messages
        // keep arriving after detach.
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.addListener(R.id.app_message_update_record_item, this);
        gh.addListener(R.id.app_message_update_remove_record_item, this);
        gh.addListener(R.id.app_message_update_add_new_reminder, this);
        gh.addListener(R.id.app_message_update_remove_reminder, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.removeListener(R.id.app_message_update_record_item, this);
        gh.removeListener(R.id.app_message_update_remove_record_item, this);
        gh.removeListener(R.id.app_message_update_add_new_reminder, this);
        gh.removeListener(R.id.app_message_update_remove_reminder, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages are ignored while the fragment is not attached.
        if (getActivity() == null || !isAdded()) {
            return false;
        }

        if ((msg.what == R.id.app_message_update_record_item || msg.what == R.id.app_message_update_remove_record_item
                || msg.what == R.id.app_message_update_add_new_reminder || msg.what == R.id.app_message_update_remove_reminder)) {
            if (mAdapter != null) {
                // Removals reload everything from the loader instead of removing the item locally.
                if (msg.what == R.id.app_message_update_remove_record_item || msg.what == R.id.app_message_update_remove_reminder) {
                    refresh();
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment(7);
                }
                // Additions need a MovieEntity payload; the list is re-sorted so the new item
                // lands in start-time order.
                if ((msg.what == R.id.app_message_update_record_item || msg.what == R.id.app_message_update_add_new_reminder) && msg.obj != null) {
                    mData.add((MovieEntity) msg.obj);
                    MovieCollectionsUtils.sortByStartTimestamp(mData);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        // Returns true for any message once attached, matched or not.
        return true;
    }

    @Override
    public void refresh() {
        if (isAdded()) {
            // Hides the offline notice first; restartLoader drops the old loader's data before the
            // forced reload.
            getView().findViewById(R.id.offlineNotif).setVisibility(View.GONE);

            LoaderManager slm = getActivity().getSupportLoaderManager();
            Loader l = slm.restartLoader(R.id.loader_bookmark_list, null, mContentLoader);
            l.forceLoad();
        }
    }

    @Override
    public void onOffline() {
        if (isAdded()) {
            getView().findViewById(R.id.offlineNotif).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        if (isAdded()) {
            // Null results and results from other loader ids are ignored.
            if (data != null && loader.getId() == R.id.loader_bookmark_list) {
                if (mData != null) {
                    mData.clear();
                }
                mData.addAll(data);

                if (getListAdapter() == null) {
                    mAdapter = new MovieSimpleAdapter(getActivity(), mData, MovieSimpleListView.DISPLAY_MODE_EVENTS);
                    setListAdapter(mAdapter);
                } else {
                    // The position is captured before notifying, so setSelection puts the user
                    // back where they were. On the first load the saved value is used instead.
                    scrollPosition = getListView().getFirstVisiblePosition();
                    mAdapter.notifyDataSetChanged();
                }

                setSelection(scrollPosition);
            }
        }
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
        // nothing to do
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With no view, for example while on the back stack, the last stored position is saved
        // instead.
        outState.putInt("scrollPosition", getView() != null ? getListView().getFirstVisiblePosition() : scrollPosition);
        super.onSaveInstanceState(outState);
    }
}
