package eu.inmite.android.fw.acitivity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.ITitleProvider;

/**
 * Base of the app's activities: fragment arguments from and to intents, fragment titles, the
 * back stack, the connection state and the Flurry session.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

    /**
     * Argument key that carries the intent's data URI.
     */
    private static final String ARG_URI = "_uri";

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.onEndSession(this);
    }

    /**
     * The intent's extras and data URI as fragment arguments; never null.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        if (intent.getData() != null) {
            arguments.putParcelable(ARG_URI, intent.getData());
        }
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }

    /**
     * A new intent holding the arguments as extras (arguments may be null); the caller sets its class.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }
        Uri data = arguments.getParcelable(ARG_URI);
        if (data != null) {
            intent.setData(data);
        }
        intent.putExtras(arguments);
        intent.removeExtra(ARG_URI);
        return intent;
    }

    /**
     * The title of an ITitleProvider, else the "titleResourceId" argument (a string resource id
     * or the text itself); null when there is neither.
     */
    public CharSequence getFragmentBreadCrumbTitle(Fragment fragment, Bundle args) {
        if (fragment instanceof ITitleProvider) {
            return getString(((ITitleProvider) fragment).getTitle());
        }
        Object title = args == null ? null : args.get("titleResourceId");
        if (title instanceof Integer) {
            return getString((Integer) title);
        }
        return title instanceof CharSequence ? (CharSequence) title : null;
    }

    /**
     * Pops the back stack.
     *
     * @return false when there was nothing to pop
     */
    public boolean goToBackFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }

    /**
     * Pops the whole back stack; throws IllegalStateException after the state has been saved.
     */
    public void clearFragmentsBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean isConnectionAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
