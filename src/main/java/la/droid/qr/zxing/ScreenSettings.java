/*
 * Shared static screen state read by CameraManager.configure; while screenResolution is null, the
 * camera keeps its default preview size.
 */
package la.droid.qr.zxing;

import android.graphics.Point;

/**
 * The screen as the scanner last saw it: its rotation in degrees and its size in pixels.
 */
public final class ScreenSettings {

    public static int rotation = 0;
    public static Point screenResolution;

    private ScreenSettings() {
    }
}
