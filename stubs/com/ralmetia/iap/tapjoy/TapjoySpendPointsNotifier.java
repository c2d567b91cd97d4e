/*
 * Stand-in for the Tapjoy SDK's spend-points notifier interface (the SDK is not part of this project).
 */
package com.ralmetia.iap.tapjoy;

public interface TapjoySpendPointsNotifier {

    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
