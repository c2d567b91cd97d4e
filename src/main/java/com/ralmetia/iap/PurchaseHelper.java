package com.ralmetia.iap;

import android.content.Context;

final class PurchaseHelper{

	static String productId;
	Context context;
	MCloudService service;

	PurchaseHelper(MCloudActivity activity){
		context = activity;
	}

	final void purchase(String productId, String type){
	}

	final void requestPurchase(String productId, String type){
	}

	final void close(){
	}

	final void stop(){
	}
}
