package com.ralmetia.iap;

import android.app.Activity;

abstract class PurchaseObserver{

	PurchaseObserver(Activity activity){
	}

	public abstract void onPurchaseResult(PurchaseRecord purchase, ResponseCode result);

	public abstract void onResponseCode(ResponseCode status);
}
