/*
 * Forces the screen orientation through an invisible, zero-sized system overlay view whose
 * screenOrientation holds the wanted value, and reads or writes the system auto-rotate setting.
 * The static methods lockRotation, unlockRotation and shutdown do no window work themselves: they
 * post a message to the single Handler instance on the main looper, with arg1 set to the
 * orientation or to -1 and obj set to a fresh timestamp. handleMessage acts only on a message
 * whose timestamp still equals the latest one, so stale requests still in the queue are dropped.
 * init must run first; until it does, the lock calls do nothing.
 */
package com.ralvaria.smartrotate;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class RotationUtils extends Handler {
    private static final String TAG = "RotationUtils";
    /**
     * Last requested rotation, recorded when the message is posted rather than when the overlay
     * changes; null means unlocked.
     */
    private static RotationEnum currentRotation;
    /**
     * Time of the last write to ACCELEROMETER_ROTATION made by this class.
     */
    private static long lastChangeTimeStamp;
    private static View rotationLockView;
    /**
     * Boxed and volatile because it is written by the posting threads and compared with equals
     * against msg.obj on the main thread.
     */
    private static volatile Long lastEventTimeStamp = 0L;
    private static RotationUtils instance = null;
    private boolean attached = false;
    private boolean locked = false;
    private Context context = null;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // A negative value asks for the overlay to be removed; zero or more is a RotationEnum
        // orientation value.
        int orientation = msg.arg1;
        // Created once and reused for every add and remove, so the same view object stays the
        // overlay.
        if (rotationLockView == null) {
            rotationLockView = new View(this.context);
        }
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        if (orientation < 0) {
            // only the most recent request may remove the overlay
            if (msg.obj.equals(lastEventTimeStamp)) {
                // Guarded so removeView is only called on a view that this handler added.
                if (this.attached) {
                    wm.removeView(rotationLockView);
                }
                this.attached = false;
                this.locked = false;
            }
        } else if (SmartRotateService.getInstance() != null && SmartRotateService.getInstance().isDeviceUnlocked()) {
            // invisible zero-sized overlay that forces the requested screen orientation
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            // With zero width and height the view covers nothing; it is there only to carry
            // screenOrientation.
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.screenOrientation = orientation;
            params.height = 0;
            params.width = 0;
            // A lock request is applied only if it is still the latest one.
            if (msg.obj.equals(lastEventTimeStamp)) {
                // Once the view is in the window, only its params change, because calling addView
                // a second time on an attached view throws.
                if (this.locked) {
                    wm.updateViewLayout(rotationLockView, params);
                } else {
                    Log.d(TAG, "SURF added: rotation utils");
                    wm.addView(rotationLockView, params);
                    this.attached = true;
                    this.locked = true;
                }
            }
        }
    }

    /**
     * Built by initInternal on the context's main looper, so handleMessage and the WindowManager
     * calls run on the main thread.
     */
    private RotationUtils(Looper looper) {
        super(looper);
    }

    /**
     * The first call creates the instance and fixes its context; later calls are ignored.
     */
    private static void initInternal(Context context) {
        if (instance == null) {
            instance = new RotationUtils(context.getMainLooper());
            instance.setContext(context);
        }
    }

    public static void init(Service context) {
        initInternal(context);
    }

    /**
     * doLock true writes 0, which turns stock auto-rotate off.
     */
    public static void lockStockRotation(Context context, boolean doLock) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, doLock ? 0 : 1);
        lastChangeTimeStamp = System.currentTimeMillis();
    }

    /**
     * A missing setting counts as unlocked.
     */
    public static boolean isStockRotationLocked(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    public static long getLastChangeTimestamp() {
        return lastChangeTimeStamp;
    }

    public static void lockRotation(Context context, RotationDegreeEnum rotationDegree, boolean isStockRotationForced) {
        lockRotation(context, rotationDegree.getRotation(DisplayUtil.isRotation0Portrait(context)), isStockRotationForced);
    }

    /**
     * Synchronized so that setting lastEventTimeStamp and posting the message form one step for
     * each caller. When stock rotation is locked, a request passes only if it is forced; an unlock
     * (null) always passes.
     */
    public static synchronized void lockRotation(Context context, RotationEnum rotation, boolean isStockRotationForced) {
        if (instance != null) {
            if (!isStockRotationLocked(context) || isStockRotationForced || rotation == null) {
                // Null is sent as -1, which the handler treats as remove.
                Message msg = instance.obtainMessage();
                msg.arg1 = rotation == null ? -1 : rotation.getOrientation();
                lastEventTimeStamp = Long.valueOf(System.currentTimeMillis());
                msg.obj = lastEventTimeStamp;
                instance.sendMessage(msg);
                currentRotation = rotation;
            }
        }
    }

    public static RotationEnum getCurrentRotation() {
        return currentRotation;
    }

    /**
     * Gives NOT_DETECTED when no rotation is locked.
     */
    public static RotationDegreeEnum getCurrentRotationDegree(SmartRotateService context) {
        if (currentRotation != null) {
            return currentRotation.getRotationDegree(DisplayUtil.isRotation0Portrait(context));
        }
        return RotationDegreeEnum.NOT_DETECTED;
    }

    public static void unlockRotation(Context context) {
        lockRotation(context, (RotationEnum) null, false);
    }

    /**
     * Writes the opposite of the current value; the toast reports the new state, so a stored 0
     * becomes "Auto rotate: ON". If the setting is missing, nothing changes and no toast is shown.
     */
    public static void toggleDefaultLock(Context context, boolean showToast) {
        try {
            int stock = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, stock == 1 ? 0 : 1);
            lastChangeTimeStamp = System.currentTimeMillis();
            if (showToast) {
                ToastUtil.showToast(context, stock == 0 ? "Auto rotate: ON" : "Auto rotate: OFF");
            }
        } catch (Settings.SettingNotFoundException e) {
        }
    }

    /**
     * Unlike unlockRotation, this skips the stock-lock check and always clears currentRotation;
     * the handler does not read arg2.
     */
    public static void shutdown(Context context) {
        if (instance != null) {
            Message msg = instance.obtainMessage();
            msg.arg1 = -1;
            msg.arg2 = 0;
            lastEventTimeStamp = Long.valueOf(System.currentTimeMillis());
            msg.obj = lastEventTimeStamp;
            instance.sendMessage(msg);
            currentRotation = null;
        }
    }
}
