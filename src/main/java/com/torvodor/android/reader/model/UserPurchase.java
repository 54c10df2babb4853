/*
 * A mutable record of one store purchase: order id, buyer, device, source, SKU, purchase date and
 * state, token, renewal flag, the Product it refers to, and the product's start and expiry dates.
 */
package com.torvodor.android.reader.model;

/**
 * A user's store purchase as the backend keeps it. Dates are epoch milliseconds.
 */
public class UserPurchase {

    private String orderId;
    private long userId;
    private String username;
    private String deviceId;
    private String source;
    private String sku;
    /**
     * Epoch milliseconds as a primitive, so 0 when never set; 86400000 is one day after the epoch.
     */
    private long purchaseDate;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;
    private boolean autoRenewing;
    /**
     * Holds the Product itself, and that Product's attribute map is transient, so a Gson
     * serialization of this purchase leaves those attributes out.
     */
    private Product product;
    /**
     * Boxed, so these dates may be null, and unboxing getProductStartDate or getProductExpireDate
     * into a long without a check throws NullPointerException.
     */
    private Long productStartDate;
    private Long productExpireDate;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Long getProductStartDate() {
        return productStartDate;
    }

    public Long getProductExpireDate() {
        return productExpireDate;
    }
}
