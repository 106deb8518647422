/*
 * Finds out which way the device is being held by looking for a face through the front camera, and
 * reports the result as a RotationDegreeEnum to a listener. A single shared instance must get
 * start() first, since that supplies the context, the window manager and the handlers. A detect
 * call then records the listener, opens the camera and posts addView. The overlay surface's
 * surfaceCreated calls doDetect, which starts the preview. Each preview frame runs face detection
 * at four rotations; once a face is found, or attempts run out, the listener is told and
 * closeCamera tears everything down. A 4-second watchdog reports NOT_DETECTED if no frame ever
 * arrives. cameraLock guards the camera and the preview and view flags across these threads.
 */
package com.ralvaria.smartrotate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressLint("NewApi")
public class CameraReader {
	private static final String TAG = "CameraReader";

	public interface CameraReaderListener {
		void onDetectionFinished(RotationDegreeEnum degree);
	}

	/**
	 * The single shared instance handed out by getInstance.
	 */
	private static CameraReader reader;
	private Camera camera;
	private Context context;
	private WindowManager windowsManagerService;
	/**
	 * Mounting orientation of the opened front camera, taken from Camera.CameraInfo. getPosition
	 * subtracts it from the tried rotation.
	 */
	private int orientation;
	private Handler handler;
	private Handler viewHandler;
	/**
	 * Non-null while a detection request is in flight. detect(listener, boolean) uses it as the
	 * "busy" marker, so it must be cleared when the request ends.
	 */
	public CameraReaderListener listener;
	private boolean previewRGB_565 = false;
	private boolean isCameraActive = false;
	private boolean isPreviewActive = false;
	
	private byte[] mRGBData;
	
	private Bitmap mBitmap;
	private int mImageWidth;
	private int mImageHeight; 
	private static final int MAX_ATTEMPTS = 2;
	/**
	 * Counts the frames analysed since doDetect reset it to 0. A result is forced once it exceeds
	 * MAX_ATTEMPTS, that is on the third frame without a face.
	 */
	private int attempt;
	/**
	 * Set by the preview callback and read by the watchdog, to tell whether the preview ever
	 * delivered a frame.
	 */
	private boolean frameReceived = false;
	
	// time of the last detect() call
	public long timestamp;

	private CustomSurfaceView dummy;

	private boolean using1pixSurface = true;

	private boolean viewAdded = false;

	/**
	 * Time of the last frame in which a face was found at any rotation. getLastDetectedFaceTime
	 * returns it.
	 */
	public long lastDetectedTime;

	/**
	 * Guards opening, previewing, unlocking and releasing the camera, plus the delivery of the
	 * final result, so that teardown cannot interleave with a frame's callback.
	 */
	private Object cameraLock = new Object();

	/**
	 * A surface that the camera previews into. Detection starts only once the window manager has
	 * created this surface.
	 */
	private class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

		public CustomSurfaceView(Context context) {
			super(context);
		}
		
		@Override
		protected void onAttachedToWindow() {
			try {
				super.onAttachedToWindow();
			}
			catch (Throwable e) {
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			Log.d(TAG, "surfaceCreated called");
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			dummy.setZOrderOnTop(true);
			holder.setFormat(PixelFormat.TRANSPARENT);
			// This is the point where the preview actually begins. The chain is detect → addView →
			// window manager → surfaceCreated → doDetect → startPreview.
			doDetect(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed called");
		}

	}

	private CameraReader() {

	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized CameraReader getInstance() {
		if (reader == null) {
			reader = new CameraReader();
		}
		return reader;
	}

	/**
	 * Runs on viewHandler's thread. It is idempotent through viewAdded, and stopPreview and stop clear
	 * the flag so the next detection adds the overlay again.
	 */
	private synchronized void addView() {
		if(viewAdded) {
			Log.d(TAG, "view added, exiting");
			return;
		}
		
		Log.d(TAG, "adding view");
		dummy = new CustomSurfaceView(context);
		// The view is its own SurfaceHolder callback, so creating its surface triggers detection.
		dummy.getHolder().addCallback(dummy);

		// select 1pix/0pix surface
		boolean sgs2 = false;
		if(sgs2) {
			Log.d(TAG, "Creating 0pix");
			
			using1pixSurface = false;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.width = 0;
			params.height = 0;
			windowsManagerService.addView(dummy, params);
		}
		else {
			Log.d(TAG, "Creating 1pix");
			using1pixSurface = true;
			// The surface is a 1×1 system overlay. It is small enough to go unseen, yet it gives
			// the camera a real display target for its preview.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

			params.width = 1;
			params.height = 1;
			windowsManagerService.addView(dummy, params);
		}

		// camera image preview overlay
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_toasts", false)) {
			// When the "show_toasts" preference is on, a 320×240 overlay also appears and shows
			// each analysed frame.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					320, 240, 
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.RGB_565);
			params.gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; 
			
			// The preview view is reused if one is already showing. stopPreview removes it and
			// nulls it out.
			if(ip == null) {
				ip = new ImagePreview(context);
				ip.setBackgroundColor(Color.argb(0, 0, 0, 0));
				windowsManagerService.addView(ip, params);
			}
		}
		
		Log.d(TAG, "finished adding view");
		// The flag is set only after every addView call has succeeded, so a failure leaves it
		// false and a later request tries again.
		viewAdded = true;
	}
	
	private boolean isRecreatingSurface() {
		return true;
	}
	
	// register for control
	public void start(Context c) {

		// Must run before any detect call. detect reads context through SettingsManager, and
		// returns false when viewHandler is still null.
		Log.d(TAG, "start called");
			
		// Only the first context is kept. Later calls reuse its window manager.
		if (windowsManagerService == null) {
			windowsManagerService = (WindowManager) c
					.getSystemService(Context.WINDOW_SERVICE);
			context = c;
		}
				
		// Both handlers are bound to the looper of the thread calling start, so the watchdog and
		// addView run there.
		handler = new Handler();
		viewHandler = new Handler();
	}

	/**
	 * Removes only the overlay surface; it leaves the camera untouched. Errors are logged rather
	 * than thrown.
	 */
	public void stop() {
		try {

			Log.d(TAG, "stop called");
			if (dummy != null) {
				windowsManagerService.removeView(dummy);
				dummy = null;
				viewAdded = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "CameraReader.stop", e);
		}
	}

	// detect the orientation once
	// true - already detecting, false otherwise.
	public boolean detect(CameraReaderListener listener, boolean overrideDetection) {
		// check permission
		try {
			// If the app reported as active itself requests the CAMERA permission, the method
			// returns false and starts nothing. Any failure of this lookup, for example a missing
			// package, is swallowed and detection goes ahead.
			String app = SettingsManager.getInstance(context).getActiveApp();
			if(app != null && !app.equals(context.getPackageName())) {
				PackageInfo pi = context.getPackageManager().getPackageInfo(app, PackageManager.GET_PERMISSIONS);
				for(String p : pi.requestedPermissions) {
					if(p.equals(Manifest.permission.CAMERA)) {
						return false;
					}
				}
			}
		}
		catch (Exception e1) {
		}
		
		// Returns true when a request is already running, and false after starting a new one.
		Log.d(TAG, "detect called");
		// A non-null listener means a request is in flight; closeCamera, or a camera that cannot be
		// opened, clears it.
		if (this.listener != null) {
			Log.d(TAG, "listener already added");
			return true;
		} else {
			detect(listener);
			return false;
		}
	}

	// detect the orientation once
	// true - detecting, false - failed to detect.
	public boolean detect(CameraReaderListener listener) {
		// The timestamp is set before the camera opens. Only frames that begin processing strictly
		// after it may deliver the result.
		this.listener = listener;
		timestamp = System.currentTimeMillis();
		openFrontFacingCamera(context);
		// No front camera could be opened. The listener is cleared so the next request is not
		// blocked, and it is told NOT_DETECTED right away.
		if (camera == null) {
			Log.d(TAG, "camera null, stopping");
			this.listener = null;
			if(listener != null) 
				listener.onDetectionFinished(RotationDegreeEnum.NOT_DETECTED);
		} else {
			if(isRecreatingSurface()) {
				if(!viewAdded) {
					Log.d(TAG, "posting addView to viewHandler");
					// start() has not run yet, so there is no thread to add the overlay on.
					if(viewHandler == null)
						return false;
					viewHandler.post(new Runnable() {				
						@Override
						public void run() {
							addView();
						}
					});
				}
			}
			else {
				doDetect(dummy.getHolder());	
			}						

			// true means the request is pending. The result arrives later through the listener.
			return true;
		}
		
		return false;
	}

	/**
	 * Synchronized on the instance, and it resets the attempt count for the new preview.
	 */
	synchronized public boolean doDetect(SurfaceHolder holder) {
		boolean detecting = false;
		
		Log.d(TAG, "Starting detection");

		attempt = 0;
		
		if (camera == null) {
			Log.d(TAG, "camera null, stopping");
			// stop
			if(listener != null)
				listener.onDetectionFinished(RotationDegreeEnum.NOT_DETECTED);
			stopPreview();
		} else {
			Log.d(TAG, "Camera startPreview");

			detecting = startPreview(holder);
		}

		return detecting;
	}

	private RotationDegreeEnum getPosition(int degree) {
		RotationDegreeEnum position = null;
		// Turns the rotation tried on the image into a screen rotation relative to the camera
		// mount. For example, orientation 270 with a face found at 90 gives 90 + 360 − 270 = 180,
		// which is ROTATION_180; at 0 it gives 90.
		int result = degree + 360 - orientation;
		if (result >= 360) {
			result -= 360;
		}
		
		switch (result) {
		case 0:
			position = RotationDegreeEnum.ROTATION_0;
			break;
		case 90:
			position = RotationDegreeEnum.ROTATION_90;
			break;
		case 180:
			position = RotationDegreeEnum.ROTATION_180;
			break;
		case 270:
			position = RotationDegreeEnum.ROTATION_270;
			break;
		// Only exact multiples of 90 map to a rotation. Anything else yields NOT_DETECTED.
		default:
			position = RotationDegreeEnum.NOT_DETECTED;
		}
		return position;
	}

	private void openFrontFacingCamera(Context c) {

		synchronized (cameraLock) {
			Log.d(TAG, "opening ff camera");
			// An existing camera object is reused. If unlockCamera marked it inactive, it is
			// reconnected first.
			if(camera != null) {
				// reconnect
				if(!isCameraActive) {
					try{
						Log.d(TAG, "reconnecting camera");
						camera.reconnect();
						isCameraActive = true;
					} catch(IOException e) {
						Log.e(TAG, "Camera reconnect", e);	
					}
				}
				return;
			}

			camera = null;
			Camera.CameraInfo info = new Camera.CameraInfo();
			int cameras = Camera.getNumberOfCameras();
			Log.d(TAG, "camera count: "+cameras);
			// The first front-facing camera that opens wins. An open failure is logged and the
			// loop moves on to the next camera.
			for (int i = 0; i < cameras; i++) {
				Camera.getCameraInfo(i, info);
				Log.d(TAG, "got camera: "+info.facing);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					orientation = info.orientation;
					try {
						Log.d(TAG, "opening camera");
						camera = Camera.open(i);
						isCameraActive = true;
						Log.d(TAG, "Camera opened");
						break;
					} catch (RuntimeException e) {
						Log.e(TAG, "Camera failed to open", e);
					}
				}
			}
		}
	}

	private boolean startPreview(SurfaceHolder holder) {

		synchronized (cameraLock) {
			Log.d(TAG, "starting preview");
			
			// Nothing starts, and false is returned, unless the camera is marked active.
			if(isCameraActive) {
				Camera.Parameters p = camera.getParameters();
				// check for supported preview sizes
				List<Camera.Size> list = p.getSupportedPreviewSizes();
				Camera.Size bestSize = null;
				// expected height
				int expectedHeight = 240;
				// start with max value
				int currentHeight = Integer.MAX_VALUE;
				// Picks the supported preview size whose height is closest to 240. Starting from
				// Integer.MAX_VALUE makes the first size win at first, and a strict < keeps the
				// earlier size on ties. With heights 144, 288 and 480, the distances are 96, 48
				// and 240, so 288 is chosen.
				for (Camera.Size size : list) {
					if(Math.abs(expectedHeight - size.height) < Math.abs(expectedHeight - currentHeight)) {
						bestSize = size;
						currentHeight = size.height;
					}
				}
				p.setPreviewSize(bestSize.width, bestSize.height);
				
				// The size that was actually set is read back and used by detect to size the
				// bitmap and conversion buffer.
				mImageWidth = p.getPreviewSize().width;
				mImageHeight = p.getPreviewSize().height;
				camera.setParameters(p);
				
				try {

					Log.d(TAG, "setPreviewDisplay");
					camera.setPreviewDisplay(holder);
					Log.d(TAG, "setPreviewCallback");
					camera.setPreviewCallback(new Camera.PreviewCallback() {
	
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							Log.d(TAG, "onPreviewFrame format="+camera.getParameters().getPreviewFormat());
							Log.d(TAG, "onPreviewFrame size="+camera.getParameters().getPreviewSize().width+"/"+camera.getParameters().getPreviewSize().height);
							
							frameReceived = true;
							
							detect(data);
						}
					});

					frameReceived = false;
					// schedule a kill to check if the view got any frames
					if(previewTimedKill == null) {
						// The watchdog is scheduled only if none is pending. It reports
						// NOT_DETECTED and closes the camera if no frame arrives within 4000 ms.
						// The first frame cancels it in detect(byte[]).
						previewTimedKill = new Runnable() {
							
							@Override
							public void run() {
								previewTimedKill = null;
								if(frameReceived == false) {
									Log.d(TAG, "Killing preview");
									if(listener != null)
										listener.onDetectionFinished(RotationDegreeEnum.NOT_DETECTED);
									closeCamera();
								}
								else
									Log.d(TAG, "Preview successfull");
							}
						};
						handler.postDelayed(previewTimedKill, 4000);
					}
	
					Log.d(TAG, "startPreview");
					camera.startPreview();
	
					isPreviewActive = true;
					return true;
	
				} catch (IOException e) {
					Log.e(TAG, "Camera setPreviewDisplay", e);
					if(listener != null)
						listener.onDetectionFinished(RotationDegreeEnum.NOT_DETECTED);
					closeCamera();
				}
			}
		}
		
		return false;
	}

	private synchronized void stopPreview() {			
		synchronized (cameraLock) {
			Log.d(TAG, "stopPreview");
			// stop preview and surface ASAP
			if(isPreviewActive) {
				// The callback is removed before stopping, so no further frame reaches detect
				// during teardown.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				isPreviewActive = false;
			}
			
			// The overlay surface is removed so that the next request's addView creates a fresh
			// one, which again triggers surfaceCreated.
			if(viewAdded && isRecreatingSurface()) {
				windowsManagerService.removeView(dummy);
				dummy = null;
				viewAdded = false;
			}
			
			// The frame-preview overlay is removed only while the preference is still on.
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_toasts", false)) {
				if(ip != null) {
					windowsManagerService.removeView(ip);
					ip = null;
				}
			}
		}
	}
	
	private void unlockCamera() {
		synchronized (cameraLock) {
			stopPreview();
			
			if(camera != null) {
				Log.d(TAG, "Camera closed");
				// The camera object stays open, but is marked inactive so that
				// openFrontFacingCamera reconnects it before reuse.
				isCameraActive = false;
			}
		}
	}
	
	private void closeCamera() {
		synchronized (cameraLock) {
			// The listener is cleared first, which ends the request and lets detect(listener,
			// boolean) accept a new one.
			listener = null;
			unlockCamera();
			
			if(camera != null) {
				Log.d(TAG, "Camera closed");
				camera.release();
				camera = null;
				isCameraActive = false;
			}
		}
	}

	/**
	 * The pending no-frame watchdog, or null. startPreview sets it, and it is cleared when it runs
	 * or when a frame arrives.
	 */
	Runnable previewTimedKill;

	/**
	 * Converts an NV21 frame into RGB565 bytes. rgbs must hold width*height*2 bytes, and width
	 * must be even because each step consumes two luma bytes. The multipliers are fixed-point
	 * products, divided by 256 through >> 8, then clamped to 0..255.
	 */
	static private void toRGB565(byte[] yuvs, byte[] rgbs, int width, int height) {

		// NV21 input: luma plane followed by interleaved V/U pairs,
		// each pair shared by two neighbouring pixels and two rows
		final int frameSize = width * height;
		
		// yp walks the luma plane, uvp the interleaved chroma that follows it, and lineEnd marks
		// where the current row ends.
		int yp = 0;
		int uvp = frameSize;
		int rgbBase = 0;
		int lineEnd = width;
		while (true) {
			if (yp == lineEnd) {
				if (yp == frameSize)
					return;
				// At each row start, uvp is pointed at the chroma row shared by this pair of luma
				// rows. With width 4, row 3 starts at yp 12; 12 >> 1 = 6, 6 / 4 = 1, 1 * 4 = 4, so
				// uvp = frameSize + 4, which is chroma row 1, also used by row 2. The loop ends
				// once yp reaches frameSize at a row end.
				uvp = frameSize + (yp >> 1) / width * width;
				lineEnd += width;
			}

			int y1 = yuvs[yp++] & 0xff;
			int y2 = yuvs[yp++] & 0xff;
			// NV21 stores V before U in each pair. Both are recentred from 0..255 to −128..127.
			int v = (yuvs[uvp++] & 0xff) - 128;
			int u = (yuvs[uvp++] & 0xff) - 128;

			// first pixel, clamped to 0..255
			int b = y1 + ((454 * u) >> 8);
			if (b < 0)
				b = 0;
			else if (b > 255)
				b = 255;
			int g = y1 - ((88 * u + 183 * v) >> 8);
			if (g < 0)
				g = 0;
			else if (g > 255)
				g = 255;
			int r = y1 + ((359 * v) >> 8);
			if (r < 0)
				r = 0;
			else if (r > 255)
				r = 255;

			// Each pixel takes two bytes, low byte first. The low byte holds green bits 2–4 above
			// blue's top five bits; green bit 5 is shifted out by the byte cast. The high byte
			// holds red's top five bits above green's top three.
			rgbs[rgbBase++] = (byte) (((g & 0x3C) << 3) | (b >> 3));
			rgbs[rgbBase++] = (byte) ((r & 0xF8) | ((g >> 5)));

			// second pixel, same chroma
			b = y2 + ((454 * u) >> 8);
			if (b < 0)
				b = 0;
			else if (b > 255)
				b = 255;
			g = y2 - ((88 * u + 183 * v) >> 8);
			if (g < 0)
				g = 0;
			else if (g > 255)
				g = 255;
			r = y2 + ((359 * v) >> 8);
			if (r < 0)
				r = 0;
			else if (r > 255)
				r = 255;

			rgbs[rgbBase++] = (byte) (((g & 0x3C) << 3) | (b >> 3));
			rgbs[rgbBase++] = (byte) ((r & 0xF8) | ((g >> 5)));
		}
	}
	
	private ImagePreview ip;

	/**
	 * The overlay shown under "show_toasts". It draws the current frame bitmap on a black
	 * background, not toDraw.
	 */
	public class ImagePreview extends View {
		
		private Bitmap toDraw;

		public ImagePreview(Context context) {
			super(context);
		}

		public ImagePreview(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ImagePreview(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			canvas.drawColor(Color.BLACK);
			
			if(mBitmap != null)
				canvas.drawBitmap(mBitmap, 0, 0, null);
		}

		public Bitmap getToDraw() {
			return toDraw;
		}

		public void setToDraw(Bitmap toDraw) {
			this.toDraw = toDraw;
		}		
	}

	/**
	 * Runs for each preview frame. The frame becomes an RGB565 bitmap, the bitmap is tried at 0,
	 * 90, 180 and 270 degrees, and the first rotation with exactly one face wins.
	 */
	private void detect(byte[] data) {
		// The first frame proves the preview works, so the no-frame watchdog is cancelled.
		handler.removeCallbacks(previewTimedKill);
		previewTimedKill = null;
		
		
		Log.d(TAG, "Camera onPreviewFrame");
		
		long time = System.currentTimeMillis();
		
		// The bitmap and buffer are allocated once, from the preview size, and reused for later
		// frames.
		if(mBitmap == null) {
			mBitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.RGB_565);
		}
		
		if(previewRGB_565 == false) {
			if(mRGBData == null)
				mRGBData = new byte[mImageWidth*mImageHeight*2];
			
			toRGB565(data, mRGBData, mImageWidth, mImageHeight);
			ByteBuffer buf = ByteBuffer.wrap(mRGBData);
			mBitmap.copyPixelsFromBuffer(buf);
		}
		else {
			ByteBuffer buf = ByteBuffer.wrap(data);
			mBitmap.copyPixelsFromBuffer(buf);
		}
		
		FaceDetector fd = new FaceDetector(mImageWidth, mImageHeight, 1);
		// FaceDetector needs an RGB565 bitmap whose size matches the detector, so fdl has width
		// and height swapped for the 90 and 270 degree rotations.
		FaceDetector fdl = new FaceDetector(mImageHeight, mImageWidth, 1);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		RotationDegreeEnum result = RotationDegreeEnum.NOT_DETECTED;
		
		Log.d(TAG, "Detecting 1");
		
		if(ip != null)
			ip.invalidate();
		
		if (result == RotationDegreeEnum.NOT_DETECTED) {
			if (fd.findFaces(mBitmap, faces) == 1) {
				result = getPosition(0);
			}
		}
		Log.d(TAG, "Detecting 2");

		if (result == RotationDegreeEnum.NOT_DETECTED) {
			Matrix m = new Matrix();
			m.postRotate(90);
			Bitmap r = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), m, false);
			if (fdl.findFaces(r, faces) == 1) {
				result = getPosition(90);
			}
		}
		Log.d(TAG, "Detecting 3");

		if (result == RotationDegreeEnum.NOT_DETECTED) {
			Matrix m = new Matrix();
			m.postRotate(180);
			Bitmap r = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), m, false);
			if (fd.findFaces(r, faces) == 1) {
				result = getPosition(180);
			}
		}
		Log.d(TAG, "Detecting 4");

		if (result == RotationDegreeEnum.NOT_DETECTED) {
			Matrix m = new Matrix();
			m.postRotate(270);
			Bitmap r = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), m, false);
			if (fdl.findFaces(r, faces) == 1) {
				result = getPosition(270);
			}
		}

		// limit number of attempts
		attempt++;
		
		// Set only when some rotation yielded a face.
		if(result != RotationDegreeEnum.NOT_DETECTED)
			lastDetectedTime = System.currentTimeMillis();
		
		// A result is reported when a face was found, or on the third faceless frame, when
		// NOT_DETECTED is reported instead.
		if(result != RotationDegreeEnum.NOT_DETECTED || attempt > MAX_ATTEMPTS) {
			Log.d(TAG, "Detected: "+result);
			try {
				synchronized (cameraLock) {
					// Frames that began processing no later than the latest detect() call do not
					// report or close the camera. Later frames keep coming until one qualifies.
					if(time > timestamp) {
						if(listener != null)
							listener.onDetectionFinished(result);
						closeCamera();
					}
				}
			}
			catch(RuntimeException e) {
				Log.e(TAG, "Camera failed to close", e);
			}
		}
	}

	public long getLastDetectedFaceTime() {
		return lastDetectedTime;
	}
}
