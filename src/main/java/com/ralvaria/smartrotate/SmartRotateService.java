/*
 * Keeps screen rotation in step with how the device is held, as a foreground service fed by the
 * accelerometer. Each sensor event is reduced by calculateRotation to a last vertical and
 * horizontal degree, then forwarded to an inner WindowOrientationListener subclass. The smart
 * portrait and landscape modes lock rotation from those degrees. The smart rotate mode acts on the
 * listener's proposed rotation, optionally checking the user's face through CameraReader on a
 * background task before locking. Mode, force flag, manual flag and last degrees are static, so
 * setMode and setManualMode work whether or not the service runs, and setMode starts it when
 * needed.
 */
package com.ralvaria.smartrotate;

import static com.ralvaria.smartrotate.RotationDegreeEnum.NOT_DETECTED;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

public class SmartRotateService extends Service implements SensorEventListener {

	private static final String TAG = "GMDSmartRotate";

	/**
	 * Set in onCreate and cleared in onDestroy; static methods check it for null to tell whether
	 * the service is running.
	 */
	private static SmartRotateService instance;

	/**
	 * Static and volatile because the static setters write these while sensor and camera callbacks
	 * read them; they keep their values between service runs within the process.
	 */
	private static volatile RotationModeEnum mode = RotationModeEnum.SMART_ROTATE;
	private static volatile boolean forceMode = false;
	private static volatile boolean manualMode = false;
	private volatile boolean sensorsSubscribed;

	/**
	 * Defaults used until the first decisive accelerometer reading; setMode uses them at once for
	 * the smart portrait and landscape modes, even before the service has run.
	 */
	private static volatile RotationDegreeEnum lastVerticalDegree = RotationDegreeEnum.ROTATION_0;
	private static volatile RotationDegreeEnum lastHorizontalDegree = RotationDegreeEnum.ROTATION_90;
	/**
	 * Time of the last change to either degree; calculateRotation reports a rotation only once
	 * both have held for more than 100 ms after it.
	 */
	private long lastVHChangeTime;

	/**
	 * Stamp of the latest proposed rotation; each camera callback compares its own copy with it to
	 * drop results overtaken by a newer proposal.
	 */
	private long lastRotationChangeTime;
	/**
	 * 0 when unset, otherwise 90 or -90 as chosen by calcCameraDegree.
	 */
	private int faceDelta;

	private ScreenOffReceiver screenReceiver;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	private MyOrientationListener orientationListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		// Sensor events are delivered through the main thread's looper when no handler is given,
		// so orientationListener is assigned before the first onSensorChanged even though sensors
		// are subscribed first.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		subscribeSensors();

		Notification notification = getNotification(this);
		// Notification id 1 is shared with updateIcon and onDestroy, so those replace or remove
		// this same notification.
		startForeground(1, notification);

		orientationListener = new MyOrientationListener(this);

		CameraReader.getInstance().start(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RotationUtils.init(this);

		// onStartCommand runs for each startService call, so the receiver is created and
		// registered only on the first one; isDeviceUnlocked returns false until then.
		if (screenReceiver == null) {
			screenReceiver = new ScreenOffReceiver();
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(screenReceiver, filter);
		}

		// Applies the mode that was chosen before the service ran.
		setMode(this, null);

		return super.onStartCommand(intent, flags, startId);
	}

	public static Notification getNotification(Context context) {
		Intent notificationIntent = new Intent(context, SwitchActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_controls);

		Intent stockRotateIntent = new Intent(context, ActionActivity.class);
		stockRotateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		stockRotateIntent.putExtra("action", ActionEnum.STOCK_ROTATE.name());
		// Request codes 10 to 13 keep the four button intents apart: they differ only in their
		// extra, which intent matching ignores, so a shared code with FLAG_CANCEL_CURRENT would
		// cancel the earlier ones.
		PendingIntent pin = PendingIntent.getActivity(context, 10, stockRotateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.buttonStockRotate, pin);

		Intent smartRotateIntent = new Intent(context, ActionActivity.class);
		smartRotateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		smartRotateIntent.putExtra("action", ActionEnum.SMART_ROTATE.name());
		pin = PendingIntent.getActivity(context, 11, smartRotateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.buttonSmartRotate, pin);

		Intent smartPortraitIntent = new Intent(context, ActionActivity.class);
		smartPortraitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		smartPortraitIntent.putExtra("action", ActionEnum.SMART_PORTRAIT.name());
		pin = PendingIntent.getActivity(context, 12, smartPortraitIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.buttonSmartPortrait, pin);

		Intent smartLandscapeIntent = new Intent(context, ActionActivity.class);
		smartLandscapeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		smartLandscapeIntent.putExtra("action", ActionEnum.SMART_LANDSCAPE.name());
		pin = PendingIntent.getActivity(context, 13, smartLandscapeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.buttonSmartLandscape, pin);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setContentTitle("GMD 智能旋转")
				.setContentIntent(pi).setContent(remoteViews);
		// With hide_notification on, no small icon is set.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_notification", false)) {
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		}
		Notification notification = notificationBuilder.getNotification();
		notification.when = 0;
		return notification;
	}

	public static void updateIcon(Context context) {
		// Reposts only while the service runs; the same id 1 replaces the foreground notification
		// in place.
		if (instance != null) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(1, getNotification(context));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(screenReceiver);

		RotationUtils.shutdown(this);

		instance = null;

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1);

		unsubscribeSensors();

		CameraReader.getInstance().stop();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Returns true only for an accelerometer event that is neither flat (z force above 7) nor
	 * diagonal and finds both degrees unchanged for more than 100 ms; it keeps returning true on
	 * each such later event. Example: x=1, y=9.5, z=2 is not flat, not diagonal since 9.5-1=8.5,
	 * and |x|<6 with y>0 gives ROTATION_0 as vertical degree; |y| is not below 6, so the
	 * horizontal degree keeps its last value.
	 */
	private boolean calculateRotation(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			final float zForce = Math.abs(event.values[2]);
			final boolean isFlat = zForce > 7;
			// x and y within 4 of each other in size means the device is tilted diagonally, where
			// neither axis is decisive.
			final boolean isDiagonal = !isFlat && (Math.abs(Math.abs(event.values[1]) - Math.abs(event.values[0])) < 4);
			if (!isFlat && !isDiagonal) {
				RotationDegreeEnum newVerticalDegree = lastVerticalDegree;
				RotationDegreeEnum newHorizontalDegree = lastHorizontalDegree;
				// A degree updates only when the other axis is under 6, so one reading can change
				// one degree and leave the other as it was.
				if (Math.abs(event.values[0]) < 6) {
					if (event.values[1] > 0) {
						newVerticalDegree = RotationDegreeEnum.ROTATION_0;
					} else {
						newVerticalDegree = RotationDegreeEnum.ROTATION_180;
					}
				}
				if (Math.abs(event.values[1]) < 6) {
					if (event.values[0] > 0) {
						newHorizontalDegree = RotationDegreeEnum.ROTATION_90;
					} else {
						newHorizontalDegree = RotationDegreeEnum.ROTATION_270;
					}
				}
				// A change restarts the 100 ms wait and returns false.
				if (newVerticalDegree != lastVerticalDegree || newHorizontalDegree != lastHorizontalDegree) {
					lastVHChangeTime = System.currentTimeMillis();
					lastVerticalDegree = newVerticalDegree;
					lastHorizontalDegree = newHorizontalDegree;
				} else if (System.currentTimeMillis() - lastVHChangeTime > 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event also goes to the orientation listener whatever the result, since the smart
		// rotate mode depends on the listener alone.
		final boolean rotationChanged = calculateRotation(event);
		orientationListener.pushSensorEvent(event);
		if (rotationChanged && isDeviceUnlocked()) {
			if (mode == RotationModeEnum.SMART_PORTRAIT) {
				RotationEnum rotation;
				// When rotation 0 of the display is portrait the vertical degree gives the
				// rotation, otherwise the horizontal one does; the smart landscape branch below
				// swaps the two.
				final boolean portrait = DisplayUtil.isRotation0Portrait(this);
				if (portrait) {
					rotation = lastVerticalDegree.getRotation(true);
				} else {
					rotation = lastHorizontalDegree.getRotation(false);
				}
				// Locks only when the wanted rotation differs from the current display rotation,
				// which keeps the repeated true results of calculateRotation from relocking.
				if (rotation.getRotationDegree(portrait) != DisplayUtil.getRotation()) {
					ToastUtil.showDebugToast(this, "Rotate (portrait): " + rotation);
					RotationUtils.lockRotation(this, rotation, false);
				}
			} else if (mode == RotationModeEnum.SMART_LANDSCAPE) {
				RotationEnum rotation;
				final boolean portrait = DisplayUtil.isRotation0Portrait(this);
				if (portrait) {
					rotation = lastHorizontalDegree.getRotation(true);
				} else {
					rotation = lastVerticalDegree.getRotation(false);
				}
				if (rotation.getRotationDegree(portrait) != DisplayUtil.getRotation()) {
					ToastUtil.showDebugToast(this, "Rotate (portrait): " + rotation);
					RotationUtils.lockRotation(this, rotation, false);
				}
			}
		}
	}

	/**
	 * Gives VERTICAL when the face and the proposed rotation are both vertical or both not,
	 * HORIZONTAL when they differ, and NOT_DETECTED when no face was found.
	 */
	private FacePositionEnum calcFacePosition(RotationDegreeEnum faceRotation, RotationDegreeEnum rotation) {
		if (faceRotation == NOT_DETECTED) {
			return FacePositionEnum.NOT_DETECTED;
		} else {
			FacePositionEnum result;
			if (rotation.isVertical()) {
				if (faceRotation.isVertical()) {
					result = FacePositionEnum.VERTICAL;
				} else {
					result = FacePositionEnum.HORIZONTAL;
				}
			} else {
				if (faceRotation.isVertical()) {
					result = FacePositionEnum.HORIZONTAL;
				} else {
					result = FacePositionEnum.VERTICAL;
				}
			}
			return result;
		}
	}

	/**
	 * For a face found sideways, turns the proposed rotation by faceDelta via addDelta. The delta
	 * is 90 unless the proposed or the previous display rotation is ROTATION_90, then -90; e.g.
	 * rotation ROTATION_0 with old rotation ROTATION_270 picks 90. For a vertical or missing face
	 * the rotation is returned as given.
	 */
	protected RotationDegreeEnum calcCameraDegree(FacePositionEnum facePosition, RotationDegreeEnum rotation,
			RotationDegreeEnum oldRotation) {
		// faceDelta is sticky: once chosen it is reused for later sideways faces and reset only
		// when the face is aligned or not detected, or by reset() after an unlock.
		if (facePosition != FacePositionEnum.NOT_DETECTED && facePosition != FacePositionEnum.VERTICAL) {
			if (faceDelta == 0) {
				faceDelta = (rotation != RotationDegreeEnum.ROTATION_90 && oldRotation != RotationDegreeEnum.ROTATION_90) ? 90 : -90;
			}
			rotation = rotation.addDelta(faceDelta);
		} else {
			faceDelta = 0;
		}
		return rotation;
	}

	/**
	 * Adds the two degrees and wraps sums above 270 by 360; for degrees of 180 and 270 the sum 450
	 * becomes 90. Either input NOT_DETECTED yields NOT_DETECTED.
	 */
	protected RotationDegreeEnum calcFaceDegree(RotationDegreeEnum userDegree, RotationDegreeEnum sensorDegree) {
		if (userDegree == NOT_DETECTED || sensorDegree == NOT_DETECTED) {
			return RotationDegreeEnum.NOT_DETECTED;
		} else {
			int calculated = sensorDegree.getRotationDegree() + userDegree.getRotationDegree();
			if (calculated > 270) {
				calculated -= 360;
			}
			return RotationDegreeEnum.getRotation(calculated);
		}
	}

	public static void setMode(Context context, RotationMode newMode) {
		// A null mode reapplies the stored mode and force flag, which is how onStartCommand
		// restores the mode.
		if (newMode == null) {
			newMode = new RotationMode(mode, forceMode);
		}

		// With disable_service set only a toast is shown, and the stored mode and manualMode are
		// left as they were.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_service", false)) {
			ToastUtil.showLongToast(context, "无法应用设置，请先启用智能旋转服务！");
		} else {
			// Any explicit mode choice ends manual mode.
			manualMode = false;
			RotationMode oldMode = new RotationMode(mode, forceMode);
			mode = newMode.getRotationMode();
			forceMode = newMode.getForce();

			// Starting the service leads to onStartCommand calling setMode again with null, which
			// reapplies this mode once the instance exists and sensors can be subscribed.
			if (instance == null && mode != RotationModeEnum.DEFAULT) {
				Intent intent = new Intent(context, SmartRotateService.class);
				context.startService(intent);
			}

			if (instance != null) {
				// Only the three smart modes need accelerometer events.
				if (mode == RotationModeEnum.SMART_ROTATE || mode == RotationModeEnum.SMART_PORTRAIT
						|| mode == RotationModeEnum.SMART_LANDSCAPE) {
					instance.subscribeSensors();
				} else {
					instance.unsubscribeSensors();
				}
			}

			if (mode == RotationModeEnum.DEFAULT || mode == RotationModeEnum.STOCK) {
				RotationUtils.unlockRotation(context);
			} else if (mode == RotationModeEnum.LOCK_PORTRAIT) {
				RotationEnum rotation = RotationEnum.PORTRAIT;
				ToastUtil.showDebugToast(context, "Rotate (portrait): " + rotation);
				RotationUtils.lockRotation(context, rotation, true);
			} else if (mode == RotationModeEnum.LOCK_PORTRAIT_INV) {
				RotationEnum rotation = RotationEnum.REVERSE_PORTRAIT;
				ToastUtil.showDebugToast(context, "Rotate (portrait): " + rotation);
				RotationUtils.lockRotation(context, rotation, true);
			} else if (mode == RotationModeEnum.LOCK_LANDSCAPE) {
				RotationEnum rotation = RotationEnum.LANDSCAPE;
				ToastUtil.showDebugToast(context, "Rotate (landscape): " + rotation);
				RotationUtils.lockRotation(context, rotation, true);
			} else if (mode == RotationModeEnum.LOCK_LANDSCAPE_INV) {
				RotationEnum rotation = RotationEnum.REVERSE_LANDSCAPE;
				ToastUtil.showDebugToast(context, "Rotate (landscape): " + rotation);
				RotationUtils.lockRotation(context, rotation, true);
			} else if (mode == RotationModeEnum.SMART_ROTATE) {
				// Unlocks only on an actual change of mode or force flag, and not while the stock
				// rotation lock is on, so reapplying smart rotate keeps any rotation the listener
				// has already locked.
				if (!oldMode.equals(newMode)) {
					if (!RotationUtils.isStockRotationLocked(context)) {
						RotationUtils.unlockRotation(context);
					}
				}
			} else if (mode == RotationModeEnum.SMART_PORTRAIT) {
				RotationEnum rotation;
				// Locks at once from the last stored degrees, with the same choice of vertical or
				// horizontal degree as onSensorChanged.
				final boolean portrait = DisplayUtil.isRotation0Portrait(context);
				if (portrait) {
					rotation = lastVerticalDegree.getRotation(true);
				} else {
					rotation = lastHorizontalDegree.getRotation(false);
				}
				ToastUtil.showDebugToast(context, "Rotate (landscape): " + rotation);
				RotationUtils.lockRotation(context, rotation, true);
			} else if (mode == RotationModeEnum.SMART_LANDSCAPE) {
				RotationEnum rotation;
				final boolean portrait = DisplayUtil.isRotation0Portrait(context);
				if (portrait) {
					rotation = lastHorizontalDegree.getRotation(true);
				} else {
					rotation = lastVerticalDegree.getRotation(false);
				}
				ToastUtil.showDebugToast(context, "Rotate (landscape): " + rotation);
				RotationUtils.lockRotation(context, rotation, true);
			}
		}
	}

	public static void reset() {
		// Drops the running service's detection state: a fresh orientation listener has no
		// proposal, so the first one after an unlock is reported and checked again.
		if (instance != null) {
			instance.orientationListener = instance.new MyOrientationListener(instance);
			// Zero makes the next stable reading count as held for over 100 ms right away.
			instance.lastVHChangeTime = 0;
			instance.faceDelta = 0;
		}
	}

	/**
	 * Mode DEFAULT stops the sensor branches and the listener callback from relocking, and
	 * manualMode keeps setModeOnApplicationChanged from overriding the choice until setMode is
	 * called.
	 */
	public static void setManualMode(Context context, RotationDegreeEnum delta) {
		manualMode = true;
		mode = RotationModeEnum.DEFAULT;

		RotationDegreeEnum rotation = DisplayUtil.getRotation();
		// Combines ordinals treating ordinal 1 as the start of a four-value cycle: current ordinal
		// 3 with delta ordinal 4 gives (3+4-2)%4+1 = 2.
		RotationDegreeEnum newRotation = RotationDegreeEnum.values()[(rotation.ordinal() + delta.ordinal() - 2) % 4 + 1];
		RotationUtils.lockRotation(context, newRotation, true);
	}

	public static void setManualMode(Context context, RotationEnum rotation, boolean reverse) {
		manualMode = true;
		mode = RotationModeEnum.DEFAULT;

		// The rotation becomes a degree for this display's natural orientation, then is optionally
		// reversed.
		RotationDegreeEnum newRotation = rotation.getRotationDegree(DisplayUtil.isRotation0Portrait(context));
		if (reverse)
			newRotation = newRotation.reverse();
		RotationUtils.lockRotation(context, newRotation, true);
	}

	/**
	 * Skipped while a manual choice is active.
	 */
	public static void setModeOnApplicationChanged(Context context, RotationMode newMode) {
		if (!manualMode) {
			setMode(context, newMode);
		}
	}

	public static boolean isManualMode() {
		return manualMode;
	}

	public static SmartRotateService getInstance() {
		return instance;
	}

	/**
	 * The flag keeps the listener from being registered twice; sensorManager is null before
	 * onCreate, which makes both calls no-ops then.
	 */
	public void subscribeSensors() {
		if (!sensorsSubscribed && sensorManager != null) {
			sensorsSubscribed = true;
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void unsubscribeSensors() {
		if (sensorsSubscribed && sensorManager != null) {
			sensorsSubscribed = false;
			sensorManager.unregisterListener(this);
		}
	}

	public boolean isDeviceUnlocked() {
		// False until onStartCommand has registered the screen receiver.
		return screenReceiver != null && screenReceiver.isDeviceUnlocked();
	}

	/**
	 * Receives the service's accelerometer events through pushSensorEvent, with mEnabled set
	 * directly in the constructor. It reads and writes the outer service's fields, and reset
	 * replaces it to drop its state.
	 */
	class MyOrientationListener extends WindowOrientationListener {

		protected static final long NANOS_PER_MS = 1000000;

		MyOrientationListener(Context context) {
			super(context);
			mEnabled = true;
		}

		public void pushSensorEvent(SensorEvent event) {
			if (mSensorEventListener != null) {
				mSensorEventListener.onSensorChanged(event);
			}
		}

		public boolean isFlat() {
			// Wall-clock milliseconds are scaled to nanoseconds for the listener's time argument;
			// false when no inner listener exists.
			return mSensorEventListener != null ? mSensorEventListener.isFlat(System.currentTimeMillis() * NANOS_PER_MS) : false;
		}

		public RotationDegreeEnum getRotation(int index) {
			// Maps a proposed index to an enum by ordinal: 0 to 3 give ordinals 1 to 4, 4 wraps to
			// ordinal 0, and a negative index gives null; e.g. index 2 gives ordinal 3.
			return index < 0 ? null : RotationDegreeEnum.values()[(index + 1) % 5];
		}

		@Override
		public void onProposedRotationChanged(final int proposedRotation) {
			// Proposals are acted on only in smart rotate mode while unlocked.
			if (isDeviceUnlocked() && mode == RotationModeEnum.SMART_ROTATE) {
				final RotationDegreeEnum oldRotation = DisplayUtil.getRotation();
				final RotationDegreeEnum rotation = getRotation(proposedRotation);

				// The local copy travels into the camera callback, which applies its result only
				// if this stamp is still the latest.
				lastRotationChangeTime = System.currentTimeMillis();
				final long currentChangeTime = lastRotationChangeTime;

				Log.v(TAG, "onProposedRotationChanged, rotation=" + rotation);

				// use_camera defaults to on.
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_camera",
						true)) {
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... v) {
							final CameraReader cr = CameraReader.getInstance();
							// detect runs on the AsyncTask's background thread; a false result
							// only produces a debug toast.
							final boolean cameraOk = cr.detect(new CameraReader.CameraReaderListener() {
								@Override
								public void onDetectionFinished(RotationDegreeEnum faceRotation) {
									ToastUtil.showDebugToast(getBaseContext(),
											"Camera: " + (faceRotation != NOT_DETECTED ? faceRotation.toString() : "Face not detected"));

									final FacePositionEnum detectedFacePosition = calcFacePosition(faceRotation, rotation);
									// A sideways face turns the proposed rotation; a vertical or
									// missing face leaves it unchanged.
									final RotationDegreeEnum fixRotation = calcCameraDegree(detectedFacePosition, rotation, oldRotation);

									// Only apply the result if no newer rotation was proposed meanwhile
									if (fixRotation != null && fixRotation != NOT_DETECTED) {
										if (currentChangeTime == lastRotationChangeTime && proposedRotation == getProposedRotation()) {
											ToastUtil.showDebugToast(getBaseContext(), "Rotate (camera): " + fixRotation);
											RotationUtils.lockRotation(SmartRotateService.this, fixRotation, false);
										}
									}
								}
							});
							if (!cameraOk) {
								ToastUtil.showDebugToast(getBaseContext(), "Camera: PREVIEW_FAILED");
							}
							return null;
						}
					};
					task.execute();
				} else {
					// Without the camera the proposal is locked at once.
					ToastUtil.showDebugToast(getBaseContext(), "Rotate (fast): " + rotation);
					RotationUtils.lockRotation(SmartRotateService.this, rotation, false);
				}
			}
		}
	}
}
