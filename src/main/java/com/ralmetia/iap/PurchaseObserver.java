package com.ralmetia.iap;

import android.app.Activity;

/**
 * Receives Play's answers on its activity's thread: onPurchaseResult for a purchase request,
 * onResponseCode for a restore.
 */
abstract class PurchaseObserver{

	private final Activity activity;

	PurchaseObserver(Activity activity){
		this.activity = activity;
	}

	public abstract void onPurchaseResult(PurchaseRecord purchase, ResponseCode result);

	public abstract void onResponseCode(ResponseCode status);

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
