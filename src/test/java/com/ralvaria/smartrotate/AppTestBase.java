/*
 * Shared setup for the app's Robolectric tests. Before each test it resets the app's statics to a
 * fixed start and registers a shadow accelerometer. Subclasses then act through startService,
 * tilt, bringToFront and setPreference, and read results through overlayOrientation, cameraSurface
 * and waitForToasts. Robolectric keeps the main looper paused, so the helpers idle it before
 * reading anything posted there. Statics are reached by reflection, so a renamed field makes setup
 * fail with NoSuchFieldException.
 */
package com.ralvaria.smartrotate;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Clears the app's singletons and statics, which outlive one Robolectric test, and offers the
 * host's part: starting the service, idling the main looper, reading the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Context context;
	protected Sensor accelerometer;

	/**
	 * Every test starts from the same state: no service, RotationUtils, ToastUtil, CameraReader or
	 * SettingsManager instance, SMART_ROTATE with no forced or manual mode, and the last degrees
	 * at 0 and 90.
	 */
	@Before
	public void resetApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		setStatic(SmartRotateService.class, "instance", null);
		setStatic(SmartRotateService.class, "mode", RotationModeEnum.SMART_ROTATE);
		setStatic(SmartRotateService.class, "forceMode", false);
		setStatic(SmartRotateService.class, "manualMode", false);
		setStatic(SmartRotateService.class, "lastVerticalDegree", RotationDegreeEnum.ROTATION_0);
		setStatic(SmartRotateService.class, "lastHorizontalDegree", RotationDegreeEnum.ROTATION_90);
		setStatic(RotationUtils.class, "instance", null);
		setStatic(RotationUtils.class, "rotationLockView", null);
		setStatic(RotationUtils.class, "currentRotation", null);
		setStatic(ToastUtil.class, "instance", null);
		setStatic(CameraReader.class, "reader", null);
		setStatic(SettingsManager.class, "instance", null);
		// The shadow SensorManager lists no sensors of its own. The accelerometer is added so the
		// service can find one, and tilt builds its events on this same object.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/**
	 * Writes a static field, private ones included; a wrong name or value type throws and fails
	 * the test's setup.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs what ToastUtil's own thread has queued. */
	protected static void waitForToasts() throws Exception {
		// The main looper is idled first so whatever was posted there reaches ToastUtil's queue.
		// The instance must exist by then, or getLooper throws NullPointerException.
		idle();
		Field f = ToastUtil.class.getDeclaredField("instance");
		f.setAccessible(true);
		shadowOf(((ToastUtil) f.get(null)).getLooper()).idle();
	}

	/**
	 * Looks only at fields declared on the object's own runtime class, not at its superclasses.
	 */
	static Object getField(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	protected void setPreference(String key, boolean value) {
		// commit writes synchronously, so the app reads the new value on its next call.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	protected SmartRotateService startService() {
		// Creates the service and delivers one start command with flags 0 and start id 1. It then
		// idles so work the service posted is done before the test looks.
		SmartRotateService service = Robolectric.buildService(SmartRotateService.class).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part: pkg's activity on top of the running tasks, and the watcher's second on. */
	protected void bringToFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".MainActivity");
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// One second is SettingsManager's watcher interval, so its next check runs and reads this
		// task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected ShadowWindowManagerImpl windowManager() {
		return Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
	}

	/** The screenOrientation of RotationUtils' overlay, or null when there is none. */
	protected Integer overlayOrientation() {
		// Idles first so pending window additions and removals are done. The overlay is matched by
		// its exact class View, which leaves out SurfaceView and other subclasses.
		idle();
		for (View view : windowManager().getViews()) {
			if (view.getClass() == View.class) {
				return ((WindowManager.LayoutParams) view.getLayoutParams()).screenOrientation;
			}
		}
		return null;
	}

	/** CameraReader's detection overlay, or null when there is none. */
	protected SurfaceView cameraSurface() {
		// Does not idle, so it sees the window list as it stands.
		for (View view : windowManager().getViews()) {
			if (view instanceof SurfaceView) {
				return (SurfaceView) view;
			}
		}
		return null;
	}

	/** Feeds accelerometer readings to the service, a little over the settle time apart. */
	protected void tilt(SmartRotateService service, float x, float y, float z, int times) throws InterruptedException {
		// The listener stamps readings with the wall clock, so only a real sleep advances them.
		// 120 ms exceeds the 100 ms settle time: of three equal readings, the first becomes the
		// candidate and the second is proposed.
		for (int i = 0; i < times; i++) {
			service.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
			Thread.sleep(120);
		}
		idle();
	}
}
