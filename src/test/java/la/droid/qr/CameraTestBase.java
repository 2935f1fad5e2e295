/*
 * Base for camera tests. Before each test it registers a back camera and grants camera and storage
 * permissions. start() builds QrDroidActivity and gives its ZXingScan fragment a preview surface.
 * frame() draws a code into a light grey NV21 buffer sized from the camera's preview size. feed()
 * delivers such a frame through the shadow camera's preview callback, then keeps draining the main
 * looper so the decoding thread's answer reaches the screen. camera() reads the fragment's private
 * cameraManager, so it works only after start().
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import la.droid.qr.zxing.CameraManager;

/**
 * Starts the app with a camera whose preview frames the test draws: a frame holding a code goes
 * through the app's own decoding thread.
 */
public abstract class CameraTestBase {

    protected ActivityController<QrDroidActivity> controller;
    protected QrDroidActivity main;
    protected ZXingScan scan;

    @Before
    public void withCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera id 0 is registered as back facing, so the app finds a back camera.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(QrDroidActivity.class, intent);
        main = controller.setup().get();
        // Idling up to one second lets work posted during creation run before the fragment is
        // looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The scanner must be the fragment in content_frame; if another screen is shown there, the
        // cast fails.
        scan = (ZXingScan) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SurfaceView surface = scan.getView().findViewById(R.id.preview_view);
        // No real surface is created here, so the callback is called by hand with the preview
        // view's holder.
        scan.surfaceCreated(surface.getHolder());
        ShadowLooper.idleMainLooper();
    }

    protected Camera camera() throws Exception {
        Field field = ZXingScan.class.getDeclaredField("cameraManager");
        field.setAccessible(true);
        // Reflection reaches the field, because the camera is owned by the fragment's
        // CameraManager.
        return ((CameraManager) field.get(scan)).camera;
    }

    /** A preview frame in NV21 whose Y plane shows text as a QR code, or plain grey. */
    protected byte[] frame(String text) throws Exception {
        return frame(text, BarcodeFormat.QR_CODE);
    }

    protected byte[] frame(String text, BarcodeFormat format) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 holds a full Y plane followed by interleaved chroma at half size, width*height*3/2
        // bytes in all. For example, 640x480 gives 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 200, so a null text yields a plain light grey frame with no code.
        java.util.Arrays.fill(data, (byte) 200);
        if (text != null) {
            // The code covers three quarters of the shorter side and is centred. For 640x480 the
            // side is 360, with a left margin of (640-360)/2=140 and a top margin of
            // (480-360)/2=60.
            int side = Math.min(size.width, size.height) * 3 / 4;
            BitMatrix matrix = new com.google.zxing.MultiFormatWriter().encode(text, format, side, side);
            int left = (size.width - side) / 2, top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Only the Y plane, the first width*height bytes, is written: 0 for set
                    // modules and 255 for the rest.
                    data[(top + y) * size.width + left + x] = (byte) (matrix.get(x, y) ? 0 : 255);
                }
            }
        }
        return data;
    }

    /** The contents of the history, newest first (its database outlives each test's app). */
    protected java.util.List<String> history() {
        java.util.List<String> contents = new java.util.ArrayList<>();
        for (la.droid.qr.menu.HistoryItem item : QrdLib.getHistory(main, null, false, false)) {
            // Only each item's content is collected, so assertions compare plain strings.
            contents.add(item.content);
        }
        return contents;
    }

    /** Feeds a frame and waits for the decoding thread's answer. */
    protected void feed(String text) throws Exception {
        feed(frame(text));
    }

    protected void feed(byte[] frame) throws Exception {
        shadowOf(camera()).invokePreviewCallback(frame);
        // Always waits the full 50 rounds of 50 ms, about 2.5 s, draining the main looper each
        // time, even when the answer came sooner.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
