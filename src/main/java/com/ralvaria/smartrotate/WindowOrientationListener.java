package com.ralvaria.smartrotate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Proposes a display rotation from accelerometer readings. It registers no sensor itself: the
 * owner feeds every accelerometer event to mSensorEventListener.
 */
public abstract class WindowOrientationListener {

	protected boolean mEnabled;
	protected SensorEventListenerImpl mSensorEventListener;

	public WindowOrientationListener(Context context) {
		mSensorEventListener = new SensorEventListenerImpl();
	}

	/**
	 * The current proposal, 0..3 as Surface.ROTATION_0..270, or -1 when there is none.
	 */
	public int getProposedRotation() {
		return mSensorEventListener.mProposedRotation;
	}

	public abstract void onProposedRotationChanged(int rotation);

	final class SensorEventListenerImpl implements SensorEventListener {

		private static final long NANOS_PER_MS = 1000000;
		/** Readings this far from gravity mean the device is shaken. */
		private static final float MAX_GRAVITY_DEVIATION = SensorManager.STANDARD_GRAVITY * 0.4f;
		/** Above this tilt the device lies flat and no orientation can be read. */
		private static final int MAX_TILT = 70;
		/** Only angles this close to a quarter's centre count, so the 45-degree borders are a dead band. */
		private static final int MAX_DEVIATION_FROM_CENTER = 30;
		/** The same quarter must hold this long before it is proposed. */
		private static final long SETTLE_TIME_NANOS = 100 * NANOS_PER_MS;
		/** isFlat looks this far back. */
		private static final long FLAT_TIME_NANOS = 1000 * NANOS_PER_MS;

		private int mProposedRotation = -1;
		private int mCandidateRotation = -1;
		private long mCandidateTimeNanos;
		private long mFlatTimeNanos = Long.MIN_VALUE;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!mEnabled) {
				return;
			}
			// Stamped on the wall clock, the clock isFlat is asked with.
			final long now = System.currentTimeMillis() * NANOS_PER_MS;
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];
			final double magnitude = Math.sqrt(x * x + y * y + z * z);

			int rotation = -1;
			if (Math.abs(magnitude - SensorManager.STANDARD_GRAVITY) <= MAX_GRAVITY_DEVIATION) {
				final double tilt = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
				if (Math.abs(tilt) > MAX_TILT) {
					mFlatTimeNanos = now;
				} else {
					// 0 when upright, 90 when turned on the left side (gravity along +x).
					int angle = (int) Math.round(Math.toDegrees(Math.atan2(x, y)));
					if (angle < 0) {
						angle += 360;
					}
					final int nearest = ((angle + 45) / 90) % 4;
					int deviation = Math.abs(angle - nearest * 90);
					if (deviation > 180) {
						deviation = 360 - deviation;
					}
					if (deviation <= MAX_DEVIATION_FROM_CENTER) {
						rotation = nearest;
					}
				}
			}

			if (rotation < 0 || rotation != mCandidateRotation) {
				mCandidateRotation = rotation;
				mCandidateTimeNanos = now;
			} else if (rotation != mProposedRotation && now - mCandidateTimeNanos >= SETTLE_TIME_NANOS) {
				mProposedRotation = rotation;
				onProposedRotationChanged(rotation);
			}
		}

		/**
		 * Whether the device lay flat within the second before nowNanos (wall clock).
		 */
		public boolean isFlat(long nowNanos) {
			return mFlatTimeNanos != Long.MIN_VALUE && nowNanos >= mFlatTimeNanos && nowNanos - mFlatTimeNanos <= FLAT_TIME_NANOS;
		}
	}
}
