/*
 * Stand-in for Amazon's in-app purchasing observer base (outside code, not part of this
 * project): the answers PurchasingManager gives; each does nothing until overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

    final Context context;

    public BasePurchasingObserver(Context context) {
        this.context = context;
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }
}
