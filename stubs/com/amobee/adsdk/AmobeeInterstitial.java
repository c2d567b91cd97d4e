/*
 * Stand-in for the Amobee ad SDK's interstitial (outside code, not part of this project): called
 * members only. There is no ad server here, so every request ends in the listener's
 * interstitialFailed callback, posted on the main thread.
 */
package com.amobee.adsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AmobeeInterstitial {

    private AmobeeInterstitialListener listener;

    public void setListener(AmobeeInterstitialListener listener) {
        this.listener = listener;
    }

    public void getInterstitial(String id) {
        Log.d("AmobeeInterstitial", "interstitial request for " + id + ": no ad server");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.interstitialFailed(AmobeeInterstitial.this);
            }
        });
    }

    /** Shows a received interstitial; none is ever received here. */
    public void show(Activity activity) {
        Log.d("AmobeeInterstitial", "nothing to show");
    }
}
