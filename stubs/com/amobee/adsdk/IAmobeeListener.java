/*
 * Stand-in for the Amobee ad SDK's banner listener (outside code, not part of this project): the
 * callbacks the game implements.
 */
package com.amobee.adsdk;

public interface IAmobeeListener {

    void amobeeOnOverlayDismissed();

    void amobeeOnOverlay();

    void amobeeOnLeavingApplication();

    void amobeeOnError();

    void amobeeOnAdRecieved(AmobeeAdPlaceholder placeholder);

    void amobeeOnAdFailed(AmobeeAdPlaceholder placeholder);
}
