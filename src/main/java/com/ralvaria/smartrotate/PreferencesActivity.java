package com.ralvaria.smartrotate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Lets the user set the preferences that the service reads from the default SharedPreferences.
 * A changed hide_notification re-posts the notification; disable_service stops or restarts the
 * service.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_layout);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/** Called once the new value is stored, so the service reads it. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if ("hide_notification".equals(key)) {
			SmartRotateService.updateIcon(this);
		} else if ("disable_service".equals(key)) {
			if (preferences.getBoolean(key, false)) {
				stopService(new Intent(this, SmartRotateService.class));
			} else {
				SmartRotateService.setMode(this, null);
			}
		}
	}
}
