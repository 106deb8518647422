package com.ralvaria.smartrotate;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stores a rotation mode per app, plus a default mode, and watches which app is in front so its
 * mode is applied when it changes. Get the single instance through getInstance.
 */
public class SettingsManager {

	private static final String PREFERENCES_NAME = "app_settings";
	/** Key of the default mode; no package name can take it, as package names have a dot. */
	private static final String DEFAULT_KEY = "default";
	private static final long LISTENER_INTERVAL = 1000;

	private static SettingsManager instance;

	private final Context context;
	private final SharedPreferences preferences;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile String activeApp;
	private boolean listening = false;

	private final Runnable listener = new Runnable() {
		@Override
		public void run() {
			checkActiveApp();
			handler.postDelayed(this, LISTENER_INTERVAL);
		}
	};

	private SettingsManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		context.registerReceiver(new ScreenReceiver(), filter);

		resumeListener();
	}

	public static synchronized SettingsManager getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean hasAppSetting(String app) {
		return app != null && preferences.contains(app);
	}

	/**
	 * The app's own mode; for null or an app with none, the stored default mode; with no stored
	 * default, defaultMode.
	 */
	public RotationMode getAppSettings(String app, RotationMode defaultMode) {
		if (hasAppSetting(app)) {
			return RotationMode.parse(preferences.getString(app, null));
		}
		if (preferences.contains(DEFAULT_KEY)) {
			return RotationMode.parse(preferences.getString(DEFAULT_KEY, null));
		}
		return defaultMode;
	}

	/**
	 * With appSetting true and a named app, stores the mode for that app; otherwise stores it as
	 * the default mode and drops the app's own entry.
	 */
	public void setAppSettings(String app, RotationMode mode, boolean appSetting) {
		final SharedPreferences.Editor editor = preferences.edit();
		if (appSetting && app != null) {
			editor.putString(app, mode.toString());
		} else {
			editor.putString(DEFAULT_KEY, mode.toString());
			if (app != null) {
				editor.remove(app);
			}
		}
		editor.commit();
	}

	public String getActiveApp() {
		return activeApp;
	}

	/**
	 * Applies the active app's mode; force true is an explicit choice, which ends a manual
	 * rotation.
	 */
	public void updateRotation(boolean force) {
		final RotationMode mode = getAppSettings(activeApp, new RotationMode());
		if (force) {
			SmartRotateService.setMode(context, mode);
		} else {
			SmartRotateService.setModeOnApplicationChanged(context, mode);
		}
	}

	public void pauseListener() {
		listening = false;
		handler.removeCallbacks(listener);
	}

	public void resumeListener() {
		if (!listening) {
			listening = true;
			handler.post(listener);
		}
	}

	/**
	 * Records the app in front and applies its mode when it changed. This app itself is skipped,
	 * so the panel keeps working on the app that was in front.
	 */
	@SuppressWarnings("deprecation")
	private void checkActiveApp() {
		final List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return;
		}
		final String app = tasks.get(0).topActivity.getPackageName();
		if (!app.equals(activeApp) && !app.equals(context.getPackageName())) {
			activeApp = app;
			SmartRotateService.setModeOnApplicationChanged(context, getAppSettings(app, new RotationMode()));
		}
	}
}
