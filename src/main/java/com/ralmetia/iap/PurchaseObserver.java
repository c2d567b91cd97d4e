package com.ralmetia.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

/**
 * Receives Play's answers on its activity's thread: onPurchaseResult for a purchase request,
 * onResponseCode for a restore. Play's checkout screen opens from its activity.
 */
abstract class PurchaseObserver{

	private final Activity activity;

	PurchaseObserver(Activity activity){
		this.activity = activity;
	}

	public abstract void onPurchaseResult(PurchaseRecord purchase, ResponseCode result);

	public abstract void onResponseCode(ResponseCode status);

	// Opens Play's checkout screen for a purchase request that Play accepted
	final void startCheckout(PendingIntent checkout){
		try{
			activity.startIntentSender(checkout.getIntentSender(), new Intent(), 0, 0, 0);
		}catch(IntentSender.SendIntentException e){
			Log.w("MCLOUD", "checkout not started: " + e);
		}
	}

	final void post(final PurchaseRecord purchase, final ResponseCode result){
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if(purchase == null){
					onResponseCode(result);
				}else{
					onPurchaseResult(purchase, result);
				}
			}
		});
	}
}
