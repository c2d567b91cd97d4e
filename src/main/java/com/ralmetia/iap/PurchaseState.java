package com.ralmetia.iap;

/**
 * Google Play's purchase states; the ordinal is Play's number.
 */
public enum PurchaseState{
	PURCHASED,
	CANCELED,
	REFUNDED
}
