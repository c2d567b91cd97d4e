package com.ralmetia.iap;

import java.io.Serializable;

final class PendingPurchase implements Serializable{

	public long id;

	PendingPurchase(String lid, String shortcode, String code, String txid){
	}
}
