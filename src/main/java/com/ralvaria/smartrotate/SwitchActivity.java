/*
 * A panel of eight rotation-mode buttons, used either for the currently active app or, when
 * launched with a true "settings" extra, for the app named in the "app" extra. On each resume,
 * onResume picks which app is edited, loads its RotationMode, keeps a copy in oldMode and
 * highlights the matching button. A button click highlights its button, writes the new mode into
 * rotationMode, shows a toast and finishes. Finishing runs onPause, which stores rotationMode
 * through SettingsManager and, outside settings mode, calls updateRotation with whether the mode
 * changed. Click handlers dereference rotationMode, so they depend on onResume having run first.
 */
package com.ralvaria.smartrotate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

public class SwitchActivity extends Activity
{
	/**
	 * The mode being edited. It is null until the first onResume, then changed in place by the
	 * button clicks and saved in onPause.
	 */
	private RotationMode rotationMode;
	/**
	 * A separate object built in onResume from the loaded mode and force, so later setRotationMode
	 * calls on rotationMode leave it untouched for the equals check in onPause.
	 */
	private RotationMode oldMode;
	/**
	 * The settings key. Outside settings mode it becomes null when the active app has no stored
	 * setting, and getAppSettings is then called with null.
	 */
	private String app;
	/**
	 * Recomputed on every onResume. When true it hides the checkbox and the settings button, drops
	 * the rotation-locked hint and skips opening PreferencesActivity.
	 */
	private boolean settingsMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch);

		final ImageButton buttonStockRotate = (ImageButton) findViewById(R.id.buttonStockRotate);
		final ImageButton buttonSmartRotate = (ImageButton) findViewById(R.id.buttonSmartRotate);
		final ImageButton buttonLockPortrait = (ImageButton) findViewById(R.id.buttonLockPortrait);
		final ImageButton buttonSmartPortrait = (ImageButton) findViewById(R.id.buttonSmartPortrait);
		final ImageButton buttonLockPortraitInv = (ImageButton) findViewById(R.id.buttonLockPortraitInv);
		final ImageButton buttonLockLandscape = (ImageButton) findViewById(R.id.buttonLockLandscape);
		final ImageButton buttonSmartLandscape = (ImageButton) findViewById(R.id.buttonSmartLandscape);
		final ImageButton buttonLockLandscapeInv = (ImageButton) findViewById(R.id.buttonLockLandscapeInv);
		// Passed to select so all eight highlights are cleared before one is set.
		final ImageButton [] allButtons = new ImageButton [] {buttonStockRotate, buttonSmartRotate, buttonLockPortrait, buttonSmartPortrait, buttonLockPortraitInv, buttonLockLandscape, buttonSmartLandscape, buttonLockLandscapeInv};

		final CheckBox box = (CheckBox) findViewById(R.id.checkBoxAppDefault);

		// Inside the anonymous listeners `this` is the listener, so the activity is captured here
		// for toasts, the lock check and starting activities.
		final Context activity = this;

		buttonStockRotate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				// Only the in-memory mode changes here; it is persisted when finish() leads to
				// onPause.
				rotationMode.setRotationMode(RotationModeEnum.STOCK);
				String toast = getString(R.string.stock_rotation);
				// The hint is added only outside settings mode, and only when RotationUtils
				// reports stock rotation as locked.
				if (!settingsMode && RotationUtils.isStockRotationLocked(activity))
				{
					toast += "\n" + getString(R.string.rotation_locked);
				}
				ToastUtil.showToast(activity, toast);
				finish();
			}
		});

		buttonSmartRotate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.SMART_ROTATE);
				String toast = getString(R.string.smart_rotation);
				if (!settingsMode && RotationUtils.isStockRotationLocked(activity))
				{
					toast += "\n" + getString(R.string.rotation_locked);
				}
				ToastUtil.showToast(activity, toast);
				finish();
			}
		});

		buttonLockPortrait.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.LOCK_PORTRAIT);
				ToastUtil.showToast(activity, getString(R.string.portrait_rotation));
				finish();
			}
		});

		buttonSmartPortrait.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.SMART_PORTRAIT);
				ToastUtil.showToast(activity, getString(R.string.portrait_smart));
				finish();
			}
		});

		buttonLockPortraitInv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.LOCK_PORTRAIT_INV);
				ToastUtil.showToast(activity, getString(R.string.portrait_inv_rotation));
				finish();
			}
		});

		buttonLockLandscape.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.LOCK_LANDSCAPE);
				ToastUtil.showToast(activity, getString(R.string.landscape_rotation));
				finish();
			}
		});

		buttonSmartLandscape.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.SMART_LANDSCAPE);
				ToastUtil.showToast(activity, getString(R.string.landscape_smart));
				finish();
			}
		});

		buttonLockLandscapeInv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select((ImageButton) v, allButtons);
				rotationMode.setRotationMode(RotationModeEnum.LOCK_LANDSCAPE_INV);
				ToastUtil.showToast(activity, getString(R.string.landscape_inv_rotation));
				finish();
			}
		});

		final ImageView buttonSettings = (ImageView) findViewById(R.id.buttonSettings);
		buttonSettings.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In settings mode no PreferencesActivity is started, and the panel closes either
				// way.
				if (!settingsMode)
				{
					Intent intent = new Intent(activity, PreferencesActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});

		// Consume clicks on the panel itself so they don't close the activity
		final View rootLayout = findViewById(R.id.rootLayout);
		rootLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
	}

	/**
	 * Resets every button in all to the unselected border and then marks button, so one button is
	 * highlighted if button is among all.
	 */
	private void select(ImageButton button, ImageButton... all)
	{
		for (ImageButton eachButton : all)
		{
			eachButton.setBackgroundResource(R.drawable.rotation_unselected_border);
		}
		button.setBackgroundResource(R.drawable.rotation_selected_border);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A null intent or a missing extra gives false, so a plain launch edits the active app.
		settingsMode = getIntent() != null && getIntent().getBooleanExtra("settings", false);

		if (settingsMode)
		{
			app = getIntent().getStringExtra("app");
		}
		else
		{
			app = SettingsManager.getInstance(this).getActiveApp();
			// An active app without its own stored setting is replaced by null. Its mode is then
			// read with a null key and the checkbox stays unchecked.
			if (!SettingsManager.getInstance(this).hasAppSetting(app))
			{
				app = null;
			}
		}
		rotationMode = SettingsManager.getInstance(this).getAppSettings(app, new RotationMode());
		// A new object built from the mode value and force, not a shared reference.
		oldMode = new RotationMode(rotationMode.getRotationMode(), rotationMode.getForce());

		final CheckBox checkBoxAppDefault = (CheckBox) findViewById(R.id.checkBoxAppDefault);
		// Outside settings mode a non-null app already passed hasAppSetting, so this check mainly
		// matters for the app passed in settings mode.
		checkBoxAppDefault.setChecked(app != null && SettingsManager.getInstance(this).hasAppSetting(app));

		final ImageButton buttonStockRotate = (ImageButton) findViewById(R.id.buttonStockRotate);
		final ImageButton buttonSmartRotate = (ImageButton) findViewById(R.id.buttonSmartRotate);

		final ImageButton buttonLockPortrait = (ImageButton) findViewById(R.id.buttonLockPortrait);
		final ImageButton buttonSmartPortrait = (ImageButton) findViewById(R.id.buttonSmartPortrait);
		final ImageButton buttonLockPortraitInv = (ImageButton) findViewById(R.id.buttonLockPortraitInv);

		final ImageButton buttonLockLandscape = (ImageButton) findViewById(R.id.buttonLockLandscape);
		final ImageButton buttonSmartLandscape = (ImageButton) findViewById(R.id.buttonSmartLandscape);
		final ImageButton buttonLockLandscapeInv = (ImageButton) findViewById(R.id.buttonLockLandscapeInv);

		final ImageButton [] allButtons = new ImageButton [] {buttonStockRotate, buttonSmartRotate, buttonLockPortrait, buttonSmartPortrait, buttonLockPortraitInv, buttonLockLandscape, buttonSmartLandscape, buttonLockLandscapeInv};

		switch (rotationMode.getRotationMode())
		{
			case STOCK:
				select(buttonStockRotate, allButtons);
				break;
			case SMART_ROTATE:
				select(buttonSmartRotate, allButtons);
				break;
			case LOCK_PORTRAIT:
				select(buttonLockPortrait, allButtons);
				break;
			case LOCK_PORTRAIT_INV:
				select(buttonLockPortraitInv, allButtons);
				break;
			case LOCK_LANDSCAPE:
				select(buttonLockLandscape, allButtons);
				break;
			case LOCK_LANDSCAPE_INV:
				select(buttonLockLandscapeInv, allButtons);
				break;
			case SMART_PORTRAIT:
				select(buttonSmartPortrait, allButtons);
				break;
			case SMART_LANDSCAPE:
				select(buttonSmartLandscape, allButtons);
				break;
			// For DEFAULT, Smart Rotate gets the selected border outside settings mode without the
			// others being reset. In settings mode no button is highlighted.
			case DEFAULT:
			default:
				if (!settingsMode)
				{
					buttonSmartRotate.setBackgroundResource(R.drawable.rotation_selected_border);
				}
				break;
		}

		// Both controls only make sense for the active app, so they are hidden in settings mode.
		findViewById(R.id.checkBoxAppDefault).setVisibility(settingsMode ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttonSettings).setVisibility(settingsMode ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Guards against a pause before onResume has loaded rotationMode.
		if (rotationMode != null)
		{
			final CheckBox checkBoxAppDefault = (CheckBox) findViewById(R.id.checkBoxAppDefault);

			// Outside settings mode the active app is read again rather than using app, which may
			// be null. Ticking the checkbox therefore stores a setting for an app that had none.
			if (settingsMode)
			{
				// The flag is true whenever a key was given. For example, app "x" gives
				// setAppSettings("x", mode, true), and no "app" extra gives (null, mode, false).
				SettingsManager.getInstance(this).setAppSettings(app, rotationMode, app != null);
			}
			else
			{
				// Outside settings mode, the checkbox state decides the flag for the active app.
				// The argument to updateRotation comes from comparing rotationMode with the
				// snapshot: only a changed mode is forced.
				SettingsManager.getInstance(this).setAppSettings(SettingsManager.getInstance(this).getActiveApp(), rotationMode, checkBoxAppDefault.isChecked());
				SettingsManager.getInstance(this).updateRotation(!rotationMode.equals(oldMode));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch that reaches the activity and is not consumed by a view closes the panel.
		// Clicks on rootLayout are consumed by its empty listener and do not reach this.
		this.finish();
		return super.onTouchEvent(event);
	}

}
