package com.ralmetia.iap;

public final class MCloudProduct {
	private String productId;
	protected String name;
	protected String price;
	protected String currency;
	// Purchase status
	protected int purchaseStatus;
	
	/**
	 * Use this to get current MCloudProduct id.
	 * 
	 * @return Product id.
	 */
	public final String getId() {
		return productId;
	}

	protected MCloudProduct(String id) {
		productId = id;
	}
}
