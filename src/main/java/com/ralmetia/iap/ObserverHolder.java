package com.ralmetia.iap;

/**
 * Holds the observer of the open payment activity, to which MCloudService hands Play's answers.
 */
final class ObserverHolder{

	static PurchaseObserver observer;

	static void setObserver(PurchaseObserver purchaseObserver){
		observer = purchaseObserver;
	}

	static void clearObserver(){
		observer = null;
	}
}
