package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The install referrer the store hands the app is reported, signed with the app's session. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void anInstallReferrerIsReportedWithTheSession() throws Exception {
        tracking.TrackingServer server = new tracking.TrackingServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tracking_server", server.url()).commit();
            // a referrer with a malformed escape is dropped; the receiver goes on to take the next
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source%3Dfriend%2"));
            // Runs the queued work so the malformed broadcast is handled before the valid one is
            // sent.
            ShadowLooper.idleMainLooper();
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source%3Dfriend%26utm_medium%3Dshare"));
            for (int i = 0; i < 60 && server.referrers().isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            String session = app.getSharedPreferences(QrdLib.prefsName, 0).getString(QrdLib.prefsName + ".sesion", null);
            // A count of exactly one shows the malformed referrer was dropped and not sent raw.
            assertEquals(1, server.referrers().size());
            String reported = server.referrers().get(0);
            // The percent-escapes are decoded (%3D to =, %26 to &) and new_session must equal the
            // stored session; only the prefix is checked because the md5 value is not recomputed
            // here.
            assertTrue(reported, reported.startsWith("utm_source=friend&utm_medium=share&new_session=" + session + "&md5="));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theReferralScreenGivesAShortLinkAndCountsItsInstalls() throws Exception {
        tracking.TrackingServer server = new tracking.TrackingServer();
        codesync.CodeServer codes = new codesync.CodeServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tracking_server", server.url())
                    .putString("pref_code_server", codes.url()).commit();
            // setup() takes the activity through create, start and resume, so its views exist
            // before the click.
            Referrer referrer = org.robolectric.Robolectric.buildActivity(Referrer.class).setup().get();
            referrer.findViewById(R.id.btn_getlink).performClick();
            android.widget.TextView link = referrer.findViewById(R.id.txt_yourlink);
            for (int i = 0; i < 60 && !link.getText().toString().contains(".qr.ai"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // Expects a short link on the .qr.ai host, made of word characters only.
            assertTrue(link.getText().toString(), link.getText().toString().matches("Your link: http://\\w+\\.qr\\.ai"));
            // This session becomes utm_content in the friend's referrer, so the install is counted
            // for this user.
            String session = app.getSharedPreferences(QrdLib.prefsName, 0).getString(QrdLib.prefsName + ".sesion", null);

            // a friend installs from the link: the store hands the link's referrer to the app there
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source%3Dqrdroid%26utm_medium%3Dreferral%26utm_content%3D" + session + "%26utm_campaign%3Dreferral"));
            for (int i = 0; i < 60 && server.referrers().isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // Asked only after the tracking server holds the referrer, so the count can include
            // it.
            referrer.findViewById(R.id.btn_update).performClick();
            android.widget.TextView installs = referrer.findViewById(R.id.txt_installs);
            for (int i = 0; i < 60 && !"1".equals(installs.getText().toString()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("1", installs.getText().toString());
            referrer.findViewById(R.id.btn_prize).performClick(); // ten installs earn it
            // With one install the prize is refused with this toast.
            assertEquals(referrer.getString(R.string.ref_prize_error), CreateTest.toast());
        } finally {
            server.stop();
            codes.stop();
        }
    }
}
