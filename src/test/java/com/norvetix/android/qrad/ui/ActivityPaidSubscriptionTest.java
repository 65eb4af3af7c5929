/*
 * Tests the subscription purchase screen against the billing client's list of owned purchases.
 * Tests that need named items fill the static skuEntries and tierTwoSkus arrays before opening the
 * screen. tearDown blanks them again and clears the owned purchases, because static state outlives
 * each test. Each row shows a status and a purchase or upgrade button, or hides the button,
 * depending on what is owned and on the items' order in the tier. The assertions read the billing
 * log, toasts and dialogs to see which flow a click started.
 */
package com.norvetix.android.qrad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norvetix.android.qrad.R;
import com.norvetix.android.qrad.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityPaidSubscriptionTest {

    private ActivityPaidSubscription screen;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        // The item ids are blanked in the app; tests that name them put the blanks back.
        for (int i = 0; i < 2; i++) {
            ActivityPaidSubscription.skuEntries[i].sku = "";
            ActivityPaidSubscription.tierTwoSkus[i] = "";
        }
        // The owned list comes from a static call, so it carries over to the next test unless it
        // is cleared.
        BillingClient.ownedPurchasesForTesting().clear();
    }

    private void open() {
        screen = Robolectric.buildActivity(ActivityPaidSubscription.class).setup().get();
        // Draining the main looper lets the query for owned purchases finish and fill the rows
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two items of one tier, the cheaper first. */
    private static void offerBasicAndPremium() {
        ActivityPaidSubscription.skuEntries[0].sku = "basic";
        ActivityPaidSubscription.skuEntries[1].sku = "premium";
        // Listing both ids in tierTwoSkus puts them in one tier, so owning one makes the other an
        // upgrade or a downgrade rather than a separate purchase.
        ActivityPaidSubscription.tierTwoSkus[0] = "basic";
        ActivityPaidSubscription.tierTwoSkus[1] = "premium";
    }

    private static void own(String sku) throws Exception {
        // productId decides which row counts as owned; orderId and autoRenewing are the fields the
        // details dialog is later checked for.
        BillingClient.ownedPurchasesForTesting().add(new Purchase("{\"productId\":\"" + sku
                + "\",\"orderId\":\"GPA.1\",\"purchaseTime\":1500000000000,\"autoRenewing\":true}", "c2lnbmF0dXJl"));
    }

    private Button rowButton(int row, int id) {
        // rowView is set when the screen builds its rows, so this only works after open().
        return ActivityPaidSubscription.skuEntries[row].rowView.findViewById(id);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void listsBothItemsAsNotPurchasedWithAPurchaseButton() {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.SV_ShowCurrentUserPurchasesAndPossibleActions).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.LL_WaitingToGetUserPurchasesDataNotice).getVisibility());
        for (int row = 0; row < 2; row++) {
            assertEquals(string(R.string.sku_not_purchased), rowButton(row, R.id.Btn_sku_subs_layout_purchase_status).getText().toString());
            Button purchase = rowButton(row, R.id.BtnPurchaseUpgradeDowngrade);
            assertEquals(string(R.string.btn_purchase_this_subscription_item_text), purchase.getText().toString());
            assertEquals(View.VISIBLE, purchase.getVisibility());
        }

        rowButton(0, R.id.BtnPurchaseUpgradeDowngrade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With blank item ids a click still starts a purchase flow, which the billing client logs
        // as cancelled.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").get(0).msg.contains("cancelled"));
    }

    @Test
    public void anOwnedItemShowsAsPurchasedWithItsDetailsAndTheCheaperOneOffersNoDowngrade() throws Exception {
        offerBasicAndPremium();
        own("premium");
        open();

        assertEquals(string(R.string.sku_purchased), rowButton(1, R.id.Btn_sku_subs_layout_purchase_status).getText().toString());
        assertEquals(View.GONE, rowButton(1, R.id.BtnPurchaseUpgradeDowngrade).getVisibility());
        // The cheaper row also hides its button, so no downgrade is offered from a dearer owned
        // item.
        assertEquals(View.GONE, rowButton(0, R.id.BtnPurchaseUpgradeDowngrade).getVisibility());

        rowButton(1, R.id.Btn_sku_subs_layout_purchase_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The details dialog shows the order id and the auto-renew flag taken from the purchase
        // JSON.
        assertTrue(details.contains("GPA.1") && details.contains("Auto-renews: \n   Yes"));
    }

    @Test
    public void theDearerItemOffersAnUpgradeThatReplacesTheOwnedOne() throws Exception {
        offerBasicAndPremium();
        own("basic");
        open();

        Button upgrade = rowButton(1, R.id.BtnPurchaseUpgradeDowngrade);
        // Owning the cheaper item turns the dearer row's button into an upgrade.
        assertEquals(string(R.string.btn_upgrade_to_this_subscription_item_text), upgrade.getText().toString());
        upgrade.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.btn_proration_mode_user_notice), ShadowToast.getTextOfLatestToast());
        // The upgrade shows the proration notice, and the log names the new item as replacing the
        // owned one.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").get(0).msg.contains("'premium' replacing 'basic'"));
    }

    @Test
    public void withoutBillingSupportTheNoticeShows() {
        open();
        // Called directly with false after the list is already shown, to check that the screen
        // switches to the notice.
        screen.onBillingSetupFinished(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LL_DeviceDoesNotSupportBillingSubscriptionsNotice).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.SV_ShowCurrentUserPurchasesAndPossibleActions).getVisibility());
    }

    @Test
    public void theManageLinkOpensTheStoresSubscriptionsPage() {
        open();
        screen.findViewById(R.id.LinkToMySubscriptionsOnline).performClick();
        // The link starts a VIEW intent to the store's subscriptions page, not a screen of the
        // app.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());
    }
}
