package eu.inmite.android.fw.acitivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.R;

/**
 * Adds single fragment support to activity.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {

    /**
     * Every add and replace path uses this tag, so findFragmentByTag returns whatever fragment
     * currently fills root_container.
     */
    public static String ROOT_FRAGMENT_TAG = "eu.inmite.ROOT";

    protected abstract Fragment onCreatePane();

    /**
     * An overriding layout must still contain a view with id root_container, because all fragment
     * transactions target it.
     */
    protected int getContentViewResourceId() {
        return R.layout.content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResourceId());    	
        // On restore the FragmentManager re-creates the fragment itself. Adding it again would
        // stack a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = onCreatePane();
            // A null pane leaves the container empty.
            if (fragment != null) {
                Bundle extras = fragment.getArguments();
                if (extras == null) {
                    extras = new Bundle();
                }
                // Values from intentToFragmentArguments overwrite arguments of the same name that
                // the fragment set itself.
                extras.putAll(intentToFragmentArguments(getIntent()));
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment, ROOT_FRAGMENT_TAG).commit();
            }
        }
    }

    /**
     * Current fragment added by {@link BaseSinglePaneActivity#onCreatePane()}
     *
     * @return fragment
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(ROOT_FRAGMENT_TAG);
    }

    /**
     * Replace current fragment in container with another.
     *
     * @param fragmentClass  fragment to be added
     * @param addToBackStack should be added to back stack
     * @param noAnimation    disables the transition animation
     * @param <T>            type of fragment
     * @return newly instantiated fragment
     */
    public <T extends Fragment> T replaceFragment(Class<T> fragmentClass, Bundle args, boolean addToBackStack, boolean noAnimation) {
        // Same as the full overload, committing with commit(), never allowing state loss.
        return replaceFragment(fragmentClass, args, addToBackStack, noAnimation, false);
    }

    /**
     * Replace current fragment in container with another.
     *
     * @param fragmentClass     fragment to be added
     * @param addToBackStack    should be added to back stack
     * @param noAnimation       disables the transition animation
     * @param allowStateLoss    Set to <code>true</code> to commit the transaction with
     *                          {@link FragmentTransaction#commitAllowingStateLoss()}, which may lose
     *                          the Activity's saved state.
     * @param <T>               type of fragment
     * @return newly instantiated fragment
     */
    public <T extends Fragment> T replaceFragment(Class<T> fragmentClass,
                                                  Bundle args, boolean addToBackStack, boolean noAnimation, boolean allowStateLoss) {
        final FragmentManager fm = getSupportFragmentManager();
        T fragment;
        try {
            // Needs a public no-arg constructor. Any failure, here or in the transaction, is
            // logged and returns null.
            fragment = fragmentClass.newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.root_container, fragment, ROOT_FRAGMENT_TAG);
            if (!noAnimation) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            ft.setBreadCrumbTitle(getFragmentBreadCrumbTitle(fragment, args));
            // The hook runs after every setting, so overrides can still change or extend the
            // transaction before it is committed.
            onBeforeCommitReplaceFragment(fm, ft, fragment);
            // commit() throws IllegalStateException after onSaveInstanceState.
            // commitAllowingStateLoss() goes ahead, but the change may not survive a restore.
            if (allowStateLoss) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch (Exception e) {
            DebugLog.e("replaceFragment failed", e);
            fragment = null;
        }

        return fragment;
    }

    /**
     * Replace current fragment in container with another, using the given transaction without committing it.
     *
     * @param fragmentClass  fragment to be added
     * @param noAnimation    disables the transition animation
     * @param <T>            type of fragment
     * @return newly instantiated fragment
     */
    public <T extends Fragment> T replaceFragment(FragmentTransaction ft, Class<T> fragmentClass, Bundle args,
                                                  boolean noAnimation) {
        // The caller owns ft and must commit it. Nothing is committed or put on the back stack
        // here.
        final FragmentManager fm = getSupportFragmentManager();
        T fragment;
        try {
            fragment = fragmentClass.newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            ft.replace(R.id.root_container, fragment, ROOT_FRAGMENT_TAG);
            if (!noAnimation) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            ft.setBreadCrumbTitle(getFragmentBreadCrumbTitle(fragment, args));
            onBeforeCommitReplaceFragment(fm, ft, fragment);
        } catch (Exception e) {
            DebugLog.e("replaceFragment failed", e);
            fragment = null;
        }

        return fragment;
    }
    
    /**
     * Called from replaceFragment before the transaction is committed, override it in your Activity to do custom action at this place
     *
     * @param fm      FragmentManager
     * @param ft      FragmentTransaction
     * @param newInst new instance of Fragment
     */
    protected void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft, Fragment newInst) {
    }
}
