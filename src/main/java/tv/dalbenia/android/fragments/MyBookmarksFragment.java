/*
 * Lists the user's bookmarked movies, loaded through ContentLoadersForMovies under
 * R.id.loader_bookmark_tab into mData, which the MovieSimpleAdapter displays. Between loads,
 * GlobalHandlerService messages also change mData in place: they add or remove a bookmark or ask
 * for a reload. The listeners for these messages are registered in onAttach and removed in
 * onDetach. Tapping a row opens a detail view over a copy of mData with locked-channel entries
 * filtered out, unless the parental lock blocks it. The list's first visible position is kept
 * across reloads and saved state.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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

/**
 * A list fragment representing a list of Items.
 */
public class MyBookmarksFragment extends SherlockListFragment implements Handler.Callback, IRefreshable,
        LoaderGroupCallback<List<MovieEntity>> {
    private MovieSimpleAdapter mAdapter;
    /**
     * Kept as one instance and changed in place, with each change followed by notifyDataSetChanged
     * on the adapter.
     */
    private List<MovieEntity> mData;
    private ContentLoadersForMovies mContentLoader;
    private boolean mAlreadyLoaded;
    /**
     * First visible row to restore; it is read from saved state in onCreateView and read again
     * from the list before each later reload.
     */
    private int scrollPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }
        ViewGroup vf = (ViewGroup) inflater.inflate(R.layout.bookmarks_fragment, container, false);
        vf.addView(list);
        return vf;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Kept when the view is recreated for the same instance, so earlier data survives.
        if (mData == null) {
            mData = new ArrayList<MovieEntity>();
        }

        if (getActivity() instanceof PhoneDetailActivity) {
            PhoneDetailActivity pda = (PhoneDetailActivity) getActivity();
            pda.getSupportActionBar().setTitle(R.string.title_mybookmarks);
            setHasOptionsMenu(true);
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSettingsService prefs = SL.get(getSherlockActivity(), AppSettingsService.class);
                MovieEntity m = (MovieEntity) getListAdapter().getItem(position);
                // A locked-channel entry under an engaged parental lock starts the unlock flow
                // instead of opening details.
                if (m.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                    ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                    return;
                } else {
                    // The detail view gets a filtered copy whose indexes can differ from the
                    // list's, so the tapped movie is located by indexOf in that copy; the value 8
                    // is the same one later passed to closeDetailFragment.
                    List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
                    ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
                    MovieSimpleAdapter ma = new MovieSimpleAdapter(getActivity(), data,
                            MovieSimpleListView.DISPLAY_MODE_UNIVERSAL, false, false, true, true);
                    ((ProjectBaseActivity) getActivity()).openDetailFragment(ma, data.indexOf(m),
                            Integer.valueOf(8));
                    FlurryHelper.logEvent("my_bookmarks-entity-tapped");
                }
            }
        });
        setEmptyText(getResources().getString(R.string.no_favorites));


        GlobalHandlerService service = SL.get(getActivity(), GlobalHandlerService.class);
        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
        Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(
                R.id.loader_bookmark_tab, null, mContentLoader);
        // Only a first creation forces a load; a restored fragment relies on the existing loader.
        if (savedInstanceState == null && !mAlreadyLoaded) {
            l.forceLoad();
            mAlreadyLoaded = true;
        }

        // Tapping the list_box view asks the global handler to open settings.
        getView().findViewById(R.id.list_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.flag_open_settings);
            }
        });

        // The offline banner starts visible when there is no connection; refresh hides it and
        // onOffline shows it again.
        if (!ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity()))
            getView().findViewById(R.id.included_no_connectivity).setVisibility(View.VISIBLE);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listening lasts from attach to detach, so messages can arrive while no view exists,
        // which is why handleMessage checks isAdded first.
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.addListener(R.id.flag_my_reminders_added, this);
        gh.addListener(R.id.flag_my_reminders_remover, this);
        gh.addListener(R.id.flag_reloadevents, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.removeListener(R.id.flag_my_reminders_added, this);
        gh.removeListener(R.id.flag_my_reminders_remover, this);
        gh.removeListener(R.id.flag_reloadevents, this);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Returning false reports the message as not handled.
        if (!isAdded()) {
            return false;
        }

        if ((msg.what == R.id.flag_my_reminders_added || msg.what == R.id.flag_my_reminders_remover)
                && mAdapter != null) {
            if (msg.what == R.id.flag_my_reminders_remover) {
                // An arg2 of 1 asks for a full reload instead of a local removal; the detail view
                // is closed either way.
                if (msg.arg2 == 1) {
                    getSherlockActivity().getSupportLoaderManager().restartLoader(
                            R.id.loader_bookmark_tab, null, mContentLoader);
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment(8);
                    return false;
                }
                // msg.obj is removed from mData by equality.
                mData.remove(msg.obj);
                ((ProjectBaseActivity) getActivity()).closeDetailFragment(8);
            }
            if (msg.what == R.id.flag_my_reminders_added) {
                // A new bookmark is appended and the list is re-sorted newest first by creation
                // time, so no reload is needed.
                if (msg.obj != null) {
                    mData.add((MovieEntity) msg.obj);
                    MovieCollectionsUtils.sortByCreatedTimestampDesc(mData);
                }
            }
            mAdapter.notifyDataSetChanged();
        }


        // A reload request refetches through refresh.
        if (msg.what == R.id.flag_reloadevents && getSherlockActivity() != null) {
            refresh();
        }

        return true;
    }

    @Override
    public void refresh() {
        FragmentActivity a = getActivity();
        if (a != null) {
            if (isAdded()) {
                getView().findViewById(R.id.included_no_connectivity).setVisibility(View.GONE);
            }
            // restartLoader replaces the loader, and forceLoad starts fetching immediately.
            a.getSupportLoaderManager().restartLoader(R.id.loader_bookmark_tab, null,
                    mContentLoader).forceLoad();
        }
    }

    @Override
    public void onOffline() {
        if (isAdded())
            getView().findViewById(R.id.included_no_connectivity).setVisibility(View.VISIBLE);
    }


    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {

        // Results that arrive after detach, and null results, are ignored.
        if (isAdded() && data != null) {
            if (loader.getId() == R.id.loader_bookmark_tab) {
                if (mData != null) {
                    mData.clear();
                }
                mData.addAll(data);
                // On the first result the adapter is created and the restored scrollPosition
                // applies; later results keep the user's place by reading the first visible row
                // before notifying.
                if (getListAdapter() == null) {
                    mAdapter = new MovieSimpleAdapter(getActivity(), mData,
                            MovieSimpleListView.DISPLAY_MODE_BOOKMARKS, true, false, true, true);
                    setListAdapter(mAdapter);
                } else {
                    scrollPosition = getListView().getFirstVisiblePosition();
                    mAdapter.notifyDataSetChanged();
                }
                // Scrolls the list so the remembered row is at the top.
                setSelection(scrollPosition);
            }
        }
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without a view the last known position is saved, so a second save before the view is
        // rebuilt still keeps it.
        outState.putInt("scrollPosition",
                getView() != null ? getListView().getFirstVisiblePosition() : scrollPosition);
        super.onSaveInstanceState(outState);
    }
}
