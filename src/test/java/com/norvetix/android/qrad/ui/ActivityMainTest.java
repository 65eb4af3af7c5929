/*
 * Drives the main screen under Robolectric. Each test starts from a fresh process state, signed
 * out, with the subscription state recomputed before the activity is created and resumed. The
 * first test reads the version, service, app-status and subscription labels. It then creates an
 * account to see the status refresh on resume, and checks where each button leads. The second test
 * checks that a message sent through MessageRelay appears as a dialog only while a screen is in
 * the foreground.
 */
package com.norvetix.android.qrad.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvetix.android.qrad.QRADApplication;
import com.norvetix.android.qrad.R;
import com.norvetix.android.qrad.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        FirebaseAuth.getInstance().signOut();
        // This runs after signOut, so the state the screen reads at setup is the signed-out one.
        QRADApplication.refreshSubscription();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button and returns the class of the activity that started. If the intent names no
     * component, as with the system accessibility settings, it returns the intent's action.
     */
    private String opens(int buttonId) {
        controller.get().findViewById(buttonId).performClick();
        android.content.Intent next = shadowOf(controller.get()).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void showsTheStatusAgainOnResumeAndOpensEachScreen() {
        assertEquals("Version 1.0 (build 3466)", text(R.id.VersionTextView));
        assertEquals(controller.get().getString(R.string.main_service_not_running), text(R.id.ServiceStatusTextView));
        assertEquals("UBER: not installed\nLYFT: not installed", text(R.id.AppStatusTextView));
        // Only the first line of the subscription label is compared here.
        assertEquals("Subscription: not signed in", text(R.id.SubscriptionTextView).split("\n")[0]);

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("main@example.com", "secret1");
        QRADApplication.refreshSubscription();
        // Pausing and resuming makes the label change, so the status is read again on resume and
        // not only when the screen is created.
        controller.pause().resume();
        // A new account whose address is not yet verified shows both its state and the trial time
        // left.
        assertEquals("Subscription: e-mail not verified\nTrial time left: 14 days 23 hours", text(R.id.SubscriptionTextView));
        // Puts back the signed-out state before the button clicks.
        FirebaseAuth.getInstance().signOut();

        assertEquals(ActivitySettings.class.getName(), opens(R.id.SettingsButton));
        assertEquals(ActivityUserLogin.class.getName(), opens(R.id.AccountButton));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opens(R.id.AccessibilitySettingsButton));
    }

    @Test
    public void aRelayedMessageShowsAsADialogOverTheForegroundScreen() {
        MessageRelay.showMessage("Alert: a message");
        // Runs pending main-thread work; the dialog is looked for only after this.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert: a message", shadowOf(dialog).getMessage().toString());
        assertEquals("QRAD\u2122", shadowOf(dialog).getTitle().toString());

        // With no screen in the foreground there is nothing to show it over.
        controller.pause();
        MessageRelay.showMessage("Alert: another message");
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the first one, so the second message showed nothing.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
