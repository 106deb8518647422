/*
 * Drives SmartRotateService with accelerometer readings, notification buttons, screen broadcasts
 * and a shadow front camera, then reads back the lock overlay's orientation. Readings go straight
 * to the service's onSensorChanged. With the WindowOrientationListener math, (0, G, 0) is upright,
 * (G, 0, 0) lies on its left side and (0, -G, 0) is upside down. These propose rotations 0, 90 and
 * 180. Overlay values are ActivityInfo orientations: 0 landscape, 1 portrait, 9 reverse portrait,
 * and null means no overlay.
 */
package com.ralvaria.smartrotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SmartRotateServiceTest extends AppTestBase {

	private static final float G = SensorManager.STANDARD_GRAVITY;

	@Test
	public void notificationButtonsSetTheirModes() {
		SmartRotateService service = startService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The foreground notification's RemoteViews are inflated into a throwaway parent so their
		// buttons can be clicked.
		View controls = notification.contentView.apply(context, new FrameLayout(context));
		// Each row pairs a button with the overlay orientation it should leave. Smart rotate with
		// no reading fed yet and stock leave none.
		Object[][] rows = {
				{R.id.buttonSmartPortrait, 1},
				{R.id.buttonSmartRotate, null},
				{R.id.buttonSmartLandscape, 0},
				{R.id.buttonStockRotate, null}};
		for (Object[] row : rows) {
			controls.findViewById((Integer) row[0]).performClick();
			// The click starts ActionActivity; building it from that intent runs onCreate, which
			// applies the mode and finishes.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(ActionActivity.class.getName(), intent.getComponent().getClassName());
			assertTrue(Robolectric.buildActivity(ActionActivity.class, intent).create().get().isFinishing());
			assertEquals(row[1], overlayOrientation());
		}
	}

	@Test
	public void smartRotateLocksTheAccelerometerProposal() throws Exception {
		// With use_camera off, each proposal is locked at once, without a camera detection.
		setPreference("use_camera", false);
		// The mode comes from the stored default and is not forced.
		SettingsManager.getInstance(context).setAppSettings(null, new RotationMode(RotationModeEnum.SMART_ROTATE, false), false);
		SmartRotateService service = startService();
		// atan2(0, G) is 0 degrees, giving rotation 0, portrait. Next, atan2(G, 0) is 90 degrees,
		// giving rotation 90, landscape.
		tilt(service, 0, G, 0, 3);
		assertEquals(Integer.valueOf(1), overlayOrientation());
		tilt(service, G, 0, 0, 3);
		assertEquals(Integer.valueOf(0), overlayOrientation());

		// After screen off and an unlock, the same reading is proposed and locked again.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(overlayOrientation());
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Idles so the mode reapplied on unlock is in place before the next readings.
		idle();
		tilt(service, G, 0, 0, 3);
		assertEquals(Integer.valueOf(0), overlayOrientation());
	}

	@Test
	public void flatOrDiagonalDeviceProposesNothing() throws Exception {
		setPreference("use_camera", false);
		SmartRotateService service = startService();
		SmartRotateService.MyOrientationListener listener = (SmartRotateService.MyOrientationListener) getField(service, "orientationListener");
		assertFalse(listener.isFlat());
		// All of gravity on z is a 90 degree tilt, past the 70 degree limit, so each reading marks
		// the device flat.
		tilt(service, 0, 0, G, 3);
		assertTrue(listener.isFlat());
		// The magnitude is about 0.99 G, inside the 0.4 G band, and the angle is 45 degrees. That
		// is nearest quarter 1, but 45 degrees from its centre, past the 30 degree limit. No
		// rotation is proposed, and the proposal stays -1.
		tilt(service, G * 0.7f, G * 0.7f, 0, 3);
		assertEquals(-1, listener.getProposedRotation());
		assertNull(overlayOrientation());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void smartRotateChecksTheFaceWithTheFrontCamera() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.addCameraInfo(0, info);
		// AsyncTasks run on the calling thread, so detection work finishes inside the calls below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SmartRotateService service = startService();

		tilt(service, G, 0, 0, 3);
		// The sideways proposal starts a detection: a SurfaceView overlay is added and nothing is
		// locked yet.
		SurfaceView surface = cameraSurface();
		assertNotNull(surface);
		assertNull(overlayOrientation());

		((SurfaceHolder.Callback) surface).surfaceCreated(surface.getHolder());
		Camera camera = (Camera) getField(CameraReader.getInstance(), "camera");
		Thread.sleep(5);
		for (int frame = 0; frame < 3; frame++) {
			// Zero-filled frames of the YUV 4:2:0 size, 1.5 bytes per pixel: 320 * 240 * 3 / 2 =
			// 115200 bytes. After three of them the camera is released, the overlay removed and
			// the sideways proposal locked as landscape.
			shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		}
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(windowManager().getViews().contains(surface));
		assertEquals(Integer.valueOf(0), overlayOrientation());
	}

	/** A front camera whose preview display cannot be set. */
	@Implements(Camera.class)
	public static class ShadowCameraWithoutDisplay extends ShadowCamera {
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// The real method declares the IOException that the shadow's signature cannot.
			ShadowCameraWithoutDisplay.<RuntimeException>fail(new IOException("no surface"));
		}

		/**
		 * E is inferred as RuntimeException at the call, so the compiler needs no throws clause.
		 * The cast is erased, and the IOException itself propagates.
		 */
		@SuppressWarnings("unchecked")
		private static <E extends Exception> void fail(Exception e) throws E {
			throw (E) e;
		}
	}

	@Test
	@Config(shadows = ShadowCameraWithoutDisplay.class)
	public void cameraFailuresLeaveTheReaderFreeForTheNextDetection() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This first service's sideways tilt leaves a detection overlay up when it is destroyed.
		ServiceController<SmartRotateService> first = Robolectric.buildService(SmartRotateService.class).create().startCommand(0, 1);
		tilt(first.get(), G, 0, 0, 3);
		// The service stops while the detection overlay is up; the next service's detection adds its own.
		first.destroy();
		SmartRotateService service = startService();
		tilt(service, G, 0, 0, 3);
		SurfaceView surface = cameraSurface();
		assertNotNull(surface);

		// The preview display cannot be set: no face is reported, so the proposal is locked, and the camera is freed.
		Camera camera = (Camera) getField(CameraReader.getInstance(), "camera");
		((SurfaceHolder.Callback) surface).surfaceCreated(surface.getHolder());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(windowManager().getViews().contains(surface));
		assertEquals(Integer.valueOf(0), overlayOrientation());

		// No front camera to open: each request reports at once and none is refused as already detecting.
		ShadowCamera.clearCameraInfo();
		List<RotationDegreeEnum> results = new ArrayList<>();
		assertFalse(CameraReader.getInstance().detect(results::add, false));
		assertFalse(CameraReader.getInstance().detect(results::add, false));
		assertEquals(Arrays.asList(RotationDegreeEnum.NOT_DETECTED, RotationDegreeEnum.NOT_DETECTED), results);
	}

	@Test
	public void sidewaysFaceTurnsTheProposalAQuarter() throws Exception {
		SmartRotateService service = startService();
		java.lang.reflect.Method position = SmartRotateService.class.getDeclaredMethod("calcFacePosition", RotationDegreeEnum.class,
				RotationDegreeEnum.class);
		position.setAccessible(true);
		// calcFacePosition is private, so it is called by reflection. A face at 90 against a
		// proposal of 0 is a quarter apart, HORIZONTAL.
		FacePositionEnum sideways = (FacePositionEnum) position.invoke(service, RotationDegreeEnum.ROTATION_90, RotationDegreeEnum.ROTATION_0);
		assertEquals(FacePositionEnum.HORIZONTAL, sideways);
		// 270 against 90 is half a turn apart and still counts as VERTICAL.
		assertEquals(FacePositionEnum.VERTICAL, position.invoke(service, RotationDegreeEnum.ROTATION_270, RotationDegreeEnum.ROTATION_90));
		assertEquals(FacePositionEnum.NOT_DETECTED, position.invoke(service, RotationDegreeEnum.NOT_DETECTED, RotationDegreeEnum.ROTATION_0));

		RotationDegreeEnum r0 = RotationDegreeEnum.ROTATION_0;
		// A HORIZONTAL face turns a proposal of 0 by a quarter, to 90.
		assertEquals(RotationDegreeEnum.ROTATION_90, service.calcCameraDegree(sideways, r0, r0));
		// The chosen turn sticks until an aligned face resets it.
		assertEquals(RotationDegreeEnum.ROTATION_180, service.calcCameraDegree(sideways, RotationDegreeEnum.ROTATION_90, r0));
		assertEquals(r0, service.calcCameraDegree(FacePositionEnum.VERTICAL, r0, r0));
		// These are the same arguments that gave ROTATION_180 before the VERTICAL call, but now
		// they give 0, so calcCameraDegree keeps state on the service between calls.
		assertEquals(r0, service.calcCameraDegree(sideways, RotationDegreeEnum.ROTATION_90, r0));
	}

	@Test
	public void smartPortraitFollowsTheAccelerometer() throws Exception {
		SmartRotateService service = startService();
		SmartRotateService.setMode(context, new RotationMode(RotationModeEnum.SMART_PORTRAIT, true));
		assertEquals(Integer.valueOf(1), overlayOrientation());
		// atan2(0, -G) is 180 degrees, nearest quarter 2. Rotation 180 gives reverse portrait, 9.
		tilt(service, 0, -G, 0, 3);
		assertEquals(Integer.valueOf(9), overlayOrientation());
		// Sideways readings are no portrait: the last one stays.
		tilt(service, G, 0, 0, 3);
		assertEquals(Integer.valueOf(9), overlayOrientation());
	}

	@Test
	public void manualModeTurnsFromTheCurrentRotation() {
		startService();
		// The shadow display stays at rotation 0. A turn of 90 from it gives landscape, and a turn
		// to 0 gives portrait.
		SmartRotateService.setManualMode(context, RotationDegreeEnum.ROTATION_90);
		assertEquals(Integer.valueOf(0), overlayOrientation());
		assertTrue(SmartRotateService.isManualMode());
		SmartRotateService.setManualMode(context, RotationDegreeEnum.ROTATION_0);
		assertEquals(Integer.valueOf(1), overlayOrientation());
		// The portrait call with true gives reverse portrait, 9.
		SmartRotateService.setManualMode(context, RotationEnum.PORTRAIT, true);
		assertEquals(Integer.valueOf(9), overlayOrientation());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp")
	public void landscapeNaturalDeviceGetsItsOwnPortrait() {
		// A tablet: wider than tall at rotation 0.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		startService();
		assertFalse(DisplayUtil.isRotation0Portrait(context));
		SmartRotateService.setMode(context, new RotationMode(RotationModeEnum.SMART_PORTRAIT, true));
		assertEquals(Integer.valueOf(9), overlayOrientation());
	}

	@Test
	public void screenOffDropsTheLockAndUnlockReappliesTheMode() {
		// Both the stored default and the current mode are a forced SMART_PORTRAIT.
		SettingsManager.getInstance(context).setAppSettings(null, new RotationMode(RotationModeEnum.SMART_PORTRAIT, true), false);
		SmartRotateService.setMode(context, new RotationMode(RotationModeEnum.SMART_PORTRAIT, true));
		SmartRotateService service = startService();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		assertEquals(Integer.valueOf(1), overlayOrientation());
		// Smart portrait has one sensor listener registered while the screen is on.
		assertEquals(1, shadowOf(sensors).getListeners().size());

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(overlayOrientation());
		// Screen off removes the overlay and unregisters the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(service.isDeviceUnlocked());

		// The keyguard shadow now reports restricted input. Screen on alone leaves the overlay
		// off, and only USER_PRESENT brings it back along with its sensor listener.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(overlayOrientation());
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(Integer.valueOf(1), overlayOrientation());
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}
}
