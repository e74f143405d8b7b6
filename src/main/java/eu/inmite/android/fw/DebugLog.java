/*
 * Each message method either forwards straight to android.util.Log or, for verbose, debug and
 * info, forwards only while the shared flag is set. Overloads without a tag use the shared default
 * tag, and both static fields can be changed at any time from any thread.
 */
package eu.inmite.android.fw;

import android.util.Log;

/**
 * Logging over android.util.Log under one default tag. Verbose, debug and info messages are
 * written only while debug logging is enabled; warnings and errors always.
 */
public final class DebugLog {

    /**
     * volatile, so a tag or flag set on one thread is seen by logging calls on any other thread
     * without locking.
     */
    private static volatile String sTag = "inmite";
    private static volatile boolean sEnabled = false;

    private DebugLog() {
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void setDefaultLogTag(String tag) {
        sTag = tag;
    }

    public static void v(String msg) {
        v(sTag, msg);
    }

    public static void v(String tag, String msg) {
        // Read on every call, so turning the flag off silences later verbose messages at once; the
        // caller still builds the message string.
        if (sEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void d(String msg) {
        d(sTag, msg);
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String msg) {
        i(sTag, msg);
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void w(String msg) {
        Log.w(sTag, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(sTag, msg, t);
    }

    public static void e(String msg) {
        Log.e(sTag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(sTag, msg, t);
    }

    public static void wtf(String msg) {
        Log.wtf(sTag, msg);
    }

    public static void wtf(String msg, Throwable t) {
        Log.wtf(sTag, msg, t);
    }
}
