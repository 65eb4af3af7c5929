package com.norvetix.android.qrad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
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
    private static FirebaseAuth.AuthStateListener authStateListener;

    //when the app was installed
    private static long installTime = 0;
    private static SubscriptionState lastSubscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;

    //class used to manage billing for Android's In-App Billing
    private static BillingClient billingClient = null;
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

        FirebaseUser currentFirebaseUser = firebaseAuth.getCurrentUser();
        if (currentFirebaseUser == null) {
            subscriptionState = SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN;
        } else {
            currentFirebaseUser.reload().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    QRADApplication.loadUserState();
                }
            });
        }
    }

    public static void ensureBillingClient() {
        if (billingClient == null) {
            purchasesListener = new PurchasesListener();
            billingClient = BillingClient.newBuilder(appContext).setListener(purchasesListener).build();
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
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
                billingConnecting = false;
                billingClient = null;
            }

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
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

    static class PurchasesListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        }
    }

    public static void checkSubscriptions() {

        if (billingClient == null) return;

        // subscriptions must be supported by the billing client
        if (billingClient.isFeatureSupported("subscriptions") != 0) {
            updateSubscriptionState();
            return;
        }

        Purchase.PurchasesResult purchases;

        purchases = billingClient.queryPurchases("subs");
        if (purchases == null) {
            updateSubscriptionState();
            return;
        }
        if (purchases.getResponseCode() != 0) {
            updateSubscriptionState();
            return;
        }

        List<Purchase> purchaseUpdates;
        List<Purchase> validatedPurchases = new ArrayList<>();

        purchaseUpdates = purchases.getPurchasesList();
        if (purchaseUpdates == null) {
            updateSubscriptionState();
            return;
        }

        for (Purchase purchaseupdate : purchaseUpdates) {
            //verify signature
            try {
                boolean validated = PurchaseVerifier.verifyPurchase(BillingManager.getPublicKey(), purchaseupdate.getOriginalJson(), purchaseupdate.getSignature());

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

        for (Purchase purchaseupdate : validatedPurchases) {
            skuCode1 = purchaseupdate.getSku();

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

            authStateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth auth) {
                    auth.getCurrentUser(); //!! just a listener to respond to auth status changes
                }
            };
            firebaseAuth.addAuthStateListener(authStateListener);

            //after user is logged in, their user object contains information that needs to be updated from Firebase

            FirebaseUser currentFirebaseUser = firebaseAuth.getCurrentUser();
            if (currentFirebaseUser != null) {
                currentFirebaseUser.reload();
            }
        }

        FirebaseUser authUser = firebaseAuth.getCurrentUser();
        if (authUser != null) {
            authUser.getUid();
            authUser.getDisplayName();
            authUser.getEmail();

            boolean emailConfirmed = authUser.isEmailVerified();

            FirebaseUserMetadata authUserMeta = authUser.getMetadata();

            if (authUserMeta != null) {
                trialStartMillis = authUserMeta.getCreationTimestamp();
                AlertHelper.formatTimestamp(authUserMeta.getCreationTimestamp(), "US/Central", Locale.US);
                AlertHelper.formatTimestamp(authUserMeta.getLastSignInTimestamp(), "US/Central", Locale.US);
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
