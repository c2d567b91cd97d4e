package com.quanenia.minininjasmobile;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing results on the activity's thread, through the handler made there.
 * ResponseHandler.register routes the results of BillingService to it.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
