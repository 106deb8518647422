package com.ralvaria.smartrotate;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Reads the default display: its natural orientation and its current rotation.
 */
public class DisplayUtil {

	private static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * True when rotation 0 is portrait (a phone): at rotation 0 or 180 the display is taller than
	 * wide, at 90 or 270 wider than tall.
	 */
	public static boolean isRotation0Portrait(Context context) {
		final Display display = getDisplay(context);
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int rotation = display.getRotation();
		final boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		return upright ? metrics.heightPixels > metrics.widthPixels : metrics.widthPixels > metrics.heightPixels;
	}

	/**
	 * The current rotation of the default display, read through the running service.
	 */
	public static RotationDegreeEnum getRotation() {
		return RotationDegreeEnum.getRotation(getDisplay(SmartRotateService.getInstance()).getRotation() * 90);
	}
}
