package com.quanenia.minininjasmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives Google Play's billing broadcasts (RESPONSE_CODE, IN_APP_NOTIFY,
 * PURCHASE_STATE_CHANGED) and hands each, with its extras, to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BillingReceiver", "received " + intent.getAction());
        context.startService(new Intent(intent).setClass(context, BillingService.class));
    }
}
