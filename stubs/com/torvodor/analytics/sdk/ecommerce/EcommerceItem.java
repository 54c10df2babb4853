// Stand-in for EcommerceItem of the maker's analytics SDK, which no registry here serves.
// The item a screen view is tracked with.
package com.torvodor.analytics.sdk.ecommerce;

public class EcommerceItem {

    private String mSku;
    private String mName;
    private String mCategory;
    private String mBrand;
    private String mLink;

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getBrand() {
        return mBrand;
    }

    public void setBrand(String brand) {
        mBrand = brand;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }
}
