package com.quanenia.minininjasmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing results on the activity's thread, through the handler made there.
 * ResponseHandler.register routes the results of BillingService to it.
 */
public abstract class PurchaseObserver {

    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /** Opens Play's checkout screen, from the activity, for a purchase request that Play accepted. */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("PurchaseObserver", "error starting the checkout", e);
        }
    }

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
