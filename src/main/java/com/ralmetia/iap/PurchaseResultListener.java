/*
 * Receives billing callbacks for MCloudActivity. A successful purchase triggers restorePurchases,
 * and any failure other than a user cancel ends the activity as cancelled. A successful restore
 * request sets a flag in the activity's private preferences.
 */
package com.ralmetia.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

final class PurchaseResultListener extends PurchaseObserver{
	
	private MCloudActivity paymentActivity;

	public PurchaseResultListener(MCloudActivity activity){
		super(activity);
		paymentActivity = activity;
	}
	
	@Override
	public final void onPurchaseResult(PurchaseRecord purchase, ResponseCode result){
		Log.d("MCLOUD", purchase.productId + ": " + result);
		if(result == ResponseCode.RESULT_OK){
			Log.d("MCLOUD", "purchase was successfully sent to server");
			paymentActivity.restorePurchases();
		}else if(result == ResponseCode.RESULT_USER_CANCELED){
			Log.d("MCLOUD", "user canceled purchase");
		}else{
			Log.d("MCLOUD", "purchase failed");
			paymentActivity.finishCancelled();
		}
	}
	
	@Override
	public final void onResponseCode(ResponseCode status){
		if(status == ResponseCode.RESULT_OK){
			Log.d("MCloudActivity", "completed RestoreTransactions request");
			SharedPreferences prefs = paymentActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor = prefs.edit();
			// Key x is set to true; commit writes it before returning, and the failure branch
			// writes nothing.
			preferenceEditor.putBoolean("x", true);
			preferenceEditor.commit();
		}else{
			Log.d("MCLOUD", "RestoreTransactions error: " + status);
		}
	}

}
