package com.ralmetia.iap;

import java.io.Serializable;

/**
 * An SMS payment handed from the activity to MCloudService: shortcode is "1|number|body", code the
 * server's confirmation code (null when the service makes a pin), txid "beginUrl txid", id the
 * purchase row.
 */
final class PendingPurchase implements Serializable{

	public long id;
	final String lid;
	final String shortcode;
	final String code;
	final String txid;

	PendingPurchase(String lid, String shortcode, String code, String txid){
		this.lid = lid;
		this.shortcode = shortcode;
		this.code = code;
		this.txid = txid;
	}
}
