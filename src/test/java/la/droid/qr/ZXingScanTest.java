/*
 * Checks camera scanning from frame to outcome: the main activity is started, a preview frame is
 * fed in, and the test looks at the result fragment, history, vibration, beep player, batch mode,
 * results returned to callers and the camera controls. start, feed, history, camera, main and scan
 * come from CameraTestBase; feed takes the text to scan, or null for a frame without a code.
 * Settings are written to the default shared preferences before start so the scanner sees them
 * when it opens.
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
 * Scanning with the camera: a preview frame holding a code goes through the app's own decoding
 * thread to the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ZXingScanTest extends CameraTestBase {

    @Test
    public void singleScanShowsResultAndRecordsIt() throws Exception {
        // A plain MAIN intent is a scan the user started, so the result shows LeerQr in
        // content_frame and the text goes to history.
        start(new Intent(Intent.ACTION_MAIN));
        feed("http://example.com/scanned");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LeerQr);
        assertTrue(history().contains("http://example.com/scanned"));
        // With vibration left at its default, a scan vibrates for 300 ms.
        assertEquals(300L, shadowOf(main.getSystemService(android.os.Vibrator.class)).getMilliseconds());
    }

    @Test
    public void noVibrationWhenTurnedOff() throws Exception {
        // pref_vibrate set to false must keep the scan from vibrating while still recording it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_vibrate", false).commit();
        start(new Intent(Intent.ACTION_MAIN));
        feed("quiet");
        assertTrue(history().contains("quiet"));
        assertFalse(shadowOf(main.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void beepChosenInSettingsIsTheScanBeep() throws Exception {
        Preferencias settings = Robolectric.buildActivity(Preferencias.class).setup().get();
        // The settings entry for the beep opens SelectBeep through the intent attached to it.
        Intent choose = settings.getPreferenceScreen().findPreference("pref_beep_sound").getIntent();
        assertEquals(SelectBeep.class.getName(), choose.getComponent().getClassName());
        SelectBeep select = Robolectric.buildActivity(SelectBeep.class, choose).setup().get();
        android.widget.ListView list = select.findViewById(android.R.id.list);
        // Choosing row 3 by its radio button stores 3 under la.droid.qr.BEEP_ITEM in the app's own
        // preferences file; 1 is only the default when reading.
        list.getAdapter().getView(3, null, list).findViewById(R.id.rad_selected).performClick();
        android.content.SharedPreferences prefs = select.getSharedPreferences(QrdLib.prefsName, 0);
        assertEquals(3, prefs.getInt("la.droid.qr.BEEP_ITEM", 1));
        android.media.AudioManager audio = select.getSystemService(android.media.AudioManager.class);
        // Notification volume is set to 5 and the shadow media player is told every source lasts
        // 150 ms, so the chosen beep can be prepared; createBeepPlayer must then return a player.
        audio.setStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION, 5, 0);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(150, 0));
        assertNotNull(ZXingScan.createBeepPlayer(select, prefs));
    }

    @Test
    public void frameWithoutCodeDecodesNothingAndScanningGoesOn() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        int before = history().size();
        // The cast picks the String overload of feed for null. A frame with no code must leave
        // ZXingScan in place and history unchanged, and the next frame must still be decoded.
        feed((String) null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ZXingScan);
        assertEquals(before, history().size());
        feed("second frame");
        assertTrue(history().contains("second frame"));
    }

    @Test
    public void batchScanRecordsAndKeepsScanning() throws Exception {
        // With batch mode on, each scan is recorded and a toast with text in its texto view is
        // shown, while ZXingScan stays in place instead of a result screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_batch_scan", true).commit();
        start(new Intent(Intent.ACTION_MAIN));
        int before = history().size();
        feed("first");
        android.widget.TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.texto);
        assertTrue(toast.getText().length() > 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ZXingScan);
        // Three seconds of main-looper time pass before the second frame so delayed work from the
        // first scan has run; the two scans must then add two history entries.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        feed("second");
        assertEquals(before + 2, history().size());
    }

    @Test
    public void externalScanIntentsGetTheResult() throws Exception {
        // Both the ZXing SCAN action and the app's own la.droid.qr.scan are answered as a scan
        // asked for by another app: RESULT_OK, the text in SCAN_RESULT, QR_CODE in
        // SCAN_RESULT_FORMAT and the activity finishing; both scans still go to history.
        for (String action : new String[] {"com.google.zxing.client.android.SCAN", "la.droid.qr.scan"}) {
            start(new Intent(action));
            feed("asked by " + action);
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(main).getResultCode());
            Intent result = shadowOf(main).getResultIntent();
            assertEquals("asked by " + action, result.getStringExtra("SCAN_RESULT"));
            assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
            assertTrue(main.isFinishing());
        }
        assertTrue(history().containsAll(java.util.Arrays.asList("asked by com.google.zxing.client.android.SCAN",
                "asked by la.droid.qr.scan")));
    }

    @Test
    public void flashSwitchAndZoomActOnTheCamera() throws Exception {
        // A front camera with id 1 is added and flash declared as a system feature so the switch
        // and light buttons have something to act on; zoom is turned on in settings.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_zoom_enabled", true).commit();
        start(new Intent(Intent.ACTION_MAIN));

        Camera.Parameters parameters = camera().getParameters();
        // The parameters are set on the camera the scanner already opened: off and torch as flash
        // modes and a maximum zoom of 10.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        camera().setParameters(parameters);

        // The light button must set torch mode, and volume up must raise the zoom by one step,
        // e.g. from 0 to 1.
        scan.getView().findViewById(R.id.img_luz).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        int zoom = camera().getParameters().getZoom();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(zoom + 1, camera().getParameters().getZoom());

        // The switch button reopens the camera; after a second of looper time the last opened id
        // is the front camera's 1.
        scan.getView().findViewById(R.id.img_switch).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void helpOverlayShowsAndHides() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's onboarding
        }
        // The help button must start OverlayHelp; built from that intent, the overlay stays open
        // until its help4Layout area is tapped, which finishes it.
        scan.getView().findViewById(R.id.img_helpme).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(OverlayHelp.class.getName(), help.getComponent().getClassName());
        OverlayHelp overlay = Robolectric.buildActivity(OverlayHelp.class, help).setup().get();
        assertTrue(!overlay.isFinishing());
        // Every visible line under the parent of textPress must have text; hidden lines may be
        // empty.
        android.view.ViewGroup lines = (android.view.ViewGroup) overlay.findViewById(R.id.textPress).getParent();
        for (int i = 0; i < lines.getChildCount(); i++) { // no empty line
            android.widget.TextView line = (android.widget.TextView) lines.getChildAt(i);
            assertTrue(line.getVisibility() != android.view.View.VISIBLE || line.getText().length() > 0);
        }
        overlay.findViewById(R.id.help4Layout).performClick();
        assertTrue(overlay.isFinishing());
    }
}
