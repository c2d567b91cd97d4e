/*
 * Turns Amazon purchasing callbacks into activity state. A successful user-id answer sets the
 * current user and the static bAmazonReceivedUser flag. Every purchase answer writes 1 or 3 into
 * the kernel's amzpurchaseover.
 */
package com.quanenia.minininjasmobile;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;

/**
 * Amazon purchasing answers: the user id makes the current user, a purchase sets
 * ker.amzpurchaseover (1 bought, 3 failed).
 */
public class AmzInAppObserver extends BasePurchasingObserver {

    private final KandActivity activity;

    public AmzInAppObserver(KandActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        Log.i("Amazon-IAP", "user id: " + response.getUserIdRequestStatus());
        // Any status other than SUCCESSFUL leaves both the user and the flag untouched.
        if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            activity.setCurrentUser(response.getUserId());
            KandActivity.bAmazonReceivedUser = true;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.i("Amazon-IAP", "purchase " + response.getRequestId() + ": " + response.getPurchaseRequestStatus());
        if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            activity.ker.amzpurchaseover = 1;
        } else {
            activity.ker.amzpurchaseover = 3;
        }
    }
}
