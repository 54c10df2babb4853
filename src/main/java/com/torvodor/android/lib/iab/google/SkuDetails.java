/*
 * Holds one store product as fixed values set once by the package-private constructor, so only
 * code in this package builds one and outside code only reads it. Inventory files it under getSku,
 * so another with the same SKU replaces it.
 */
package com.torvodor.android.lib.iab.google;

/**
 * A product as the store lists it: id, type, title, description and price (formatted text, amount
 * in micro-units and ISO currency code).
 */
public class SkuDetails {

    private final String mSku;
    private final String mType;
    private final String mTitle;
    private final String mDescription;
    /**
     * Formatted text for display, not for arithmetic.
     */
    private final String mPrice;
    /**
     * Price in millionths of a unit of mPriceCurrencyCode: 1990000 means 1.99, which is the form
     * to compare or add prices in.
     */
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    SkuDetails(String sku, String type, String title, String description, String price,
               long priceAmountMicros, String priceCurrencyCode) {
        mSku = sku;
        mType = type;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        mPriceAmountMicros = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
