package com.norvetix.android.qrad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.android.billingclient.api.f;
import com.google.android.gms.f.c;
import com.google.android.gms.f.g;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.p;
import com.google.firebase.auth.q;
import com.norvetix.android.qrad.billing.BillingManager;
import com.norvetix.android.qrad.billing.PurchaseVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/***
 *
 * QRADApplication class: this class maintains the subscription state of the app.
 *
 */
public class QRADApplication extends Application {

    /**
     * Types of possible subscription states
     */
    public enum SubscriptionState {
        USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN,
        USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED,
        USS_TRIAL_IS_ACTIVE,
        USS_TRIAL_EXPIRED,
        USS_PAID_SUBSCRIPTION_IS_ACTIVE
    }

    private static String appName = "";

    private static Context appContext;
    private static SubscriptionState subscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;
    private static long trialStartMillis;

    private static boolean pastCutoffDate = false;

    //Firebase user Authentication (login/logout)
    private static FirebaseAuth firebaseAuth = null;
    private static FirebaseAuth.a authStateListener;

    //when the app was installed
    private static long installTime = 0;
    private static SubscriptionState lastSubscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;

    //class used to manage billing for Android's In-App Billing
    private static com.android.billingclient.api.b billingClient = null;
    private static boolean billingConnecting = false;
    private static boolean billingReady = false;
    public static PurchasesListener purchasesListener;

    private static final String logTag = QRADApplication.class.getSimpleName() + " ";


    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this.getApplicationContext();

        installTime = 0;
        try  {
            installTime = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {installTime = 0;}

        AlertHelper.formatTimestamp(installTime, "US/Central", Locale.US);

        trialStartMillis = installTime;

        appName = appContext.getResources().getString(R.string.app_name);

        com.norvetix.android.qrad.data.DataManager.initialize(appContext);
        AnalyticsLogger.initialize(appContext); //this is the firebase analytics logger
        com.norvetix.android.qrad.ui.AppPreferences.initialize(this);

        subscriptionState = QRADApplication.SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN; //will be properly defined later

        refreshSubscription();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshSubscription();
                handler.postDelayed(this, 300 * 1000);  //delayed by 5 minutes
            }
        }, 300 * 1000);
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    static public void refreshSubscription() {

        ensureBillingClient();

        if (subscriptionState == SubscriptionState.USS_PAID_SUBSCRIPTION_IS_ACTIVE) {

        } else {
            updateSubscriptionState();
        }
    }


    public static void reloadCurrentUser(Activity activity) {

        p currentFirebaseUser = firebaseAuth.a();
        if (currentFirebaseUser == null) {
            subscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;
        } else {
            currentFirebaseUser.j().a(activity, new c<Void>() {
                @Override
                public void a(g<Void> task) {
                    QRADApplication.loadUserState();
                }
            });
        }
    }

    public static void ensureBillingClient() {
        if (billingClient == null) {
            purchasesListener = new PurchasesListener();
            billingClient = com.android.billingclient.api.b.a(appContext).a(purchasesListener).a();
            if (billingClient == null) {
                return;
            }
            billingReady = false;
        }
        if (!billingReady) {
            startBillingConnection();
        } else {
            checkSubscriptions();   //this is an API call!
        }
    }

    public static void startBillingConnection() {
        if (billingConnecting) return;
        if (billingClient == null) return;

        billingConnecting = true;
        billingClient.a(new com.android.billingclient.api.d() {
            @Override
            public void a() {
                billingReady = false;
                billingConnecting = false;
                billingClient = null;
            }

            @Override
            public void a(int billingResponseCode) {
                billingConnecting = false;
                // a response code of 0 means the setup succeeded
                if (billingResponseCode == 0) {
                    billingReady = true;
                    checkSubscriptions();   //this is an API call!
                } else {
                    billingReady = false;
                }
            }
        });
    }

    static class PurchasesListener implements com.android.billingclient.api.g {
        @Override
        public void a(int responseCode, List<f> purchases) {
        }
    }

    public static void checkSubscriptions() {

        if (billingClient == null) return;

        // subscriptions must be supported by the billing client
        if (billingClient.a("subscriptions") != 0) {
            updateSubscriptionState();
            return;
        }

        f.a purchases;

        purchases = billingClient.b("subs");
        if (purchases == null) {
            updateSubscriptionState();
            return;
        }
        if (purchases.a() != 0) {
            updateSubscriptionState();
            return;
        }

        List<f> purchaseUpdates;
        List<f> validatedPurchases = new ArrayList<>();

        purchaseUpdates = purchases.b();
        if (purchaseUpdates == null) {
            updateSubscriptionState();
            return;
        }

        for (f purchaseupdate : purchaseUpdates) {
            //verify signature
            try {
                boolean validated = PurchaseVerifier.verifyPurchase(BillingManager.getPublicKey(), purchaseupdate.f(), purchaseupdate.g());

                if (validated)
                    validatedPurchases.add(purchaseupdate);

            } catch (IOException ex) {

                // Do nothing

            }
        }

        if (validatedPurchases.size() == 0) {
            updateSubscriptionState();  //didn't have valid purchases - update what it already knows
            return;
        }

        boolean verifiedAsActive = false;
        String skuCode1;

        for (f purchaseupdate : validatedPurchases) {
            skuCode1 = purchaseupdate.b();

            String firstSubscriptionSku = AlertHelper.unscramble("");
            String secondSubscriptionSku  = AlertHelper.unscramble("");

            if (skuCode1.equals(firstSubscriptionSku)) {
                verifiedAsActive = true;
            }

            if (skuCode1.equals(secondSubscriptionSku)) {
                verifiedAsActive = true;
            }
        } //for each purchase

        if (verifiedAsActive) { //purchase is proven active
            SubscriptionState oldState = subscriptionState;
            subscriptionState = SubscriptionState.USS_PAID_SUBSCRIPTION_IS_ACTIVE;
            if (subscriptionState != oldState) {
                if ((oldState == SubscriptionState.USS_TRIAL_IS_ACTIVE) || (oldState == SubscriptionState.USS_TRIAL_EXPIRED)) {
                    AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_PAID_FOR_SUBSCRIPTION, null, null);
                }
            }
        } else {
            updateSubscriptionState();
        }
    }

    public static void updateSubscriptionState() {
        pastCutoffDate = false;

        final long oneDayMillis = 1000 * 60 * 60 * 24;

        long currentTime = System.currentTimeMillis();
        long cutoffTime = 1547532000000L;   //Jan 15, 2019

        if ((cutoffTime - currentTime) / oneDayMillis < 0) {
            pastCutoffDate = true;
        }

        loadUserState();

        if (subscriptionState != lastSubscriptionState) {
            if ((lastSubscriptionState == SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED) && (subscriptionState == SubscriptionState.USS_TRIAL_IS_ACTIVE)) {
                AlertHelper.showToastRepeated(1, 0, 17, R.string.trial_subscription_active);
                AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_STARTED_TRIAL, null, null);
            }
            if ((lastSubscriptionState == SubscriptionState.USS_TRIAL_IS_ACTIVE) && (subscriptionState == SubscriptionState.USS_TRIAL_EXPIRED)) {
                AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_TRIAL_EXPIRED, null, null);
                AlertHelper.showToastRepeated(3, 1, 17, R.string.application_trial_expired_toast);
            }
        }

        lastSubscriptionState = subscriptionState;
    }

    public static long getTrialSecondsLeft() {
        final long daysMillis = 15 * 1000 * 60 * 60 * 24;
        long endTime = trialStartMillis + daysMillis;

        long currentTimeTest = System.currentTimeMillis();

        if (currentTimeTest > endTime) return 0;

        return ((endTime - currentTimeTest) / 1000);
    }

    public static boolean isPastCutoffDate() {
        return pastCutoffDate;
    }

    public static Context getAppContext() { return appContext; }

    public static long getInstallTime() { return installTime; }

    public static SubscriptionState getSubscriptionState() {
        return subscriptionState;
    }


    private static void loadUserState() {

        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();

            if (firebaseAuth == null) {
                AlertHelper.showToastRepeated(3, 1, 17, R.string.firebase_instantiation_error);
                subscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;
                return;
            }

            // establish a listener that responds to auth status changes

            authStateListener = new FirebaseAuth.a() {
                @Override
                public void a(FirebaseAuth auth) {
                    auth.a(); //!! just a listener to respond to auth status changes
                }
            };
            firebaseAuth.a(authStateListener);

            //after user is logged in, their user object contains information that needs to be updated from Firebase

            p currentFirebaseUser = firebaseAuth.a();
            if (currentFirebaseUser != null) {
                currentFirebaseUser.j();
            }
        }

        p authUser = firebaseAuth.a();
        if (authUser != null) {
            authUser.a();
            authUser.g();
            authUser.h();

            boolean emailConfirmed = authUser.q();

            q authUserMeta = authUser.o();

            if (authUserMeta != null) {
                trialStartMillis = authUserMeta.b();
                AlertHelper.formatTimestamp(authUserMeta.b(), "US/Central", Locale.US);
                AlertHelper.formatTimestamp(authUserMeta.a(), "US/Central", Locale.US);
            }

            if (getTrialSecondsLeft() > 0) {
                if (!emailConfirmed) {
                    subscriptionState = SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED;
                } else {
                    subscriptionState = SubscriptionState.USS_TRIAL_IS_ACTIVE;
                }
            } else {
                subscriptionState = SubscriptionState.USS_TRIAL_EXPIRED;
            }
        } else {
            subscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;
        }
    }
}
