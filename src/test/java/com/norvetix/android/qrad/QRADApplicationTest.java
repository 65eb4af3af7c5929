package com.norvetix.android.qrad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.norvetix.android.qrad.QRADApplication.SubscriptionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QRADApplicationTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg.split(" ")[1]);
        }
        return events;
    }

    @Test
    public void appStartAppliesTheSettingsDefaultsAndRefreshesTheSubscriptionEveryFiveMinutes() throws Exception {
        TestHost.newProcess();
        RuntimeEnvironment.getApplication().onCreate();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(1, settings.getInt("pk_settingsVersion", 0));
        assertEquals("NeverSet", settings.getString("pk_AccessibilityPermissionsStatus", null));
        assertTrue(settings.getBoolean("pk_Mini_Status_Show", false));
        assertEquals(80, settings.getInt("pk_NotificationToneVolume", 0));
        assertEquals(SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN, QRADApplication.getSubscriptionState());
        assertTrue(QRADApplication.isPastCutoffDate());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("refresh@example.com", "secret1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED, QRADApplication.getSubscriptionState());
    }

    @Test
    public void subscriptionStateFollowsTheAccountThroughTheTrial() throws Exception {
        TestHost.start();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        QRADApplication.refreshSubscription();
        assertEquals(SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN, QRADApplication.getSubscriptionState());

        auth.createUserWithEmailAndPassword("trial@example.com", "secret1");
        QRADApplication.refreshSubscription();
        assertEquals(SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED, QRADApplication.getSubscriptionState());

        auth.getCurrentUser().markEmailVerifiedForTesting();
        QRADApplication.refreshSubscription();
        assertEquals(SubscriptionState.USS_TRIAL_IS_ACTIVE, QRADApplication.getSubscriptionState());
        assertTrue(QRADApplication.getTrialSecondsLeft() > TimeUnit.DAYS.toSeconds(15) - 60);
        assertTrue(ShadowToast.showedToast(text(R.string.trial_subscription_active)));

        auth.getCurrentUser().setCreationTimestampForTesting(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15) - 1000);
        QRADApplication.refreshSubscription();
        assertEquals(SubscriptionState.USS_TRIAL_EXPIRED, QRADApplication.getSubscriptionState());
        assertEquals(0, QRADApplication.getTrialSecondsLeft());
        assertTrue(ShadowToast.showedToast(text(R.string.application_trial_expired_toast)));
        assertEquals("[StartedTrial, TrialExpired]", analyticsEvents().toString());

        auth.signOut();
        QRADApplication.refreshSubscription();
        assertEquals(SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN, QRADApplication.getSubscriptionState());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyLeavesTheStateUnpaid() throws Exception {
        TestHost.start();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("buyer@example.com", "secret1");
        auth.getCurrentUser().markEmailVerifiedForTesting();
        BillingClient.ownedPurchasesForTesting().add(new Purchase("{\"productId\":\"\",\"autoRenewing\":true}", "c2lnbmF0dXJl"));
        try {
            QRADApplication.checkSubscriptions();
            assertEquals(SubscriptionState.USS_TRIAL_IS_ACTIVE, QRADApplication.getSubscriptionState());
        } finally {
            BillingClient.ownedPurchasesForTesting().clear();
        }
    }

    @Test
    public void eachAnalyticsEventIsLogged() {
        for (AnalyticsLogger.AnalyticsEvent event : AnalyticsLogger.AnalyticsEvent.values()) {
            AnalyticsLogger.logEvent(event, null, null);
        }
        assertEquals("[sign_up, login, LogOut, StartedTrial, TrialExpired, BoughtSubscription]", analyticsEvents().toString());
    }

    @Test
    public void tokensAreEqualWhenTheirValuesAre() {
        com.google.firebase.c.b token = new com.google.firebase.c.b("jwt-1");
        assertEquals(token, new com.google.firebase.c.b("jwt-1"));
        assertEquals(token.hashCode(), new com.google.firebase.c.b("jwt-1").hashCode());
        assertNotEquals(token, new com.google.firebase.c.b("jwt-2"));
        assertNotEquals(token, "jwt-1");
        assertTrue(token.toString().contains("token=jwt-1"));
    }
}
