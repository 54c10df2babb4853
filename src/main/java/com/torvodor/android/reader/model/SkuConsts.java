/*
 * Lists six product SKU strings: three suffixed variants, 030, 090 and 365, for each of the google
 * and direct prefixes.
 */
package com.torvodor.android.reader.model;

public class SkuConsts {

    public static final String SKU_GOOGLE_PREMIUM_030 = "sku_google_premium_030";
    public static final String SKU_GOOGLE_PREMIUM_090 = "sku_google_premium_090";
    public static final String SKU_GOOGLE_PREMIUM_365 = "sku_google_premium_365";

    public static final String SKU_DIRECT_PREMIUM_030 = "sku_direct_premium_030";
    public static final String SKU_DIRECT_PREMIUM_090 = "sku_direct_premium_090";
    public static final String SKU_DIRECT_PREMIUM_365 = "sku_direct_premium_365";
}
