/*
 * Shows the user's purchased movies in a list that ContentLoadersForMovies loads under the
 * loader_purchased_movies id and hands back through onLoadGroupFinished. The base list fragment's
 * list is nested inside a custom layout that also holds a header, an offline panel and a try-again
 * button, which posts handler_connection_back on the global handler. refresh and the
 * app_message_update_remove_all_recently_watched_items message both force a reload, and onOffline
 * shows the offline panel. The first visible row is kept in scrollPosition across reloads and
 * saved state, and is reapplied after each load.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;

public class MyMoviesFragment extends SherlockListFragment implements Handler.Callback, IRefreshable, LoaderGroupCallback<List<MovieEntity>> {

	private ContentLoadersForMovies mContentLoader;
	/**
	 * Refilled in place with each result.
	 */
	private List<MovieEntity> mData;

	private MovieAdapter mAdapter;

	/**
	 * Set after the first forced load; it lives on the fragment instance, so rebuilding only the
	 * view does not force another load.
	 */
	private boolean mAlreadyLoaded;

	/**
	 * Index of the first visible row, restored from saved state and reapplied with setSelection
	 * after each load.
	 */
	private int scrollPosition;

	/* -- onCreateView() */

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base fragment's own view (list plus empty text) goes into flContainer, so
		// setEmptyText and getListView still work on it.
		View list = super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt("scrollPosition");
		}
		ViewGroup vf = (ViewGroup) inflater.inflate(R.layout.fragment_my_movies, container, false);
		ViewGroup vContainer = (ViewGroup) vf.findViewById(R.id.flContainer);
		vContainer.addView(list);
		// Removed again in onDetach; matching messages arrive in handleMessage.
		SL.get(getSherlockActivity(), GlobalHandlerService.class).addListener(R.id.app_message_update_remove_all_recently_watched_items, this);
		mData = new ArrayList<MovieEntity>();

		return vf;
	}

	/* -- onViewCreated() */

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setHasOptionsMenu(true);
		// Inside PhoneDetailActivity the header text moves to the action bar title and the
		// in-layout header is hidden.
		if (getActivity() instanceof PhoneDetailActivity) {
			// set title
			RelativeLayout vHeader = (RelativeLayout) view.findViewById(R.id.ll_header);
			TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
			PhoneDetailActivity pda = (PhoneDetailActivity) getActivity();
			pda.getSupportActionBar().setTitle(txtHeader.getText());
			vHeader.setVisibility(View.GONE);
		}
		setEmptyText(getResources().getString(R.string.fragment_my_movies_empty_text));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ProjectBaseActivity) getActivity()).openDetailFragment(getListAdapter(), position, null);
				FlurryHelper.logEvent("my_movies-entity-tapped");
			}
		});

		// init loaders
		mContentLoader = new ContentLoadersForMovies(getActivity(), this);
		// initLoader reuses a loader kept by the activity's loader manager, so after a
		// configuration change the existing result is redelivered; forceLoad runs only for a fresh
		// fragment that has not loaded yet.
		Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_purchased_movies, null, mContentLoader);

		if (savedInstanceState == null && !mAlreadyLoaded) {
			l.forceLoad();
			mAlreadyLoaded = true;
		}

		getView().findViewById(R.id.btnTryAgain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_back);
			}
		});
		if (!ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity())) {
			getView().findViewById(R.id.llNoData).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void refresh() {
		// View reference will be null after onDestroyView(), will be initialized in onViewCreated
		if (isAdded() && getView() != null) {
			getView().findViewById(R.id.llNoData).setVisibility(View.GONE);
		}
		restartLoaders();
	}

	private void restartLoaders() {
		// restartLoader drops the previous loader under this id, and forceLoad starts the fetch at
		// once.
		getActivity().getSupportLoaderManager().restartLoader(R.id.loader_purchased_movies, null, mContentLoader).forceLoad();
	}

	@Override
	public void onOffline() {
		// View reference will be null after onDestroyView(), will be initialized in onViewCreated
		if (isAdded() && getView() != null) {
			getView().findViewById(R.id.llNoData).setVisibility(View.VISIBLE);
		}
	}

	/* -- LoaderCallbacks -- */

	@Override
	public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
		// View reference will be null after onDestroyView(), will be initialized in onViewCreated
		if (isAdded() && getView() != null && data != null) {
			mData.clear();
			mData.addAll(data);
			// The adapter is built once, on the first result; later results replace its data after
			// the current first visible row is captured, so setSelection keeps the user's place.
			if (getListAdapter() == null) {
				mAdapter = new MovieAdapter(getActivity(), data);
				setListAdapter(mAdapter);
			} else {
				scrollPosition = getListView().getFirstVisiblePosition();
				mAdapter.setData(data);
				mAdapter.notifyDataSetChanged();
			}

			setSelection(scrollPosition);
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
		// noop
	}

	/* -- onSaveInstanceState() -- */

	@Override public void onSaveInstanceState(Bundle outState) {
		// Once the view is gone getListView cannot be used, so the last recorded position is saved
		// instead.
		outState.putInt("scrollPosition", getView() != null ? getListView().getFirstVisiblePosition() : scrollPosition);
		super.onSaveInstanceState(outState);
	}

	@Override public void onAttach(Activity activity) { super.onAttach(activity); }

	@Override
	public void onDetach() {
		SL.get(getSherlockActivity(), GlobalHandlerService.class).removeListener(R.id.app_message_update_remove_all_recently_watched_items, this);
		super.onDetach();
	}

	@Override public boolean handleMessage(Message msg) {
		if (isAdded() && msg.what == R.id.app_message_update_remove_all_recently_watched_items) {
			// Reloads through the existing loader rather than restarting it.
			getSherlockActivity().getSupportLoaderManager().initLoader(R.id.loader_purchased_movies, null, mContentLoader).forceLoad();
		}
		return false;
	}
}
