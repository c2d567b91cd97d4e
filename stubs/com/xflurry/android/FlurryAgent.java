/*
 * Stand-in for the launcher's analytics SDK (not part of this project; no analytics server here):
 * it logs the sessions and events it is given.
 */
package com.xflurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event: " + event + " " + params);
    }
}
