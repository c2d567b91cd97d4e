/*
 * Holds Play billing's wire names. The enums turn Play's numbers into constants by ordinal, and an
 * out-of-range number falls back to a safe value. The strings are Play's bind action, its
 * broadcast actions and extras, and the bundle keys of requests and answers.
 */
package com.quanenia.minininjasmobile;

/**
 * Google Play billing constants: the answers and purchase states (Play's number is the ordinal),
 * Play's broadcasts and the request keys.
 */
public class Consts {

    /**
     * The declaration order is the mapping: moving a constant changes the number it stands for.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** Play's number; an unknown one is an error. */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            // Example: 7 or -1 gives RESULT_ERROR; 0 gives RESULT_OK.
            return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** Play's number; an unknown one is not a purchase. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            // Example: 3 gives CANCELED, so an unknown state never counts as bought.
            return index < 0 || index >= values.length ? CANCELED : values[index];
        }
    }

    /**
     * The intent action and package used to bind Play's billing service.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * Extra keys of Play's broadcasts.
     */
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    /**
     * Keys of request bundles and of Play's immediate answers.
     */
    public static final String BILLING_REQUEST = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
}
