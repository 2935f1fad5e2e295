/*
 * Static helpers over android.hardware.Camera. Each of the parameter helpers reads the camera's
 * current parameters, changes one setting only when the device reports support for it, and writes
 * them back. SetOrientation instead sets the display orientation directly and reports failure
 * through its return value.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Camera calls of API level 8: preview orientation, zoom and flash.
 */
public class CCamera8 {

	/**
	 * Turns the preview to match the screen.
	 *
	 * @return true when it could not be done
	 */
	public static boolean SetOrientation(Context context, Camera camera) {
		// Without an Activity there is no display to ask, so the rotation is taken as 0.
		int rotation = context instanceof Activity
				? ((Activity) context).getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
		// The ROTATION_ constants run from 0 to 3, giving 0, 90, 180 or 270 degrees. An upright
		// screen gives (90 - 0 + 360) % 360 = 90, and one turned 90 degrees gives 0.
		int degrees = rotation * 90;
		try {
			camera.setDisplayOrientation((90 - degrees + 360) % 360);
			return false;
		} catch (RuntimeException e) {
			return true;
		}
	}

	public static int GetMaxZoom(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
	}

	/** Mode 0 is off, 1 the torch, anything else automatic. */
	public static void SetFlashMode(Camera camera, int flashMode) {
		String mode = flashMode == 0 ? Camera.Parameters.FLASH_MODE_OFF
				: flashMode == 1 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_AUTO;
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		// A null list, or one without the wanted mode, leaves the parameters unchanged.
		if (modes != null && modes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	public static void Zoom(Camera camera, int level) {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isZoomSupported()) {
			// Clamped into 0..max: with a maximum of 30, level 45 sets 30 and level -2 sets 0.
			parameters.setZoom(Math.max(0, Math.min(level, parameters.getMaxZoom())));
			camera.setParameters(parameters);
		}
	}
}
