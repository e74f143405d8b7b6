/*
 * Runs a movie search screen: it builds a query from free text, a rating sort flag, a "only new"
 * flag, selected facet values and an optional date range, loads one page of results through a
 * loader, filters them for parental lock, and shows them in a grid or a list. Input handlers and
 * callers change the search state and call updateSearchCriteria or refreshSearch, which restart
 * the search loader; onCreateLoader snapshots the parameters, and onLoadFinished rebuilds the
 * facet maps and redraws the results. On tablets a facet panel with a pop-up checkbox detail edits
 * the selection directly; otherwise the refine title opens SearchRefineFragment with the same
 * state. mFacetSelectedFieldsValues is shared and changed in place by most of these paths.
 * Separate loaders fetch genre names for labels and the recording list, whose oldest start time
 * bounds the date dialog.
 */
package tv.dalbenia.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.SherlockFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;
import eu.inmite.android.widgets.FooterableGridView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapter;
import tv.dalbenia.android.adapter.MovieSimpleAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.ICloseableDetail;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.fragments.dialog.DateFragmentDialog;
import tv.dalbenia.android.fragments.dialog.DateFragmentDialog.ChangeFacetDateDialogCallback;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.FacetDetail;
import tv.dalbenia.android.view.MovieSimpleListView;

public class SearchFragment extends SherlockFragment implements Callback, LoaderManager.LoaderCallbacks<Object>, OnClickListener, CompoundButton.OnCheckedChangeListener, IRefreshable,
        ICloseableDetail, LoaderGroupCallback<List<MovieEntity>>, ChangeFacetDateDialogCallback {

    /**
     * Paging offset sent with every search; because it is 0, only the first page of
     * mReturnedItemsCount results is ever requested.
     */
    private final int mOffset = 0;
    /**
     * Page size asked from the server, also reported in the grid counter and list footer; when
     * totalCount is larger, the footer shows this number against the total, e.g. 200 of 350.
     */
    private final int mReturnedItemsCount = 200;
    /** liststyle vs gridstyle */
    private boolean                 mAsGrid          = true;
    /**
     * Child 0 holds the grid, child 1 the list, and child 2 the empty-result view shown when
     * totalCount is 0.
     */
    private ViewAnimator            vViewSwitcher;
    private FooterableGridView      mFooterableGridView;
    private GridView                vGrid;
    private ListView                vList;
    /**
     * These radio buttons, the search field and both checkboxes are looked up only on tablets and
     * stay null elsewhere.
     */
    private RadioButton             vBtnAsList;
    private RadioButton             vBtnAsGrid;
    private TextView                vTotalCount;
    private TextView                vTotalCountWarning;
    private EditText                vSearchField;
    private CheckBox                vSearchOnlyNew;
    private CheckBox                vOrderByRating;
    /**
     * Footer row of the list; showListFooter and removeListFooter attach and detach it and keep
     * mFooterDisplayed in step.
     */
    private TextView                mTxtFooter;
    private GlobalHandlerService    globalHandlerService;
    /** cached adapters */
    private BaseAdapter             mAdapter;
    /** cached data */
    private MoviesListEntity        mData;
    /** callback for parental lock changes */
    private Callback                mParentalLockChangedCallback;
    /**
     * True while mTxtFooter is attached to vList, so removeFooterView is only called on an
     * attached footer; it starts true because onViewCreated attaches the footer at once.
     */
    private boolean                 mFooterDisplayed = false;
    /** search params */
    private String                  mSearchText;
    /**
     * On tablets both flags are overwritten from the checkboxes each time the search loader is
     * created; on other devices they come from updateSearchCriteria.
     */
    private boolean                 mOrderByRating;
    private boolean                 mSearchOnlyNew;
    /** all available facet fields and its values */
    private LinkedHashMap<String, Map<String, Integer>> mFacetFields;
    /** all available facet fields and its values; same returned fields as previous one, but all values are included  */
    private LinkedHashMap<String, Map<String, Integer>> mFacetFieldsNoFiltres;
    /** facet fields returned before applying the last selection (used for restricts clear)  */
    private LinkedHashMap<String, Map<String, Integer>> mFacetFieldsWithoutLast;
    
    /** all selected facet fields and its values */
    private HashMap<String, HashSet<String>>            mFacetSelectedFieldsValues;
    /** for tablet facets */
    private String                  mActiveFacetName;
    /**
     * Facet whose checkbox was changed most recently; when the next change is in a different
     * facet, the current counts are saved as mFacetFieldsWithoutLast first.
     */
    private String                  mPrevFacetName;
    /**
     * Copy of mActiveFacetName taken at the start of every onLoadFinished call.
     */
    private String                  mLastFacetName;
    private FacetDetail             vFacetDetail;
    private ViewGroup               vFacetDetailBackground;
    private LinearLayout            vFacets;
    /**
     * Created in onCreate with this fragment as group callback; the recording list it loads
     * arrives in onLoadGroupFinished.
     */
    private ContentLoadersForMovies mContentLoader;

    /* scroll position */
    private int scrollPosition = 0; 
    
    /**
     * Present only if the layout contains it; stays invisible until a result exists, because its
     * click handler reads mData.totalCount.
     */
    private TextView vTitleRefineSearch;

    /** fragment for mobile refining search */
    private SearchRefineFragment    mRefineFragment;

    /**
     * Tablet clear button, found in the activity layout and made visible after the first search
     * result is delivered.
     */
    private Button vBtnClearFacets;
    
    /**
     * "*" stands for an open end of the date range; any other value is a millisecond string that
     * buildFacets parses with Long.valueOf and addFromToDates puts into the range restriction.
     */
    private String dateFrom = "*";
    private String dateTo = "*";

    /**
     * When false, the next search result on a tablet skips closing the detail pane once and sets
     * this back to true.
     */
    private boolean closeDetail = true;

    /**
     * Set in onCreate when saved state lacks a facet map, so onViewCreated runs a fresh search
     * instead of trusting the reconnected loader.
     */
    private boolean forcedReload = false;

    /**
     * 0 means the oldest recording start is not known yet; each search result with 0 here starts
     * the recording loader, and a parental lock change resets it so the next search fetches it
     * again.
     */
    private long oldestPvrTimestamp = 0;
    
    /**
     * Its height caps the space given to the facet detail pop-up.
     */
    private ViewGroup vRootContent;

    /**
     * Genre id to name, filled by the genre loader; until it arrives translateGenre shows the bare
     * number.
     */
    private SparseArray<String> mGenres;

    /**
     * Restores the search state written by onSaveInstanceState; a facet map that cannot be read
     * back sets forcedReload, so the screen reloads instead of showing facets without their
     * baseline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dateFrom = savedInstanceState.getString("from");
            dateTo = savedInstanceState.getString("to");

            mActiveFacetName = savedInstanceState.getString("mActiveFacetName");
            mPrevFacetName = savedInstanceState.getString("mPrevFacetName");
            mSearchText = savedInstanceState.getString("searchText");
            scrollPosition = savedInstanceState.getInt("scrollPosition");
            // getSerializable returns null for an absent key, and null fails the instanceof test,
            // so a missing selection also forces a reload.
            Serializable s = savedInstanceState.getSerializable("facetSelectedFieldsValues");
            if (s instanceof HashMap) {
                mFacetSelectedFieldsValues = (HashMap<String, HashSet<String>>) s;
            } else {
                forcedReload = true;
            }
            Serializable f = savedInstanceState.getSerializable("mFacetFieldsNoFiltres");
            if (f instanceof LinkedHashMap) {
                mFacetFieldsNoFiltres = (LinkedHashMap<String, Map<String, Integer>>) f;
            } else {
                forcedReload = true;
            }
            s = savedInstanceState.getSerializable("mFacetFieldsWithoutLast");
            // A null value here leaves mFacetFieldsWithoutLast null, which onLoadFinished treats
            // as having no snapshot for the facet being edited.
            try {
                mFacetFieldsWithoutLast = (LinkedHashMap<String, Map<String, Integer>>) s;
            } catch (Exception ex) {
                forcedReload = true;
            }
        }
        // Built here, before any view exists, so onLoadFinished can start the recording loader
        // through it.
        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_search_list, container, false);
    }

    /**
     * Looks up the views, registers the parental lock listener, then either starts a search
     * (arguments, cached data or first run) or reconnects the existing loader, and finally starts
     * the genre loader.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        DebugLog.v("SearchFragment.onViewCreated()");
        super.onViewCreated(v, savedInstanceState);
        ((MainActivity) getActivity()).setNavigationTabsVisibility(true);
        vViewSwitcher = (ViewAnimator) v.findViewById(R.id.search_view_switcher);
        vViewSwitcher.setDisplayedChild(0);
        // fill grid view
        mFooterableGridView = (FooterableGridView) v.findViewById(R.id.grid_view_search);
        vGrid = mFooterableGridView.getGridView();
        vList = (ListView) v.findViewById(R.id.list_view_search);
        // The footer is attached before any adapter is set, which platforms that require footers
        // to precede setAdapter need; mFooterDisplayed records that it is attached.
        View butHeader = getLayoutInflater(savedInstanceState).inflate(R.layout.s_list_item_footer, null);
        mTxtFooter = (TextView) butHeader.findViewById(R.id.txt_footer);
        vList.addFooterView(mTxtFooter);
        mFooterDisplayed = true;
        
        vTotalCount = (TextView) v.findViewById(R.id.total_count);
        vTotalCountWarning = (TextView) v.findViewById(R.id.txt_parental_disclamer);
        View vEditSettings = v.findViewById(R.id.edit_parental_settings);
        // Tapping the parental settings link only posts handler_connection_back on the global
        // handler; whatever it opens is handled by that message's listeners.
        vEditSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SL.get(getSherlockActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_back);
            }
        });
        // Tablet-only views; the fields stay null on other devices, and uses elsewhere sit behind
        // the same check or a null test.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            vBtnAsGrid = (RadioButton) v.findViewById(R.id.btn_as_grid);
            vBtnAsGrid.setChecked(true);
            vBtnAsList = (RadioButton) v.findViewById(R.id.btn_as_list);
            vSearchField = (EditText) v.findViewById(R.id.input_search_field);
            vSearchOnlyNew = (CheckBox) v.findViewById(R.id.cb_search_only_new);
            vOrderByRating = (CheckBox) v.findViewById(R.id.cb_search_sort_by_rating);
            vFacets = (LinearLayout) v.findViewById(R.id.search_facets);
            // The facet detail, its background, the root content and the clear button are looked
            // up in the activity rather than the fragment view, since they are not part of this
            // fragment's layout.
            vFacetDetail = (FacetDetail) getActivity().findViewById(R.id.facet_detail);
            vFacetDetailBackground = (ViewGroup) getActivity().findViewById(R.id.root_facet_detail);
            vRootContent = (ViewGroup) getActivity().findViewById(R.id.root_content);
            vBtnClearFacets = (Button) getActivity().findViewById(R.id.search_clear_facets);
            // Both stay hidden until a facet row is clicked or a search result arrives.
            vFacetDetail.setVisibility(View.INVISIBLE);
            vBtnClearFacets.setVisibility(View.INVISIBLE);
        }
        
        vTitleRefineSearch = (TextView) v.findViewById(R.id.title_refine_search);
        if (vTitleRefineSearch != null) {
            vTitleRefineSearch.setVisibility(View.INVISIBLE);
            vTitleRefineSearch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the scroll position so it is restored when results come back, then
                    // hands the current facets, selection, flags, total and oldest recording time
                    // to SearchRefineFragment.
                    scrollPosition = getFirstVisiblePosition();
                    Bundle b = new Bundle();
                    b.putSerializable("facetFields", mFacetFields);
                    b.putSerializable("facetSelectedFieldsValues", mFacetSelectedFieldsValues);
                    b.putString("searchText", mSearchText);
                    b.putBoolean("searchOnlyNew", mSearchOnlyNew);
                    b.putBoolean("orderByRating", mOrderByRating);
                    b.putInt("totalCount", mData.totalCount);
                    b.putLong("oldestPvr", oldestPvrTimestamp);
                    mRefineFragment = ((ProjectBaseActivity) getActivity()).replaceFragment(SearchRefineFragment.class, b, true, false);
                    // Making this fragment the target with request code 1 lets the refine screen
                    // reach it; onLoadFinished also pushes new state into mRefineFragment through
                    // updateState.
                    mRefineFragment.setTargetFragment(SearchFragment.this, 1);
                }
            });
        }
        // On each pin-lock message, recomputes the lock warning and clears oldestPvrTimestamp, so
        // the next search result reloads the recording list under the new lock state.
        mParentalLockChangedCallback = new Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isAdded()) {
                    scrollPosition = getFirstVisiblePosition();
                    if (vTotalCountWarning != null) {
                        AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
                        vTotalCountWarning.setVisibility(s.isParentalLockLocked() ? View.VISIBLE : View.GONE);
                        oldestPvrTimestamp = 0;
                    }
                }

                return false;
            }
        };
        // Registered per view; onDestroyView removes the same callback for the same message id.
        SL.get(getActivity(), GlobalHandlerService.class).addListener(R.id.message_pin_locked, mParentalLockChangedCallback);
        if (vTotalCountWarning != null) {
            AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
            vTotalCountWarning.setVisibility(s.isParentalLockLocked() ? View.VISIBLE : View.GONE);
            oldestPvrTimestamp = 0;
        }
        // init loaders
        if (savedInstanceState == null) {
            // Arguments mean the search was started from the home screen with a prepared
            // selection.
            Bundle searchBundle = getArguments();
            if (searchBundle != null) {
                // search started from the home screen
                loadSearchBundle(searchBundle);
                
            } else {
                // mData is still set when the same fragment instance gets a new view, so cached
                // results are shown again without a reload.
                if (mData == null) {
                    // first run - load data
                    refreshSearch(true, true);
                } else {
                    updateMovieList();
                    if (vTotalCount != null) {
                        vTotalCount.setText(NumberFormat.getInstance().format(mData.totalCount));
                    }
                    if (vTitleRefineSearch != null) {
                        vTitleRefineSearch.setVisibility(View.VISIBLE);    
                    }
                }
            }
        } else {
            // initLoader reconnects to the existing search loader, and LoaderManager delivers its
            // last result to onLoadFinished again.
            getActivity().getSupportLoaderManager().initLoader(R.id.search_loader_id, null, this);
            if (forcedReload) {
                refreshSearch(true, true);
                forcedReload = false;
            }
        }
        // Start loading genres
        getActivity().getSupportLoaderManager().initLoader(R.id.search_genres_loader_id, null, this);

        // Shows the offline banner at once; refresh hides it again and onOffline shows it.
        if (!ConnectivityChangeReceiver.isConnectionAvailable(getSherlockActivity())) {
            getView().findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the offline banner and runs a forced reload with the current search state.
     */
    @Override
    public void refresh() {
        if (isAdded()) {
            getView().findViewById(R.id.no_internet).setVisibility(View.GONE);    
        }
        refreshSearch(true,true);
    }
    
    public void onOffline() {
        if (isAdded()) {
            getView().findViewById(R.id.no_internet).setVisibility(View.VISIBLE);    
        }
    }

    /**
     * Rebuilds text and sort flag from a selection map: values under "search" are joined with
     * spaces, e.g. {"star","wars"} gives "star wars" in the HashSet's iteration order, and any
     * "sortField" entry turns on rating order. The bundle must hold "facetSelectedFieldsValues",
     * since the first get is made on it.
     */
    private void loadSearchBundle(Bundle searchBundle) {
        mFacetSelectedFieldsValues = (HashMap<String, HashSet<String>>) searchBundle.getSerializable("facetSelectedFieldsValues");
        String searchedText = "";
        boolean orderByRating = false;
        if (mFacetSelectedFieldsValues.get("search") != null) {
            String [] searchValues = mFacetSelectedFieldsValues.get("search").toArray(new String[0]);
            for (int i = 0; i < searchValues.length; i++) {
                if (i == 0) {
                    searchedText = searchValues[i];
                } else {
                    searchedText = searchedText.concat(" " + searchValues[i]);
                }
            }
        }
        if (mFacetSelectedFieldsValues.get("sortField") != null) {
            orderByRating = true;
        }
        // The same map becomes the live selection, and updateSearchCriteria starts the search with
        // the date range applied.
        updateSearchCriteria(mLastFacetName, searchedText, orderByRating, false, mFacetSelectedFieldsValues, true);
    }

    /**
     * Writes the keys that onCreate reads back; mData and mFacetFields are not saved, so after
     * recreation they are rebuilt from the reconnected loader's result.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("scrollPosition", getFirstVisiblePosition());
        outState.putString("searchText", mSearchText);
        outState.putString("from", dateFrom);
        outState.putString("to", dateTo);
        outState.putString("mPrevFacetName", mPrevFacetName);
        outState.putString("mActiveFacetName", mActiveFacetName);
        outState.putSerializable("facetSelectedFieldsValues", mFacetSelectedFieldsValues);
        outState.putSerializable("mFacetFieldsNoFiltres", mFacetFieldsNoFiltres);
        outState.putSerializable("mFacetFieldsWithoutLast", mFacetFieldsWithoutLast);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        DebugLog.v("SearchFragment.onStart()");
        super.onStart();
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds the list the detail view pages through: a copy of all loaded entities,
                // minus locked-channel ones while the parental lock is on, e.g. [A, B locked, C]
                // becomes [A, C].
                List<MovieEntity> data = new ArrayList<MovieEntity>(mData.getEntities());
                AppSettingsService prefs = SL.get(getSherlockActivity(),
                        AppSettingsService.class);
                if (prefs.isParentalLockLocked()) {
                    Iterator<MovieEntity> iter = data.iterator();
                    while (iter.hasNext()) {
                        MovieEntity e = iter.next();
                        if (e.isFromLockedChannel()) {
                            iter.remove();
                        }
                    }
                }
                MovieEntity m = null;
                if (mAsGrid) {
                    // The tapped item comes from the adapter, which can still contain flagged
                    // locked entries; a locked one starts the unlock flow, otherwise the detail
                    // opens at its index in the filtered copy (C above opens at index 1, not 2).
                    m = (MovieEntity) vGrid.getAdapter().getItem(position);
                    if (m.isFromLockedChannel()  && prefs.isParentalLockLocked()) {
                        ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();    
                    } else {
                        BaseAdapter a = new GridAdapter(getActivity(), data);    
                        ((MainActivity) getActivity()).openDetailFragment(a, data.indexOf(m), Integer.valueOf(1));
                    }
                } else {
                    m = (MovieEntity) vList.getAdapter().getItem(position);
                    if (m.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                        ((ProjectBaseActivity) getSherlockActivity()).performLockUnlockOperation();
                    } else {
                        mAdapter = new MovieSimpleAdapter(getActivity(), data, MovieSimpleListView.DISPLAY_MODE_UNIVERSAL, false, false,
                                false, true);
                        ((MainActivity) getActivity()).openDetailFragment(mAdapter, data.indexOf(m), null);    
                    }
                }
                // Logs the tapped entity's type to the analytics event.
                if (m != null) {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("type", m.type);
                    FlurryHelper.logEvent("search-grid-tapped", flurryParams);
                }
            }
        };
        vGrid.setOnItemClickListener(itemClickListener);
        vList.setOnItemClickListener(itemClickListener);
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            // Both radio buttons rerun updateMovieList, which reads vBtnAsGrid to choose the mode;
            // the scroll resets because a grid position does not match a list position.
            vBtnAsGrid.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollPosition = 0;
                    updateMovieList();
                }
            });
            vBtnAsList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollPosition = 0;
                    updateMovieList();
                }
            });
            // Shows a search action on the soft keyboard; the search itself runs from the text
            // watcher.
            vSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            
            vSearchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every text change starts a forced reload; on tablets onCreateLoader reads
                    // the text back from the field anyway.
                    mSearchText = s.toString();
                    DebugLog.d("SearchFragment.afterTextChanged() - search field updated:" + mSearchText);
                    refreshSearch(true, true);
                }
            });
            vSearchField.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning true marks the search action as handled, so the keyboard does not
                    // perform its default action; other actions return false and keep their
                    // default.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            vSearchOnlyNew.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking removes any "type" restriction from the selection before the
                    // reload; the "only new" flag itself is read from the checkbox when the loader
                    // is created.
                    if (mFacetSelectedFieldsValues != null && !isChecked) {
                        // unchecked: drop the "type" filter
                        mFacetSelectedFieldsValues.remove("type");
                    }
                    scrollPosition = 0;
                    refreshSearch(true, true);
                    if (isChecked) {
                        FlurryHelper.logEvent("search-new");
                    }
                }
            });
            vOrderByRating.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshSearch(true, true);
                    if (isChecked) {
                        FlurryHelper.logEvent("search-top");
                    }
                }
            });
            
            vFacetDetail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.d("FasetDetailClick");
                }
            });
            // A down-press anywhere except on the detail closes it. The return value consumes
            // touches outside vFacets and lets ones inside it through, e.g. with vFacets at
            // (0,100) sized 300x500, a touch at (150,300) returns false and reaches the facet
            // rows.
            OnTouchListener hideContextMenuListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!vFacetDetail.equals(v) && event.getAction() == MotionEvent.ACTION_DOWN) {
                        closeActiveDetail();
                    }
                    int[] coords = new int[2];
                    vFacets.getLocationOnScreen(coords);
                    // Open bounds: a touch exactly on an edge counts as outside.
                    return !(event.getRawX() > coords[0] && event.getRawX() < coords[0] + vFacets.getWidth() && event.getRawY() > coords[1] && event.getRawY() < coords[1] + vFacets.getHeight());
                }
            };
            vFacetDetailBackground.setOnTouchListener(hideContextMenuListener);
            vBtnClearFacets.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // updateSearchCriteria with empty text and a null selection resets the views
                    // and starts the reload; the date fields are reset afterwards, and this load
                    // gets no range because addFromToDates does nothing while the selection map is
                    // null.
                    updateSearchCriteria(mActiveFacetName, "", false, false, null, true);
                    vSearchOnlyNew.setChecked(false);
                    mSearchOnlyNew = false;
                    // Dropping the baseline makes the next result the new unfiltered source of
                    // zero-count facet values.
                    mFacetFieldsNoFiltres = null;
                    mFacetFieldsWithoutLast = null;
                    mActiveFacetName = null;
                    mPrevFacetName = null;
                    vOrderByRating.setChecked(false);
                    mOrderByRating = false;
                    dateFrom = "*";
                    dateTo = "*";
                }
            });
        }
    }

    @Override
    public void onResume() {
        DebugLog.v("SearchFragment.onResume()");
        super.onResume();
    }

    /**
     * Applies the date range to the selection, empties the shown results when forceLoad is set,
     * then restarts the search loader, which calls onCreateLoader to snapshot the current
     * parameters. Nothing happens while the fragment has no activity.
     */
    private void refreshSearch(boolean dateEnable, boolean forceLoad) {
        FragmentActivity a = getActivity();
        if (a != null) {
            DebugLog.d("refresh search", forcedReload + "/" + forceLoad);
            // The list footer is taken off here; updateMovieList adds it back when the new total
            // exceeds the page size.
            if (!mAsGrid) {
                // remove footer...will be refreshed later
                removeListFooter();
            }
            // With dateEnable, dateFrom and dateTo become the "field.startTimestamp" restriction
            // before the loader copies the selection.
            if (dateEnable) {
                addFromToDates();
            }
            if (forceLoad) {
                // Clears the entity list the current adapter shows, so old rows disappear while
                // the new search runs.
                if (mAdapter != null && mData != null) {
                    // clear stale data shown by the current adapter
                    mData.clearEntities();
                    mAdapter.notifyDataSetChanged();
                }
                // restartLoader discards the previous search, so an older result is not delivered
                // after this one; forceLoad starts loading at once.
                Loader<Object> loader = a.getSupportLoaderManager().restartLoader(R.id.search_loader_id, null, this);
                loader.forceLoad();
            } else {
                a.getSupportLoaderManager().restartLoader(R.id.search_loader_id, null, this);
            }
            
        }
    }

    /**
     * Replaces the whole search state with the given values and reloads; the selection map is
     * kept, not copied, so later in-place edits change the caller's map too.
     */
    public void updateSearchCriteria(String activeFacetName, String searchText, boolean orderByRating, boolean searchOnlyNew,
            HashMap<String, HashSet<String>> facetSelectedFieldsValues, boolean dateEnable) {
        mSearchText = searchText;
        mOrderByRating = orderByRating;
        mSearchOnlyNew = searchOnlyNew;
        mActiveFacetName = activeFacetName;
        mFacetSelectedFieldsValues = facetSelectedFieldsValues;
        scrollPosition = 0;
        // Setting the field text and checkboxes fires their listeners, each of which can start a
        // reload of its own before the one below.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            // update view components
            vSearchField.setText(mSearchText);
            vSearchOnlyNew.setChecked(mSearchOnlyNew);
            vOrderByRating.setChecked(mOrderByRating);
            buildFacets();
        }
        // initiate loading data
        refreshSearch(true,true);
    }
    
    @Override
    public void onLoadFinished(Loader<Object> loader, Object d) {
        // Runs for every loader, including the genre loader.
        mLastFacetName = mActiveFacetName;
        MoviesListEntity data;
        // Search result handling: filter for parental lock, shift recording start times, rebuild
        // the facet maps, then update the refine screen and possibly start the recording loader.
        if (loader.getId() == R.id.search_loader_id) {

            // close detail if on tablet
            if (getActivity() != null && UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                // Closes the tablet detail pane with request code 1 after each search result,
                // unless closeDetail asked to skip it once.
                if (closeDetail) {
                    ((MainActivity) getActivity()).closeDetailFragment(1);    
                } else {
                    closeDetail = true;
                }
            }
            if (d != null) {
                data = (MoviesListEntity) d;
                if (getSherlockActivity() != null) {             
                    AppSettingsService settingsService = SL.get(getSherlockActivity(), AppSettingsService.class);

                    // With the lock on and at least one locked channel, recordings that
                    // ParentalControl.checkEntity matches are removed, and entities on locked
                    // channels are either removed or flagged, depending on the hide-entirely
                    // setting.
                    if (settingsService.isParentalLockLocked()) {
                        ArrayList<String> lockedChannels = SL
                                .get(getSherlockActivity(),
                                        ChannelInfoService.class).getLockedChannels();
                        if (lockedChannels.size() > 0) {
                            List<MovieEntity> entities = data.getEntities();
                            Iterator<MovieEntity> iter = entities.iterator();
                            MovieEntity e;
                            while (iter.hasNext()) {
                                e = iter.next();
                                if (e.isPvrProgram()  
                                        && ParentalControl.checkEntity(getActivity(), e)) {
                                    iter.remove();
                                } else if (lockedChannels.contains(e.channelKey)) {
                                    if (settingsService.getParentalDontShowLocksHideEntirely()) {
                                        iter.remove();
                                    } else {
                                        e.setFromLockedChannel(true);
                                    }
                                }
                            }
                            data.setEntities(entities);
                        }
                    }
                    // Each recording's start time is moved by its channel's epgStartOverlap, e.g.
                    // start 1000 with overlap 300 becomes 1300; recordings whose channel is
                    // unknown keep their time.
                    List<MovieEntity> entities = data.getEntities();
                    Iterator<MovieEntity> iter = entities.iterator();
                    while (iter.hasNext()) {
                        MovieEntity e = iter.next();
                        if (e.isPvrProgram()) {
                            Channel channel = SL.get(getSherlockActivity(), ChannelInfoService.class).getChannel(e.channelKey);
                            if (channel != null) {
                                e.startTimestamp = e.startTimestamp + channel.epgStartOverlap;
                            }
                            
                        }
                    }
                    data.setEntities(entities);
                }
                // Becomes the data every later tap, list rebuild and facet snapshot reads.
                mData = data;
                // store unfiltered (first loaded) facet values
                if (mFacetFieldsNoFiltres == null) {
                    // The first result after a reset is kept as the baseline of all facet values,
                    // so values that later filters remove can still be listed with a zero count.
                    mFacetFieldsNoFiltres = data.getSelectedFacetFields();
                }
                // store only returned facet field values (immediately after another search result is received)
                mFacetFields = new LinkedHashMap<String, Map<String, Integer>>(data.getSelectedFacetFields().size());
                // mFacetFields gets only facets that came back with at least one value, keeping
                // the server's order; an empty facet is left out so its restriction cannot be
                // unselected in a panel that shows nothing.
                String[] availableFacets = data.getAvailableFacetFields();
                for (String facet : availableFacets) {
                    // 1. only returned fields can be put into mFacetFields hashmap, otherwise one cannot unselect restricts
                    if (data.getSelectedFacetFields().get(facet).size() != 0) {
                        // 2. fill mFacetFields with returned facet values for the last facet name
                        if (mPrevFacetName == null || mPrevFacetName.equals(facet) == false || mFacetFieldsWithoutLast == null || data.getSelectedFacetFieldsValues().containsKey(facet) == false) {
                            // Fresh counts are used unless this facet was the last one edited, a
                            // snapshot exists and the server reports a selection on it; then the
                            // snapshot keeps the other values of the edited facet visible with
                            // their counts from before the pick.
                            mFacetFields.put(facet, data.getSelectedFacetFields().get(facet));    
                        } else {
                            mFacetFields.put(facet, mFacetFieldsWithoutLast.get(facet));
                        }
                        // 3. expand returned facet values with not returned ones
                        for (Map.Entry<String, Integer> entry : mFacetFieldsNoFiltres.get(facet).entrySet()) {
                            // Fills in baseline values that did not come back, e.g. baseline {a:5,
                            // b:3} with returned {a:2} gives {a:2, b:0}; the inner map from the
                            // result or snapshot is changed in place.
                            if (mFacetFields.get(facet).containsKey(entry.getKey()) == false) {
                                mFacetFields.get(facet).put(entry.getKey(), 0);
                            }
                        }
                        // When this facet holds the only selection, its whole baseline with
                        // original counts is shown, so picking one value does not hide its
                        // siblings.
                        if(data.getSelectedFacetFieldsValues().size() == 1 && data.getSelectedFacetFieldsValues().get(facet) != null) {
                            //if one returned field is selected it shall show all values (including 0)
                            mFacetFields.put(facet, mFacetFieldsNoFiltres.get(facet));
                        }
                    }
                }
                
                // If results can be sorted by startTimestamp, "from" and "to" are added with null
                // value maps; buildFacets shows them as date rows.
                String[] sortFields = data.getAvailableSortFields();
                for (String sortField : sortFields) {
                    if (sortField.equals("startTimestamp")) {
                        mFacetFields.put("from", null);
                        mFacetFields.put("to", null);
                    }
                }
                // The selection echoed by the server replaces the local one, so later checkbox
                // edits start from what the server applied.
                mFacetSelectedFieldsValues = data.getSelectedFacetFieldsValues();
                // update refine fragment
                if (mRefineFragment != null) {
                    // An open refine screen gets the new facets, selection and total; if it is the
                    // current fragment but not yet known here, it is picked up and re-targeted
                    // first.
                    mRefineFragment.updateState(mFacetFields, mFacetSelectedFieldsValues, data.totalCount);
                } else if (getSherlockActivity() != null) {
                    if (((BaseSinglePaneActivity) getSherlockActivity()).getCurrentFragment() instanceof SearchRefineFragment) {
                        mRefineFragment = (SearchRefineFragment) ((BaseSinglePaneActivity) getSherlockActivity())
                                .getCurrentFragment();
                        if (mRefineFragment != null) {
                            mRefineFragment.setTargetFragment(this, 1);
                            mRefineFragment.updateState(mFacetFields, mFacetSelectedFieldsValues, data.totalCount);
                        }
                    }
                }
                // Starts the recording loader while the oldest recording time is unknown;
                // initLoader reuses an existing loader and forceLoad makes it fetch again.
                if (oldestPvrTimestamp == 0 && getActivity() != null) {
                    getActivity().getSupportLoaderManager()
                        .initLoader(R.id.loader_recording_list, null, mContentLoader)
                        .forceLoad();
                }
            }
        }

        // Genre names arrive here and feed translateGenre.
        if (loader.getId() == R.id.search_genres_loader_id) {
            mGenres = (SparseArray<String>) d;
        }

        // View updates run only while the fragment is attached, and only for the search loader.
        if (isAdded() && loader.getId() == R.id.search_loader_id) {
            if (vBtnClearFacets != null) {
                vBtnClearFacets.setVisibility(View.VISIBLE);    
            }
            if (d != null) {
                data = mData;

                DebugLog.d("SearchFragment.onLoadFinished() - update adapter");
                // A zero total switches to the empty view; otherwise the grid counter gets loaded,
                // page and total sizes.
                if (data.totalCount == 0) {
                    vViewSwitcher.setDisplayedChild(2);
                } else {
                    mFooterableGridView.setItemCount(data.getEntities().size(), mReturnedItemsCount, data.totalCount);    
                }
                // Rebuilds the adapter of the current mode from mData.
                updateMovieList();
                DebugLog.d("SearchFragmentSearchFragment - selected faset values:" + mFacetSelectedFieldsValues.toString());
                if (vTotalCount != null) {
                    vTotalCount.setText(NumberFormat.getInstance().format(data.totalCount));
                }
                if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                    buildFacets();
                    // When the open facet has no selected values, its detail is repopulated with
                    // the new counts.
                    if (getSelectedFacetFieldValues(mActiveFacetName).size() == 0) {
                        refreshOpenedFacetDetail();
                    }
                }
                if (vTitleRefineSearch != null) {
                    vTitleRefineSearch.setVisibility(View.VISIBLE);
                }
            } else {
                // A null result (failed request) empties the grid.
                vGrid.setAdapter(null);
            }    
        }
        // Restores the saved scroll after every delivery, the genre loader's included.
        setSelection(scrollPosition);
    }
    
    /**
     * Creates a new adapter from mData for the current mode and restores the scroll; it does
     * nothing until mData holds a list. Only tablets can switch modes; otherwise mAsGrid keeps its
     * initial value.
     */
    @SuppressLint("NewApi")
    private void updateMovieList() {
        if (null != mData && null != mData.getEntities()) {
            if(vBtnAsGrid != null) {
                mAsGrid = vBtnAsGrid.isChecked();

                FlurryHelper.logEvent(mAsGrid ? "search-gridview" : "search-listview");
            }
            // The empty view wins over either mode when the total is 0.
            if (mData.totalCount == 0) {
                vViewSwitcher.setDisplayedChild(2);
            } else if (mAsGrid) {
                vViewSwitcher.setDisplayedChild(0);
                mFooterableGridView.setItemCount(mData.getEntities().size(), mReturnedItemsCount, mData.totalCount);
                mAdapter = new GridAdapter(getActivity(), mData.getEntities());
                vGrid.setAdapter(mAdapter);
            } else {
                vViewSwitcher.setDisplayedChild(1);
                // The footer appears only when the server has more matches than one page, e.g.
                // total 350 against 200 returned.
                if (mReturnedItemsCount < mData.totalCount) {
                    showListFooter(mReturnedItemsCount, mData.totalCount);
                } else {
                    removeListFooter();
                }
                mAdapter = new MovieSimpleAdapter(getActivity(), mData.getEntities(), MovieSimpleListView.DISPLAY_MODE_UNIVERSAL, false, false, false, true);
                vList.setAdapter(mAdapter);
            }
            // The scroll restore is posted, so it runs after the new adapter has been laid out.
            setSelection(scrollPosition);
        }
    }
    
    /**
     * Detaching first keeps the footer from being attached twice; it is re-added as not selectable
     * and its text formats the returned and total counts.
     */
    private void showListFooter(int returnedItemsCount, int totalCount) {
        if (mFooterDisplayed) {
            vList.removeFooterView(mTxtFooter);
        }
        vList.addFooterView(mTxtFooter, null, false);
        mTxtFooter
                .setText(String.format(getString(R.string.s_main_grid_find_footer_no_refine), returnedItemsCount,
                        totalCount));
        mFooterDisplayed = true;
    }
    
    /**
     * Safe to call repeatedly: it only detaches when mFooterDisplayed says the footer is attached.
     */
    private void removeListFooter() {
        if (mFooterDisplayed) {
            vList.removeFooterView(mTxtFooter);
            mFooterDisplayed = false;
        }
    }

    /**
     * Rebuilds one row per facet in mFacetFields, skipping empty facets (except "from" and "to")
     * and blacklisted names. Each row is tagged with its facet name, routes clicks to onClick and
     * shows its selected values, "All", or the chosen date.
     */
    public void buildFacets() {
        vFacets.removeAllViews();

        if (mFacetFields != null) {
            ArrayList<String> facetsBlacklist = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                    R.array.facet_blacklist)));
            for (Map.Entry<String, Map<String, Integer>> facets : mFacetFields.entrySet()) {
                // add facet from/to to facets panel
                if (facets.getKey().equals("from") || facets.getKey().equals("to")) {
                    // from/to facets have no values but are always shown
                } else if (facets == null || facets.getValue() == null || facets.getValue().size() == 0) {
                    // skip a completely empty facet
                    continue;
                }
                // The blacklist comes from the facet_blacklist string array; listed facets are
                // never shown even when returned.
                if (facetsBlacklist.contains(facets.getKey())) {
                    continue;
                }
                ViewGroup facet = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.s_facet_list_item, vFacets, false);
                facet.setClickable(true);
                facet.setFocusable(true);
                facet.setOnClickListener(this);
                facet.setTag(facets.getKey());
                // Marks the row of the facet whose detail is open.
                facet.setSelected(facets.getKey().equals(mActiveFacetName));
                TextView label = (TextView) facet.findViewById(R.id.label);
                TextView values = (TextView) facet.findViewById(R.id.values);
                // Labels are looked up by the resource name "facet_" plus the facet key; translate
                // falls back to that name when no string exists.
                label.setText(translate("facet_" + facets.getKey()));
                Set<String> facetSelectedValues = null;
                if (mFacetSelectedFieldsValues != null) {
                    facetSelectedValues = mFacetSelectedFieldsValues.get(facets.getKey());
                }
                if (facetSelectedValues != null && facetSelectedValues.size() > 0) {
                    String selectedValues = getSelectedFacetsString(facets, facetSelectedValues);
                    values.setText(selectedValues);
                } else {
                    values.setText(R.string.label_All);
                }
                
                // display value of from/to attribute
                if (facets.getKey().equals("from") || facets.getKey().equals("to")) {
                    // A set date is shown relative to now; "*" keeps the "All" label set above.
                    if (facets.getKey().equals("from") && dateFrom.equalsIgnoreCase("*") == false) {
                        values.setText(DateTimeUtil.getRelativeDate(getActivity(), Long.valueOf(dateFrom).longValue(), false, true));
                    } else if (facets.getKey().equals("to") && dateTo.equalsIgnoreCase("*") == false) {
                        values.setText(DateTimeUtil.getRelativeDate(getActivity(), Long.valueOf(dateTo).longValue(), false, true));
                    }
                }
                vFacets.addView(facet, facet.getLayoutParams());
            }
        }

    }

    /**
     * Lists the selected values that still exist in this facet's value map, translated and joined
     * with ", "; e.g. selection {"1","99"} where only "1" is listed gives just the label for "1".
     * The index steps back after a removal so the next element is not skipped.
     */
    private String getSelectedFacetsString(Map.Entry<String, Map<String, Integer>> facets, Set<String> facetSelectedValues) {
        LinkedList<String> facetNames= new LinkedList<String>(facetSelectedValues);
        for (int i = 0; i < facetNames.size(); i++) {
            if (mFacetFields.get(facets.getKey()).containsKey(facetNames.get(i))) {
                facetNames.set(i, translateByType(facets.getKey(), facetNames.get(i)));
            } else {
                facetNames.remove(i);
                i--;
            }
        }
        return TextUtils.join(", ", facetNames);
    }

    @Override
    public void onClick(View v) {
        // Tapping the open facet row closes its detail; tapping another row makes it the only
        // selected row and opens its detail.
        if (v.isSelected()) {
            closeActiveDetail();
            v.setSelected(false);
        } else {
            mActiveFacetName = (String) v.getTag();
            for (int i = 0; i < vFacets.getChildCount(); i++) {
                vFacets.getChildAt(i).setSelected(false);
            }
            v.setSelected(true);
            int[] coords = new int[2];
            v.getLocationOnScreen(coords);
            // Places the detail 100 pixels above the row's position on screen.
            vFacetDetail.setY(coords[1] - 100);
            refreshOpenedFacetDetail();
        }

    }

    private void refreshOpenedFacetDetail() {
        // Nothing to show when no facet is active.
        if (mActiveFacetName == null) {
            return;
        }
        vFacetDetail.clear();
        // The date facets open the date dialog with request code 0 for "from" or 1 for "to"
        // instead of the checkbox detail, and clear the active facet at once.
        if (mActiveFacetName.equals("from")) {
            DateFragmentDialog.show(getFragmentManager(), this, 0, dateFrom, dateTo, oldestPvrTimestamp);
            mActiveFacetName = null;
        } else if (mActiveFacetName.equals("to")) {
            DateFragmentDialog.show(getFragmentManager(), this, 1, dateFrom, dateTo, oldestPvrTimestamp);
            mActiveFacetName = null;
        } else {
            // A facet that came back without values shows no checkboxes. Values with a count show
            // it. Selected values without results show "(0)". Only zero-count unselected values are
            // passed true as the last flag.
            if (mFacetFields != null && mFacetFields.get(mActiveFacetName) != null) {
                for (Map.Entry<String, Integer> entry : mFacetFields.get(mActiveFacetName).entrySet()) {
                    boolean checked = getSelectedFacetFieldValues(mActiveFacetName).contains(entry.getKey());
                    String printableName = translateByType(mActiveFacetName, entry.getKey());
                    if (entry.getValue() > 0) {
                        vFacetDetail.addCheckbox(entry.getKey(), printableName + " (" + String.valueOf(entry.getValue()) + ")",
                                checked, this, false);    
                    } else {
                        if (checked) {
                            // a selected value without results shows a zero count
                            vFacetDetail.addCheckbox(entry.getKey(), printableName + " (0)",
                                    checked, this, false);  
                        } else {
                            vFacetDetail.addCheckbox(entry.getKey(), printableName, checked, this, true);
                        }
                    }
                }
            }
            vFacetDetail.setVisibility(View.VISIBLE);
            vFacetDetailBackground.setVisibility(View.VISIBLE);
            // The detail's available height is taken from the root content, so it is read after
            // that view has been laid out.
            vFacetDetail.setHeightSpace(vRootContent.getHeight());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Before editing a different facet than last time, the current result's facet counts are
        // saved as mFacetFieldsWithoutLast for onLoadFinished.
        if (mPrevFacetName != null && mPrevFacetName.equals(mActiveFacetName) == false) {
            mFacetFieldsWithoutLast = mData.getSelectedFacetFields();
        }
        mPrevFacetName = mActiveFacetName;
        // The set returned is the live one inside mFacetSelectedFieldsValues, so adding or
        // removing the checkbox's tag changes the selection directly.
        Set<String> f = getSelectedFacetFieldValues(mActiveFacetName);
        if (isChecked) {
            if (!f.contains(buttonView.getTag())) {
                f.add((String) buttonView.getTag());
            }
        } else {
            f.remove(buttonView.getTag());
        }
        // The panel is redrawn at once, before the new result arrives, and the reload starts from
        // the top.
        buildFacets();
        scrollPosition = 0;

        refreshSearch(true, true);
    }

    /**
     * get actually selected values for given facet name, creating an empty set if missing
     */
    private Set<String> getSelectedFacetFieldValues(String facetName) {
        // The map and the per-facet set are created on demand and stored, so callers always get a
        // non-null set they can change.
        if (mFacetSelectedFieldsValues == null) {
            mFacetSelectedFieldsValues = new HashMap<String, HashSet<String>>();
        }
        HashSet<String> f = mFacetSelectedFieldsValues.get(facetName);
        if (f == null) {
            f = new HashSet<String>();
            mFacetSelectedFieldsValues.put(facetName, f);
        }
        return f;
    }

    private boolean closeActiveDetail() {
        // Returns whether the detail was visible before this call; without the tablet views it
        // does nothing and returns false.
        boolean isVisible = false;
        if (vFacetDetail != null) {
            isVisible = vFacetDetail.getVisibility() == View.VISIBLE;
            vFacetDetail.setVisibility(View.GONE);
            for (int i = 0; i < vFacets.getChildCount(); i++) {
                vFacets.getChildAt(i).setSelected(false);
            }
            // Clearing the active facet stops onLoadFinished from reopening the detail.
            mActiveFacetName = null;
            vFacetDetailBackground.setVisibility(View.GONE);
            fasetDetailClosed();
        }
        return isVisible;
    }
    
    /**
     * Public entry to closeActiveDetail, also used by the date dialog callback.
     */
    public boolean closeActivateDetail() {
        return closeActiveDetail();
    }

    private void fasetDetailClosed() {

    }

    /**
     * Turns a raw facet value into display text according to its facet type; unknown types, and
     * lookups that find nothing, return the key unchanged. Genre keys are parsed as integers.
     */
    private String translateByType(String type, String key) {
        if ("type".equals(type)) {
            key = translateType(key);
        } else if ("genre".equals(type)) {
            key = translateGenre(Integer.parseInt(key));
        } else if ("contentType".equals(type)) {
            key = translate("contentType_" + key);
        } else if ("recordingState".equals(type)) {
            key = translate("recordingState_" + key);
        } else if ("channel".equals(type)) {
            Channel channel = SL.get(getActivity(), ChannelInfoService.class).getChannel(key);
            if (channel != null) {
                key = channel.name;
            }
        } else if ("contentProvider".equals(type)) {
            // A provider missing from the settings map is shown as the facet type name
            // "contentProvider" rather than its key.
            AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
            String p = s.getContentProviders().get(key);
            if (p == null) {
                p = type;
            }
            key = p;
        } else if ("format".equals(type)) {
            key = translate(key.toLowerCase());
        } else if ("programAge".equals(type)) { // relative day count, PREV or NEXT
            // programAge values carry a day count: one containing PREV uses the "ago" plural, one
            // containing NEXT the "days" plural, e.g. "PREV3" gives the "ago" text for 3; others
            // stay as they are.
            if (key.contains("PREV")) {
                int dayCount = findDayNumber(key);
                key = getResources().getQuantityString(R.plurals.ago, dayCount, dayCount);
            } else if (key.contains("NEXT")) {
                int dayCount = findDayNumber(key);
                key = getResources().getQuantityString(R.plurals.days, dayCount, dayCount);
            }
        } else if ("group".equals(type)) {
            key = translate("group_" + key);
        }
        return key;
    }

    private String translate(String name) {
        Resources r = getActivity().getResources();
        // Looks the name up as a string resource in the package of R; getIdentifier returns 0 when
        // it does not exist.
        int rsId = r.getIdentifier(name, "string", R.class.getPackage().getName());
        DebugLog.v("SearchFragment.translate(" + name + ") - " + R.class.getPackage().getName() + "/" + getActivity().getPackageName() + ", found:" + rsId);
        // Falls back to the lookup name itself, e.g. "type_x" when no such string exists.
        return rsId > 0 ? r.getString(rsId) : name;
    }

    private String translateType(String typeName) {
        return translate("type_" + typeName);
    }

    private String translateGenre(int genreNumber) {
        // Uses the number itself when the genre list is not loaded yet or lacks that id, e.g. 42
        // gives "42".
        return mGenres == null ? ("" + genreNumber) : mGenres.get(genreNumber, "" + genreNumber);
    }

    private int findDayNumber(String programAge) {
        String number = null;

        // Keeps the last run of digits in the string, e.g. "PREV10" gives 10; without digits the
        // count defaults to 1.
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(programAge);
        while (m.find()) {
            number = m.group();
        }
        return !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 1;
    }

    /**
     * Nothing to release: neither loader's data is held by a cursor or adapter that would need it.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Copies the map and each value set, so the background search works on a fixed selection even
     * when checkbox handlers change the live sets while it runs; null stays null.
     */
    private static HashMap<String, HashSet<String>> copySelection(HashMap<String, HashSet<String>> source) {
        if (source == null) {
            return null;
        }
        HashMap<String, HashSet<String>> copy = new HashMap<String, HashSet<String>>();
        for (Map.Entry<String, HashSet<String>> entry : source.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<String>(entry.getValue()));
        }
        return copy;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The search loader captures its parameters now, when restartLoader creates it, so later
        // edits need another restart to take effect.
        if (id == R.id.search_loader_id) {
            // On tablets the query is read from the views when the loader is created, so it
            // reflects their current state.
            if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                // update search params from view components
                mSearchText = vSearchField.getText().toString();
                // On tablets the views are the source of truth, overwriting whatever
                // updateSearchCriteria stored.
                mOrderByRating = vOrderByRating.isChecked();
                mSearchOnlyNew = vSearchOnlyNew.isChecked();
            }
            final String searchText = mSearchText;
            final boolean orderByRating = mOrderByRating;
            final boolean searchOnlyNew = mSearchOnlyNew;
            final HashMap<String, HashSet<String>> selectedValues = copySelection(mFacetSelectedFieldsValues);
            return new AppAsyncTaskLoader<Object>(getActivity()) {
                @Override
                public MoviesListEntity loadInBackgroundImpl() {
                    MoviesListEntity searchResult = null;
                    try {
                        DebugLog.d("SearchFragment.onCreateLoader() - start search:" + searchText);
                        // An ApiException is only logged and yields null, which onLoadFinished
                        // treats as no data and answers by emptying the grid.
                        searchResult = SL.get(getContext(), ServerApiService.class).getSearchResult(searchText,
                                selectedValues, searchOnlyNew, orderByRating, mOffset, mReturnedItemsCount);
                    } catch (ApiException e) {
                        DebugLog.w("SearchFragment load data failed:" + e.getClass().getSimpleName());
                    }
                    return searchResult;
                }
            };
        } else if (id == R.id.search_genres_loader_id) {
            // Fetches the genre id to name map once; a failure leaves mGenres null, so numbers are
            // shown.
            return new AppAsyncTaskLoader<Object>(getActivity()) {
                @Override
                public SparseArray<String> loadInBackgroundImpl() {
                    SparseArray<String> entitiesGenres = null;
                    try {
                        entitiesGenres = SL.get(getContext(), ServerApiService.class).getEntitiesGenres();
                    } catch (ApiException e) {
                        DebugLog.e("Library Fragment: load genres failed:" + e.getClass().getSimpleName());
                    }
                    return entitiesGenres;
                }
            };
        }
        // No loader is created for any other id.
        return null;
    }


    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d("SearchFragment.onStop()");

        // Leaving the screen hides the facet detail so it is not shown over a different screen on
        // return.
        if (vFacetDetail != null) {
            vFacetDetail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.d("SearchFragment.onDestroyView()");
        // Pairs with the registration in onViewCreated, so a destroyed view gets no more pin-lock
        // messages.
        SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_pin_locked, mParentalLockChangedCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.d("SearchFragment.onDestroy()");
    }

    /**
     * Request code 3 only closes the detail; 0 sets the start and 1 the end of the range, then the
     * search reruns with no active facet and addFromToDates applies the new range.
     */
    @Override
    public void onDateDialogChanged(String dateInMilis, int requestCode) {
        if (requestCode == 3) {
            closeActivateDetail();
        } else {
            if (requestCode == 0) {
                dateFrom = dateInMilis;
            } else if (requestCode == 1) {
                dateTo = dateInMilis;
            }
            updateSearchCriteria(null, mSearchText, mOrderByRating, mSearchOnlyNew, mFacetSelectedFieldsValues, true);
        }
    }


    /**
     * Reads the first visible item of whichever view the current mode uses, or 0 when that view
     * does not exist.
     */
    protected int getFirstVisiblePosition() {
        if (mAsGrid) {
            if (vGrid != null) {
               return vGrid.getFirstVisiblePosition();
            }
        } else {
            if (vList != null) {
                return vList.getFirstVisiblePosition();
            }
        }
        return 0;
    }
    

    /**
     * The posted runnable reads scrollPosition when it runs, after pending layout, so the field's
     * value at that time is what gets applied.
     */
    protected void setSelection(int selection) {
        if (mAsGrid && vGrid != null) {
            vGrid.post(new Runnable() {
                public void run() {
                    vGrid.setSelection(scrollPosition);
                }
            });
        } else {
            if (vList != null) {
                vList.post(new Runnable() {
                    public void run() {
                        vList.setSelection(scrollPosition);
                    }
                });
            }

        }
    }

    /**
     * Replaces the "field.startTimestamp" restriction with one range value, e.g. from "1000" and
     * to "*" give "[1000 TO *]"; with both ends "*" it is removed, and without a selection map
     * nothing changes.
     */
    public void addFromToDates() {
        if (mFacetSelectedFieldsValues != null) {
            if (dateFrom.equals("*") && dateTo.equals("*")) {
                mFacetSelectedFieldsValues.remove("field.startTimestamp");
            } else {
                mFacetSelectedFieldsValues.remove("field.startTimestamp");
                HashSet<String> values = new HashSet<String>();
                values.add("[" + dateFrom + " TO " + dateTo + "]");
                mFacetSelectedFieldsValues.put("field.startTimestamp", values);
            }
        }
    }
    
    /**
     * Plain accessors: the setters change the range without reloading, so a caller must trigger a
     * search afterwards.
     */
    public String getFrom() {
        return dateFrom;
    }

    public String getTo() {
        return dateTo;
    }
    
    public void setFrom(String from) {
        this.dateFrom = from;
    }
    
    public void setTo(String to) {
        this.dateTo = to;
    }

    /**
     * Listens for the two update messages for as long as the fragment is attached; onDetach
     * removes the same pair.
     */
    @Override
    public void onAttach(Activity activity) {
        if (globalHandlerService == null) {
            globalHandlerService = SL.get(activity, GlobalHandlerService.class);
        }
        globalHandlerService.addListener(R.id.app_message_update_remove_all_recently_watched_items, this);
        globalHandlerService.addListener(R.id.app_message_update_remove_record_item, this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (globalHandlerService != null) {
            globalHandlerService.removeListener(R.id.app_message_update_remove_all_recently_watched_items, this);
            globalHandlerService.removeListener(R.id.app_message_update_remove_record_item, this);
        }
        super.onDetach();
    }

    /**
     * Clearing recently watched items reloads while keeping the detail pane and the scroll
     * position; removing a record reloads and closes detail pane 1. Messages arriving while
     * detached are ignored, and false is returned in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (getActivity() != null && isAdded()) {
            if (msg.what == R.id.app_message_update_remove_all_recently_watched_items) {
                closeDetail = false;
                scrollPosition = getFirstVisiblePosition();
                refresh();
            } else if (msg.what == R.id.app_message_update_remove_record_item) {
                refresh();
                ((ProjectBaseActivity)(getActivity())).closeDetailFragment(1);
            }
        }
        return false;
    }

    /**
     * Same snapshot step as the start of onCheckedChanged, for callers that change the selection
     * from outside the tablet detail.
     */
    public void setDataWithoutLast() {
        if (mPrevFacetName != null && mPrevFacetName.equals(mActiveFacetName) == false) {
            mFacetFieldsWithoutLast = mData.getSelectedFacetFields();
        }
        mPrevFacetName = mActiveFacetName;
    }
    
    public void setActiveFacetName(String activeFacetName) {
        mActiveFacetName = activeFacetName;
    }

    /**
     * Records the earliest start time among the recordings left after parental filtering, e.g.
     * starts 500, 200, 800 give 200; the date dialog gets this value as its bound.
     */
    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        if (isAdded() == false) {
            return;
        }
        switch (loader.getId()) {
        case R.id.loader_recording_list:
            ParentalControl.filterEntitiesSimple(getSherlockActivity(), data);
            if (data != null) {
                for (MovieEntity e : data) {
                    // A 0 value counts as unset, so the first recording always sets it.
                    if (oldestPvrTimestamp == 0 || e.startTimestamp < oldestPvrTimestamp) {
                        oldestPvrTimestamp  = e.startTimestamp;
                    }
                }    
            }
        
            break;
        }
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
        
    }



}
