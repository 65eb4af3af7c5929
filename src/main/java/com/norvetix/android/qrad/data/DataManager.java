package com.norvetix.android.qrad.data;

import android.content.Context;

/**
 * Holds the application context for the app's data.
 */
public final class DataManager {

    private static Context appContext;

    private DataManager() {}

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
