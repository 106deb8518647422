/*
 * Pauses the SettingsManager listener when the screen turns off and resumes it when the screen
 * turns on; configuration changes are only logged.
 */
package com.ralvaria.smartrotate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            Log.d("SmartRotate", "orientation config changed");
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            SettingsManager.getInstance(context).resumeListener();
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            SettingsManager.getInstance(context).pauseListener();
        }
    }
}
