/*
 * Posts billing results to the one registered observer, through the observer's own handler, so the
 * callbacks run on its thread. When no observer is registered, a result is dropped.
 */
package com.quanenia.minininjasmobile;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Hands the results of BillingService to the registered PurchaseObserver, on its thread.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // Replaces any earlier observer; null makes later results be dropped.
        sPurchaseObserver = observer;
    }

    static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
        // Read under the class lock; the runnable keeps this observer even if another registers
        // before it runs.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported, type);
                }
            });
        }
    }

    static synchronized void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.startBuyPageActivity(pendingIntent, intent);
                }
            });
        }
    }

    /**
     * The overload is chosen by the static type of the request, so purchase and restore results
     * reach different callbacks.
     */
    static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }

    static synchronized void purchaseResponse(final Consts.PurchaseState purchaseState,
            final String productId, final long purchaseTime, final String developerPayload) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    // The quantity is always 1.
                    observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
                }
            });
        }
    }
}
