/*
 * Checks that donation status is not granted on a plain test device. QrdLib.isDonator is a static
 * flag, so tests set or read it directly, and the preferences under QrdLib.prefsName record what
 * the licence check saw. The remove-ads flow runs against a local tracking server, and
 * awaitCaptcha and awaitToast poll for work the screens finish off the main thread.
 */
package la.droid.qr;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The donation licence: the donate app is not on this device, and an answer that doesn't check out licenses nothing. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTheDonateAppTheUserIsNoDonator() {
        // Set to true first, so the assertion shows the check actively cleared it.
        QrdLib.isDonator = true;
        Robolectric.buildActivity(InboxAuthors.class).setup(); // a screen on the app's base runs the check
        assertTrue(!QrdLib.isDonator);
    }

    @Test
    public void aLicenceAnswerThatDoesNotCheckOutLicensesNothing() {
        // The response extra is not a valid signed answer, so the receiver must reject it while
        // still recording that a broadcast arrived.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, LicenseBroadcastReceiver.class))
                .putExtra("response", "bm90IGEgbGljZW5jZQ=="));
        ShadowLooper.idleMainLooper();
        assertTrue(!QrdLib.isDonator);
        assertTrue(!app.getSharedPreferences(QrdLib.prefsName, 0).contains(QrdLib.donatorLastOkResponseKey));
        // The broadcast-received flag is set even though the answer failed, and no last good
        // response is stored.
        assertTrue(app.getSharedPreferences(QrdLib.prefsName, 0).getBoolean(QrdLib.donatorBroadcastReceivedKey, false));
    }

    @Test
    public void aRemoveAdsCodeIsRefusedByItsServer() throws Exception {
        tracking.TrackingServer server = new tracking.TrackingServer();
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tracking_server", server.url()).commit();
            Ayuda help = Robolectric.buildActivity(Ayuda.class, new Intent().putExtra(Ayuda.PARAM_AUTOMATICO, false)).setup().get();
            help.findViewById(R.id.rel_ads).performClick(); // offered to a non-donator
            RemoverAds removeAds = Robolectric.buildActivity(RemoverAds.class, org.robolectric.Shadows.shadowOf(help).getNextStartedActivity())
                    .setup().get();
            // Waits for the first captcha; a wrong captcha answer of 0 must then be refused with
            // the captcha message before the code is even checked.
            String session = awaitCaptcha(server);
            ((android.widget.EditText) removeAds.findViewById(R.id.codigo_ads)).setText("123456789012");
            ((android.widget.EditText) removeAds.findViewById(R.id.codigo_imagen)).setText("0");
            removeAds.findViewById(R.id.btn_ads).performClick();
            awaitToast(removeAds.getString(R.string.remover_msj_clave));
            // A refused attempt loads a new captcha, so the session is read again and that
            // captcha's right answer is typed.
            session = awaitCaptcha(server);
            ((android.widget.EditText) removeAds.findViewById(R.id.codigo_imagen)).setText(server.captcha(session));
            removeAds.findViewById(R.id.btn_ads).performClick();
            // With the captcha right, the server refuses the code itself, and nothing is marked as
            // registered.
            awaitToast(removeAds.getString(R.string.remover_msj_codigo));
            assertTrue(!QrdLib.isDonator && !app.getSharedPreferences(QrdLib.prefsName, 0).getBoolean(QrdLib.registeredCodeKey, false));
        } finally {
            server.stop();
        }
    }

    /** The session whose captcha the screen shows, once it has loaded. */
    private String awaitCaptcha(tracking.TrackingServer server) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds, idling the main looper so loaded
        // results reach the screen; the session is read from the prefs name plus .sesion.
        for (int i = 0; i < 100; i++) {
            String session = app.getSharedPreferences(QrdLib.prefsName, 0).getString(QrdLib.prefsName + ".sesion", null);
            if (session != null && server.captcha(session) != null) {
                return session;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no captcha");
    }

    private void awaitToast(String text) throws InterruptedException {
        // The same five-second bound as MyProfileTest.await, with a final assertion that fails the
        // test on timeout.
        for (int i = 0; i < 100 && !MyProfileTest.toastIs(text); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(MyProfileTest.toastIs(text));
    }
}
