package com.ralmetia.iap;

final class PurchaseRecord{

	String orderId;
}
