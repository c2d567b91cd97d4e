package com.ralmetia.iap;

import android.content.Context;

/**
 * The payment activity's Google Play billing: purchases go through its MCloudService.
 */
final class PurchaseHelper{

	// Play's public key (base64 X.509): the signed purchase data is verified with it
	static String productId;
	Context context;
	MCloudService service;

	PurchaseHelper(MCloudActivity activity){
		context = activity;
	}

	final void requestPurchase(String productId, String type){
		service.requestPurchase(productId);
	}

	// Unbinds from Play's billing service
	final void stop(){
		service.unbind();
	}
}
