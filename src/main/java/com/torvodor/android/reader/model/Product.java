/*
 * A store product record holding the SKU, type, title, description and price fields, plus a
 * per-instance attribute map that callers read and write by key.
 */
package com.torvodor.android.reader.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A store product, made from the store's SkuDetails. The attribute bag holds the client-side
 * purchase state (purchaseState, productStartDate, productExpireDate) and is not sent to the server.
 */
public class Product {

    private String sku;
    private String type;
    private String title;
    private String description;
    private String priceText;
    /**
     * Price in millionths of the currency unit: 1990000 stands for 1.99 in priceCurrencyCode.
     */
    private long priceAmountMicros;
    private String priceCurrencyCode;
    /**
     * Transient, so Java serialization and Gson's default settings both leave it out, which keeps
     * this state on the client.
     */
    private transient Map<String, Object> attributes = new HashMap<String, Object>();

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }


    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * Empties the map but keeps the same map instance for later setAttribute calls.
     */
    public void removeAttributes() {
        attributes.clear();
    }
}
