/*
 * Owns the single Camera used for scanning. openDriver picks a camera by facing and opens it only
 * if none is open, then attaches the preview surface. configure then sets orientation, preview
 * size and focus, and the preview starts. Frames and focus results reach the decoding side one
 * request at a time, as Handler messages carrying the stored preview size. The synchronized
 * methods share camera, previewing, previewSize and framingRect. configure reads ScreenSettings
 * and buildLuminanceSource reads CameraSettings, so those statics should be filled in before the
 * camera is opened.
 */
package la.droid.qr.zxing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera (the back one, or the other one when asked), shows its preview, and hands
 * preview frames and focus events to the decoding handler.
 */
public final class CameraManager {

    private final Context context;
    private final boolean autoOrientation;
    /**
     * Null whenever no camera is open; because the field is public, other code such as a torch
     * switch can reach the open camera.
     */
    public Camera camera;
    private boolean frontFacing;
    private boolean previewing;
    private int displayOrientation;
    private Point previewSize;
    private Rect framingRect;

    public CameraManager(Context context, boolean autoOrientation) {
        this.context = context;
        this.autoOrientation = autoOrientation;
    }

    /**
     * Rotation of the screen in degrees (0, 90, 180, 270).
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Point getScreenResolution(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Opens the camera and starts its preview on the holder.
     *
     * @return whether the device has another camera to switch to
     */
    public synchronized boolean openDriver(SurfaceHolder holder, boolean secondary) throws IOException {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new IOException("No camera");
        }
        // If no camera has the wanted facing, id stays 0, so asking for the front camera on a
        // device with only a back camera opens camera 0.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (front == secondary) {
                id = i;
                break;
            }
        }
        Camera.getCameraInfo(id, info);
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // An already open camera is reused, so closeDriver has to run before the other camera can
        // be opened.
        if (camera == null) {
            camera = Camera.open(id);
            if (camera == null) {
                throw new IOException("Camera " + id + " can't be opened");
            }
        }
        camera.setPreviewDisplay(holder);
        configure(info);
        startPreview();
        // True when the device has more than one camera, whichever one was opened.
        return count > 1;
    }

    private void configure(Camera.CameraInfo info) {
        // With autoOrientation off, the screen is treated as unrotated.
        int screenRotation = autoOrientation ? ScreenSettings.rotation : 0;
        if (frontFacing) {
            // The front camera's image is mirrored, so its rotation is reversed: orientation 270
            // with the screen at 90 gives (360 - 360 % 360) % 360 = 0. For the back camera,
            // orientation 90 gives 90 on an unrotated screen and 0 at 90.
            displayOrientation = (360 - (info.orientation + screenRotation) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - screenRotation + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        Point screen = ScreenSettings.screenResolution;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty() && screen != null) {
            // Picks the supported size whose pixel count is closest to the screen's; on a tie the
            // earlier size wins, and long arithmetic keeps the products from overflowing.
            Camera.Size best = sizes.get(0);
            long target = (long) screen.x * screen.y;
            for (Camera.Size size : sizes) {
                if (Math.abs((long) size.width * size.height - target) < Math.abs((long) best.width * best.height - target)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // Reads the size back from the camera instead of trusting the request, because the frame
        // bytes will have the size the camera actually applied.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new Point(size.width, size.height);
        // Dropped so that getFramingRect recomputes from the new preview size.
        framingRect = null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Removes any pending frame request before the preview stops.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Hands the next preview frame to the handler as message what, with the frame's width and
     * height as arguments and its bytes as object.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // A one-shot callback delivers just one frame, so every further frame needs a new
            // call; the decode loop makes that call after each failed frame.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    if (handler != null && previewSize != null) {
                        // The frame's dimensions come from previewSize as it stands when the frame
                        // arrives, and data is the buffer handed over by the camera.
                        handler.obtainMessage(what, previewSize.x, previewSize.y, data).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * Focuses once and tells the handler (message what, with whether it focused) when done.
     */
    public synchronized void requestAutoFocus(final Handler handler, final int what) {
        if (camera != null && previewing) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera focusCamera) {
                        if (handler != null) {
                            // Posted 1.5 s late; the handler asks for focus again on receipt, so
                            // focusing repeats at roughly that pace while scanning.
                            handler.sendMessageDelayed(handler.obtainMessage(what, success), 1500L);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // a camera without focus
            }
        }
    }

    public int getMaxZoom() {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        // 0 both with no camera and when zoom is not supported.
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public void setZoom(int zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // Clamped to the camera's range, e.g. 50 with a maximum of 30 sets 30, and -5 sets 0.
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    /**
     * The part of the preview, in frame coordinates, where codes are looked for: a centred square
     * of three quarters of the shorter side.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null && previewSize != null) {
            // For a 1280x720 preview: side = 540, left = 370, top = 90, giving (370, 90, 910,
            // 630); the result is cached until configure or closeDriver clears it.
            int side = Math.min(previewSize.x, previewSize.y) * 3 / 4;
            int left = (previewSize.x - side) / 2;
            int top = (previewSize.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The luminance of a preview frame (NV21: its first width*height bytes are the Y plane),
     * mirrored when the mirror mode asks for it.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Mode 1 always mirrors; mode 2 mirrors only when the open camera faces the front; any
        // other value leaves the frame as it is.
        boolean mirror = CameraSettings.mirrorMode == 1 || (CameraSettings.mirrorMode == 2 && frontFacing);
        if (mirror) {
            // The whole buffer is copied and only the Y plane is flipped below, so the chroma
            // bytes after it are left unflipped.
            byte[] flipped = new byte[data.length];
            System.arraycopy(data, 0, flipped, 0, data.length);
            for (int y = 0; y < height; y++) {
                int row = y * width;
                for (int x = 0; x < width; x++) {
                    // Reverses each row, e.g. with width 4 the pixel at x=0 takes the value from
                    // x=3.
                    flipped[row + x] = data[row + width - 1 - x];
                }
            }
            data = flipped;
        }
        // Covers the whole frame rather than the framing rectangle, with no further horizontal
        // flip.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
