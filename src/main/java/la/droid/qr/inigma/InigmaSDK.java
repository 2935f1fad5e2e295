/*
 * Wraps a barcode-decoding engine and a camera preview into one scan session. start2 checks
 * session state, permissions and license, maps option bits for the engine, starts it, adds a
 * preview view to the caller's layout, opens the camera on the UI thread and starts a timeout
 * timer. Camera status 4 makes decodeFrame hand the last frame to the engine, whose
 * OnDecodingResults either asks for another frame or stops the session and delivers the decoded
 * symbol. Every failure goes through reportError, which stops the session and notifies the
 * observer on a new thread. The running and pending flags are guarded by a static lock.
 */
package la.droid.qr.inigma;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvavik.products.inigma_sdk_pro.sdk_pro.CFile;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.CHttp;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.PreviewView;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.SDK;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.engine.CEngine;

import la.droid.qr.comun.Util;

/**
 * One instance receives HTTP, preview-surface, engine, camera and timeout callbacks, so every
 * event path ends in this class's state and lock.
 */
public class InigmaSDK implements
		CHttp.Observer, PreviewView.Observer, CEngine.Observer,
		CameraPreviewHandler.CameraListener, CountdownTimer.TimeoutListener {

	public static enum DecodeParameters {
		TWO_OF_5_CHECKSUM_DIGIT, 
		TWO_OF_5_MIN_CODELENGTH, 
		TWO_OF_5_MAX_CODELENGTH
	}

	/**
	 * Stored license bytes: loaded in the constructor, saved after the engine accepts a downloaded
	 * license, and saved as null by revokeLicense.
	 */
	final String licenseFileName = "licensekey.dat";

	Activity activity = null;
	RelativeLayout container = null;

	public PreviewView preview = null;
	/**
	 * HttpResults ignores a response unless this is true, and start2 refuses to start while it is
	 * set.
	 */
	boolean pending = false;
	/**
	 * Default tick of 45 ms, replaced by the caller's value in startEngine before the timer
	 * starts.
	 */
	int intervalMs = 45;
	CHttp http = null;
	/** The camera is opening or working; the scan waits for it. */
	volatile boolean cameraBusy = false;
	CEngine engine = null;
	boolean running = false;
	CameraPreviewHandler camera = null;

	/**
	 * Static, so every instance of this class serializes on the same monitor.
	 */
	public static Object lock = new Object();
	private SDK.Observer observer;
	private SDK sdk;

	/**
	 * Shared by all instances; stop() on any instance stops it.
	 */
	static CountdownTimer scheduler = new CountdownTimer();

	/**
	 * The engine gets any stored license before start2 can check it.
	 */
	public InigmaSDK(Activity activity, SDK.Observer observer) {
		this.activity = activity;
		this.observer = observer;
		engine = new CEngine(activity, this);
		byte[] license = loadLicense();
		engine.SetLicense(license);
		sdk = new SDK(activity, observer);
	}

	/**
	 * stop() runs first because hidePreview posts through activity, which is cleared just after.
	 */
	public void release() {
		stop();
		activity = null;
		observer = null;
		
		if (engine != null) {
			engine.Destroy();
			engine = null;
		}
	}

	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	/**
	 * Returns the preview container on success and null on refusal, with codes -6 (already running
	 * or a license request pending), -4 (missing permissions), -3 (CheckLicense returned 0) or -5
	 * (any exception). A check result of 1 starts a license request but still proceeds.
	 */
	public ViewGroup start2(Rect previewRect, int paramMaskBase,
			int flashSetting, int intervalMs, boolean fullscreenPreview,
			RelativeLayout container) {

		synchronized (lock) {

			try {
				if (running || pending) {
					// Already running
					reportError(-6);
					return null;
				}

				// Validate Permissions
				if (!hasPermissions()) {
					reportError(-4);
					return null;
				}

				// Validate Licensing
				switch (engine.CheckLicense()) {
				case 0:
					// Try to acquire a license
					acquireLicense();
					reportError(-3);
					return null;

				case 1:
					acquireLicense();
				}
				startEngine(previewRect, paramMaskBase, flashSetting,
						intervalMs, fullscreenPreview, container);
				
				return this.container;

			} catch (Throwable e) {
				// Exception
				reportError(-5);
			}
			return null;
		}
	}

	boolean hasPermissions() {
		boolean hasInternetPermission = activity
				.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
		boolean hasCameraPermission = activity
				.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		// Both INTERNET and CAMERA must be granted.
		return hasInternetPermission && hasCameraPermission;
	}

	void startEngine(Rect previewRect, int paramMaskBase, int flashSetting,
			int intervalMs, boolean fullscreenPreview, RelativeLayout container) {

		boolean success;
		log("SDK.Start");

		// Map user-specified values to the engine's bit constants
		int paramMask = 0;
		if ((paramMaskBase & 0x01) != 0) {
			paramMask |= 0x04;
		}
		if ((paramMaskBase & 0x02) != 0) {
			paramMask |= 0x08;
		}
		if ((paramMaskBase & 0x04) != 0) {
			paramMask |= 0x10;
		}
		if ((paramMaskBase & 0x08) != 0) {
			paramMask |= 0x01;
		}
		if ((paramMaskBase & 0x10) != 0) {
			paramMask |= 0x02;
		}
		if ((paramMaskBase & 0x20) != 0) {
			paramMask |= 0x20;
		}
		if ((paramMaskBase & 0x40) != 0) {
			paramMask |= 0x40;
		}
		if ((paramMaskBase & 0x80) != 0) {
			paramMask |= 0x80;
		}
		if ((paramMaskBase & 0x100) != 0) {
			paramMask |= 0x100;
		}
		if ((paramMaskBase & 0x200) != 0) {
			paramMask |= 0x200;
		}
		if ((paramMaskBase & 0x400) != 0) {
			paramMask |= 0x400;
		}
		if ((paramMaskBase & 0x1000) != 0) {
			paramMask |= 0x8000;
		}

		success = engine.Start(paramMask);
		log("Engine Started");

		// setupPreview must run before showPreview, which uses the preview and camera it creates;
		// running is set only after the timer is scheduled.
		if (success) {
			this.intervalMs = intervalMs; // Save it for later
			setupPreview(previewRect, container);
			showPreview(flashSetting, fullscreenPreview);
			scheduler.start3(this.intervalMs, this);
			running = true;
		} else {
			// Engine failed to start
			reportError(-3);
		}
	}

	/**
	 * Exceptions are swallowed so stop can be called repeatedly, as reportError does. The GC
	 * request runs outside the lock.
	 */
	public void stop() {

		try {
			synchronized (lock) {
				running = false;
				scheduler.stop();
				hidePreview();

				if (http != null) {
					http.Stop();
					http = null;
				}

				engine.Stop();
				pending = false;
			}
		} catch (Throwable e) {
		}

		// Request a garbage collection after stopping
		System.gc();

	}

	/**
	 * Requires a camera, which exists only after a successful start.
	 */
	public void setTorch(boolean state) {
		camera.setFlashSetting(state ? 1 : 0);
		camera.configureParameters();
	}

	/**
	 * Reports -6 when idle, yet still refocuses if a camera object remains.
	 */
	public void resume() {
		
		synchronized (lock) {
			if (!running) {
				reportError(-6);
			}
	
			if (camera != null) {
				camera.performAutoFocus();
			}
		}
	}

	public int getCameraState() {
		synchronized (lock) {
			// Returns the camera's maximum zoom, or 0 before any camera exists.
			return camera != null ? camera.getMaxZoom() : 0;
		}
	}

	public void setCameraParam(int param) {
		synchronized (lock) {
			if (!running) {
				reportError(-6);
			}

			if (camera != null) {
				camera.setZoom(param);
			}
		}
	}

	public void acquireLicense() {
		sdk.AcquireLicense();
	}

	public void revokeLicense() {
		synchronized (lock) {
			engine.RevokeLicense();
			saveLicense(null);
		}
	}

	public boolean isLicensed() {
		synchronized (lock) {
			// CheckLicense 2 means licensed, 1 means activated; start2 treats 0 as unlicensed.
			return engine.CheckLicense() == 2;
		}
	}

	public boolean isActivated() {
		synchronized (lock) {
			return engine.CheckLicense() == 1;
		}
	}

	/**
	 * View and camera calls are posted to the UI thread. The flash setting is applied before
	 * startCamera so the camera opens with it.
	 */
	void showPreview(final int flashSetting, final boolean fullscreenPreview) {

		Runnable setCamera = new Runnable() {

			@Override
			public void run() {
				try {
					if (preview != null) {
						preview.setVisibility(View.VISIBLE);
						if (camera != null) {
							camera.setFlashSetting(flashSetting);
							log("StartPreview.run");
							camera.startCamera(fullscreenPreview);
						}
					}
				} catch (Throwable e) {
				}
			}
		};
		activity.runOnUiThread(setCamera);
	}

	void hidePreview() {

		// Stops the camera before hiding its view; exceptions are swallowed so a half-built
		// session can still be torn down.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {
					if (camera != null) {
						camera.stop();
					}

					if (preview != null) {
						preview.setVisibility(View.GONE);
					}
				} catch (Throwable e) {
				}
			}
		};

		activity.runOnUiThread(r);
	}

	void setupPreview(Rect previewRect, RelativeLayout container) {
		this.container = container;
		preview = new PreviewView(activity, this);
		// Index 0 puts the preview behind the container's existing children.
		this.container.addView(preview, 0);
		log("layout.addView done");
		camera = new CameraPreviewHandler(activity, this);
		
		log("CCamera created");
		camera.setPreviewRect(previewRect);
		log("m_pCamera.SetPreviewRect done");
	}

	@Override
	public void OnDecodingResults(final int paramEngineType, final int result,
			final byte[] data) {

		// A nonzero symbol type with data ends the scan; anything else asks the camera for the
		// next frame, which feeds decodeFrame again and forms the decode loop.
		if (paramEngineType != 0 && data != null) {
			stop();

			Thread thread = new Thread() {

				public void run() {
					try {

						// Map the engine's symbol type to the SDK's barcode type
						int bt;
						// Remaps engine types to SDK types: 1→4, 2→5, 3→1, 4→2, 5→3, 6–11
						// unchanged, others 0. For example, engine type 3 reaches the observer as
						// 1.
						switch (paramEngineType) {
						case 1:
							bt = 4;
							break;
						case 2:
							bt = 5;
							break;
						case 3:
							bt = 1;
							break;
						case 4:
							bt = 2;
							break;
						case 5:
							bt = 3;
							break;
						case 6:
							bt = 6;
							break;
						case 7:
							bt = 7;
							break;
						case 8:
							bt = 8;
							break;
						case 9:
							bt = 9;
							break;
						case 10:
							bt = 10;
							break;
						case 11:
							bt = 11;
							break;

						default:
							bt = 0;
							break;
						}

						int bsm;
						// Results 1 and 2 pass through; any other value becomes 0.
						switch (result) {
						case 1:
							bsm = 1;
							break;
						case 2:
							bsm = 2;
							break;
						default:
							bsm = 0;
							break;
						}

						observer.OnDecode(bt, bsm, data);

					} catch (Throwable e) {
					}
				}
			};
			thread.start();
		} else {
			if (camera != null) {
				camera.requestPreviewFrame();
			}
		}
	}

	@Override
	public void onTimeout() {

		// The timeout ends the session with -2 only while it is running.
		synchronized (lock) {
			if (running) {
				reportError(-2);
			}
		}
	}

	@Override
	public void HttpResults(byte[] aData) {
		log("HttpResults");
		try {

			synchronized (lock) {

				// Drops responses that arrive after stop() or with no request pending.
				if (!pending) {
					return;
				}

				if (http != null) {
					http.Stop();
					http = null;
				}

				pending = false;

				// Only a license the engine accepts is saved. The outcome is reported (0 or -3)
				// only when idle, because reportError would also stop a running scan.
				if (!engine.SetLicense(aData)) {
					if (!running) {
						reportError(-3);
					}
				} else {
					saveLicense(aData);
					if (!running) {
						reportError(0);
					}
				}
			}
		} catch (Throwable e) {
			if (!isRunning()) {
				reportError(-5);
			}
		}
	}

	/**
	 * Stops the session before notifying. Code 0 also travels this way, to report a license
	 * accepted while idle.
	 */
	void reportError(final int code) {

		stop();

		Thread thread = new Thread() {

			public void run() {
				try {
					// observer is read when the thread runs; if release has already cleared it,
					// the exception is swallowed.
					observer.OnError(code);
				} catch (Throwable e) {
				}
			}
		};
		thread.start();
	}

	byte[] loadLicense() {

		return CFile.Load(activity, licenseFileName);
	}

	void saveLicense(byte[] aData) {
		CFile.Save(activity, licenseFileName, aData);
	}

	@Override
	public void OnSurfaceChanged(SurfaceHolder holder, int format, int width) {
		if (camera != null) {
			// The callback supplies only the width, so the height comes from the holder's surface
			// frame.
			camera.surfaceChanged(holder, format, width, holder.getSurfaceFrame().height());
		}
	}

	@Override
	public void OnSurfaceDestroyed() {
		if (camera != null) {
			camera.release();
		}
	}

	@Override
	public void setCameraBusy(boolean isBusy) {
		// Volatile because the camera handler may set it from another thread.
		cameraBusy = isBusy;
	}

	/**
	 * Unlike showPreview this is not posted, so it must be called on the UI thread.
	 */
	public void setPreviewVisible(boolean visible) {
		if (preview != null) {
			preview.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setPreviewArea(final Rect previewRect) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					if (preview != null) {

						log("preview.layout rect=" + previewRect.toString());
						// Places the view directly at the given rectangle instead of going through
						// layout parameters.
						preview.layout(previewRect.left, previewRect.top,
								previewRect.right, previewRect.bottom);
					}
				} catch (Throwable e) {
				}
			};
		};
		activity.runOnUiThread(runnable);
	}

	@Override
	public boolean isPreviewReady() {

		// isShown is false unless the view and all its ancestors are visible and attached.
		return this.preview != null && preview.isShown();
	}

	@Override
	public void onStatusChanged(int state) {
		log("OnCameraEvent " + state);
		// Statuses 2 and 3 end the scan with -1, 4 means a frame is ready, and others are only
		// logged.
		switch (state) {
		case 2:
			reportError(-1);
			break;
		case 4:
			decodeFrame();
			break;
		case 3:
			reportError(-1);
			break;
		}
	}

	void decodeFrame() {
		synchronized (lock) {
			if (camera != null && engine != null) {
				byte[] data = camera.getLastFrame();
				int width = camera.getPreviewWidth();
				int height = camera.getPreviewHeight();
				log("m_pEngine.DecodeSymbol...");
				// A false return means the frame could not be submitted, so the camera is stopped
				// and -5 ends the session; decode results arrive later through OnDecodingResults.
				if (!engine.DecodeSymbol(data, width, height)) {
					if (camera != null) {
						camera.stop();
					}
					reportError(-5);
				}
				log("after m_pEngine.DecodeSymbol  size=" + width + "x" + height);
			}
		}
	}
	
	public static void log(String message) {
		// Every message carries the "(Inigma)" tag.
		Util.log("(Inigma)", message, true);
	}
}
