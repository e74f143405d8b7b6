/*
 * Builds the welcome screen from a list of WelcomeObject sections loaded in the background from
 * ServerApiService, shown as Carousel views for "carousel" sections and rows of grid items for
 * "grid" sections inside mContent. refresh() is the entry point: it shows the offline panel when
 * there is no connection, and otherwise starts or restarts the welcome loader, whose result
 * onLoadFinished passes to fillContentData. A ContentObserver on the subscribed-configuration URI
 * calls refresh again until a first forced load has run. The carousel selection and scroll
 * position are saved in onSaveInstanceState and applied again when sections are rebuilt.
 */
package tv.dalbenia.android.fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.helper.WrappedAsyncTaskLoader;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieSimpleAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.WelcomeObject;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.Carousel;
import tv.dalbenia.android.view.MovieGridEntityView;
import tv.dalbenia.android.view.MovieSimpleListView;

/**
 * Fragment displays the welcome screen with carousels and grids of movies.
 */
public class WelcomeFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<WelcomeObject>>, IRefreshable {
	private ViewGroup mContent;
	/**
	 * The last selected carousel position, written by the selection listener and saved in
	 * onSaveInstanceState.
	 */
	private int mCurrentCarouselItem;
	private ScrollView scrollLayout;
	/**
	 * Read from saved state in onViewCreated and applied after each successful load.
	 */
	private int scrollPosition;
	/**
	 * Set once refresh has forced the first load, after which the configuration observer stops
	 * calling refresh.
	 */
	private boolean mAlreadyLoaded;
	/**
	 * Bound to the looper of the thread that creates the fragment; it runs the observer callbacks,
	 * the delayed reload and the queued section builders.
	 */
	private final Handler mHandler = new Handler();
	private ContentObserver mConfigObserver;
	/**
	 * Null on a fresh start, which makes refresh force a load and makes carousels start on their
	 * middle item.
	 */
	private Bundle mSavedInstanceSate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_welcome, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt("scrollPosition");
		}
		mSavedInstanceSate = savedInstanceState;
		mContent = (ViewGroup) getView().findViewById(R.id.content_wrapper);
		scrollLayout = (ScrollView) getView().findViewById(R.id.scroll_layout);
		getView().findViewById(R.id.IBtry_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_back);
			}
		});
		// The first load starts here only when ProjectBaseActivity reports loading after start;
		// otherwise it waits for the observer or an outside refresh call.
		if (ProjectBaseActivity.isLoadedAfterStart()) {
			DebugLog.d("WelcomeFragment.onViewCreated() - load data");
			refresh();
		}

		mConfigObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				if (!mAlreadyLoaded) {
					DebugLog.d("WelcomeFragment.onViewCreated() - load data after configuration changed");
					refresh();
				}

			}
		};
		// With notifyForDescendants false, only changes to this exact URI call the observer.
		getActivity().getContentResolver().registerContentObserver(Contract.getUriConfigurationSubscribed(getActivity().getApplicationContext()), false, mConfigObserver);
	}

	@Override
	public void onDestroyView() {
		// Unregistering here pairs with the registration in onViewCreated, so each created view
		// has one observer.
		if (mConfigObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mConfigObserver);
			mConfigObserver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void refresh() {
		// When detached or offline, the offline panel is shown instead; onOffline itself returns
		// again when not added.
		if (isAdded() == false || !ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity())) {
			onOffline();
			return;
		}

		getView().findViewById(R.id.offline_wrapper).setVisibility(View.GONE);

		// Existing content means a reload: after 1000 ms the sections are cleared and the loader
		// is forced to fetch again, with the activity checked again because the fragment may be
		// detached by then.
		if (mContent.getChildCount() > 0) {
			DebugLog.d("WelcomeFragment.refresh() - refresh data");
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						DebugLog.d("WelcomeFragment.refresh() - refresh data - started");
						mContent.removeAllViews();
						FragmentActivity a = getActivity();
						if (a != null) {
							a.getSupportLoaderManager().initLoader(R.id.welcome_loader, null, WelcomeFragment.this).forceLoad();
						}
					} catch (Throwable ex) {
						// Any Throwable in the delayed reload is only logged, so a failed reload
						// leaves the screen empty.
						DebugLog.wtf("WelcomeFragment.refresh() - failed", ex);
					}
				}
			}, 1000);
		} else {
			FragmentActivity a = getActivity();
			if (a != null) {
				// initLoader reuses a loader that already has this id, so only a fresh start (no
				// saved state, not yet loaded) forces a fetch.
				Loader<List<WelcomeObject>> l = a.getSupportLoaderManager().initLoader(R.id.welcome_loader, null, WelcomeFragment.this);
				if (mSavedInstanceSate == null && !mAlreadyLoaded) { // probably start fragment
					l.forceLoad();
					mAlreadyLoaded = true;
				}
			}

		}
	}

	@Override
	public void onOffline() {
		if (isAdded() == false) {
			return;
		}
		getView().findViewById(R.id.offline_wrapper).setVisibility(View.VISIBLE);
	}

	@Override
	public Loader<List<WelcomeObject>> onCreateLoader(int id, Bundle args) {
		DebugLog.d("WelcomeFragment.onCreateLoader()");
		// Returns no loader when the fragment is detached.
		if (getActivity() == null) {
			return null;
		}
		return new WrappedAsyncTaskLoader<List<WelcomeObject>>(getActivity()) {

			@Override
			public List<WelcomeObject> loadInBackground() {
				List<WelcomeObject> data;
				try {
					DebugLog.d("WelcomeFragment start loader");
					data = SL.get(getContext(), ServerApiService.class).getWelComeScreen();
				} catch (ForbiddenAccessException e) {
					data = new ArrayList<>();
				} catch (ApiException e) {
					DebugLog.e("Load welcome data failed", e);
					data = null;
				}
				return data;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<WelcomeObject>> loader, List<WelcomeObject> data) {
		// check if the fragment is still added to its activity
		if (isAdded() == false) {
			return;
		}
		if (loader.getId() == R.id.welcome_loader) {
			if (data != null) {
				DebugLog.d("WelcomeFragment.onLoadFinished()");
				fillContentData(data);

				// Posted behind the section builders that fillContentData queued, so the saved
				// scroll offset is applied to the rebuilt content.
				scrollLayout.post(new Runnable() {
					@Override
					public void run() {
						scrollLayout.scrollTo(scrollLayout.getScrollX(), scrollPosition);
					}
				});
			} else {
				// Destroying the failed loader makes the next initLoader create a new one instead
				// of reusing it.
				getActivity().getSupportLoaderManager().destroyLoader(R.id.welcome_loader);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<WelcomeObject>> loader) {
		// intentionally left blank
	}

	private void fillContentData(List<WelcomeObject> data) {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		int gridItemWidth = getResources().getDimensionPixelSize(R.dimen.grid_channel_width);
		// Columns are the view width divided by the item width, e.g. 720 / 160 = 4. An unmeasured
		// view (width 0) falls back to the display width minus padding, e.g. (1080 - 40) / 160 =
		// 6, and never less than 1.
		int columnsInGridTemp = getView().getWidth() / gridItemWidth;
		if(columnsInGridTemp == 0){
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;
			int padding = getResources().getDimensionPixelSize(R.dimen.content_padding_vertical);
			columnsInGridTemp = Math.max(1, (width-padding)/ gridItemWidth);
		}
		final int columnsInGrid = columnsInGridTemp;

		// On the first fill each section is posted as its own message, while a refill builds them
		// at once. Clearing the handler drops builders still queued from an earlier fill, and also
		// a pending delayed reload from refresh.
		final boolean alreadyFilled = mContent.getChildCount() > 0;
		mContent.removeAllViews();
		mHandler.removeCallbacksAndMessages(null);
		for (final WelcomeObject welcomeObject : data) {
			// Sections with no entities are skipped, and types other than "carousel" and "grid"
			// are never shown.
			if (welcomeObject.entities == null || welcomeObject.entities.size() == 0) {
				continue;
			}
			if ("carousel".equalsIgnoreCase(welcomeObject.type)) {
				if (alreadyFilled) {
					addCarousel(inflater, welcomeObject);
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							addCarousel(inflater, welcomeObject);
						}
					});

				}
			}
			if ("grid".equalsIgnoreCase(welcomeObject.type)) {
				if (alreadyFilled) {
					addGrid(inflater, columnsInGrid, welcomeObject);
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							addGrid(inflater, columnsInGrid, welcomeObject);
						}
					});
				}
			}
		}
	}

	private void addCarousel(LayoutInflater inflater, final WelcomeObject welcomeObject) {
		final Carousel carousel = (Carousel) inflater.inflate(R.layout.v_carousel, mContent, false);
		carousel.addItems(welcomeObject.entities);
		if (mSavedInstanceSate == null) {
			// select the middle item
			carousel.setSelection(Math.round(welcomeObject.entities.size() / 2));
		} else {
			// After a restore, the saved position is used, or 0 when none was saved.
			carousel.setSelection(mSavedInstanceSate.getInt("currentCarouselItem", 0));
		}

		mContent.addView(carousel);
		carousel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// open the tapped item (detail, search or ad link)
				MovieEntity m = (MovieEntity) carousel.getAdapter().getItem(position);
				// The type checks are independent, so an entity whose type matches none of them is
				// only logged.
				if (MovieEntity.TYPE_VOD.equalsIgnoreCase(m.type)) {
					((MainActivity) getActivity()).openDetailFragment(m.getId(), MovieEntity.TYPE_VOD);
				}
				if ("SEARCH".equalsIgnoreCase(m.type)) {
					Bundle searchBundle = new Bundle();
					// The search key-value pairs go to the tab switch in the bundle under
					// "facetSelectedFieldsValues".
					searchBundle.putSerializable("facetSelectedFieldsValues", m.searchParams.keyValuePairs);
					((MainActivity) getActivity()).switchTab(1, false, searchBundle);
				}
				if ("AD".equalsIgnoreCase(m.type)) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(m.url));
					// The ad link opens as a new task and is kept out of the history.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					getActivity().startActivity(i);

				}
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("type", m.type);
				flurryParams.put("title", m.title);
				FlurryHelper.logEvent("welcome-carousel-tapped", flurryParams);
			}
		});
		carousel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentCarouselItem = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// intentionally left blank
			}
		});

	}

	private void addGrid(LayoutInflater inflater, int columnsInGrid, final WelcomeObject welcomeObject) {
		View view = inflater.inflate(R.layout.v_wellcome_grid, mContent, false);
		TextView title = (TextView) view.findViewById(R.id.title);
		if (TextUtils.isEmpty(welcomeObject.title)) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(welcomeObject.title);
		}
		mContent.addView(view);
		ViewGroup row = null;
		int i = 0;
		for (MovieEntity entity : welcomeObject.entities) {
			// A grid shows at most 30 entities. A new row starts whenever i is a multiple of the
			// column count, so 10 entities in 4 columns give rows of 4, 4 and 2. The rows are
			// added to mContent below the title view, not inside it.
			if (i >= 30) {
				break;
			}
			if (i % columnsInGrid == 0) {
				row = (ViewGroup) inflater.inflate(R.layout.dy_channels_row, mContent, false);
				mContent.addView(row);
			}
			MovieGridEntityView item = (MovieGridEntityView) inflater.inflate(R.layout.l_grid_item_channel, row, false);
			row.addView(item);
			item.setData(entity);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MovieEntity m = ((MovieGridEntityView) v).getData();
					List<MovieEntity> entities = new ArrayList<>();
					// The same first-30 list is built here, so the detail screen pages only
					// through the items shown and indexOf gives the tapped position.
					if (welcomeObject.entities.size() > 30) {
						entities = welcomeObject.entities.subList(0, 30);
					} else {
						entities = welcomeObject.entities;
					}

					MovieSimpleAdapter msa = new MovieSimpleAdapter(getActivity(), entities, MovieSimpleListView.DISPLAY_MODE_UNIVERSAL, false, false, false, false);
					((MainActivity) getActivity()).openDetailFragment(msa, entities.indexOf(m), null);

					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("type", m.type);
					flurryParams.put("title", m.title);
					FlurryHelper.logEvent("welcome-grid-tapped", flurryParams);
				}
			});
			i++;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentCarouselItem", mCurrentCarouselItem);
		// Without a created view the scroll position is not saved, and a restore then starts at 0.
		if (scrollLayout != null) {
			scrollPosition = scrollLayout.getScrollY();
			outState.putInt("scrollPosition", scrollPosition);
		}
		super.onSaveInstanceState(outState);
	}
}
