/*
 * Base class for the UI activities. It wraps each activity's base context in the stored language
 * choice, and registers the activity with ActivityHolder while it is created or resumed. The
 * registration is cleared again on pause and destroy.
 */
package com.norvetix.android.qrad.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

class BaseActivity extends AppCompatActivity
{
	private static final String logTag = BaseActivity.class.getSimpleName() + " ";

    @Override
    protected void attachBaseContext(Context base)
    {   super.attachBaseContext(LocaleHelper.wrapBaseContext(base));

	    LocaleHelper.getLanguageChoice(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityHolder.setActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		ActivityHolder.clearActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		ActivityHolder.clearActivity(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{   super.onResume();
		ActivityHolder.setActivity(this);
	}
}
