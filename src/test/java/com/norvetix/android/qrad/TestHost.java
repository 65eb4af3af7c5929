package com.norvetix.android.qrad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.norvetix.android.qrad.ui.PreferenceDefaults;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Instant;

/**
 * What a phone gives the app and Robolectric does not: today's date (Robolectric's clock starts
 * near 1970) and a new process for each start (Robolectric keeps the app's static fields from test
 * to test, while it clears the stored settings).
 */
public final class TestHost {

    private TestHost() {}

    /** Applies the settings' defaults as at a first start, then moves the clock to today. */
    public static void startToday() throws Exception {
        Field defaultsApplied = PreferenceDefaults.class.getDeclaredField("defaultsApplied");
        defaultsApplied.setAccessible(true);
        defaultsApplied.set(null, false);
        PreferenceDefaults.initDefaults(RuntimeEnvironment.getApplication());

        // The app's own 5-minute subscription refresh then runs on today's date.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
