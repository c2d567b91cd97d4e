/*
 * Stand-in for the Amobee ad SDK's AdManager (outside code, not part of this project): called
 * members only. There is no ad server here, so every banner request ends in the listener's
 * amobeeOnAdFailed callback, posted on the main thread.
 */
package com.amobee.adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class AdManager {

    private static AdManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Parameters parameters = new Parameters();
    private IAmobeeListener listener;
    private String serverURL;
    private int refreshInterval;

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager();
        return instance;
    }

    public void setServerURL(String url) {
        serverURL = url;
    }

    public Parameters parameters() {
        return parameters;
    }

    public void setAmobeeListener(IAmobeeListener listener) {
        this.listener = listener;
    }

    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
        Log.d("AdManager", "refresh interval " + seconds);
    }

    public void getAd(final AmobeeAdPlaceholder placeholder) {
        Log.d("AdManager", "banner request for " + parameters.adSpace + " to " + serverURL + ": no ad server");
        main.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.amobeeOnAdFailed(placeholder);
            }
        });
    }

    /** The request parameters: ad space and targeting values. */
    public static class Parameters {
        private String adSpace;
        private final HashMap<String, String> targeting = new HashMap<String, String>();

        public void setAdSpace(String adSpace) {
            this.adSpace = adSpace;
        }

        public void setTargetingParameter(String name, String value) {
            targeting.put(name, value);
        }
    }
}
