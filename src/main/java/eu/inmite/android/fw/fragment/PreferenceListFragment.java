package eu.inmite.android.fw.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ListFragment;
import android.view.View;

import eu.inmite.android.fw.DebugLog;

import java.lang.reflect.Method;

/**
 * A support ListFragment that hosts a PreferenceManager and shows its PreferenceScreen in the
 * list. The manager's attach and lifecycle methods are not public, so they are called by name.
 */
public abstract class PreferenceListFragment extends ListFragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    /**
     * Called from addPreferencesFromResource once the inflated screen belongs to the manager.
     */
    public abstract void onPreferenceAttached(PreferenceScreen root, int xmlId);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mPreferenceScreen != null) {
            mPreferenceScreen.bind(getListView());
            // the list has no ListFragment adapter, so it would stay hidden
            setListShown(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        callManager("dispatchActivityStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy");
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public void addPreferencesFromResource(int xmlResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), xmlResId, mPreferenceScreen);
        callManager("setPreferences", mPreferenceScreen);
        onPreferenceAttached(mPreferenceScreen, xmlResId);
    }

    private void callManager(String name, Object... args) {
        try {
            for (Method m : PreferenceManager.class.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    m.invoke(mPreferenceManager, args);
                    return;
                }
            }
        } catch (Exception e) {
            DebugLog.e("PreferenceListFragment: PreferenceManager." + name + " failed", e);
        }
    }
}
