/*
 * Stand-in for Amazon's in-app purchasing client (outside code, not part of this project):
 * called members only. It answers the registered observer on the main thread: a user id made
 * from the device's id, and every purchase fails (unpaid).
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public final class PurchasingManager {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver observer;
    private static int nextRequest = 1;

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = "userid-" + nextRequest++;
        main.post(new Runnable() {
            public void run() {
                String userId = "user-" + Settings.Secure.getString(
                        observer.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = "purchase-" + nextRequest++;
        main.post(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId,
                        PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return requestId;
    }
}
