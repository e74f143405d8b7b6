package eu.inmite.android.fw;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.io.File;

/**
 * Application instance early initializations and pre-startup
 */
public class App extends Application {

    /**
     * These statics are set only in onCreate. Code that reads them before it runs sees the
     * defaults shown here: false, 0 and null.
     */
    private static boolean isAntBuild = false;
    private static int appVersionCode = 0;
    private static String appVersionName = null;
    private static boolean isDebugBuild = false;
    /**
     * Holds the application context from getApplicationContext(), not an Activity, so keeping it
     * in a static field does not hold any Activity alive.
     */
    private static Context context;
    private GlobalHandlerService globalHandlerService;
    
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize app context
        context = getApplicationContext();

        // check if this is ANT or debug build
        try {
            // If the package lookup fails, the version code, version name and both build flags
            // keep their defaults.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A version code of 0 counts as not a maven/ant build. Any positive code sets the
            // flag.
            isAntBuild = pInfo.versionCode > 0;
            appVersionCode = pInfo.versionCode;
            appVersionName = pInfo.versionName;
            isDebugBuild = (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(e.getMessage(), e);
        }

        // check /sdcard/debug file - when this file exists, debug mode is enabled
        try {
            // This check runs only when the feature resource is true. Any exception here is
            // swallowed so startup carries on with the flag from the package.
            boolean checkDebugFileFeature = getResources().getBoolean(R.bool.feature_logcat_debug_file);
            if (checkDebugFileFeature) {
                File f = new File(Environment.getExternalStorageDirectory(), "debug");
                if (f.exists()) {
                	// file with name debug is present on sdcard, enable debug mode
                	isDebugBuild = true;
                }
            }
        } catch (final Exception e) {
            // do nothing - debug file cannot be checked
        }

        // Runs after both checks so that the debug file can turn logging on even in a
        // non-debuggable package.
        DebugLog.setDebugLoggingEnabled(isDebugBuild());

        String logTag = getString(R.string.logger_tag);
        // An empty tag resource leaves DebugLog's own default tag in place.
        if (!TextUtils.isEmpty(logTag)) {
            DebugLog.setDefaultLogTag(getString(R.string.logger_tag));
        }
        DebugLog.i("App started, debug build: " + isDebugBuild() + ", maven/ant: " + isMavenBuild());

        // With an empty key FlurryHelper is never enabled, so every FlurryHelper call only logs
        // locally.
        if (!TextUtils.isEmpty(getString(R.string.key_id_flurry))) {
            // enable Flurry logging, sessions start with FlurryHelper.onStartSession(context)
            FlurryHelper.enable(getString(R.string.key_id_flurry));
            FlurryAgent.setCaptureUncaughtExceptions(true);
        }
    }    

    /**
     * Returns TRUE when the package version code is greater than zero (maven or Ant build).
     *
     * @return TRUE when the package version code is greater than zero
     */
    public static boolean isMavenBuild() {
        return isAntBuild;
    }

    /**
     * Returns the current App version code - {@link eu.inmite.android.fw.App#getAppVersionName()}
     *
     * @return the current App version code
     */
    public static int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Returns the current App version name, eg. 2.3
     *
     * @return the current App version name
     */
    public static String getAppVersionName() {
        return appVersionName;
    }

    /**
     * Use this method to know if current App build is a DEBUG build
     *
     * @return true when DEBUG build performed, otherwise false
     */
    public static boolean isDebugBuild() {
        return isDebugBuild;
    }

    /**
     * Returns current {@link Context}
     *
     * @return current {@link Context}
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public synchronized Object getSystemService(String name) {
        // Custom keys are Class.toString() values, for example "class android.app.AlarmManager",
        // not the Context.*_SERVICE names. Any other name goes to the platform.
        if (GlobalHandlerService.class.toString().equals(name)) {
            // Created on first request and then reused. The method is synchronized, so concurrent
            // callers still get a single instance.
            if (globalHandlerService == null) {
                globalHandlerService = new GlobalHandlerService(context);
            }
            return globalHandlerService;
        } else if (AlarmManager.class.toString().equals(name)) {
            return (AlarmManager)super.getSystemService(Context.ALARM_SERVICE);
        } else if (NotificationManager.class.toString().equals(name)) {
            return (NotificationManager)super.getSystemService(Context.NOTIFICATION_SERVICE);
        } else if (TelephonyManager.class.toString().equals(name)) {
            return (TelephonyManager)super.getSystemService(Context.TELEPHONY_SERVICE);
        } else {
            return super.getSystemService(name);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start these intents from a non-Activity context, such as
     * App.getContext().
     */
    public static Intent getOpenMarketIntent(final Context context) {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static Intent getOpenPlayIntent(final Context context) {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

}
