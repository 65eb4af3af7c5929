/*
 * Stand-in for the Play billing library's SkuDetails (see BillingClient.java). The stand-in has no
 * store catalogue, so an item has its id and type and every other field is empty.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() { return sku; }

    public String getType() { return type; }

    public String getTitle() { return ""; }

    public String getPrice() { return ""; }

    public String getSubscriptionPeriod() { return ""; }
}
