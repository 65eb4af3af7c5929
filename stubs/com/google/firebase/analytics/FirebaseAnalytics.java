/*
 * Stand-in for firebase-analytics' FirebaseAnalytics, which no package registry here serves: it
 * logs each event with android.util.Log and does nothing else.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String METHOD = "method";
    }

    public static final class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String LOGIN = "login";
    }

    private static FirebaseAnalytics instance;

    /**
     * Ignores its context argument, which the real method requires.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
