/*
 * Stand-in for the Amobee ad SDK's interstitial listener (outside code, not part of this
 * project): the callbacks the game implements.
 */
package com.amobee.adsdk;

public interface AmobeeInterstitialListener {

    void interstitialFailed(AmobeeInterstitial interstitial);

    void interstitialRecieved(AmobeeInterstitial interstitial);

    void interstitialClosed(AmobeeInterstitial interstitial);

    void interstitialClicked(AmobeeInterstitial interstitial);
}
