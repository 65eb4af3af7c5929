/*
 * Gives Robolectric tests the static state of a freshly started process, and can then apply the
 * settings defaults, so each test sees the app as on its first start.
 */
package com.norvetix.android.qrad;

import com.norvetix.android.qrad.ui.PreferenceDefaults;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * What a phone gives the app and Robolectric does not: a new process for each start. Robolectric
 * keeps the app's static fields from test to test, while it clears the stored settings.
 */
public final class TestHost {

    private TestHost() {}

    /** Sets the static state that the settings' defaults hang on back to a new process's. */
    public static void newProcess() throws Exception {
        Field defaultsApplied = PreferenceDefaults.class.getDeclaredField("defaultsApplied");
        defaultsApplied.setAccessible(true);
        // The field is static, so the target object is null; it keeps its value from one test to
        // the next unless it is reset here.
        defaultsApplied.set(null, false);
    }

    /** A new process, and the settings' defaults applied as the app's start applies them. */
    public static void start() throws Exception {
        newProcess();
        PreferenceDefaults.initDefaults(RuntimeEnvironment.getApplication());
    }
}
