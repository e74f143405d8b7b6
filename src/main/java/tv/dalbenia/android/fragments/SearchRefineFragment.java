/*
 * Drives a panel that narrows a search owned by the target SearchFragment: free text, an only-new
 * box, an order-by-rating box, from/to date bounds and per-facet value selections. State comes
 * from the saved-instance bundle or the arguments, and buildFacets renders it as one row per
 * facet. Tapping a row opens either an inline checkbox list or a date dialog. Every change updates
 * the local maps and then calls refreshSearch, which folds the date bounds held by the
 * SearchFragment into the selected-values map and pushes all criteria back to it. The
 * SearchFragment returns fresh counts through updateState, and a background loader supplies genre
 * names used for labels.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ICloseableDetail;
import tv.dalbenia.android.fragments.dialog.DateFragmentDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.FacetDetail;

/**
 * Serves as genre loader callbacks, click listener for facet rows, checked listener for detail
 * checkboxes and date-dialog callback; the target fragment is cast to SearchFragment without a
 * check, so it must be one.
 */
@SuppressWarnings("boxing")
public class SearchRefineFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<SparseArray<String>>, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ICloseableDetail, DateFragmentDialog.ChangeFacetDateDialogCallback {

    /**
     * The same id is used by initLoader, onCreateLoader, onLoadFinished and destroyLoader, so all
     * of them refer to one loader.
     */
    private static final int LOADER_GENRES = R.id.loader_refine_genres;

    /**
     * Facet name mapped to (value key mapped to hit count); the map's insertion order sets the row
     * order in buildFacets, and null produces no rows.
     */
    private LinkedHashMap<String, Map<String, Integer>> mFacetFields;
    /**
     * Facet name mapped to the selected value keys; addFromToDates also writes "field.type" and
     * "field.startTimestamp" entries here, and updateState replaces the whole map by reference.
     */
    private HashMap<String, HashSet<String>> mFacetSelectedFieldsValues;
    private String mSearchText;
    private boolean mSearchOnlyNew;
    private boolean mOrderByRating;
    /**
     * Facet whose inline detail is open; null when none is open.
     */
    private String mActiveFacetName;
    private int mTotalCount;
    /**
     * Passed as the last argument to the from/to date dialogs.
     */
    private long mOldestPvrTimestamp;

    private EditText vSearchField;
    private CheckBox vSearchOnlyNew;
    private CheckBox vOrderByRating;
    private TextView vTotalCount;
    private LinearLayout vFacets;
    private ViewGroup vRootContent;
    private ViewGroup vFacetDetailBackground;
    private FacetDetail vFacetDetail;
    private TextView vTotalCountWarning;
    /**
     * Genre id mapped to display name; stays null until the loader delivers, and also when loading
     * fails.
     */
    private SparseArray<String> mGenres;

    /**
     * Ending this mode runs onDestroyActionMode, which leaves the fragment.
     */
    private ActionMode actionMode;

    private ActionMode.Callback calback;
	/**
	 * Holds the from/to bounds as strings, where "*" means no bound.
	 */
	private SearchFragment sf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over arguments so selections made in the panel survive recreation; both
        // bundles use the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mFacetFields = (LinkedHashMap<String, Map<String, Integer>>) savedInstanceState.getSerializable("facetFields");
            mFacetSelectedFieldsValues = (HashMap<String, HashSet<String>>) savedInstanceState.getSerializable("facetSelectedFieldsValues");
            mSearchText = savedInstanceState.getString("searchText");
            mSearchOnlyNew = savedInstanceState.getBoolean("searchOnlyNew");
            mOrderByRating = savedInstanceState.getBoolean("orderByRating");
            mActiveFacetName = savedInstanceState.getString("mActiveFacetName");
            mTotalCount = savedInstanceState.getInt("totalCount");
            mOldestPvrTimestamp = savedInstanceState.getLong("oldestPvr");
        } else {
            // On first creation the arguments bundle must be present, or these reads fail.
            mFacetFields = (LinkedHashMap<String, Map<String, Integer>>) getArguments().getSerializable("facetFields");
            mFacetSelectedFieldsValues = (HashMap<String, HashSet<String>>) getArguments().getSerializable("facetSelectedFieldsValues");
            mSearchText = getArguments().getString("searchText");
            mSearchOnlyNew = getArguments().getBoolean("searchOnlyNew");
            mOrderByRating = getArguments().getBoolean("orderByRating");
            mActiveFacetName = getArguments().getString("mActiveFacetName");
            mTotalCount = getArguments().getInt("totalCount");
            mOldestPvrTimestamp = getArguments().getLong("oldestPvr");
            
            
        }
        
        // Cached once here; refreshSearch and onDateDialogChanged look the target up again into a
        // local of the same name.
        sf = (SearchFragment) getTargetFragment();

        return inflater.inflate(R.layout.fragment_search_facets, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        DebugLog.v("LibraryFragment.onViewCreated()");
        super.onViewCreated(v, savedInstanceState);
        ((MainActivity) getActivity()).setNavigationTabsVisibility(false);
        // The action mode carries the reset item, and finishing it closes the whole panel.
        calback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            	
                // The mode can end after the fragment has been detached, so the keyboard is hidden
                // and back navigation is done only while it is still attached.
                if (isAdded()  && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vSearchField.getWindowToken(), 0);
                    
                    ((ProjectBaseActivity) SearchRefineFragment.this.getActivity()).goToBackFragment();


                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The string resource id doubles as the item id that onActionItemClicked compares
                // against.
                menu.add(0, R.string.menu_reset, 0, R.string.menu_reset)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                if (item.getItemId() == R.string.menu_reset) {
                    FlurryHelper.logEvent("search-faset-reset");

                	// Reset first returns both date bounds to "*" so the later refreshSearch drops
                	// the timestamp filter.
                	sf.setFrom("*");
                	sf.setTo("*");
                	
                    if (mFacetSelectedFieldsValues != null) {
                        mFacetSelectedFieldsValues.clear();
                    }

                    // With mFacetFields null, buildFacets draws no rows until updateState supplies
                    // new counts.
                    mFacetFields = null;
                    mActiveFacetName = null;
                    // If a box was checked, setChecked fires its listener and setText fires the
                    // text watcher, so refreshSearch can run several times; the final call below
                    // sees the fully reset state.
                    vSearchOnlyNew.setChecked(false);
                    mSearchOnlyNew = false;
                    vOrderByRating.setChecked(false);
                    mOrderByRating = false;
                    mSearchText = "";
                    vSearchField.setText(mSearchText);
                    closeActiveDetail();

                    buildFacets();
                    refreshSearch();
                }
                return true;
            }
        };
        // Started as soon as the view exists, so the reset item is available while the panel is
        // shown.
        actionMode = this.getSherlockActivity().startActionMode(calback);

        // Back is consumed only when a detail is visible, in which case it closes the detail
        // instead of leaving the panel.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && vFacetDetail.getVisibility() == View.VISIBLE) {
                    return closeActiveDetail();
                }

                return false;
            }
        });

        vSearchField = (EditText) v.findViewById(R.id.searchRefine_SearchText);
        vSearchField.setText(mSearchText);

        vSearchOnlyNew = (CheckBox) v.findViewById(R.id.searchRefine_SearchNew);
        vSearchOnlyNew.setChecked(mSearchOnlyNew);

        vOrderByRating = (CheckBox) v.findViewById(R.id.searchRefine_OrderByRating);
        vOrderByRating.setChecked(mOrderByRating);

        vTotalCount = (TextView) v.findViewById(R.id.searchRefine_TotalCount);
        vTotalCount.setText(String.valueOf(mTotalCount));

        // Shown only while the parental lock is locked; updateState repeats this check when counts
        // change.
        vTotalCountWarning = (TextView) v.findViewById(R.id.searchRefine_TotalCountWarning);        
        AppSettingsService s = SL.get(getSherlockActivity(), AppSettingsService.class);
        
        if (s.isParentalLockLocked()) {
        	vTotalCountWarning.setVisibility(View.VISIBLE);
        } else {
        	vTotalCountWarning.setVisibility(View.GONE);
        }
        vRootContent = (ViewGroup) v.findViewById(R.id.searchRefine_FacetsRoot);

        vFacets = (LinearLayout) v.findViewById(R.id.searchRefine_Facets);
        // Looked up in the activity layout rather than the fragment view.
        vFacetDetailBackground = (ViewGroup) getActivity().findViewById(R.id.searchRefine_FacetsDetailBackground);
        vFacetDetail = (FacetDetail) v.findViewById(R.id.searchRefine_FacetsDetail);
        // INVISIBLE here and GONE in closeActiveDetail; both count as not visible in the VISIBLE
        // checks elsewhere.
        vFacetDetail.setVisibility(View.INVISIBLE);
        vSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                closeActiveDetail();
                mSearchText = s.toString();
                refreshSearch();
            }
        });


        vSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Finishing the mode runs onDestroyActionMode, which hides the keyboard and
                    // goes back, so the keyboard's search key closes the panel.
                    if (actionMode != null) {
                        actionMode.finish();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        vSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                closeActiveDetail();
            }
        });


        // A press on the dimmed background closes the open detail; touches that land inside the
        // facet list return false so the rows still get them, and all others are consumed.
        vFacetDetailBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!vFacetDetail.equals(v)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        closeActiveDetail();
                    }

                }
                // The bounds use strict comparisons in screen coordinates; with the list at x=0
                // and width 480, rawX 200 falls inside while rawX 480 falls outside.
                int location[] = new int[2];
                vFacets.getLocationOnScreen(location);
                if (event.getRawX() > location[0] && event.getRawX() < location[0] + vFacets.getWidth()
                        && event.getRawY() > location[1] && event.getRawY() < location[1] + vFacets.getHeight()) {
                    return false;
                }


                return true;
            }
        });

        vSearchOnlyNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                closeActiveDetail();
                mSearchOnlyNew = isChecked;
                if (isChecked) {
                    FlurryHelper.logEvent("search-new");
                } else {
                    //If the search only new is deleted, then remove the selected values for the type facet
                    mFacetSelectedFieldsValues.remove("type");
                }
                refreshSearch();
            }
        });

        vOrderByRating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                closeActiveDetail();
                mOrderByRating = isChecked;
                if (isChecked) {
                    FlurryHelper.logEvent("search-top");
                }
                refreshSearch();
            }
        });

        // startLoading makes the loader begin even when initLoader hands back an existing one.
        getActivity().getSupportLoaderManager().initLoader(LOADER_GENRES, null, this).startLoading();

        // Draws rows from the restored or argument state before any counts arrive.
        buildFacets();
    }

    /**
     * Receives taps from facet rows and from "all" checkboxes, which carry the same facet-name
     * tag; tapping the selected row closes its detail, while any other tap selects that row alone
     * and opens its detail.
     */
    @Override
    public void onClick(View v) {
        if (v.isSelected()) {
            vFacetDetail.setVisibility(View.GONE);
            mActiveFacetName = null;
            v.setSelected(false);
        } else {
            mActiveFacetName = (String) v.getTag();
            ((SearchFragment) getTargetFragment()).setActiveFacetName(mActiveFacetName);

            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("faset name", mActiveFacetName);
            FlurryHelper.logEvent("search-faset", flurryParams);

            int location[] = new int[2];
            v.getLocationOnScreen(location);

            for (int i = 0; i < vFacets.getChildCount(); i++) {
                vFacets.getChildAt(i).setSelected(false);
            }
            v.setSelected(true);
            if (UIUtils.hasHoneycomb()) {

                // setY exists only from Honeycomb on, which is why it is guarded; the detail is
                // placed 100 pixels above the row's screen y.
                vFacetDetail.setY(location[1] - 100);
            }
            refreshOpenedFacetDetail();


        }
    }

    /**
     * programAge opens a date dialog with no range arguments; from and to open one with request
     * codes 0 and 1 and clear the active name because no inline detail stays open; every other
     * facet fills the inline detail with one checkbox per value.
     */
    private void refreshOpenedFacetDetail() {
        if (mActiveFacetName != null) {
            if (mActiveFacetName.equals("programAge")){
                DateFragmentDialog.show(this.getFragmentManager(), this);
            } else {
                vFacetDetail.clear();
                if (mActiveFacetName.equals("from")) {
                  DateFragmentDialog.show(this.getFragmentManager(), this, 0, sf.getFrom(),sf.getTo(),mOldestPvrTimestamp );
                  mActiveFacetName = null;
                } else if (mActiveFacetName.equals("to")) {
                  DateFragmentDialog.show(this.getFragmentManager(), this, 1, sf.getFrom(),sf.getTo(),mOldestPvrTimestamp);
                  mActiveFacetName = null;
                } else {
                    // Facets with no counts open nothing, so the detail stays hidden.
                    if (mFacetFields != null && mFacetFields.get(mActiveFacetName) != null) {
                        for (Map.Entry<String, Integer> entry : mFacetFields.get(mActiveFacetName).entrySet()) {
                            boolean checked = getSelectedFacetFieldValues(mActiveFacetName).contains(entry.getKey());
                            String printableName = translateByType(mActiveFacetName, entry.getKey());

                            // For example, value "7" with count 3 and no genre names loaded shows
                            // "7 (3)"; a selected value with count 0 keeps a "(0)" label, and an
                            // unselected zero-count value gets no count and passes true as the
                            // last flag.
                            if (entry.getValue() > 0) {
                                vFacetDetail.addCheckbox(entry.getKey(), printableName + " (" + String.valueOf(entry.getValue()) + ")", checked, this, false);
                            } else {
                                if (checked) {
                                    vFacetDetail.addCheckbox(entry.getKey(), printableName + " (0)", checked, this, false);
                                } else {
                                    vFacetDetail.addCheckbox(entry.getKey(), printableName, checked, this, true);
                                }

                            }


                        }
                        vFacetDetail.setVisibility(View.VISIBLE);
                        vFacetDetailBackground.setVisibility(View.VISIBLE);
                        if (UIUtils.hasHoneycomb()) {
                            // The detail gets the root content's height as its available space.
                            vFacetDetail.setHeightSpace(vRootContent.getHeight());
                        }
                    }
                }
            }

        }
    }

    /**
     * Detail checkboxes carry their value key as tag; the set returned for the active facet is
     * live, so adding or removing a key changes the selection directly.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	
    	final Set<String> f = getSelectedFacetFieldValues(mActiveFacetName);
    	
    	
    	((SearchFragment) getTargetFragment()).setDataWithoutLast();
        if (isChecked) {
            if (!f.contains(buttonView.getTag())) {
                f.add((String) buttonView.getTag());
            }
        } else {
            f.remove(buttonView.getTag());
        }
    	

        // Rows are rebuilt so the row's summary text matches the new selection before the search
        // runs.
        buildFacets();
        refreshSearch();
    }

    /**
     * Date bounds are folded into the map first so the criteria sent always include the current
     * range.
     */
    private void refreshSearch() {
        final SearchFragment sf = (SearchFragment) getTargetFragment();
        addFromToDates();
        sf.updateSearchCriteria(mActiveFacetName, mSearchText, mOrderByRating, mSearchOnlyNew, mFacetSelectedFieldsValues, false);
    }

    /**
     * Rebuilds every row from scratch; a facet is skipped when it is blacklisted in resources, or
     * when it is neither from nor to and has no values, so the date rows appear even with no
     * counts.
     */
    public void buildFacets() {
        vFacets.removeAllViews();
        if (mFacetFields != null) {
            ArrayList<String> facetsBlacklist = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.search_facets_blacklist)));

            for (final Map.Entry<String, Map<String, Integer>> facets : mFacetFields.entrySet()) {
                // if is date icon, show always. else check whether there are some values
                if (!(facets.getKey().equals("from") || facets.getKey().equals("to")) &&
                    (facets == null || facets.getValue() == null || facets.getValue().size() == 0) || facetsBlacklist.contains(facets.getKey())) {
                    continue;
                }
            	
            	final ViewGroup facet = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.item_search_facet, vFacets, false);

                facet.setClickable(true);
                facet.setFocusable(true);
                facet.setOnClickListener(this);
                facet.setTag(facets.getKey());
                // A row shows as selected only if it is the active facet and its detail is
                // visible.
                facet.setSelected(facets.getKey().equals(mActiveFacetName) && vFacetDetail.getVisibility() == View.VISIBLE);

                TextView label = (TextView) facet.findViewById(R.id.item_search_facet_Label);
                TextView values = (TextView) facet.findViewById(R.id.item_search_facet_Values);
                CheckBox checkbox = (CheckBox) facet.findViewById(R.id.item_search_facet_Checkbox);
                checkbox.setTag(facets.getKey());

                // set facet label
                label.setText(translate("facet_" + facets.getKey()));

                // set facet selected values
                Set<String> facetSelectedValues = mFacetSelectedFieldsValues.get(facets.getKey());
                // A date row whose bound is set shows a checked box; tapping that box clears the
                // bound and refreshes.
                if ((facets.getKey().equals("from") && !sf.getFrom().equals("*")) ||
                    (facets.getKey().equals("to") && !sf.getTo().equals("*"))) {
                    checkbox.setChecked(true);
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is dropped before the rebuild, which replaces this row
                            // anyway.
                            v.setOnClickListener(null);
                            mFacetSelectedFieldsValues.remove(v.getTag());
                            if (facets.getKey().equals("from")) { 
                            	sf.setFrom("*");
                            } else if (facets.getKey().equals("to")) {
                            	sf.setTo("*");
                            }
                            
                            buildFacets();
                            refreshSearch();
                        }
                    });
                }
                else if (facetSelectedValues != null && facetSelectedValues.size() > 0) {
                    // Lists the translated names of the selected values that still exist in the
                    // current counts.
                    String selectedValues = getSelectedFacetsString(facets, facetSelectedValues);

                    values.setText(selectedValues);
                    checkbox.setChecked(true);
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unchecking the row's box clears every selection of that facet at
                            // once.
                            v.setOnClickListener(null);
                            mFacetSelectedFieldsValues.remove(v.getTag());
                            buildFacets();
                            refreshSearch();
                        }
                    });

                } else {
                    // set "all" value
                    values.setText(R.string.facetAll);
                    checkbox.setChecked(false);
                    checkbox.setOnClickListener(this);

                }
                
                // Date rows replace the values text with a relative date; the bound must be a
                // numeric millisecond string whenever it is not "*".
                if (facets.getKey().equals("from") || facets.getKey().equals("to") ) {
                		if (facets.getKey().equals("from") && !sf.getFrom().equalsIgnoreCase("*")) {
                			values.setText(DateTimeUtil.getRelativeDate(getActivity(),Long.valueOf(sf.getFrom()), false,true));
                		} else if (facets.getKey().equals("to") && !sf.getTo().equalsIgnoreCase("*")) {
                			values.setText(DateTimeUtil.getRelativeDate(getActivity(),Long.valueOf(sf.getTo()), false,true));
                		}
                }
                
                vFacets.addView(facet, facet.getLayoutParams());
            } 
        }
    }

    /**
     * Works on a copy so the live selection is not altered; keys absent from the current counts
     * are removed, and the index steps back so the next element is not skipped, so selected {a, b}
     * with counts holding only a gives just a's name.
     */
    private String getSelectedFacetsString(Map.Entry<String, Map<String, Integer>> facets, Set<String> facetSelectedValues) {
        LinkedList<String> facetNames = new LinkedList<String>(facetSelectedValues);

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

    /**
     * Picks a display name by facet type; unknown types return the key unchanged, genre keys must
     * parse as integers, and a contentProvider key with no mapping returns the word
     * "contentProvider".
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
            if (channel != null)
                key = channel.name;
        } else if ("contentProvider".equals(type)) {
            String p = SL.get(getActivity(), AppSettingsService.class).getContentProviders().get(key);
            if(p == null) {
            	p = type;
            }
            key = p;
        } else if ("format".equals(type)) {
            key = translate(key.toLowerCase());
        } else if ("programAge".equals(type)) {
        	// A key such as "PREV_7" gives dayCount 7 and the plural "before" string; keys with
        	// neither PREV nor NEXT stay unchanged.
        	if (key.contains("PREV")) {
        		int dayCount = findDayNumber(key);
        		key = getResources().getQuantityString(R.plurals.search_date_before, dayCount, dayCount);        		
        	} else if (key.contains("NEXT")) {
        		int dayCount = findDayNumber(key);
        		key = getResources().getQuantityString(R.plurals.search_date_after, dayCount,dayCount);        		
        	}
        } else if ("group".equals(type)) {
            key = translate("group_" + key);
        }
        return key;
    }

    /**
     * Looks up a string resource named name in R's package; an id of 0 means not found, and the
     * name itself is returned.
     */
    private String translate(String name) {
        Resources r = getActivity().getResources();
        int rsId = r.getIdentifier(name, "string", R.class.getPackage().getName());
        DebugLog.v("SearchFragment.translate(" + name + ") - " + R.class.getPackage().getName() + "/" + getActivity().getPackageName()
                + ", found:" + rsId);
        return rsId > 0 ? r.getString(rsId) : name;
    }

    private String translateType(String typeName) {
        return translate("type_" + typeName);
    }

    private String translateGenre(int genreNumber) {
        // The number as text is returned both before genres load and for ids missing from the
        // loaded map.
        return mGenres == null ? "" + genreNumber : mGenres.get(genreNumber, "" + genreNumber);
    }

    /**
     * The last run of digits wins, so "NEXT_2_14" gives 14, and a key with no digits gives 1.
     */
    private int findDayNumber(String programAge) {
    	String number = null;
	    Pattern p = Pattern.compile("\\d+"); 
	    Matcher m = p.matcher(programAge); 
	    while (m.find()) {
	    	number = m.group();
	    }
	    
	    return !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 1;
    }
    
    /**
     * Creates the map and the per-facet set when missing and stores them, so the returned set is
     * live; a null name is a valid HashMap key, so calls with no active facet create an entry
     * under null.
     */
    private Set<String> getSelectedFacetFieldValues(String fasetName) {

        if (mFacetSelectedFieldsValues == null) {
            mFacetSelectedFieldsValues = new HashMap<String, HashSet<String>>();
        }
        HashSet<String> f = mFacetSelectedFieldsValues.get(fasetName);
        if (f == null) {
            f = new HashSet<String>();
            mFacetSelectedFieldsValues.put(fasetName, f);
        }
        return f;
    }

    /**
     * Closes open facet detail.
     * 
     * @return true if facet detail was closed, false if already closed
     */
    public boolean closeActiveDetail() {
        // The active name is cleared even when no detail was open.
        mActiveFacetName = null;
        boolean wasVisible = vFacetDetail.getVisibility() == View.VISIBLE ? true : false;
        vFacetDetail.setVisibility(View.GONE);
        vFacetDetailBackground.setVisibility(View.GONE);
        for (int i = 0; i < vFacets.getChildCount(); i++) {
            vFacets.getChildAt(i).setSelected(false);
        }
        return wasVisible;
    }

    /**
     * A failed request is logged and yields null, leaving genre values shown as numbers; any other
     * id returns null.
     */
    @Override
    public Loader<SparseArray<String>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_GENRES) {
            return new AppAsyncTaskLoader<SparseArray<String>>(getActivity()) {
                @Override
                public SparseArray<String> loadInBackgroundImpl() {
                    SparseArray<String> data = null;
                    try {
                        data = SL.get(getContext(), ServerApiService.class).getEntitiesGenres();
                    } catch (ApiException e) {
                        DebugLog.e("Library Fragment: load genres failed:" + e.getClass().getSimpleName());
                    }
                    return data;
                }
            };
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<SparseArray<String>> loader, SparseArray<String> data) {
        // Rows are rebuilt so selected genre values pick up their names.
        if (loader.getId() == LOADER_GENRES) {
            mGenres = data;
            buildFacets();
        }
    }

    @Override
    public void onDestroyView() {
        // The loader belongs to the activity's loader manager, so it is destroyed here to stop
        // results arriving after this view is gone.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_GENRES);
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<SparseArray<String>> loader) {
        // nothing to do
    }

    /**
     * Both maps are replaced even when detached, but the count and views are updated only while
     * added; the open detail is re-listed with fresh counts only when its facet has no selection
     * yet.
     */
    public void updateState(LinkedHashMap<String, Map<String, Integer>> facetFields,
            HashMap<String, HashSet<String>> facetSelectedFieldsValues, int totalCount) {
        mFacetFields = facetFields;
        mFacetSelectedFieldsValues = facetSelectedFieldsValues;
        if (isAdded()) {
            buildFacets();

            mTotalCount = totalCount;
            vTotalCount.setText(String.valueOf(mTotalCount));

            AppSettingsService s = SL.get(getSherlockActivity(), AppSettingsService.class);
            vTotalCountWarning.setVisibility(s.isParentalLockLocked() ? View.VISIBLE : View.GONE);

            if (getSelectedFacetFieldValues(mActiveFacetName).size() == 0) {
                refreshOpenedFacetDetail();
            }
        }
    }

	/**
	 * Interface entry point that simply delegates to closeActiveDetail.
	 */
	@Override
	public boolean closeActivateDetail() {
		return this.closeActiveDetail();
	}

	/**
	 * Request code 0 sets the from bound and 1 sets the to bound, 3 closes the detail, and any
	 * other code re-runs the search unchanged; the search is sent with no active facet.
	 */
	@Override
	public void onDateDialogChanged(String dateInMilis, int requestCode) {
        if (requestCode != 3) {
		  if (requestCode == 0) {
	        	sf.setFrom(dateInMilis);
		  } else if (requestCode == 1)
	        	sf.setTo(dateInMilis);
		  
		  final SearchFragment sf = (SearchFragment) getTargetFragment();
		  addFromToDates();
		  sf.updateSearchCriteria(null, mSearchText, mOrderByRating, mSearchOnlyNew, mFacetSelectedFieldsValues, false);
        } else {
         this.closeActivateDetail();
        }
	}
	
	/**
	 * Does nothing while the map is null; with both bounds "*", the timestamp filter is removed,
	 * otherwise a range such as from "*" and to "5000" becomes "[* TO 5000]", and an open start
	 * also restricts "field.type" to npvr and epg.
	 */
	public void addFromToDates() {

        // Date range filter
        if (mFacetSelectedFieldsValues != null) {
        	mFacetSelectedFieldsValues.remove("field.type");
        	if (sf.getFrom().equals("*") && sf.getTo().equals("*")) {
        	  mFacetSelectedFieldsValues.remove("field.startTimestamp");	
        	} else {
	        	if (sf.getFrom().equals("*")) {
		        	final  HashSet<String> values = new HashSet<String>();
		        	values.add("npvr");
		        	values.add("epg");
		        	
		  	        mFacetSelectedFieldsValues.remove("field.type");
			        mFacetSelectedFieldsValues.put("field.type", values);
	        	}
        	 
	            final  HashSet<String> values = new HashSet<String>();
	            values.add("["+ sf.getFrom() + " TO " + sf.getTo() + "]");
	
	            mFacetSelectedFieldsValues.put("field.startTimestamp", values);
        	}
        }

	}
	
    /**
     * Writes the same keys that onCreateView reads back; the date bounds are held by the
     * SearchFragment, not in this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("facetFields", mFacetFields);
        outState.putSerializable("facetSelectedFieldsValues", mFacetSelectedFieldsValues);
        outState.putString("searchText", mSearchText);
        outState.putBoolean("searchOnlyNew", mSearchOnlyNew);
        outState.putBoolean("orderByRating", mOrderByRating);
        outState.putString("mActiveFacetName", mActiveFacetName);
        outState.putInt("totalCount", mTotalCount);
        outState.putLong("oldestPvr", mOldestPvrTimestamp);

        super.onSaveInstanceState(outState);
    }
}
