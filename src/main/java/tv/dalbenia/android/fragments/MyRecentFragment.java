/*
 * Shows recently watched items in a grid, loaded under the loader_history_tab id through
 * ContentLoadersForMovies and passed through parental control before display. A content type
 * filter (all, VOD, EPG, NPVR) appears as action bar list navigation on phones or as an inline
 * spinner otherwise, and choosing an entry restarts the loader with that type as its argument. The
 * trash menu item asks the activity's UpdateService to remove all recently watched items. When the
 * app_message_update_remove_all_recently_watched_items message arrives, refreshDetail is set and
 * the data reloads, and on a Honeycomb tablet the detail pane then reopens on the last tapped
 * item, found by its id. The grid's first visible position is kept across reloads and saved state.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.UpdateService;

public class MyRecentFragment extends SherlockFragment implements Handler.Callback, IRefreshable, LoaderGroupCallback<List<MovieEntity>> {

	private GridAdapter gridAdapter;
	private GridView vGrid;
	/**
	 * Backing list shared with gridAdapter; it is cleared and refilled in place, so the adapter
	 * sees new data after notifyDataSetChanged.
	 */
	private List<MovieEntity> mData;

	private int scrollPosition;

	/**
	 * Filter values, index-aligned with mContentDataTypesNames; index 0 means no filter.
	 */
	private List<String> mContentDataTypes;
	private List<String> mContentDataTypesNames;

	private ContentLoadersForMovies mContentLoader;

	private boolean mAlreadyLoaded;
	/**
	 * Id of the last grid item opened in detail, -1 until one is opened.
	 */
	private long lastItemId = -1;
	/**
	 * Set by handleMessage and cleared after the next history result, so only that load reopens
	 * the detail.
	 */
	private boolean refreshDetail = false;
	private TextView vTxtEmpty;

	/**
	 * Argument key under which applyFilter hands the chosen content type to the loader.
	 */
	private static final String KEY_CHANNEL_TYPE = "contentDataType";

	// ********************************************************************************************************************
	// * fragment life cycle
	// ********************************************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt("scrollPosition");
		}
		// build content type data
		mContentDataTypes = new ArrayList<String>();
		mContentDataTypesNames = new ArrayList<String>();
		mData = new ArrayList<MovieEntity>();
		// Runs once per fragment instance, so the filter lists are not filled again when the view
		// is recreated.
		fillContentData();
	}

	/**
	 * fill content type filter values and their display names
	 */
	private void fillContentData() {
		// Entries pair by index: all with names[0], VOD with names[1], EPG with names[3] and NPVR
		// with names[2], so the string array needs at least four items.
		String[] names = getResources().getStringArray(R.array.fragment_my_recently_watched_filter_channel_type_names);
		mContentDataTypes.add("all");
		mContentDataTypesNames.add(names[0]);
		mContentDataTypes.add(MovieEntity.TYPE_VOD);
		mContentDataTypesNames.add(names[1]);
		mContentDataTypes.add(MovieEntity.TYPE_EPG);
		mContentDataTypesNames.add(names[3]);
		mContentDataTypesNames.add(names[2]);
		mContentDataTypes.add(MovieEntity.TYPE_NPVR);
	}

	// ********************************************************************************************************************
	// * fragment initialization
	// ********************************************************************************************************************

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_recents, container, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// No menu is inflated here; the fragment only reveals a trash item that the host's menu
		// may hold, hence the null check, and only on screens at least 300dp wide.
		if (getResources().getInteger(R.integer.screen_dp_width) >= 300) {
			MenuItem itemTrash = menu.findItem(R.id.menu_trash);
			if (itemTrash != null) {
				itemTrash.setVisible(true);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// configure filter selector
		if (getActivity() instanceof PhoneDetailActivity) {
			RelativeLayout vHeader = (RelativeLayout) v.findViewById(R.id.ll_header);
			PhoneDetailActivity pda = ((PhoneDetailActivity) getActivity());
			vHeader.setVisibility(View.GONE);
			setHasOptionsMenu(true);
		}

		vGrid = (GridView) v.findViewById(R.id.fragment_my_favorites_recents_gridView);
		// The adapter goes onto the grid over the still-empty mData, so the grid is ready before
		// the first result.
		gridAdapter = new GridAdapter(getActivity(), mData);
		vGrid.setAdapter(gridAdapter);
		vGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MovieEntity me = (MovieEntity) vGrid.getAdapter().getItem(position);
				AppSettingsService prefs = new AppSettingsService(getSherlockActivity());
				// A locked-channel item tapped while the parental lock is on starts the unlock
				// flow instead of opening its detail.
				if (me.isFromLockedChannel() && prefs.isParentalLockLocked()) {
					((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
				} else {
					// Detail gets a copy with locked-channel items removed, so its index comes
					// from indexOf in that copy rather than from the grid; for example, grid
					// position 3 with one locked item before it opens at index 2.
					List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
					ParentalControl.removeEntitiesFromLockedChannels(getSherlockActivity(), data);
					((ProjectBaseActivity) getActivity()).openDetailFragment(new GridAdapter(getSherlockActivity(), data), data.indexOf(me), null);
					// Recorded only when a detail was actually opened.
					lastItemId = vGrid.getAdapter().getItemId(position);
				}
			}
		});
		vTxtEmpty = (TextView) v.findViewById(R.id.fragment_my_favorites_recents_emptyView);

		// The filter is set up only on screens wider than 240dp; narrower ones show neither
		// spinner nor list navigation.
		if(getActivity().getResources().getInteger(R.integer.screen_dp_width) > 240) {
			setWatchedSpinnerFilter(v);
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

		// init loaders
		mContentLoader = new ContentLoadersForMovies(getActivity(), this);
		// initLoader hands back the existing loader after a configuration change, so its result is
		// redelivered; forceLoad happens only on the first creation.
		Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_history_tab, null, mContentLoader);
		// trigger loader only if there is no data available
		if (savedInstanceState == null && !mAlreadyLoaded) {
			l.forceLoad();
			mAlreadyLoaded = true;
		}
	}

	// ********************************************************************************************************************
	// * data handling
	// ********************************************************************************************************************

	@Override
	public void refresh() {
		// Does nothing while the fragment is detached.
		if (getActivity() != null && isAdded()) {
			View root = getView();
			if (root != null) {
				root.findViewById(R.id.llNoData).setVisibility(View.GONE);
			}
			// Reuses the current loader instead of restarting it, so the arguments of the active
			// filter stay in effect.
			Loader<List<MovieEntity>> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_history_tab, null, mContentLoader);
			if (l != null) {
				l.forceLoad();
			}
		}
	}

	@Override
	public void onOffline() {
		// View reference will be null after onDestroyView(), will be initialized in onViewCreated
		if (isAdded()) {
			getView().findViewById(R.id.llNoData).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
		// View reference will be null after onDestroyView(), will be initialized in onViewCreated
		if (isAdded() && data != null) {
			DebugLog.d("MyRecentFragment.onLoadGroupFinished() | count: " + data.size());

			// Only results for the history loader id are used; any other id is ignored.
			if (loader.getId() == R.id.loader_history_tab) {
				// Parental filtering works on the delivered list before it is copied into mData.
				ParentalControl.filterEntitiesSimple(getSherlockActivity(), data);
				if (mData != null) {
					mData.clear();
				}
				mData.addAll(data);
				if (vGrid.getAdapter() == null) {
					gridAdapter = new GridAdapter(getSherlockActivity(), mData);
					vGrid.setAdapter(gridAdapter);
				} else {
					// A grid that has not shown any items yet keeps the restored position.
					if (vGrid.getCount() > 0) {
						scrollPosition = vGrid.getFirstVisiblePosition();
					}
					gridAdapter.notifyDataSetChanged();
				}

				// Posted so the selection runs after the grid has laid out the new data.
				vGrid.post(new Runnable() {

					@Override
					public void run() {
						vGrid.setSelection(scrollPosition);
					}
				});

				// Set after data arrives rather than in onViewCreated, so the empty text cannot
				// show while the first load is pending.
				vGrid.setEmptyView(vTxtEmpty);

				if (refreshDetail && getSherlockActivity() != null && UIUtils.isTabletAndHasHoneycomb(getSherlockActivity())) {
					// getPosition maps the remembered id to its index in the new data; a negative
					// result means the item is gone, and no detail opens.
					int position = ((GridAdapter) vGrid.getAdapter()).getPosition(lastItemId);
					if (position >= 0) {
						((ProjectBaseActivity) getActivity()).openDetailFragment(vGrid.getAdapter(), position, null);
					}
				}
				// Cleared on every history result, whether or not a detail was reopened.
				refreshDetail = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("scrollPosition", vGrid.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
		// noop
	}

	// ********************************************************************************************************************
	// * filter functions
	// ********************************************************************************************************************

	/**
	 * get content type translation values
	 * 
	 * @return array string with types titles
	 */
	private String[] getFilterSpinnerArray() {
		// Both lists have the same size, so sizing by either gives the same array.
		return mContentDataTypesNames.toArray(new String[mContentDataTypes.size()]);
	}

	/**
	 * setup Watched Filter spinner
	 * @param view - root view
	 */
	private void setWatchedSpinnerFilter(View view) {
		if (getActivity() instanceof PhoneDetailActivity) {
			setPhoneWatchedFilter();
		} else {
			setTabletWatchedFilter(view);
		}
	}

	/**
	 * setup phone dropdown items
	 */
	private void setPhoneWatchedFilter() {
		// fillContentData adds four entries, so this holds; with two or fewer there would be
		// nothing to choose and the action bar is left unchanged.
		if (mContentDataTypes.size() > 2) {
			getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
			String[] items = getFilterSpinnerArray();
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.spinner_layout_actionbar_light, android.R.id.text1, items);
			spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_actionbar);
			getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {

				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					// Positions match mContentDataTypes indexes, since the adapter is built from
					// the aligned names list.
					applyFilter(itemPosition);
					return true;
				}
			});
		}
	}

	/**
	 * setup tablet Watched Filter spinner
	 * @param view - root view
	 */
	private void setTabletWatchedFilter(View view) {
		Spinner spinner = (Spinner) view.findViewById(R.id.fragment_my_favorites_recents_spinner);
		// Hidden when there are too few types to choose from.
		if (mContentDataTypes.size() <= 2) {
			spinner.setVisibility(View.GONE);
		} else {
			String[] items = getFilterSpinnerArray();
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.simple_spinner_dropdown_item_actionbar, android.R.id.text1, items);
			spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_actionbar);
			spinner.setAdapter(spinnerAdapter);
			// A spinner also reports its initial selection through onItemSelected, so setting it
			// up restarts the loader with position 0.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					applyFilter(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			spinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * apply selected filter to watched list
	 * @param itemPosition
	 */
	private void applyFilter(int itemPosition) {
		// Position 0 (all) restarts without arguments; any other passes its type under
		// KEY_CHANNEL_TYPE, so position 2 passes TYPE_EPG.
		if (itemPosition == 0) {
			getActivity().getSupportLoaderManager().restartLoader(R.id.loader_history_tab, null, mContentLoader);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString(KEY_CHANNEL_TYPE, mContentDataTypes.get(itemPosition));
			getActivity().getSupportLoaderManager().restartLoader(R.id.loader_history_tab, bundle, mContentLoader);
		}
	}

	// ********************************************************************************************************************
	// * life cycle fragment
	// ********************************************************************************************************************

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Paired with removeListener in onDetach, so messages reach handleMessage only while
		// attached.
		SL.get(getActivity(), GlobalHandlerService.class).addListener(R.id.app_message_update_remove_all_recently_watched_items, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.app_message_update_remove_all_recently_watched_items, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (isAdded() && msg.what == R.id.app_message_update_remove_all_recently_watched_items) {
			if (getSherlockActivity() != null) {
				// Set before refresh so the load it starts reopens the detail of the last tapped
				// item.
				refreshDetail = true;
				refresh();
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!isAdded()) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
		case R.id.menu_trash:
			UpdateService s = ((ProjectBaseActivity) getSherlockActivity()).getService();
			// When the activity has no service yet, nothing is removed.
			if (s != null) {
				s.removeAllRecentlyWatched();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
