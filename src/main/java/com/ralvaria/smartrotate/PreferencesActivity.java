package com.ralvaria.smartrotate;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user set the preferences that the service reads from the default SharedPreferences.
 */
public class PreferencesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_layout);
	}
}
