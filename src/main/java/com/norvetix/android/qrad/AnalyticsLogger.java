package com.norvetix.android.qrad;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {

    public enum AnalyticsEvent {
        FbAuth_USER_REGISTERED,
        FbAuth_USER_SIGNED_IN,
        FbAuth_USER_SIGNED_OUT,
        FbAuth_USER_STARTED_TRIAL,
        FbAuth_USER_TRIAL_EXPIRED,
        FbAuth_USER_PAID_FOR_SUBSCRIPTION
    }

    private static FirebaseAnalytics analytics = null;

    private static final String logTag = AnalyticsLogger.class.getSimpleName() + " ";

    private AnalyticsLogger() {}

    public static void initialize(Context context){

        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(AnalyticsEvent event, String parameter1, String parameter2) {

        if (analytics == null) {
            return;
        }

        Bundle bundle = new Bundle();
        String eventCode = null;

        switch (event) {
            case FbAuth_USER_REGISTERED:
                bundle.putString(FirebaseAnalytics.Param.METHOD, "FbAuth Email/password");
                eventCode = FirebaseAnalytics.Event.SIGN_UP;
                analytics.logEvent(eventCode, bundle);
                break;
            case FbAuth_USER_SIGNED_IN:
                bundle.putString(FirebaseAnalytics.Param.METHOD, "FbAuth Email/password");
                eventCode = FirebaseAnalytics.Event.LOGIN;
                analytics.logEvent(eventCode, bundle);
                break;
            case FbAuth_USER_SIGNED_OUT:
                bundle.putString(FirebaseAnalytics.Param.METHOD, "FbAuth Email/password");
                eventCode = "LogOut";
                analytics.logEvent(eventCode, bundle);
                break;
            case FbAuth_USER_STARTED_TRIAL:
                eventCode = "StartedTrial";
                bundle.putString(FirebaseAnalytics.Param.METHOD, "FbAuth Email/password");
                analytics.logEvent(eventCode, bundle);
                break;
            case FbAuth_USER_TRIAL_EXPIRED:
                eventCode = "TrialExpired";
                bundle.putString(FirebaseAnalytics.Param.METHOD, "FbAuth Email/password");
                analytics.logEvent(eventCode, bundle);
                break;
            case FbAuth_USER_PAID_FOR_SUBSCRIPTION:
                eventCode = "BoughtSubscription";
                bundle.putString(FirebaseAnalytics.Param.METHOD, "FbAuth Email/password");
                analytics.logEvent(eventCode, bundle);
                break;
        }
    }

}
