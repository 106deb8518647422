/*
 * Follows screen and lock-screen broadcasts to track whether the device is unlocked. Screen off
 * resets the app mode to the default and counts as locked. Screen on counts as unlocked only if
 * the keyguard is not restricting input, and user present always counts as unlocked. After any
 * broadcast, an unlocked device gets its sensors subscribed and, unless manual mode is on, its
 * rotation state reset and recomputed; a locked device gets its sensors unsubscribed.
 */
package com.ralvaria.smartrotate;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOffReceiver extends BroadcastReceiver {
    static final String TAG = "SmartRotate";
    /**
     * Starts as true; any other action leaves it as it is but still runs the steps below.
     */
    private boolean unlocked = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            SmartRotateService.setModeOnApplicationChanged(context, new RotationMode());
            this.unlocked = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // inKeyguardRestrictedInputMode is true while the lock screen is showing.
            this.unlocked = !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            this.unlocked = true;
        }
        if (this.unlocked && !SmartRotateService.isManualMode()) {
            SmartRotateService.reset();
            SettingsManager.getInstance(context).updateRotation(false);
        }
        if (this.unlocked) {
            // Dereferences the service instance, so the service must already exist.
            SmartRotateService.getInstance().subscribeSensors();
        } else {
            SmartRotateService.getInstance().unsubscribeSensors();
        }
    }

    public boolean isDeviceUnlocked() {
        return this.unlocked;
    }
}
