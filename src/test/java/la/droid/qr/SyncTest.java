package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import la.droid.qr.comun.SyncUtil;
import la.droid.qr.menu.HistoryItem;
import la.droid.qr.qrsync.QRsyncService;

/** Sync of history with the code's server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class, instrumentedPackages = "com.google.android.gms.auth")
public class SyncTest {

    /** Runs the sync service the app started last, until what it sent has been answered. */
    private static void runSync(Application app) throws Exception {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!QRsyncService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(QRsyncService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean unsynced(Application app, String data) {
        for (HistoryItem item : QrdLib.getUnsyncedHistory(app)) {
            if (data.equals(item.data)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aScanIsSentOnceTheDeviceIsRegistered() throws Exception {
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Android starts the app's providers before the app; Robolectric leaves them to the test
            Robolectric.buildContentProvider(com.google.firebase.provider.FirebaseInitProvider.class).create();
            // Sync turned on and a Google account signed in, as the settings leave them
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_code_server", server.url())
                    .putString("pref_message_server", server.url()).putBoolean("pref_qrd_sync_enable", true).commit();
            app.getSharedPreferences(QrdLib.prefsName, 0).edit().putString("la.droid.qr.google_sign_in", "ann@example.com").commit();
            java.lang.reflect.Field cached = QRsyncService.class.getDeclaredField("qrsyncUtil");
            cached.setAccessible(true);
            cached.set(null, null);

            Historial history = Robolectric.buildActivity(Historial.class).setup().get();
            String scan = "http://example.com/sync/" + System.nanoTime();
            QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);
            QRsyncService.sendFiles(app, SyncUtil.Files.HISTORY, true);
            runSync(app); // registers the device with the message host and the sync server
            assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getInt("la.droid.qr.push_id", 0) > 0);

            QRsyncService.sendFiles(app, SyncUtil.Files.HISTORY, true);
            runSync(app);
            assertTrue(!unsynced(app, scan));
            boolean sent = false;
            for (java.util.Map<String, String> row : server.history().values()) {
                sent |= row.get("content").contains("example.com/sync");
            }
            assertTrue(server.history().toString(), sent);
        } finally {
            server.stop();
        }
    }
}
