/*
 * Plain data holder for one purchasable item: its PurchaseState, product id, display text, price
 * as a long and currency, all public and mutable after construction.
 */
package com.ralmetia.iap;

public final class StoreItem {
    public String 	currency;
    public String 	description;
    public long 	price;
    public String 	productId;
    public String 	title;
    public PurchaseState product;

    public StoreItem(PurchaseState product, String productId, String title, String description, long price, String currency) {
        this.product    = product;
        this.productId  = productId;
        this.title      = title;
        this.description= description;
        this.price      = price;
        this.currency   = currency;
    }
}
