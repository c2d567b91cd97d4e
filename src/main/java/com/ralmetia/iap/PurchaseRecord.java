package com.ralmetia.iap;

/**
 * A purchase asked of Google Play; orderId names the product ordered.
 */
final class PurchaseRecord{

	String orderId;
}
