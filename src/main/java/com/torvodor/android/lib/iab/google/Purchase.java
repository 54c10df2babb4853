/*
 * Holds one owned purchase as fixed values set once by the package-private constructor, so only
 * code in this package can create one and everyone else just reads it. Inventory files each
 * purchase under getSku, so a later one with the same SKU replaces the earlier.
 */
package com.torvodor.android.lib.iab.google;

/**
 * A purchase the store reports as owned. Purchase state 0 means purchased.
 */
public class Purchase {

    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    /**
     * Stored exactly as given, without checks; the class comment reads 0 as purchased.
     */
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    /**
     * Kept as its own field next to mOrderId; getToken returns it unchanged.
     */
    private final String mToken;
    private final boolean mAutoRenewing;

    Purchase(String orderId, String sku, long purchaseTime, int purchaseState, String developerPayload,
             String token, boolean autoRenewing) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mDeveloperPayload = developerPayload;
        mToken = token;
        mAutoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isAutoRenewing() {
        return mAutoRenewing;
    }
}
