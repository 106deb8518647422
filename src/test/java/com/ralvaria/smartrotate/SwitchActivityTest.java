/*
 * Robolectric tests for the rotation-mode picker panel SwitchActivity. Each test builds the
 * activity, clicks a mode button or changes the checkbox, and pauses or tears the activity down.
 * It then checks the button borders, whether the activity is finishing, the toast text, the mode
 * stored in SettingsManager and the overlay orientation reported by the base class. Stored
 * settings are only asserted after the controller has been paused, so that order must be kept.
 */
package com.ralvaria.smartrotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SwitchActivityTest extends AppTestBase {

	private static final String APP = "com.example.reader";

	/**
	 * Returns the drawable resource id the view's background was created from, so borders can be
	 * compared by resource id instead of by drawable instance.
	 */
	private static int backgroundOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachButtonPicksHighlightsStoresAndAppliesItsMode() throws Exception {
		// The service runs for the whole loop, so each picked mode can reach the overlay.
		startService();
		// Each row holds the button id, the mode expected in storage, the string resource the
		// toast must end with, and the expected overlay orientation; null marks the rows where no
		// overlay orientation is expected.
		Object[][] rows = {
				{R.id.buttonStockRotate, RotationModeEnum.STOCK, R.string.stock_rotation, null},
				{R.id.buttonSmartRotate, RotationModeEnum.SMART_ROTATE, R.string.smart_rotation, null},
				{R.id.buttonLockPortrait, RotationModeEnum.LOCK_PORTRAIT, R.string.portrait_rotation, 1},
				{R.id.buttonSmartPortrait, RotationModeEnum.SMART_PORTRAIT, R.string.portrait_smart, 1},
				{R.id.buttonLockPortraitInv, RotationModeEnum.LOCK_PORTRAIT_INV, R.string.portrait_inv_rotation, 9},
				{R.id.buttonLockLandscape, RotationModeEnum.LOCK_LANDSCAPE, R.string.landscape_rotation, 0},
				{R.id.buttonSmartLandscape, RotationModeEnum.SMART_LANDSCAPE, R.string.landscape_smart, 0},
				{R.id.buttonLockLandscapeInv, RotationModeEnum.LOCK_LANDSCAPE_INV, R.string.landscape_inv_rotation, 8}};
		for (Object[] row : rows) {
			// A fresh activity per row keeps the previous row's highlight and finishing state out
			// of this row's checks.
			ActivityController<SwitchActivity> controller = Robolectric.buildActivity(SwitchActivity.class).setup();
			SwitchActivity panel = controller.get();
			ImageButton button = panel.findViewById((Integer) row[0]);
			button.performClick();

			assertEquals(R.drawable.rotation_selected_border, backgroundOf(button));
			// Checks some other button stays unselected: the stock row checks the smart button,
			// every other row checks the stock button.
			assertEquals(R.drawable.rotation_unselected_border,
					backgroundOf(panel.findViewById(row[0].equals(R.id.buttonStockRotate) ? R.id.buttonSmartRotate : R.id.buttonStockRotate)));
			assertTrue(panel.isFinishing());
			waitForToasts();
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith(panel.getString((Integer) row[2])));

			// The stored mode and overlay are checked only after the lifecycle has been torn down.
			controller.pause().stop().destroy();
			// Passing null as the app reads the default entry rather than an app-specific one.
			assertEquals(row[1], SettingsManager.getInstance(context).getAppSettings(null, null).getRotationMode());
			assertEquals(row[3], overlayOrientation());
		}
	}

	@Test
	public void checkedBoxStoresForTheActiveAppUncheckedForTheDefault() throws Exception {
		SettingsManager settings = SettingsManager.getInstance(context);
		// Seeds an entry for APP, then makes APP the active app, so the panel should open with the
		// checkbox ticked and portrait lock highlighted.
		settings.setAppSettings(APP, new RotationMode(RotationModeEnum.LOCK_PORTRAIT, true), true);
		bringToFront(APP);

		ActivityController<SwitchActivity> controller = Robolectric.buildActivity(SwitchActivity.class).setup();
		CheckBox box = controller.get().findViewById(R.id.checkBoxAppDefault);
		assertTrue(box.isChecked());
		assertEquals(R.drawable.rotation_selected_border, backgroundOf(controller.get().findViewById(R.id.buttonLockPortrait)));
		controller.get().findViewById(R.id.buttonLockLandscape).performClick();
		controller.pause();
		assertEquals(RotationModeEnum.LOCK_LANDSCAPE, settings.getAppSettings(APP, null).getRotationMode());
		// The click went only to APP's entry, so the default mode must not have become
		// LOCK_LANDSCAPE.
		assertFalse(settings.getAppSettings(null, new RotationMode()).getRotationMode() == RotationModeEnum.LOCK_LANDSCAPE);

		controller = Robolectric.buildActivity(SwitchActivity.class).setup();
		((CheckBox) controller.get().findViewById(R.id.checkBoxAppDefault)).setChecked(false);
		controller.get().findViewById(R.id.buttonLockPortraitInv).performClick();
		controller.pause();
		// APP's own entry is removed, so a lookup for APP falls back to the default, which now
		// holds LOCK_PORTRAIT_INV.
		assertFalse(settings.hasAppSetting(APP));
		assertEquals(RotationModeEnum.LOCK_PORTRAIT_INV, settings.getAppSettings(APP, null).getRotationMode());
	}

	@Test
	public void settingsModeEditsTheNamedAppAndAppliesNothing() throws Exception {
		// The service is given STOCK before it starts, so a null overlay afterwards shows the
		// settings-mode click applied nothing.
		SmartRotateService.setMode(context, new RotationMode(RotationModeEnum.STOCK, true));
		startService();
		Intent intent = new Intent(context, SwitchActivity.class).putExtra("settings", true).putExtra("app", APP);
		ActivityController<SwitchActivity> controller = Robolectric.buildActivity(SwitchActivity.class, intent).setup();
		SwitchActivity panel = controller.get();
		// In settings mode the app checkbox and settings button are hidden.
		assertEquals(View.GONE, panel.findViewById(R.id.checkBoxAppDefault).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.buttonSettings).getVisibility());

		panel.findViewById(R.id.buttonLockLandscape).performClick();
		controller.pause();
		assertEquals(RotationModeEnum.LOCK_LANDSCAPE, SettingsManager.getInstance(context).getAppSettings(APP, null).getRotationMode());
		assertNull(overlayOrientation());
	}

	@Test
	public void settingsButtonOpensPreferencesAndATouchOutsideCloses() {
		SwitchActivity panel = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		panel.findViewById(R.id.buttonSettings).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
		assertTrue(panel.isFinishing());

		panel = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		// A click on the root layout leaves the panel open, while the raw touch down dispatched
		// below closes it.
		panel.findViewById(R.id.rootLayout).performClick();
		assertFalse(panel.isFinishing());
		long now = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(panel.isFinishing());
	}

	@Test
	public void modePickedWithTheServiceStoppedIsAppliedOnceItRuns() {
		ActivityController<SwitchActivity> controller = Robolectric.buildActivity(SwitchActivity.class).setup();
		controller.get().findViewById(R.id.buttonLockLandscape).performClick();
		controller.pause();
		// With no service running, the pick starts SmartRotateService and the overlay stays unset
		// until that service runs.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SmartRotateService.class.getName(), started.getComponent().getClassName());
		assertNull(overlayOrientation());

		// Running the captured start intent through the service applies the stored landscape lock,
		// giving the same overlay value as the landscape rows above.
		Robolectric.buildService(SmartRotateService.class, started).create().startCommand(0, 1);
		assertEquals(Integer.valueOf(0), overlayOrientation());
	}
}
