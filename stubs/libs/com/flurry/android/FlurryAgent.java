/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (com.flurry.android), which is not
 * available: it keeps the called members and only logs what would be reported.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.d(TAG, "captureUncaughtExceptions " + capture);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + " " + params);
    }

    public static void onError(String errorId, String message, Throwable t) {
        Log.d(TAG, "error " + errorId + ": " + message, t);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }
}
