/*
 * Exercises the app's public entry points the way a user reaches them: the buy dialog, the system
 * rotation lock, the preferences screen and the toast helpers. Each test acts through activities,
 * static calls or broadcasts and checks what reaches the shadows: started activities and services,
 * toasts, notifications and the lock overlay's orientation. Overlay values are ActivityInfo screen
 * orientations, where 0 is landscape, 1 portrait and 9 reverse portrait.
 */
package com.ralvaria.smartrotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.widget.TextView;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class PublicCallsTest extends AppTestBase {

	private static final float G = SensorManager.STANDARD_GRAVITY;

	/**
	 * Takes the oldest activity intent the application started that no earlier call has taken;
	 * null when none is left.
	 */
	private Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void buyDialogShowsItsMessageAndOpensTheStore() {
		BuyDialogActivity.showBuyDialog(context, R.string.rotation_locked);
		// showBuyDialog only starts the activity, so the test builds it from the started intent to
		// run its layout.
		BuyDialogActivity dialog = Robolectric.buildActivity(BuyDialogActivity.class, nextStartedActivity()).setup().get();
		assertEquals(context.getString(R.string.rotation_locked), ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
		dialog.findViewById(R.id.buttonBuy).performClick();
		Intent store = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ralvaria.smartrotateregkey", store.getDataString());
		assertTrue(dialog.isFinishing());

		// A message id of 0 still leaves some text in the dialog, as asserted below.
		BuyDialogActivity.showBuyDialog(context, 0);
		dialog = Robolectric.buildActivity(BuyDialogActivity.class, nextStartedActivity()).setup().get();
		assertFalse(((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString().isEmpty());
		dialog.findViewById(R.id.buttonCancel).performClick();
		assertTrue(dialog.isFinishing());
		// Cancel finishes the dialog without starting anything.
		assertNull(nextStartedActivity());
	}

	@Test
	public void systemRotationLockHoldsBackOnlyUnforcedLocks() throws Exception {
		// accelerometer_rotation is the system auto-rotate switch; 1 turns it on before the app
		// toggles it.
		Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", 1);
		RotationUtils.toggleDefaultLock(context, true);
		assertTrue(RotationUtils.isStockRotationLocked(context));
		waitForToasts();
		assertEquals("Auto rotate: OFF", ShadowToast.getTextOfLatestToast());
		RotationUtils.toggleDefaultLock(context, false);
		assertFalse(RotationUtils.isStockRotationLocked(context));
		RotationUtils.lockStockRotation(context, true);
		assertTrue(RotationUtils.isStockRotationLocked(context));

		// With the stock rotation locked, choosing smart rotate on the panel ends in a toast
		// ending with the rotation_locked text.
		ActivityController<SwitchActivity> panel = Robolectric.buildActivity(SwitchActivity.class).setup();
		panel.get().findViewById(R.id.buttonSmartRotate).performClick();
		waitForToasts();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(context.getString(R.string.rotation_locked)));

		setPreference("use_camera", false);
		SmartRotateService service = startService();
		// A sideways reading, gravity along +x, would propose rotation 90. Yet no overlay appears
		// while the stock rotation is locked. A forced LOCK_LANDSCAPE still gets its overlay,
		// orientation 0.
		tilt(service, G, 0, 0, 3);
		assertNull(overlayOrientation());
		SmartRotateService.setMode(context, new RotationMode(RotationModeEnum.LOCK_LANDSCAPE, true));
		assertEquals(Integer.valueOf(0), overlayOrientation());
	}

	@Test
	public void preferencesScreenSetsWhatTheServiceReads() throws Exception {
		// With a front camera registered, use_camera starts checked, as asserted below.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		SwitchActivity panel = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		panel.findViewById(R.id.buttonSettings).performClick();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, nextStartedActivity()).setup().get();

		CheckBoxPreference useCamera = (CheckBoxPreference) preferences.findPreference("use_camera");
		assertTrue(useCamera.isChecked());
		// setChecked stores the value, so the service built next reads use_camera as false. The
		// sideways tilt then locks landscape at once, and CameraReader has opened no camera.
		useCamera.setChecked(false);
		ServiceController<SmartRotateService> running = Robolectric.buildService(SmartRotateService.class).create().startCommand(0, 1);
		tilt(running.get(), G, 0, 0, 3);
		assertEquals(Integer.valueOf(0), overlayOrientation());
		assertNull(getField(CameraReader.getInstance(), "camera"));

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the service's. After hide_notification is checked, the preference
		// listener re-posts it with no small icon.
		assertNotNull(shadowOf(notifications).getNotification(1).getSmallIcon());
		((CheckBoxPreference) preferences.findPreference("hide_notification")).setChecked(true);
		assertNull(shadowOf(notifications).getNotification(1).getSmallIcon());

		CheckBoxPreference disableService = (CheckBoxPreference) preferences.findPreference("disable_service");
		disableService.setChecked(true);
		// Robolectric only records the stop request; the service lives on until the test destroys
		// it.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(SmartRotateService.class.getName(), stopped.getComponent().getClassName());
		// The host's part: Android destroys the stopped service.
		running.destroy();
		assertNull(overlayOrientation());
		assertNull(shadowOf(notifications).getNotification(1));
		// With no service running, choosing lock portrait on the panel and closing it shows an
		// error toast and adds no overlay.
		ActivityController<SwitchActivity> controller = Robolectric.buildActivity(SwitchActivity.class).setup();
		controller.get().findViewById(R.id.buttonLockPortrait).performClick();
		controller.pause();
		waitForToasts();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("无法应用设置，请先启用智能旋转服务！"));
		assertNull(overlayOrientation());

		// Unchecking disable_service makes the listener call setMode with null, which shows up
		// here as a start request for SmartRotateService. A service built from that intent posts
		// notification 1 again.
		disableService.setChecked(false);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SmartRotateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(SmartRotateService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void toastsWithinASecondAreMergedAndDebugToastsNeedTheirSetting() throws Exception {
		// Both calls fall within one second, so they show as one toast with the texts joined by a
		// newline.
		ToastUtil.showToast(context, "one");
		ToastUtil.showLongToast(context, "two");
		waitForToasts();
		assertEquals("one\ntwo", ShadowToast.getTextOfLatestToast());
		// 1100 ms is past the one-second merge window, so the next toast starts fresh.
		Thread.sleep(1100);
		// Without show_toasts the debug toast is dropped, leaving "three" alone.
		ToastUtil.showDebugToast(context, "debug");
		ToastUtil.showToast(context, "three");
		waitForToasts();
		assertEquals("three", ShadowToast.getTextOfLatestToast());
		setPreference("show_toasts", true);
		// With the setting on, the debug toast is shown, and since it comes within a second of
		// "three" it is merged with it.
		ToastUtil.showDebugToast(context, "debug");
		ToastUtil.vibrate(context, 50);
		waitForToasts();
		assertEquals("three\ndebug", ShadowToast.getTextOfLatestToast());
		assertEquals(50, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
