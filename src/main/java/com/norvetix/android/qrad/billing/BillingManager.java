package com.norvetix.android.qrad.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norvetix.android.qrad.AlertHelper;
import com.norvetix.android.qrad.billing.data.SkuEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects a screen to Google Play billing: sets up the billing client, loads the details of the
 * items on sale and the user's purchases, and launches the purchase flow. The results reach the
 * screen through its BillingListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingListener {
        void onBillingSetupFinished(boolean billingSupported);

        void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesChanged(List<Purchase> purchases);

        void onBillingUnavailable();
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;

    /**
     * Builds the billing client and starts connecting it. Billing counts as supported once the setup
     * succeeded and the client supports subscriptions.
     */
    public BillingManager(Activity activity, final BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                listener.onBillingSetupFinished(responseCode == BillingResponse.OK &&
                        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingResponse.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingUnavailable();
            }
        });
    }

    /**
     * The base64 public key of the app's store listing, kept hidden the way the SKU ids are.
     */
    public static String getPublicKey() {
        return AlertHelper.unscramble("");
    }

    /**
     * Queries the details of the given items, one query per item type, and hands all the details
     * that came back to the listener together.
     */
    public void querySkuDetails(SkuEntry[] skuEntries) {
        Map<String, List<String>> skusByType = new LinkedHashMap<>();
        for (SkuEntry entry : skuEntries) {
            if (!skusByType.containsKey(entry.skuType)) {
                skusByType.put(entry.skuType, new ArrayList<String>());
            }
            skusByType.get(entry.skuType).add(entry.sku);
        }

        final List<SkuDetails> loaded = new ArrayList<>();
        final int[] pendingQueries = { skusByType.size() };
        for (Map.Entry<String, List<String>> typeSkus : skusByType.entrySet()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(typeSkus.getValue()).setType(typeSkus.getKey()).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    if (responseCode == BillingResponse.OK && skuDetailsList != null) {
                        loaded.addAll(skuDetailsList);
                    }
                    if (--pendingQueries[0] == 0) {
                        listener.onSkuDetailsLoaded(loaded);
                    }
                }
            });
        }
    }

    /**
     * Hands the user's subscriptions, as the billing client reports them, to the listener.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() == BillingResponse.OK && result.getPurchasesList() != null) {
            listener.onPurchasesUpdated(result.getPurchasesList());
        }
    }

    /**
     * Starts buying the given item; replacedSku is the owned item it upgrades or downgrades, or null.
     */
    public void launchPurchaseFlow(SkuDetails skuDetails, String replacedSku) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails).setOldSku(replacedSku).build();
        billingClient.launchBillingFlow(activity, params);
    }

    public void destroy() {
        billingClient.endConnection();
    }

    /**
     * Called by the billing client when a purchase flow ends or the purchases change otherwise.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingResponse.OK && purchases != null) {
            listener.onPurchasesChanged(purchases);
        }
    }
}
