package com.norvetix.android.qrad.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvetix.android.qrad.AlertHelper;
import com.norvetix.android.qrad.R;
import com.norvetix.android.qrad.billing.BillingManager;
import com.norvetix.android.qrad.billing.data.SkuEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the paid subscription items, shows which of them the user has purchased and offers
 * purchase, upgrade, downgrade or resubscribe actions through the BillingManager.
 */
public class ActivityPaidSubscription extends BaseActivity  implements BillingManager.BillingListener
{
    private final static String logTag = ActivityPaidSubscription.class.getSimpleName() + " ";

    //---------------- Section : Define specific items available for purchase -------------------------
    //
    // The items available to be purchased.  Their SKU ids are filled in by onCreate().
    //
    // Within each tier array the SKUs are ordered from the least to the most expensive.  An owned
    // SKU earlier in the same array is an upgrade source, an owned SKU later in the array makes
    // the item a downgrade.
    //
    public final static SkuEntry[] skuEntries = {
            new SkuEntry("", "subs", false),
            new SkuEntry("", "subs", false),
    };
    // These are for tier one items.
    public final static String tierOneSkus[] = {
            "",
            "",
    };
    // These are for tier two items.
    public final static String tierTwoSkus[] = {
            "",
            "",
    };
    public final static String skuTiers[][] = { tierOneSkus, tierTwoSkus };
    //-----------------------------------------------------------------------------------------------

    // Set by onCreate so the following onResume does not recreate the activity
    private boolean initialized;

    private boolean connectionReady; // Set to true once billing setup has finished
    private boolean billingSupported;
    private boolean skuDetailsLoaded;
    private boolean purchasesLoaded;

    private BillingManager billingManager;

    /**
     * Called with the details from Google Play for the skus in skuEntries, so the display of the
     * items for purchase can be filled in.
     *
     * Note: 1. SKU means unique identifier for a digital item
     *       2. SkuType means whether it is a subscription or a one time item (INAPP, SUBS)
     *       3. SkuDetails is the catalog information about the sku at Google Play
     */
    @Override
    public void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList)
    {
        int i = skuDetailsList.size(); // The number of items in the list

        if (i != skuEntries.length) {
            new MessageDialog("Internal Error 39331: SKU count mismatch.  Unable to list purchases.");
            return; // Error
        }

        // Assign the data retrieved from Google Play to skuEntries
        for (SkuDetails skuDetails : skuDetailsList) {
            // Find the matching sku entry
            for (SkuEntry s : skuEntries)
                if (skuDetails.getSku().equals(s.sku)) s.details = skuDetails;
        }

        // Confirm all skuEntries received detail information
        for (SkuEntry s : skuEntries)
            if (s.details == null) {
                new MessageDialog( "Internal Error 83722: Unable to get details for all SKUs from GP.");
                return; // Error
            }

        // Double check SKU and details items all match
        for (SkuEntry s : skuEntries) {
            String x = s.details.getSku();
            if (!x.equals(s.sku)) {
                String msg = "Internal Error 75754: SkuType mismatch on SKU " + s.sku;
                new MessageDialog(msg);
                return; // Error
            }
        }

        // Add SKU info UI elements to the view
        LinearLayout LL_skuDetailsContainerLayout = findViewById(R.id.LL_SkuDetailsContainer);
        for (SkuEntry s : skuEntries) {
            View childView = getLayoutInflater().inflate(R.layout.activity_paid_subscription_ui_layout_for_a_sku, null);

            LL_skuDetailsContainerLayout.addView(childView); // show on screen
            s.rowView = childView;
        }

        // Update SKU info UI elements for the items on screen
        for (SkuEntry s : skuEntries) {
            String sku = s.details.getSku();
            String skuType = s.details.getType();
            String title = s.details.getTitle().split("\\(")[0];
            String price = s.details.getPrice();

            View v = s.rowView;

            if (v == null) {
                new MessageDialog("Internal Error 57347: No UI element for SKU ");
                return; // Error
            }

            // Set SKU value
            TextView pTextView = v.findViewById(R.id.TV_sku_subs_layout_sku_id);
            if (pTextView != null) {
                pTextView.setText(sku);
                pTextView.setVisibility(View.GONE);
            }

            // Set title value
            pTextView = v.findViewById(R.id.TV_sku_subs_layout_title);
            if (pTextView != null)
                pTextView.setText(title);

            // Append the subscription period to the price of a subscription item
            if (skuType.equals("subs")) {
                String period = s.details.getSubscriptionPeriod();
                String periodText = "per subscription period";
                if (period.equals("")) periodText = "";
                if (period.equals("")) periodText = "per month";
                if (period.equals("")) periodText = "every 3 months";
                if (period.equals("")) periodText = "every 6 months";
                if (period.equals("")) periodText = "per year";
                price += " " + periodText;
            }

            // Set price and period information on the subscription
            pTextView = v.findViewById(R.id.TV_sku_subs_layout_price_and_period);
            if (pTextView != null)
                pTextView.setText(price);

            // Set in progress message on status of the purchase until after query finishes
            TextView btnStatus = v.findViewById(R.id.Btn_sku_subs_layout_purchase_status);
            if (btnStatus != null)
                btnStatus.setText(getResources().getString(R.string.get_user_purchases_in_progress));
        }

        skuDetailsLoaded = true;
        purchasesLoaded = false;

        updateViewState();

        // Load and display user purchases.
        billingManager.queryPurchases();
    }

    /**
     * Called when the billing setup has finished.
     */
    @Override
    public void onBillingSetupFinished(boolean billingSupported)
    {
        connectionReady = true;
        this.billingSupported = billingSupported;

        skuDetailsLoaded = false;
        purchasesLoaded = false;
        updateViewState();

        // Query the Play Store for the details of each Sku.
        billingManager.querySkuDetails(skuEntries);
    }

    /**
     * Callback from the BillingManager with the purchases the user has made.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {

        // Clear all purchases before filling in those present.
        for (SkuEntry s: skuEntries) s.purchase = null;

        // Determine which purchases by user match the items shown for purchase on this screen.
        for (Purchase purchase : purchases) {
            String v = purchase.getSku();

            for (SkuEntry s: skuEntries) {
                if (v.equals(s.sku))
                    s.purchase = purchase;
            }
        }

        for (SkuEntry s: skuEntries) {
            // Show the no longer available notice on discontinued items.
            View v = s.rowView;
            TextView tv = v.findViewById(R.id.TV_item_no_longer_available);
            if (s.unavailable)
                tv.setVisibility(View.VISIBLE);
            else
                tv.setVisibility(View.GONE);

            Purchase p = s.purchase;

            // Hide discontinued items from the user if the user has not purchased them
            if (s.unavailable && p == null) {
                View row = s.rowView;
                row.setVisibility(View.GONE); // Hide this section
            }
        }

        // Set text message indicating if product is purchased or not
        for (SkuEntry s : skuEntries) {
            View v = s.rowView;
            Button btnStatus = null;
            if (v != null) btnStatus = v.findViewById(R.id.Btn_sku_subs_layout_purchase_status);
            if (btnStatus != null) {
                Purchase p = s.purchase;
                if (p == null) {
                    btnStatus.setText(getResources().getString(R.string.sku_not_purchased));
                    btnStatus.setBackgroundColor(Color.TRANSPARENT);
                    btnStatus.setOnClickListener(null);
                } else {
                    // Subscriptions that no longer auto renew are shown as cancelled.
                    if (s.details.getType().equals("subs") && !p.isAutoRenewing()) {
                        btnStatus.setText(getResources().getString(R.string.sku_purchased_cancelled));
                        btnStatus.setBackgroundColor(Color.TRANSPARENT);
                        btnStatus.setOnClickListener(purchaseDetailsListener);
                    } else {
                        btnStatus.setText(getResources().getString(R.string.sku_purchased));
                        btnStatus.setBackgroundColor(Color.TRANSPARENT);
                        btnStatus.setOnClickListener(purchaseDetailsListener);
                    }
                }
            }
        }

        // Load button to show upgrade, downgrade, resubscribe or options to buy new item
        for (SkuEntry s: skuEntries) {
            View v = s.rowView;
            Button btn = null;
            if (v != null) btn = v.findViewById(R.id.BtnPurchaseUpgradeDowngrade);
            if (btn == null) continue;

            String purchaseItemSkuId = s.sku;

            // Hide by default
            btn.setVisibility(View.GONE);
            btn.setOnClickListener(null);

            Purchase p = s.purchase;

            if (s.unavailable) continue; // Don't show purchase options for discontinued items
            if (p != null) {
                // Case user has a purchase of this item; offer to resubscribe to a cancelled subscription
                if (!s.skuType.equals("subs")) continue; // Need only worry about subscriptions
                if (p.isAutoRenewing()) continue; // No need to re-subscribe if subscription auto renews
                if (findDowngradeTargetSku(purchaseItemSkuId) != null) continue;

                // Show the option to re-subscribe
                btn.setText(getResources().getString(R.string.btn_resubscribe_to_this_subscription_item_text));
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(purchaseActionListener);
            } else {
                // Purchase has not yet been made for this item.
                // Show user option to purchase, upgrade or downgrade item

                // Clear existing assumptions about which button to show.
                btn.setText("");

                // The upgrade option takes precedence over the downgrade option.
                boolean upgradable = true;
                String upgradeSourceSku = findUpgradeSourceSku(purchaseItemSkuId);
                if (upgradeSourceSku == null) upgradable = false;

                boolean downgradable = true;
                String downgradeTargetSku = findDowngradeTargetSku(purchaseItemSkuId);
                if (downgradeTargetSku == null) downgradable = false;

                if (s.skuType.equals("subs")) {
                    if (upgradable)
                        btn.setText(getResources().getString(R.string.btn_upgrade_to_this_subscription_item_text));
                    else if (downgradable)
                        btn.setText(getResources().getString(R.string.btn_downgrade_to_this_subscription_item_text));
                    else
                        btn.setText(getResources().getString(R.string.btn_purchase_this_subscription_item_text));
                } else {
                    if (upgradable)
                        btn.setText(getResources().getString(R.string.btn_upgrade_to_this_one_time_item_text));
                    else if (downgradable)
                        btn.setText(getResources().getString(R.string.btn_downgrade_to_this_one_time_item_text));
                    else
                        btn.setText(getResources().getString(R.string.btn_purchase_this_one_time_item_text));
                }
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(purchaseActionListener);

                // Don't show the downgrade option to the user
                if (btn.getText().toString().toLowerCase().contains("downgrade")) {
                    btn.setVisibility(View.GONE);
                }
            }
        }

        purchasesLoaded = true;
        updateViewState();
    }

    /**
     * Called when the user's purchases have changed; the activity is rebuilt.
     */
    @Override
    public void onPurchasesChanged(List<Purchase> purchases) {
        recreate();
    }

    /**
     * Called when billing is unavailable; the activity is rebuilt.
     */
    @Override
    public void onBillingUnavailable() {
        recreate();
    }

    /**
     * Language choice seen when the activity was last created or resumed.
     */
    static String lastLanguageChoice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Remember the current language choice
        lastLanguageChoice = LocaleHelper.getLanguageChoice(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paid_subscription);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Opens the subscription management page of the Play Store.
        Button LinkToMySubscriptionsOnline = findViewById(R.id.LinkToMySubscriptionsOnline);
        LinkToMySubscriptionsOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                ActivityPaidSubscription.this.startActivity(intent);
            }
        });

        // Fill in the sku ids of the entries and the tier one table
        String firstSku = AlertHelper.unscramble("");
        String secondSku = AlertHelper.unscramble("");
        for (SkuEntry i : skuEntries) {
            if (i.sku.equals("")) i.sku = firstSku;
            if (i.sku.equals("")) i.sku = secondSku;
        }
        for (int j = 0; j < tierOneSkus.length; j++) {
            if (tierOneSkus[j].equals("")) tierOneSkus[j] = firstSku;
            if (tierOneSkus[j].equals("")) tierOneSkus[j] = secondSku;
        }

        connectionReady = false;
        billingSupported = false;
        skuDetailsLoaded = false;
        purchasesLoaded = false;
        updateViewState();

        // Starts the connection to the Google Play Billing service; this activity receives its events.
        billingManager = new BillingManager(this, this);
        initialized = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null)
            billingManager.destroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recreates the activity when resumed without a fresh onCreate or when the language choice changed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!initialized) recreate();
        initialized = false;

        String selectedLocale = LocaleHelper.getLanguageChoice(this);
        if (!selectedLocale.equals(lastLanguageChoice)) {
            lastLanguageChoice = selectedLocale;
            recreate();
        }
    }
    /**
     * Finds the tier containing the given sku and searches the cheaper skus before it in that tier,
     * nearest first, for one the user owns.
     *
     * @param targetPurchaseItemSkuName
     * @return  null if no option or the upgrade from sku if one is found.
     */
    private String findUpgradeSourceSku(String targetPurchaseItemSkuName) {
        for (String[] skuTier : skuTiers) {
            for (int skuTierColumnIndex = 0; skuTierColumnIndex < skuTier.length; skuTierColumnIndex++) {
                if (targetPurchaseItemSkuName.equals(skuTier[skuTierColumnIndex])) {
                    if (skuTierColumnIndex == 0) return null; // sku is the cheapest of its tier

                    for (int skuTierRowIndex = skuTierColumnIndex - 1; skuTierRowIndex >= 0; --skuTierRowIndex) {
                        {
                            String skuName = skuTier[skuTierRowIndex];
                            if (isOwnedSku(skuName)) return skuName;
                        }
                    }

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Returns true if the given sku is in skuEntries and the user has a purchase of it.
     */
    private boolean isOwnedSku(String givenSkuName) {
        for (SkuEntry i : skuEntries)
            if (givenSkuName.equals(i.sku) && (i.purchase != null))
                return true;

        return false;
    }

    /**
     * Finds the tier containing the given sku and searches the more expensive skus after it in that
     * tier, nearest first, for one the user owns.
     *
     * @param targetPurchaseItemSkuName
     * @return  null if no option or the owned sku to downgrade from if one is found.
     */
    private String findDowngradeTargetSku(String targetPurchaseItemSkuName) {
        for (String[] skuTier : skuTiers) {
            for (int skuTierColumnIndex = 0; skuTierColumnIndex < skuTier.length; skuTierColumnIndex++) {
                if (targetPurchaseItemSkuName.equals(skuTier[skuTierColumnIndex])) {
                    if (skuTierColumnIndex == skuTier.length - 1) return null; // sku is the most expensive of its tier

                    for (int skuTierRowIndex = skuTierColumnIndex + 1; skuTierRowIndex < skuTier.length; ++skuTierRowIndex)
                        {
                            String skuName = skuTier[skuTierRowIndex];
                            if (isOwnedSku(skuName)) return skuName;
                        }

                    return null;
                }
            }
        }

        return null;
    }

    public void updateViewState() {
        // Obtain handles to GUI elements once
        LinearLayout LL_Waiting_To_Get_User_Purchases_Data_Notice_Layout = findViewById(R.id.LL_WaitingToGetUserPurchasesDataNotice);
        LinearLayout LL_Device_Does_Not_Support_Billing_Subscriptions = findViewById(R.id.LL_DeviceDoesNotSupportBillingSubscriptionsNotice);
        ScrollView SV_Show_Current_user_Purchases_And_Possible_Actions = findViewById(R.id.SV_ShowCurrentUserPurchasesAndPossibleActions);

        if (!connectionReady) {
            // Display waiting for data message from the server
            LL_Waiting_To_Get_User_Purchases_Data_Notice_Layout.setVisibility(View.VISIBLE);
            LL_Device_Does_Not_Support_Billing_Subscriptions.setVisibility(View.GONE);
            SV_Show_Current_user_Purchases_And_Possible_Actions.setVisibility(View.GONE);
            return;
        }

        if (!billingSupported) {
            LL_Waiting_To_Get_User_Purchases_Data_Notice_Layout.setVisibility(View.GONE);
            LL_Device_Does_Not_Support_Billing_Subscriptions.setVisibility(View.VISIBLE);
            SV_Show_Current_user_Purchases_And_Possible_Actions.setVisibility(View.GONE);
            return;
        }

        if (!skuDetailsLoaded) {
            // Display waiting for data message from the server
            LL_Waiting_To_Get_User_Purchases_Data_Notice_Layout.setVisibility(View.VISIBLE);
            LL_Device_Does_Not_Support_Billing_Subscriptions.setVisibility(View.GONE);
            SV_Show_Current_user_Purchases_And_Possible_Actions.setVisibility(View.GONE);
            return;
        }

        if (!purchasesLoaded) {
            LL_Waiting_To_Get_User_Purchases_Data_Notice_Layout.setVisibility(View.GONE);
            LL_Device_Does_Not_Support_Billing_Subscriptions.setVisibility(View.GONE);
            SV_Show_Current_user_Purchases_And_Possible_Actions.setVisibility(View.VISIBLE);
            return;
        }

        // Display user purchases etc.
        LL_Waiting_To_Get_User_Purchases_Data_Notice_Layout.setVisibility(View.GONE);
        LL_Device_Does_Not_Support_Billing_Subscriptions.setVisibility(View.GONE);
        SV_Show_Current_user_Purchases_And_Possible_Actions.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the order details of a purchased item in a dialog.
     */
    View.OnClickListener purchaseDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                new MessageDialog("Internal Error 89843");
                return;
            }

            View parentView = (View) v.getParent();
            if (parentView == null) {
                new MessageDialog("Internal Error 89845");
                return;
            }

            // Get the SKU value stored in the hidden sku id view of the row.
            TextView tv = parentView.findViewById(R.id.TV_sku_subs_layout_sku_id);
            if (tv == null) {
                new MessageDialog("Internal Error 89847");
                return; // Error
            }

            String skuRequested = tv.getText().toString();

            // Find the associated SkuDetails and Purchase of the sku.
            SkuDetails skuDetails = null;
            Purchase skuPurchases = null;
            for (SkuEntry sku_entry : skuEntries)
                if (skuRequested.equals(sku_entry.details.getSku())) {
                    skuDetails = sku_entry.details;
                    skuPurchases = sku_entry.purchase;
                }

            // Show purchase details in pop up alert dialog if and only if it is available
            if (skuPurchases != null) {
                long x = skuPurchases.getPurchaseTime();
                SimpleDateFormat s = new SimpleDateFormat("yyyy MMM dd hh:mm a", Locale.getDefault());
                String dateString = s.format(new Date(x));

                String details = "Order Id: \n" +
                        "   " + skuPurchases.getOrderId() + "\n" +
                        "\n" + // Empty line
                        "Order Time: \n" +
                        "   " + dateString;

                // Add additional details for subscriptions
                if (skuDetails.getType().equals("subs")) {
                    details += "\n" +
                            "\n" + // Empty line
                            "Auto-renews: " + "\n" +
                            "   " + (skuPurchases.isAutoRenewing() ? "Yes" : "");
                }

                final boolean isMaximized = true;
                new MessageDialog(isMaximized, true, "Purchase Details", details);
            }
        }
    };

    /**
     * Launches the purchase flow for the sku of the pressed button.  An upgrade or downgrade
     * button passes the owned sku being replaced; any other button launches a plain purchase.
     */
    View.OnClickListener purchaseActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                new MessageDialog("Internal Error 87407");
                return;
            }

            View parentView = (View) v.getParent();
            if (parentView == null) {
                new MessageDialog("Internal Error 87410");
                return;
            }

            // Get the SKU value stored in the hidden sku id view of the row.
            TextView pTextView = parentView.findViewById(R.id.TV_sku_subs_layout_sku_id);
            if (pTextView == null) {
                new MessageDialog("Internal Error 87413");
                return;
            }

            String targetPurchaseItemSkuName = pTextView.getText().toString();

            // Find the details of the target Sku.
            SkuDetails skuDetails = null;
            for (SkuEntry i : skuEntries)
                if (targetPurchaseItemSkuName.equals(i.sku))
                    skuDetails = i.details;

            // The pressed Button caption tells this code whether to upgrade, downgrade etc.
            String buttonCaption = ((Button) v).getText().toString().toLowerCase();
            String replacedSku;
            if (buttonCaption.contains("upgrade")) {
                replacedSku = findUpgradeSourceSku(targetPurchaseItemSkuName);
            } else if (buttonCaption.contains("downgrade")) {
                replacedSku = findDowngradeTargetSku(targetPurchaseItemSkuName);
            } else {
                // Purchase or resubscribe without replacing an owned sku
                billingManager.launchPurchaseFlow(skuDetails, null);
                return;
            }

            AlertHelper.showToastRepeated(1, Toast.LENGTH_LONG, Gravity.CENTER, R.string.btn_proration_mode_user_notice);
            billingManager.launchPurchaseFlow(skuDetails, replacedSku);
        }
    };
}
