package com.ralmetia.iap;

final class ObserverHolder{

	static void setObserver(PurchaseObserver observer){
	}

	static void clearObserver(){
	}
}
