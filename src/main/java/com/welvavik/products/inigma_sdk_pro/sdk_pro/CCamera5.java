/*
 * Static wrapper that passes autofocus cancelling straight to the given camera.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.hardware.Camera;

/**
 * Camera calls of API level 5.
 */
public class CCamera5 {

	public static void CancelAutoFocus(Camera camera) {
		camera.cancelAutoFocus();
	}
}
