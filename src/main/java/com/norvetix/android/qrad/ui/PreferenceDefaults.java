package com.norvetix.android.qrad.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.norvetix.android.qrad.QRADApplication;
import com.norvetix.android.qrad.R;

import java.util.Map;

public final class PreferenceDefaults
{
	private static final String logTag = PreferenceDefaults.class.getSimpleName() + " ";

	private static boolean defaultsApplied = false;
	private static int settingsVersion = 0;


	/**
	 * Builds a listing of all of the default SharedPreferences
	 */
	public static void logAllPreferences()
	{ /* Retrieve all values from SharedPreferences */
		String msg;

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(QRADApplication.getAppContext());
		Map<String, ?> allEntries = myPrefs.getAll();
		msg = "The default SharedPreferences (settings) are:\n";
		for (Map.Entry<String, ?> entry : allEntries.entrySet())
		{   msg += String.format("%115s", String.format("%-55s", "key='" + entry.getKey() + "'") ) + "Value='" + entry.getValue() + "'\n";
		}
		Log.d(logTag, msg);
	}   // public static void logAllPreferences()

	/**
	 * Initialize the defaults if they haven't been initialized already
	 */
	public static void initDefaults(Context context)
	{   if (defaultsApplied) return;

		PreferenceManager.setDefaultValues(context, R.xml.settings_main, false);
		PreferenceManager.setDefaultValues(context, R.xml.settings_notifications, true);
		PreferenceManager.setDefaultValues(context, R.xml.settings_mini_status, true);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor  prefEdit = sharedPref.edit();

		 // Get currently saved settings version, if any. Zero if non-existent yet.
		if ( sharedPref.contains("pk_settingsVersion") )
		{   settingsVersion = sharedPref.getInt("pk_settingsVersion", 0);
		}

		prefEdit.putInt("pk_settingsVersion", 1);

		// Set only when absent, so a recorded status is kept.
		if (!sharedPref.contains("pk_AccessibilityPermissionsStatus"))
		{   prefEdit.putString("pk_AccessibilityPermissionsStatus", "NeverSet");
		}
		// Written synchronously before the flag is set, so later reads see the defaults.
		prefEdit.commit();

		defaultsApplied = true;
		logAllPreferences();
    }

    private PreferenceDefaults() { }  // private - all methods static
}  // public final class PreferenceDefaults
