/*
 * Stand-in for Google's licence library checker (outside code, not part of this project): there
 * is no licence server here, so checkAccess always refuses: dontAllow with the policy's
 * NOT_LICENSED reason.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "no licence server: not licensed");
        callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
    }
}
