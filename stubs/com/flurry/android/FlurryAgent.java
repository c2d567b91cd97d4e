/*
 * Stand-in for the Flurry analytics agent (outside code, not part of this project): the calls the
 * game and the launcher make, sessions and events; it sends nothing and logs them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean report) {
        Log.d(TAG, "setReportLocation " + report);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void setLogEvents(boolean events) {
        Log.d(TAG, "setLogEvents " + events);
    }

    public static void setLogLevel(int level) {
        Log.d(TAG, "setLogLevel " + level);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, "logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, "logEvent " + event + " " + params);
    }
}
