package com.ralmetia.iap;

/**
 * A purchase asked of Google Play; productId names the product ordered.
 */
final class PurchaseRecord{

	String productId;
}
