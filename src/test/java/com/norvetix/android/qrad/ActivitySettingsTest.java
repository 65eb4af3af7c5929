package com.norvetix.android.qrad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvetix.android.qrad.ui.ActivitySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ActivitySettingsTest {

    private ActivityController<ActivitySettings> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragmentCompat screen() {
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String setDelay(String typed) {
        ((EditTextPreference) screen().findPreference("pk_RideStartActionTimeDelay")).setText(typed);
        return ((EditTextPreference) screen().findPreference("pk_RideStartActionTimeDelay")).getText();
    }

    private void open(String key) {
        screen().findPreference(key).performClick();
        idle();
    }

    private void pressUp() {
        controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
    }

    private static void collectValues(View view, List<String> values) {
        if (view.getId() == R.id.textViewShowValue) { values.add(((TextView) view).getText().toString()); }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { collectValues(((ViewGroup) view).getChildAt(i), values); }
        }
    }

    @Test
    public void delaysKeepOnlyDigitsDropALeadingZeroAndStopAt99() {
        assertEquals("99", setDelay("1a50"));
        assertEquals("0", setDelay(""));
        assertEquals("5", setDelay("05"));
        assertEquals("5 seconds", screen().findPreference("pk_RideStartActionTimeDelay").getSummary().toString());
    }

    @Test
    public void aDelayIsEnabledOnlyWhileItsActionIsNotNoAction() {
        ListPreference action = (ListPreference) screen().findPreference("pk_WhenRideEndsIfAnotherIsOffline_Action");
        action.setValue("US.LV.RE.NO_ACTION");
        assertFalse(screen().findPreference("pk_RideEndActionTimeDelay").isEnabled());
        assertEquals("Do nothing", action.getSummary().toString());
        action.setValue("US.LV.RE.AUTO_TURN_ON_OTHERS");
        assertTrue(screen().findPreference("pk_RideEndActionTimeDelay").isEnabled());
        assertEquals("Take the other app online", action.getSummary().toString());
        assertTrue(screen().findPreference("pk_RideStartActionTimeDelay").isEnabled());
    }

    @Test
    public void theDelaysShowTheirValueBesideTheTitle() {
        setDelay("12");
        idle();
        List<String> values = new ArrayList<>();
        collectValues(screen().getListView(), values);
        assertEquals("[12, 5]", values.toString());
    }

    @Test
    public void choosingALanguageRecreatesTheScreenInIt() {
        ActivitySettings before = controller.get();
        ((ListPreference) screen().findPreference("pk_LanguageChoice")).setValue("en");
        idle();
        assertTrue(controller.get() != before);
        assertEquals(Locale.ENGLISH, controller.get().getResources().getConfiguration().getLocales().get(0));
        assertEquals("English", screen().findPreference("pk_LanguageChoice").getSummary().toString());
    }

    @Test
    public void subScreensOpenAndTheUpButtonGoesBack() {
        open("notification_settings");
        ListPreference tones = (ListPreference) screen().findPreference("pk_NotificationToneType");
        assertEquals("Default notification tone of device", tones.getEntries()[0].toString());
        assertEquals("Default notification tone of device", tones.getSummary().toString());

        pressUp();
        assertTrue(screen() instanceof ActivitySettings.MainSettingsFragment);
        pressUp();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theMiniStatusSwitchReachesTheService() {
        open("mini_status_settings");
        ((SwitchPreferenceCompat) screen().findPreference("pk_Mini_Status_Show")).setChecked(false);
        assertEquals(false, RASService.settings.get("pk_Mini_Status_Show"));
        ((SwitchPreferenceCompat) screen().findPreference("pk_Mini_Status_Show")).setChecked(true);
        assertEquals(true, RASService.settings.get("pk_Mini_Status_Show"));
    }
}
