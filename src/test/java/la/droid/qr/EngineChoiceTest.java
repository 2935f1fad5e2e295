/*
 * Checks which fragment QrDroidActivity places in content_frame. The choice comes from the default
 * preferences pref_scan_engine and pref_scan_engine_forced, the force_camera extra, the
 * force_scanner remote config value and a licence server's answer. scanner() builds the main
 * activity, idles it and returns that fragment. When a scanner gives up, restartOf() picks out the
 * restart intent so it can be passed back into scanner().
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.TimeUnit;

import inigma.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Which scanner the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class EngineChoiceTest {

    /**
     * The same default preferences the app writes, so assertions read what the activity stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Idles one second so pending work on the main looper, including the fragment transaction, has
     * run; it returns null if content_frame is empty, which fails any instanceof check.
     */
    static Fragment scanner(Intent intent) {
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void firstRunSwitchesOnceToZxing() {
        // With no stored preferences, ZXingScan is shown and "Z" and "M" are written. Choosing "Q"
        // afterwards in the advanced settings then gives ScanFragment, so that first switch does
        // not override a later choice.
        assertTrue(scanner(new Intent(Intent.ACTION_MAIN)) instanceof ZXingScan);
        assertEquals("Z", prefs.getString("pref_scan_engine", null));
        assertEquals("M", prefs.getString("pref_scan_engine_forced", null));

        Preferencias settings = PreferenciasTest.advancedSettings();
        ((android.preference.ListPreference) settings.findPreference("pref_scan_engine")).setValue("Q");
        assertTrue(scanner(new Intent(Intent.ACTION_MAIN)) instanceof ScanFragment);
    }

    @Test
    public void extraAndRemoteConfigDecide() {
        assertTrue(scanner(new Intent(Intent.ACTION_MAIN).putExtra("la.droid.qr.force_camera", "Z")) instanceof ZXingScan);
        // With "Q" chosen and the forced marker "M" stored, the remote value "Z" alone still
        // decides; finally resets it to empty so later tests do not inherit it.
        prefs.edit().putString("pref_scan_engine", "Q").putString("pref_scan_engine_forced", "M").commit();
        FirebaseRemoteConfig.getInstance().setValue("force_scanner", "Z");
        try {
            assertTrue(scanner(new Intent(Intent.ACTION_MAIN)) instanceof ZXingScan);
        } finally {
            FirebaseRemoteConfig.getInstance().setValue("force_scanner", "");
        }
    }

    @Test
    public void refusedLicenceEndsOnZxing() throws Exception {
        LicenseServer server = new LicenseServer();
        // The licence server's address is passed through a system property. The loop polls up to
        // 100 times, 50 ms apart, until the activity finishes. The first request path is checked,
        // the forced value is set to "L", and the restart opens ZXingScan.
        System.setProperty("inigma.license.server", server.url());
        try {
            QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class,
                    new Intent(Intent.ACTION_MAIN).putExtra("la.droid.qr.force_camera", "Q")).setup().get();
            for (int i = 0; i < 100 && !main.isFinishing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals("/license?version=405", server.requests().get(0));
            assertEquals("L", prefs.getString("pref_scan_engine_forced", null));
            assertTrue(scanner(restartOf(main)) instanceof ZXingScan);
        } finally {
            System.clearProperty("inigma.license.server");
            server.stop();
        }
    }

    /** The main screen that a scanner which gave up started again. */
    static Intent restartOf(QrDroidActivity main) {
        Intent restart = null;
        for (Intent started; (started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            restart = started.getComponent() != null
                    && QrDroidActivity.class.getName().equals(started.getComponent().getClassName()) ? started : restart;
        }
        return restart;
    }
}
