package com.norvetix.android.qrad.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.norvetix.android.qrad.AlertHelper;
import com.norvetix.android.qrad.QRADApplication;
import com.norvetix.android.qrad.R;
import com.norvetix.android.qrad.RASService;

/**
 * The launcher screen: shows the version, whether the accessibility service runs, each driver
 * app's status and the subscription state, and opens the other screens.
 */
public class ActivityMain extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{   super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The service shows its messages as dialogs over the foreground activity from here on.
		MessageRelay.init(this);

		findViewById(R.id.SettingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityMain.this, ActivitySettings.class));
			}
		});
		findViewById(R.id.AccountButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityMain.this, ActivityUserLogin.class));
			}
		});
		// The user turns the service on in Android's accessibility settings.
		findViewById(R.id.AccessibilitySettingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			}
		});
	}

	@Override
	protected void onResume()
	{   super.onResume();
		showStatus();
	}

	private void showStatus()
	{
		((TextView) findViewById(R.id.VersionTextView)).setText(getString(R.string.main_version, AlertHelper.getVersionLabel()));

		boolean serviceRunning = RASService.isServiceRunning();
		((TextView) findViewById(R.id.ServiceStatusTextView)).setText(serviceRunning ? R.string.main_service_running : R.string.main_service_not_running);

		// The app versions are known only once the running service has looked the apps up.
		String[] statusNames = getResources().getStringArray(R.array.drive_status_names);
		RASService.DriveStatusSnapshot snapshot = RASService.getStatusSnapshot();
		String[] appVersions = serviceRunning ? RASService.getAppVersions() : null;
		StringBuilder appStatus = new StringBuilder();
		for (int ix = 0; ix < snapshot.appNames.length; ++ix) {
			if (ix > 0) { appStatus.append('\n'); }
			appStatus.append(getString(R.string.main_app_status, snapshot.appNames[ix], statusNames[snapshot.statuses[ix].ordinal()]));
			if (appVersions != null) { appStatus.append('\n').append(appVersions[ix]); }
		}
		((TextView) findViewById(R.id.AppStatusTextView)).setText(appStatus);

		String[] stateNames = getResources().getStringArray(R.array.subscription_state_names);
		long trialHoursLeft = QRADApplication.getTrialSecondsLeft() / 3600;
		((TextView) findViewById(R.id.SubscriptionTextView)).setText(
				getString(R.string.main_subscription, stateNames[QRADApplication.getSubscriptionState().ordinal()]) + "\n" +
				getString(R.string.main_trial_left, trialHoursLeft / 24, trialHoursLeft % 24));
	}
}
