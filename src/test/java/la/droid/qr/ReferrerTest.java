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
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                    .putExtra("referrer", "utm_source%3Dfriend%26utm_medium%3Dshare"));
            for (int i = 0; i < 60 && server.referrers().isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            String session = app.getSharedPreferences(QrdLib.prefsName, 0).getString(QrdLib.prefsName + ".sesion", null);
            assertEquals(1, server.referrers().size());
            String reported = server.referrers().get(0);
            assertTrue(reported, reported.startsWith("utm_source=friend&utm_medium=share&new_session=" + session + "&md5="));
        } finally {
            server.stop();
        }
    }
}
