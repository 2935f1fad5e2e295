/*
 * Holds process-wide static scanner options; by default only the front camera's frames are
 * mirrored and auto-orientation is off.
 */
package la.droid.qr.zxing;

/**
 * Camera options the scanner sets from its preferences: mirrorMode 0 never mirrors the preview
 * frames, 1 always does, 2 mirrors the front camera only; autoOrientation follows the device's
 * rotation.
 */
public final class CameraSettings {

    public static int mirrorMode = 2;
    public static boolean autoOrientation = false;

    private CameraSettings() {
    }
}
