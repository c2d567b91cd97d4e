/*
 * Stand-in for Google's licence library callback (outside code, not part of this project): the
 * answers a licence check gives.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
