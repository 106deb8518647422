/*
 * Checks that SettingsManager applies each front app's stored mode, or the default mode when the
 * app has none, and that a manual rotation survives front changes. Setup stores LOCK_LANDSCAPE for
 * READER and LOCK_PORTRAIT as the default. Overlay orientation 0 therefore means READER's mode and
 * 1 the default.
 */
package com.ralvaria.smartrotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsManagerTest extends AppTestBase {

	private static final String READER = "com.example.reader";
	private static final String GAME = "com.example.game";

	@Before
	public void storeModesAndUnlock() {
		SmartRotateService.setMode(context, new RotationMode(RotationModeEnum.STOCK, true));
		startService();
		SettingsManager settings = SettingsManager.getInstance(context);
		settings.setAppSettings(READER, new RotationMode(RotationModeEnum.LOCK_LANDSCAPE, true), true);
		// A null app with appSetting false stores the default mode.
		settings.setAppSettings(null, new RotationMode(RotationModeEnum.LOCK_PORTRAIT, true), false);
		// The user unlocks the device: the service's screen receiver applies the front app's mode.
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
	}

	@Test
	public void frontAppGetsItsOwnModeOrTheDefault() {
		// No app has been seen in front yet, so the unlock applied the default, portrait.
		assertEquals(Integer.valueOf(1), overlayOrientation());
		bringToFront(READER);
		assertEquals(READER, SettingsManager.getInstance(context).getActiveApp());
		assertEquals(Integer.valueOf(0), overlayOrientation());
		bringToFront(GAME);
		assertEquals(Integer.valueOf(1), overlayOrientation());
		// The app itself in front keeps the app the panel works on.
		bringToFront(context.getPackageName());
		// checkActiveApp skips this app's own package, so the active app stays GAME.
		assertEquals(GAME, SettingsManager.getInstance(context).getActiveApp());
	}

	@Test
	public void watcherSleepsWhileTheScreenIsOff() {
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(overlayOrientation());
		bringToFront(READER);
		// After screen off, no check records the front app.
		assertNull(SettingsManager.getInstance(context).getActiveApp());

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// After screen on, another bringToFront lets the watcher's next check run.
		bringToFront(READER);
		assertEquals(READER, SettingsManager.getInstance(context).getActiveApp());
		assertEquals(Integer.valueOf(0), overlayOrientation());
	}

	@Test
	public void manualRotationOutlastsFrontChangesAndAClosedPanel() {
		SmartRotateService.setManualMode(context, RotationDegreeEnum.ROTATION_90);
		bringToFront(GAME);
		// The manual 90 degree turn gives landscape and holds, even though GAME's mode, the
		// default, is portrait.
		assertEquals(Integer.valueOf(0), overlayOrientation());
		// Closing the panel without a new choice leaves the manual rotation.
		Robolectric.buildActivity(SwitchActivity.class).setup().pause();
		assertEquals(Integer.valueOf(0), overlayOrientation());
		// force true goes through setMode, which ends the manual rotation and applies GAME's
		// default, portrait.
		SettingsManager.getInstance(context).updateRotation(true);
		assertEquals(Integer.valueOf(1), overlayOrientation());
	}
}
