package com.ralmetia.iap;

/**
 * Google Play's billing response codes; the ordinal is Play's number.
 */
public enum ResponseCode{
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	static ResponseCode valueOf(int index){
		ResponseCode[] values = values();
		return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
	}
}
