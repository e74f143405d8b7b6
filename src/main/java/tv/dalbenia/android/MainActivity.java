/*
 * Hosts the main screen and swaps its content fragment when a dashboard item (tablet layout) or
 * action bar tab (phone) is chosen; each position indexes DashboardAdapter, which supplies the
 * fragment class, item id, tab text and icon. On tablets, switching into or out of the "my"
 * section slides the content box, fades the content out, and replaces the fragment only when the
 * fade-out ends; other switches post the replacement after a short delay. Entity details open in
 * PhoneDetailActivity on phones and in a DetailFragment on tablets. The selected tab and
 * hidden-menu flag survive recreation through the saved-state bundle.
 */
package tv.dalbenia.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.concurrent.atomic.AtomicInteger;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.DashboardAdapter;
import tv.dalbenia.android.fragments.DashboardFragment;
import tv.dalbenia.android.fragments.DetailFragment;
import tv.dalbenia.android.fragments.MyBookmarksFragment;
import tv.dalbenia.android.fragments.MyEventsFragment;
import tv.dalbenia.android.fragments.MyFragment;
import tv.dalbenia.android.fragments.MyMoviesFragment;
import tv.dalbenia.android.fragments.MyRecordingsFragment;
import tv.dalbenia.android.fragments.SearchFragment;
import tv.dalbenia.android.fragments.TVFragment;
import tv.dalbenia.android.fragments.WelcomeFragment;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.view.MovieDetailContainer;

/**
 * Base screen and main activity which holds all fragments
 *
 */
public class MainActivity extends ProjectBaseActivity implements ActionBar.TabListener {

    /**
     * True while phone tabs are hidden by setNavigationTabsVisibility(false); it is saved and
     * restored, so onCreate then skips initTabs.
     */
    private boolean mIsMenuHidden = false;
    /**
     * Position in DashboardAdapter of the current section, or -1 after unselectAllTabs.
     */
    private int mSelectedTab;
    /**
     * Width applied to the content box when a fade-out ends; switchTab assigns it before starting
     * the animators that read it.
     */
    private int mTargetContentWidth;
    /**
     * Screen width minus the expanded dashboard width, computed at the end of onCreate; e.g. a
     * 1280 px screen with a 320 px dashboard gives 960.
     */
    private int mContentNormalWidth;
    private Handler mHandler;
    private DashboardAdapter mDashboardAdapter;
    private View mDashboard;
    private LinearLayout mContentBox;
    private LinearLayout mContent;
    private int mOrientation;
    /**
     * Set on the first window focus change; before that, onTabSelected does not replace fragments,
     * so selections fired while onCreate adds tabs are ignored.
     */
    private boolean mIsInitDone;
    private MovieDetailContainer mDetailContainter;
    private boolean mIsTablet;
    /**
     * When false, the next phone onTabSelected call only resets it to true and returns, so
     * re-adding tabs does not swap the current fragment.
     */
    private boolean replaceFragment = true;
    /**
     * Remembers the entity opened from intent extras so the same detail is not reopened on a later
     * resume.
     */
    private int mLastOpenedEntityId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler on the main thread, used to delay fragment replacement in switchTab.
        mHandler = new Handler();

        mIsTablet = UIUtils.isTabletAndHasHoneycomb(this);

        // Restoring after recreation: the tab and hidden flag come back from onSaveInstanceState.
        if(savedInstanceState != null){
            mSelectedTab = savedInstanceState.getInt("selectedTab", 0);
            mIsMenuHidden = savedInstanceState.getBoolean("mIsMenuHidden");
        }

        mOrientation = getResources().getConfiguration().orientation;

        // With tabs hidden, only the adapter is fetched; the tabs come back through
        // setNavigationTabsVisibility(true).
        if (!mIsMenuHidden) {
            initTabs();
        } else {
            mDashboardAdapter = DashboardAdapter.getInstance(this);
        }

        mDashboard = findViewById(R.id.fragment_dashboard);
        mContentBox = (LinearLayout) findViewById(R.id.content_box);
        mContent = (LinearLayout) findViewById(R.id.content);
        mDetailContainter = (MovieDetailContainer) findViewById(R.id.fragment_detail);

        // A fresh start opens position 0. On a restore with the dashboard present, a restored "my"
        // section gets its left margin set directly to the collapsed dashboard width, because the
        // animated shift in switchTab does not run here.
        if(savedInstanceState == null){
            switchTab(0, true);
        } else if (mDashboard != null) {
            DebugLog.v("MainActivity.onCreate() - last selected tab: " + mSelectedTab);
            if (mDashboardAdapter.getItemId(mSelectedTab) == R.string.drawer_my
                    || mDashboardAdapter.getItemId(mSelectedTab) == R.id.my_slim) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContentBox.getLayoutParams();
                int lMargin = getResources().getDimensionPixelSize(R.dimen.my_collapsed_dashboard_width);
                lp.setMargins(lMargin, 0, 0, 0);
                mContentBox.setLayoutParams(lp);
            }
        }

        // Must follow the layout lookup above; switchTab compares the content box width against
        // this value to decide which animation to run.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mContentNormalWidth = metrics.widthPixels -
                getResources().getDimensionPixelSize(R.dimen.main_dashboard_tablet_width);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A detail requested through the launching intent opens once; removing the extras and
        // checking the last id keep later resumes from opening it again.
        if(getIntent().hasExtra("entityId")){
            Bundle extras = getIntent().getExtras();
            int entityId = extras.getInt("entityId");
            if(entityId != mLastOpenedEntityId) {
                openDetailFragment(entityId,extras.getString("entityType"));
                mLastOpenedEntityId = entityId;
                getIntent().removeExtra("entityId");
                getIntent().removeExtra("entityType");
            }
        }
    }

    /**
     * Builds phone action bar tabs from at most the first four adapter items (positions 0 to 3),
     * only when no tabs exist yet. The selected position is copied first, because onTabSelected
     * rewrites mSelectedTab as tabs are selected. adapterItem[0] is the text resource, shown only
     * in landscape, and adapterItem[1] is the icon.
     */
    public void initTabs() {
        int selectedTab = mSelectedTab;
        mDashboardAdapter = DashboardAdapter.getInstance(this);
        if (!mIsTablet) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if(getSupportActionBar().getTabCount() == 0){

            for (int i = 0; i < mDashboardAdapter.getCount(); i++) {
                if (i <= 3) {
                    int[] adapterItem = (int[]) mDashboardAdapter.getItem(i);
                    ActionBar.Tab tab = getSupportActionBar().newTab();

                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        tab.setText(getText(adapterItem[0]));
                    }
                    tab.setIcon(adapterItem[1]);
                    tab.setTabListener(this);
                    getSupportActionBar().addTab(tab, i);
                }
            }
            }
            getSupportActionBar().setSelectedNavigationItem(selectedTab);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Set on any focus change, losing focus included; from then on, tab selections replace
        // fragments.
        mIsInitDone = true;
        super.onWindowFocusChanged(hasFocus);
        DebugLog.d("MainActivity.onWindowFocusChanged(" + hasFocus + ")");
    }

    /**
     * Assumes the content box sits in a FrameLayout; only the width changes, and the margins stay
     * as they are.
     */
    private void setContentWidth(int contentNormalWidth) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContentBox.getLayoutParams();
        lp.width = contentNormalWidth;
        mContentBox.setLayoutParams(lp);
    }

    /**
     * Clears the selection in both the field and the dashboard list while the current content
     * stays shown.
     */
    public void unselectAllTabs() {
        mSelectedTab = -1;
        DashboardFragment dashboard = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);
        if (dashboard != null) {
            //Nothing selected now just active
            dashboard.clearCheckedPosition();
        }

    }

    /**
     * Linear search for the first adapter position whose fragment class equals the argument; if
     * none matches, nothing happens. The dashboard item is marked as well, so the list matches the
     * shown content.
     */
    public void switchTab(Class<? extends Fragment> fragment, boolean history) {
        for (int i = 0; i < mDashboardAdapter.getCount(); i++) {
            if (mDashboardAdapter.getFragmentClass(i).equals(fragment)) {
                switchTab(i, history);
                DashboardFragment dashboard = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);
                if (dashboard != null) {
                    dashboard.selectItem(i);
                }
                break;
            }
        }
    }

    /**
     * select tab
     *
     * @param position position according to the <code>DashboardAdapter</code>
     */
    public void switchTab(final int position, final boolean history) {
        // Delegates with no arguments bundle for the new fragment.
        switchTab(position, history, null);
    }

    /**
     * Replaces the content with the fragment at the given position. On tablets, entering or
     * leaving the "my" section animates the content box first, and the fragment is swapped when
     * the fade-out ends. In every other case the replacement is posted after animationOffset
     * milliseconds.
     */
    public void switchTab(final int position, final boolean history, final Bundle bundle) {
        mSelectedTab = position;
        boolean replaced = false;
        // Base delay before replacing; it grows by 300 ms below when a detail had to be closed,
        // giving the detail's exit animation time to run first.
        int animationOffset = 10;

        // Clearing the back stack can throw IllegalStateException, for instance after state was
        // saved; the switch continues anyway.
        try {
            clearFragmentsBackStack();
        } catch (IllegalStateException e) {
            DebugLog.e("MainActivity.switchTab() - clearFragmentBackStack - failed", e);
        }

        switchTabInUI(position);

        if (mIsTablet) {
            // This blocks until the UI thread has removed any detail fragment, so closedDetail is
            // reliable when the offset is computed.
            boolean closedDetail = closeDetailFragment(null);
            int dashboardWidth = getResources().getDimensionPixelSize(R.dimen.main_dashboard_tablet_width);
            int dashboardWidthColapsed = getResources().getDimensionPixelSize(R.dimen.my_collapsed_dashboard_width);
            animationOffset += closedDetail ? 300 : 0; // offset for fragment replace
            mTargetContentWidth = mContentNormalWidth;
            try {
                // Entering "my" from the normal width: the content grows by the difference between
                // the expanded and collapsed dashboard widths, and the box slides to x = collapsed
                // width. Example: normal 960, dashboard 320, collapsed 80 gives a target of 1200
                // at x = 80.
                if (mDashboardAdapter.getItemId(position) == R.string.drawer_my
                        || mDashboardAdapter.getItemId(position) == R.id.my_slim) {
                    if(mContentBox.getWidth() == mContentNormalWidth){
                        mTargetContentWidth = mContentNormalWidth + (dashboardWidth - dashboardWidthColapsed);
                        final int resizeTime = Math.round(300f);
                        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 1f, 0f).setDuration(resizeTime);
                        alphaAnimator.setStartDelay(animationOffset);
                        final ViewPropertyAnimator positionAnimator = ViewPropertyAnimator.animate(mContentBox)
                                .x(dashboardWidthColapsed);
                        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        positionAnimator.setDuration(resizeTime);
                        positionAnimator.setStartDelay(animationOffset);
                        // The fragment is swapped only after the fade-out, while the content is
                        // invisible, and then faded in over 500 - 300 = 200 ms; position 2 waits a
                        // further 200 ms before fading in.
                        alphaAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setContentWidth(mTargetContentWidth);
                                replaceFragment(mDashboardAdapter.getFragmentClass(position), bundle, false, true);
                                ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 0f, 1f).setDuration(500-resizeTime);
                                if (position == 2) {
                                    fadeInAnimator.setStartDelay(200);
                                }
                                fadeInAnimator.start();
                            }
                        });
                        positionAnimator.setDuration(resizeTime);
                        positionAnimator.start();
                        alphaAnimator.start();
                        replaced = true;
                    }
                }
                // Leaving "my" while the box is still widened: it slides back to x = dashboard
                // width, and mTargetContentWidth is the normal width set above.
                if (mDashboardAdapter.getItemId(position) != R.string.drawer_my
                        && mDashboardAdapter.getItemId(position) != R.id.my_slim
                        && mContentBox.getWidth() > mContentNormalWidth) {
                    final int resizeTime = Math.round(300f);
                    final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mContent, "alpha", 1f, 0f).setDuration(resizeTime);
                    alphaAnimator.setStartDelay(animationOffset);
                    final ViewPropertyAnimator positionAnimator = ViewPropertyAnimator.animate(mContentBox)
                            .x(dashboardWidth);
                    positionAnimator.setDuration(resizeTime);
                    positionAnimator.setStartDelay(animationOffset);
                    positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    alphaAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setContentWidth(mTargetContentWidth);
                            replaceFragment(mDashboardAdapter.getFragmentClass(position), bundle, false, true);
                            ObjectAnimator.ofFloat(mContent, "alpha", 0f, 1f).setDuration(500 - resizeTime).start();
                        }
                    });
                    // The slide back runs 500 ms, longer than the 300 ms fade, so it is still
                    // moving when the new fragment fades in.
                    positionAnimator.setDuration(500);
                    positionAnimator.start();
                    alphaAnimator.start();
                    replaced = true;
                }
            } catch (Exception ex) {
                // If an exception comes before replaced is set, the plain delayed replacement
                // below still runs.
                DebugLog.wtf("MainActivity.switchTab() - animation failed", ex);
            }
        }
        // No animated swap took place: the fragment is replaced without animation, posted after
        // animationOffset ms, e.g. 310 ms when a detail was just closed.
        if (!replaced) {
            if (animationOffset > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        replaceFragment(mDashboardAdapter.getFragmentClass(position), bundle, false, /* do not animate now */ false);
                    }
                }, animationOffset);
            } else {
                replaceFragment(mDashboardAdapter.getFragmentClass(position), bundle, false, /* do not animate now */ false);
            }
        }
    }

    /**
     * Tablets mark the dashboard list item. Phones select the action bar tab, which notifies
     * onTabSelected through the tab listener.
     */
    private void switchTabInUI(final int position) {
        if (mIsTablet) {
            final DashboardFragment dashboard = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);
            if (dashboard != null) {
                dashboard.selectItem(position);
            }
        } else {
            ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
            getSupportActionBar().selectTab(tab);
        }
    }

    /**
     * discover what fragment is to be used by position and log it to the flurry
     */
    public void flurryLogTab(int position) {
        // Only the tablet layout has a dashboard view; without it nothing is logged.
        if (mDashboard != null) {
            Class tappedFragment = mDashboardAdapter.getFragmentClass(position);
            flurryLogTab(tappedFragment);
        }
    }

    /** log it to the flurry */
    public void flurryLogTab(Class tappedFragment) {
        // Maps each known fragment class to a Flurry event name; null or any other class logs
        // nothing.
        if (tappedFragment != null) {
            if (tappedFragment.equals(WelcomeFragment.class)) {
                FlurryHelper.logEvent("welcome-tapped");

            } else if (tappedFragment.equals(SearchFragment.class)) {
                FlurryHelper.logEvent("search-tapped");

            } else if (tappedFragment.equals(TVFragment.class)) {
                FlurryHelper.logEvent("tv-tapped");

            } else if (tappedFragment.equals(MyFragment.class)) {
                FlurryHelper.logEvent("my_main-tapped");

            } else if (tappedFragment.equals(MyMoviesFragment.class)) {
                FlurryHelper.logEvent("my_movies-tapped");

            } else if (tappedFragment.equals(MyRecordingsFragment.class)) {
                FlurryHelper.logEvent("my_recordings-tapped");

            } else if (tappedFragment.equals(MyEventsFragment.class)) {
                FlurryHelper.logEvent("my_events-tapped");

            } else if (tappedFragment.equals(MyBookmarksFragment.class)) {
                FlurryHelper.logEvent("my_bookmarks-tapped");
            }
        }
    }

    @Override
    public void openDetailFragment(final MovieEntity e) {
        DebugLog.i("MainActivity.openDetailFragment(" + e.entityId + ", " + e.type +")");

        // Phones show details in a separate activity; tablets reuse or create the DetailFragment
        // in this activity.
        if (!UIUtils.isTabletAndHasHoneycomb(this)) {
            PhoneDetailActivity.callEntityDetail(this, e);
        } else {
            DetailFragment fragment = getDetailFragment();
            fragment.displayDetail(e);
        }
    }

    @Override
    public void openDetailFragment(final Adapter adapter, final int position, final Integer section) {
        DebugLog.i("MainActivity.openDetailFragment(" + adapter + ", " + position + ")");

        // The section is passed on only to the phone activity; the tablet fragment receives just
        // the adapter and position.
        if (!UIUtils.isTabletAndHasHoneycomb(this)) {
            PhoneDetailActivity.callEntityDetail(this, adapter, position, section);
        } else {
            DetailFragment fragment = getDetailFragment();
            fragment.displayDetail(adapter, position);
        }
    }

    /**
     * Return the {@link DetailFragment} to display the detail of selected entity.
     */
    private DetailFragment getDetailFragment() {
        // Finds the detail fragment in its container, or creates one. A fragment that is not
        // visible is put into fragment_detail when that container exists, otherwise into the main
        // content, and pushed on the back stack so Back removes it. The commit is asynchronous and
        // allows state loss, so the returned fragment may not be attached yet when the caller uses
        // it.
        final FragmentManager fm = getSupportFragmentManager();
        DetailFragment fragment = (DetailFragment) fm.findFragmentById(R.id.fragment_detail);
        if (fragment == null) {
            // create from scratch
            fragment = new DetailFragment();
        }
        if (!fragment.isVisible()) {
            // display as a new fragment
            int container = R.id.content;
            if (mDetailContainter != null) {
                container = R.id.fragment_detail;
            }
            final FragmentTransaction ft = fm.beginTransaction();
            if (mDetailContainter != null) {
                ft.setCustomAnimations(R.anim.fly_in, R.anim.fade_out, 0, R.anim.fly_out_right);
            } else {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            ft.replace(container, fragment, "detail");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            if (mDetailContainter != null) {
                mDetailContainter.stopFly();
            }
        }

        return fragment;
    }

    @Override
    public boolean closeDetailFragment(Integer section) {
        boolean closedResult = true;
        final AtomicInteger closed = new AtomicInteger(-1);

        if (!UIUtils.isTabletAndHasHoneycomb(this)) {
            final Message msg = new Message();
            msg.what = R.id.msg_close_detail_fragment;

            if (section == null) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = section;
            }
            SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
        } else {
            final Runnable runner = new Runnable() {

                @Override
                public void run() {
                    final FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.fragment_detail);

                    if ((fragment != null) && (!fragment.isAdded() || fragment.isRemoving())) {
                        closed.set(1);
                    }
                    if ((fragment != null) && fragment.isAdded() && !fragment.isRemoving()) {
                        closed.set(1);
                        final FragmentTransaction ft = fm.beginTransaction();
                        // The container's horizontal offset picks the exit direction: at 0 or
                        // right of it the fragment flies out right, otherwise left.
                        if (mDetailContainter.getTranslationX() >= 0) {
                            ft.setCustomAnimations(R.anim.fly_in, R.anim.fly_out_right, R.anim.fly_in,
                                    R.anim.fly_out_right);
                        } else {
                            ft.setCustomAnimations(R.anim.fly_in, R.anim.fly_out_left, R.anim.fly_in,
                                    R.anim.fly_out_left);
                        }
                        ft.remove(fragment);

                        ft.commitAllowingStateLoss();
                        DebugLog.i("MainActivity.closeDetailFragment()");
                    }

                    if (closed.get() < 0) {
                        closed.set(0);
                    }
                    // Here this is the runner, the same monitor the calling thread waits on below.
                    synchronized (this) {
                        // wake up the thread waiting for the result
                        notify();
                    }
                }
            };

            // When called on the UI thread, runOnUiThread runs the runner at once; the monitor is
            // reentrant, so closed is already set and the loop never waits. From another thread,
            // the loop waits until notify, and it re-checks closed to survive spurious wakeups.
            // Interrupts are ignored, so waiting goes on.
            synchronized (runner) {
                runOnUiThread(runner);

                while(closed.get()<0){
                    try {
                        runner.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }

            closedResult = closed.get() == 1;
        }

        return closedResult;
    }

    /**
     * Hide/Show navigation tabs in <code>ActionBar</code>
     *
     * @param visible if true, show tabs
     */
    public void setNavigationTabsVisibility(boolean visible) {
        // Phones only; tablets keep their dashboard. Showing acts only when tabs were hidden:
        // replaceFragment is cleared so the tab selection caused by initTabs keeps the current
        // fragment. Hiding only switches to standard navigation, so the tabs still exist, and
        // initTabs later just reselects one.
        try {
            if (!UIUtils.isTabletAndHasHoneycomb(getApplicationContext())) {
                if (visible) {
                    if (mIsMenuHidden) {
                        mIsMenuHidden = false;
                        replaceFragment = false;
                        initTabs();
                    }
                } else {
                    mIsMenuHidden = true;
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
            }
        } catch (Exception ex) {
            DebugLog.wtf("MainActivity.setNavigationTabsVisibility() failed", ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Phones save the action bar's own selected index, which follows user tab changes, plus
        // the hidden flag; tablets save the tracked position.
        if (!mIsTablet) {
            outState.putInt("selectedTab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putBoolean("mIsMenuHidden", mIsMenuHidden);
        } else {
            outState.putInt("selectedTab", mSelectedTab);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Fragment onCreatePane() {
        // Supplies no pane fragment to the base class.
        return null;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Phones record the tab position. A cleared replaceFragment means the selection came from
        // re-adding tabs, so it is consumed once and nothing is replaced.
        if (!UIUtils.isTabletAndHasHoneycomb(getApplicationContext())) {
            mSelectedTab = tab.getPosition();

            /**
             * If we programaticly initiate tabs, there is no sence to replace fragment.
             */
            if (!replaceFragment) {
                replaceFragment = true;
                return;
            }
        }
        // Replacement needs the library transaction and a completed first focus change; it reuses
        // the tab's transaction rather than starting a new one.
        if (ft != null && mIsInitDone) {
            flurryLogTab(mDashboardAdapter.getFragmentClass(mSelectedTab));
            replaceFragment(ft, mDashboardAdapter.getFragmentClass(mSelectedTab), null, false);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Not used
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Not used
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The search action opens adapter position 1 and marks that dashboard item too; other
        // items go to the base class.
        if (R.id.menu_search == item.getItemId()) {
            switchTab(1, true);
            DashboardFragment dashboard = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard);
            if (dashboard != null) {
                dashboard.selectItem(1);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        DebugLog.v("MainActivity.onStart()");
        super.onStart();
    }

    @Override
    public void onDestroy() {
        DebugLog.v("MainActivity.onDestroy()");
        super.onDestroy();
    }

    /**
     * When run, it drops any pending copies of itself, profiles the HTTP and image loader caches,
     * and reschedules itself every 30000 ms (30 s) on mHandler.
     */
    private final Runnable mMemoryProfilingRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);

            if (MainActivity.this == null || mHandler == null) {
                return;
            }

            SimpleHTTP.profileCache();
            SL.get(MainActivity.this, ImageLoaderService.class).profileCache();

            mHandler.postDelayed(this, 30000);
        }
    };

    /**
     * Casts the activity, so passing any other Activity type throws ClassCastException.
     */
    public static void closeDetail(Activity activity, int sectionId) {
        ((MainActivity) activity).closeDetailFragment(sectionId);
    }
}
