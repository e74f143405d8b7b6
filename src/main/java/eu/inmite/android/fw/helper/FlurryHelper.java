/*
 * Wraps FlurryAgent calls behind a stored API key. Until enable stores a non-null key, each
 * logging, error and session method skips its Flurry call. The key is static and shared by all
 * callers. onStartSession hands the same key to Flurry when a session starts.
 */
package eu.inmite.android.fw.helper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.fw.DebugLog;

import java.util.Map;

/**
 * Helper class for using Flurry
 */
public class FlurryHelper {

    private static String mApiKey = null;

    /**
     * Passing null leaves Flurry calls disabled; a later call replaces the key.
     */
    public static void enable(String apikey) {
        DebugLog.v("FlurryHelper.enable()");
        mApiKey = apikey;
    }

    public static void logEvent(String eventId) {
        DebugLog.v("FlurryHelper.logEvent(" + eventId + ")");
        if (mApiKey != null) {
            FlurryAgent.logEvent(eventId);
        }
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        if (mApiKey != null) {
            FlurryAgent.logEvent(eventId, params);
        }
    }
    
    public static void onError(String errId, String msg, Throwable t) {
    	DebugLog.v("FlurryHelper.onError(" + errId + "," + msg + ", " + t.getLocalizedMessage() + ")");
    	if (mApiKey != null) {
    		FlurryAgent.onError(errId, msg, t);
        }
    }

    public static void onStartSession(Context context) {
        DebugLog.v("FlurryHelper.onStartSession()");
        if (mApiKey != null) {
        	FlurryAgent.onStartSession(context, mApiKey);
        }
    }

    public static void onEndSession(Context context) {
        DebugLog.v("FlurryHelper.onEndSession()");
        if (mApiKey != null) {
        	FlurryAgent.onEndSession(context);
        }
    }
}
