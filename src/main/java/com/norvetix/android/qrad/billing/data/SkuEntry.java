package com.norvetix.android.qrad.billing.data;

import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * An item offered on the subscription screen, with what the store reports of it and its row on
 * the screen.
 */
public class SkuEntry {

    public String sku;
    public final String skuType;
    /** A discontinued item: still shown to a user who owns it, but no longer sold. */
    public final boolean unavailable;

    public SkuDetails details;
    public Purchase purchase;
    public View rowView;

    public SkuEntry(String sku, String skuType, boolean unavailable) {
        this.sku = sku;
        this.skuType = skuType;
        this.unavailable = unavailable;
    }
}
