/*
 * Stand-in for the Tapjoy SDK's points notifier interface (the SDK is not part of this project).
 */
package com.ralmetia.iap.tapjoy;

public interface TapjoyNotifier {

    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
