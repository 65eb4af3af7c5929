/*
 * Hosts the app's settings screens: the activity puts a main preference fragment in its content
 * area, and that fragment pushes the notification and mini status sub-screens onto the back stack
 * when their entries are clicked. Each fragment listens for shared-preference changes only between
 * its onResume and onPause. On a change it refreshes the changed entry's summary through the
 * shared static updateSummary. On pause it has RASService reload the settings. The main fragment
 * also cleans the two time-delay texts, enables each delay only while its action is not the
 * no-action choice, and recreates the activity when the language changes. The notification
 * fragment fills its tone list from the device's notification ringtones and plays the chosen tone
 * as a preview.
 */
package com.norvetix.android.qrad.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norvetix.android.qrad.AlertHelper;
import com.norvetix.android.qrad.QRADApplication;
import com.norvetix.android.qrad.R;
import com.norvetix.android.qrad.RASService;

import java.math.BigInteger;
import java.util.ArrayList;

public class ActivitySettings extends BaseActivity {
    
    /**
     * Class name followed by a space, used as a prefix for log text.
     */
    private static final String logPrefix = ActivitySettings.class.getSimpleName() + " ";
    
    /**
     * Incremented in onCreate and decremented in onDestroy, so it counts the live instances of
     * this activity.
     */
    static int instanceCount = 0; 

    /**
     * Refreshed from LocaleHelper on every onCreate, including the recreate that follows a
     * language change.
     */
    static String languageChoice;
    
    /**
     * Sets a preference's summary from its stored value, testing the key before the type so the
     * two delay keys get a unit suffix instead of the plain edit-text handling. A stored delay of
     * "15" is shown as "15" plus a space and the str_seconds text. For a list, the stored value is
     * located among the entry values and the entry at the same index is shown. An unknown value,
     * and every other type, leaves the summary as it was.
     */
    public static void updateSummary(SharedPreferences preferences, Preference preference, String theKey, Context context) {
        CharSequence summary;
        
        if (theKey.equals("pk_RideStartActionTimeDelay") ||
            theKey.equals("pk_RideEndActionTimeDelay")) {

            String string = context.getResources().getString(R.string.str_seconds);
            summary = preferences.getString(theKey, "") + " " + string;
        } else if (theKey.equals("pk_NotificationToneVolume")) {
            // The volume preference gets no text summary.
            return;
        } else if (preference instanceof ListPreference) {
            ListPreference listPrefPrimary = (ListPreference)preference;
            // The "" default means a key with nothing stored is looked up as an empty value; when
            // it matches no entry value the index is negative and the method returns early.
            int index = listPrefPrimary.findIndexOfValue(preferences.getString(theKey, ""));
            if (index < 0) {
                // Unknown choice.
                return;
            }
            
            // Entries and entry values are parallel arrays, so the index found among the values
            // selects the matching display text.
            summary = listPrefPrimary.getEntries()[index];

        } else if (preference instanceof EditTextPreference) {
            summary = preferences.getString(theKey, "");

        } else if (preference instanceof CheckBoxPreference) {
            // Checkbox summary is left unchanged.
            return;
        } else if (preference instanceof SwitchPreferenceCompat) {
            // Switch summary is left unchanged.
            return;
        } else {
            // No change to summary for other types.
            return;
        }
        
        preference.setSummary(summary);
    }

    /**
     * Enables delayPref when the selection differs from STOP_STRING and disables it when they
     * match; isVolume true inverts this. For example, choosing "US.LV.RS.NO_ACTION" as the
     * ride-start action disables the start delay. currentPrefSelection must be non-null, and the
     * callers here pass getString with a "" default.
     */
    public static void updateToggleState(String STOP_STRING, String currentPrefSelection, Preference delayPref, boolean isVolume) {
        boolean disable = currentPrefSelection.equals(STOP_STRING);
        delayPref.setEnabled(!isVolume ? !disable : disable);
    }
    
    
    /**
     * Both the action bar and the R.id.action_bar view are used without null checks, so this runs
     * only after super.onCreate in onCreate.
     */
    private void setupToolbar() {
        // Show the up button and remove the toolbar's start insets.
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);                                                          
        actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_bar_up_button));

        Toolbar toolbar = this.findViewById(R.id.action_bar);
        // Zero start inset and zero title margins put the title directly beside the up arrow.
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleMargin(0, 0, 0, 0);
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        languageChoice = LocaleHelper.getLanguageChoice(this);
        super.onCreate(savedInstanceState);

        // Balanced by the decrement in onDestroy.
        instanceCount++;

        setupToolbar();

        // The main screen replaces the content without a back-stack entry, so Back here leaves the
        // activity, while sub-screens added later return to it.
        this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MainSettingsFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        instanceCount--;
        // Logs every stored preference as the settings screen goes away.
        PreferenceDefaults.logAllPreferences();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation back to previous activity when up caret pressed.
        if (item.getItemId() == android.R.id.home) {
            // The superclass gets the first chance; if it does not handle up, it is treated as
            // Back, which pops a sub-screen or finishes the activity. Either way the event counts
            // as handled.
            if (!super.onOptionsItemSelected(item)) {
                this.onBackPressed();
            }
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pushes the current settings to the service whenever the activity leaves the foreground.
        RASService.loadSettings(getApplicationContext());
    }

    /**
     * Shows the settings_mini_status screen and sets no summaries when it is created. Unlike the
     * other two fragments, it reloads the service settings on every change as well as on pause.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MiniStatusFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    
        /**
         * Counts live instances of this fragment class, balanced by the decrement in onDestroy.
         */
        static int viewCount = 0;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Paired with the decrement in onDestroy(), so viewCount follows the number of live fragments
            // of this class.
            viewCount++;
    
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }
    
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_mini_status);
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Has no cases of its own, so every item goes to the superclass.
            switch (item.getItemId()) {
            default:
                break;
            }
    
            return super.onOptionsItemSelected(item);
    
        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String theKey) {
            Preference primaryPreference = findPreference(theKey);
            Context context = getContext();
            ActivitySettings.updateSummary(sharedPreferences, primaryPreference, theKey, context);
            
            // Applies each mini status change to the service at once rather than waiting for
            // pause.
            RASService.loadSettings(QRADApplication.getAppContext());
        }
    
        @Override
        public void onResume() {
            super.onResume();
            // The matching unregister is in onPause(), so the listener only receives changes between
            // these two calls.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    
        @Override
        public void onPause() {
            // Reloads the service while the listener is still registered, then calls super and
            // unregisters.
            RASService.loadSettings(QRADApplication.getAppContext());
    
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
        @Override
        public void onDestroy() {
            viewCount--;
            
            super.onDestroy();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationSettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    
        /**
         * Counts live instances of this fragment class, balanced by the decrement in onDestroy.
         */
        static int viewCount = 0;
        
        /**
         * Builds the tone choices from a fixed first entry followed by the title of every
         * notification ringtone on the device. A device with tones "A" and "B" gives three entries
         * with "A" and "B" in places 1 and 2. Entries and values are set to the same titles, so
         * the stored value is a title, which is what playRingtone later receives.
         */
        private void populateToneList(ListPreference primaryPreference) {
            String currentPref = primaryPreference.getValue();
    
            ArrayList<String> toneNames = new ArrayList<String>();
            toneNames.add("Default notification tone of device");
    
            RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            // Walks the ringtone cursor from its start, taking only the title column of each row.
            Cursor cursor = ringtoneManager.getCursor();
            while (cursor.moveToNext()) {
                String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                toneNames.add(name);
            }
    
            final CharSequence[] namesToDisplay = new CharSequence[toneNames.size()];
            int i = 0;
            for (String str : toneNames) {
                namesToDisplay[i] = str;
                i++;
            }
            primaryPreference.setEntries(namesToDisplay);
            primaryPreference.setEntryValues(namesToDisplay);
    
            // The first entry is the fallback default, replaced by the stored value when that
            // value equals one of the listed titles.
            primaryPreference.setDefaultValue(namesToDisplay[0]);
            for (String myString : toneNames) {
                if (currentPref.equals(myString)) {
                    primaryPreference.setDefaultValue(myString);
                    break;
                }
            }
        }
    
        @Override
        public void onCreate(Bundle savedInstanceState) {
            viewCount++;
    
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }
    
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Context context = getContext();
            
            // Notification screen setup: only the tone entry gets a summary here, since
            // updateSummary returns early for the volume key anyway.
            addPreferencesFromResource(R.xml.settings_notifications);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ListPreference primaryPreference = (ListPreference) findPreference("pk_NotificationToneType");
            // Populating first means the summary lookup searches the device's tone titles.
            populateToneList(primaryPreference);
            updateSummary(preferences, findPreference("pk_NotificationToneType"), "pk_NotificationToneType", context);
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            default:
                break;
            }
    
            return super.onOptionsItemSelected(item);
    
        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String theKey) {
            Preference primaryPreference = findPreference(theKey);
            Context context = getContext();
            ActivitySettings.updateSummary(sharedPreferences, primaryPreference, theKey, context);
            
            // A new tone choice is played at once as a preview, with a fixed level of 99.
            if (theKey.equals("pk_NotificationToneType")) {
                AlertHelper.playRingtone(((ListPreference)primaryPreference).getValue(), 99);
            }
    
            // Moving the volume slider replays the currently selected tone at the slider's new
            // value.
            if (theKey.equals("pk_NotificationToneVolume")) {
                SeekBarPreference volumePref = (SeekBarPreference)primaryPreference;
                int volume = volumePref.getValue();
                AlertHelper.playRingtone(((ListPreference)findPreference("pk_NotificationToneType")).getValue(), volume);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered here and removed in onPause, so changes are handled only
            // while the screen is visible.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            RASService.loadSettings(QRADApplication.getAppContext());

            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
        @Override
        public void onDestroy() {
            viewCount--;
            
            super.onDestroy();
        }
    }

    /**
     * The root settings screen. It owns the two ride actions with their time delays and the
     * language choice, and links to the two sub-screens.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MainSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        static int viewCount = 0;
        
        /**
         * Refreshes both delay entries from the stored actions, with a delay enabled only while
         * its action is not the matching no-action value.
         */
        private void updateActionStates(SharedPreferences preferences) {
            Preference timeDelayPref = findPreference("pk_RideStartActionTimeDelay");
            updateToggleState("US.LV.RS.NO_ACTION", preferences.getString("pk_WhenRideStartsIfAnotherIsOnline_Action", ""), timeDelayPref, false);

            timeDelayPref = findPreference("pk_RideEndActionTimeDelay");
            updateToggleState("US.LV.RE.NO_ACTION", preferences.getString("pk_WhenRideEndsIfAnotherIsOffline_Action", ""), timeDelayPref, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            viewCount++;

            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }
        
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Context context = getContext();
            
            addPreferencesFromResource(R.xml.settings_main);
            
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String theKey;
            
            theKey = "pk_WhenRideStartsIfAnotherIsOnline_Action";
            // Summaries otherwise change only through the listener, so each of the five entries is
            // filled from its stored value when the screen is built.
            updateSummary(preferences, findPreference(theKey), theKey, context);
            theKey = "pk_RideStartActionTimeDelay";
            updateSummary(preferences, findPreference(theKey), theKey, context);
            theKey = "pk_WhenRideEndsIfAnotherIsOffline_Action";
            updateSummary(preferences, findPreference(theKey), theKey, context);
            theKey = "pk_RideEndActionTimeDelay";
            updateSummary(preferences, findPreference(theKey), theKey, context);
            theKey = "pk_LanguageChoice";
            updateSummary(preferences, findPreference(theKey), theKey, context);

            // Sets the delays' enabled state at creation; later changes are handled in
            // onSharedPreferenceChanged.
            updateActionStates(preferences);

            // Open the sub-screens when their entries are clicked.
            Preference myPref = findPreference("notification_settings");
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String fragment = NotificationSettingsFragment.class.getSimpleName();
                    // The sub-screen replaces the main one and is named on the back stack by its
                    // class name, so Back or up pops it and shows the main screen again.
                    MainSettingsFragment.this.getFragmentManager().beginTransaction().replace(android.R.id.content, new NotificationSettingsFragment()).addToBackStack(fragment).commit();
                    // Return true to tell Android we handled it.
                    return true;
                }
            });

            myPref = findPreference("mini_status_settings");
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String fragment = MiniStatusFragment.class.getSimpleName();
                    // Same pattern as the notification entry, here opening the mini status
                    // sub-screen.
                    MainSettingsFragment.this.getFragmentManager().beginTransaction().replace(android.R.id.content, new MiniStatusFragment()).addToBackStack(fragment).commit();
                    // Return true to tell Android we handled it.
                    return true;
                }
            });
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            default:
                break;
            }
    
            return super.onOptionsItemSelected(item);
    
        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String theKey) {
            Preference primaryPreference = findPreference(theKey);
            Context context = getContext();
    
            if (theKey.equals("pk_RideStartActionTimeDelay") ||
                    theKey.equals("pk_RideEndActionTimeDelay")) {
                // Keep only digits, drop one leading zero and cap the delay at 99 seconds.
                String refinedText = sharedPreferences.getString(theKey, "").replaceAll("[^0-9]", "").replaceFirst("^0", "");
                // Besides restoring zero, this keeps BigInteger from being given an empty
                // string, which would throw.
                if (refinedText.isEmpty()) {
                    // If user cleared contents then restore to zero.
                    refinedText = "0";
                }

                // For example "1a50" becomes "150" and is capped to "99", and "0" becomes "" and
                // is restored to "0".
                // BigInteger, so that a value too long for an int is capped like any other.
                BigInteger refinedValue = new BigInteger(refinedText);
                // A value above 99 is replaced by the cap; 99 and below keep the cleaned text.
                if (refinedValue.compareTo(BigInteger.valueOf(99)) > 0) {
                    refinedText = "99";
                }

                ((EditTextPreference)primaryPreference).setText(refinedText);
            }

            // Reads from sharedPreferences, so a cleaned delay shows its cleaned text.
            ActivitySettings.updateSummary(sharedPreferences, primaryPreference, theKey, context);

            // Runs after every change, not only after the two action keys, which keeps both delay
            // entries in step at all times.
            updateActionStates(sharedPreferences);

            if (theKey.equals("pk_LanguageChoice")) {
                // Recreating reruns the activity's onCreate, which reads the new language choice
                // and rebuilds the main screen.
                getActivity().recreate();
            }
        }
    
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    
        @Override
        public void onPause() {
            // Pushes settings to the service before super.onPause and the unregister, as the other
            // fragments do.
            RASService.loadSettings(QRADApplication.getAppContext());
    
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
        @Override
        public void onDestroy() {
            // Balances the increment in onCreate for this fragment class.
            viewCount--;
            
            super.onDestroy();
        }
    }
}
