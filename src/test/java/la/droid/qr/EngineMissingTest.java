/*
 * Checks that forcing the "Q" scanner, when its native library cannot load, finishes the main
 * screen within one idled second. It also checks that "E" is stored as pref_scan_engine_forced and
 * that the restarted screen shows ZXingScan.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The iNigma scanner on a machine without its native library (a test run of its own). */
@RunWith(RobolectricTestRunner.class)
public class EngineMissingTest {

    @Test
    public void missingEngineLibraryEndsOnZxing() {
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("la.droid.qr.force_camera", "Q")).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.isFinishing());
        assertEquals("E", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_scan_engine_forced", null));
        // Reuses EngineChoiceTest's helpers to replay the restart intent and read the resulting
        // fragment.
        assertTrue(EngineChoiceTest.scanner(EngineChoiceTest.restartOf(main)) instanceof ZXingScan);
    }
}
