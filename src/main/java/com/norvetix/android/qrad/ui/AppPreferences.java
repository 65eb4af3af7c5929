package com.norvetix.android.qrad.ui;

import android.app.Application;

/**
 * Applies the settings' defaults at app start, so the keys that the service reads exist before it
 * starts.
 */
public final class AppPreferences {

    private AppPreferences() {}

    public static void initialize(Application application) {
        PreferenceDefaults.initDefaults(application);
    }
}
