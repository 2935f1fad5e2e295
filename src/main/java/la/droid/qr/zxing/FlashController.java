/*
 * Sets the camera's flash mode through its parameters, and only to a mode the camera lists as
 * supported; a null camera, a missing mode or a failing camera call leaves everything unchanged.
 */
package la.droid.qr.zxing;

import android.hardware.Camera;

import java.util.List;

/**
 * Turns the camera's torch on and off, where the camera has one.
 */
public final class FlashController {

    private FlashController() {
    }

    public static void turnOn(Camera camera) {
        setMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static void turnOff(Camera camera) {
        setMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    private static void setMode(Camera camera, String mode) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // Cameras without a flash report no list or a list without the mode, and then nothing
            // is changed.
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            // a released camera: nothing to turn
        }
    }
}
