/*
 * Stand-in for Google Play's checkout screen (Play's part, not this project's): the activity that
 * MarketBillingService's PURCHASE_INTENT opens. It ends the purchase through that service, unpaid
 * (user canceled) unless a test gave the service a signing key, and finishes.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public final class CheckoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MarketBillingService.running.checkout(getIntent().getExtras());
        } catch (Exception e) {
            Log.w("CheckoutActivity", "checkout failed", e);
        }
        finish();
    }
}
