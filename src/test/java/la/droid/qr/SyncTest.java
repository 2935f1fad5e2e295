/*
 * Tests sending and receiving of history, xqr codes, short URLs and settings against a local
 * codesync.CodeServer whose address is written into the preferences. Setup turns sync on, stores a
 * signed-in account and runs a first sync that registers the device. Each test then starts a sync
 * through QRsyncService.sendFiles or syncFiles, or through the main activity or a push message.
 * runSync then drives the started service and gives its replies time to arrive. Results are read
 * back from the server's maps or from the local history and databases.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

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
            // Other services the app started are skipped. The loop assumes a QRsyncService intent
            // was started, since it dereferences each intent found.
            started = shadowOf(app).getNextStartedService();
        } while (!QRsyncService.class.getName().equals(started.getComponent().getClassName()));
        // Flags 0 and start id 1 are passed to the service as for an ordinary start.
        Robolectric.buildService(QRsyncService.class, started).create().startCommand(0, 1);
        // Sixty rounds of 100 ms give about six seconds: sleeping leaves time for work outside the
        // test thread, and idling runs whatever that work posts to the main looper.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns true when some history item still listed as unsynced holds exactly this data.
     */
    private static boolean unsynced(Application app, String data) {
        for (HistoryItem item : QrdLib.getUnsyncedHistory(app)) {
            if (data.equals(item.data)) {
                return true;
            }
        }
        return false;
    }

    private codesync.CodeServer server;
    private Application app;

    /** Sync turned on and a Google account signed in, as the settings leave them. */
    @org.junit.Before
    public void syncOn() throws Exception {
        // A fresh server for every test, stopped again in serverOff.
        server = new codesync.CodeServer();
        app = RuntimeEnvironment.getApplication();
        // Android starts the app's providers before the app; Robolectric leaves them to the test
        Robolectric.buildContentProvider(com.google.firebase.provider.FirebaseInitProvider.class).create();
        // The code and message servers both point at the same local server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_code_server", server.url())
                .putString("pref_message_server", server.url()).putBoolean("pref_qrd_sync_enable", true).commit();
        // The sign-in is kept in QrdLib's own preferences, not in the default ones.
        app.getSharedPreferences(QrdLib.prefsName, 0).edit().putString("la.droid.qr.google_sign_in", "ann@example.com").commit();
        // The static qrsyncUtil is cleared so that no test reuses a value left by an earlier test
        // in the same JVM.
        java.lang.reflect.Field cached = QRsyncService.class.getDeclaredField("qrsyncUtil");
        cached.setAccessible(true);
        cached.set(null, null);
        // The first sync registers the device with the message host and the sync server
        QRsyncService.sendFiles(app, SyncUtil.Files.HISTORY, true);
        runSync(app);
        // The push id defaults to 0, so a positive value shows that registration succeeded.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getInt("la.droid.qr.push_id", 0) > 0);
    }

    @org.junit.After
    public void serverOff() {
        server.stop();
    }

    @Test
    public void syncTurnedOnInTheSettingsSendsTheScansAtTheNextStart() throws Exception {
        // Setup is undone here so that the scan is recorded while sync is off and no account is
        // signed in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_qrd_sync_enable", false).commit();
        app.getSharedPreferences(QrdLib.prefsName, 0).edit().remove("la.droid.qr.google_sign_in").commit();
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        String scan = "http://example.com/before/" + System.nanoTime();
        QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);

        Preferencias settings = Robolectric.buildActivity(Preferencias.class).setup().get();
        android.preference.CheckBoxPreference enable = (android.preference.CheckBoxPreference) settings.findPreference("pref_qrd_sync_enable");
        // The listener is called as a user's tick would call it; it opens the account picker.
        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent; // the account picker
        // The picker's answer carries the account under the authAccount extra.
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        CreateTest.settle();
        assertTrue(enable.isChecked());
        // Only the main activity's start sends the earlier scan; no explicit send is made.
        Robolectric.buildActivity(QrDroidActivity.class).setup();
        runSync(app);
        assertTrue(!unsynced(app, scan));
    }

    @Test
    public void aScanIsSentAndItsDeleteToo() throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        String scan = "http://example.com/sync/" + System.nanoTime();
        QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);
        QRsyncService.sendFiles(app, SyncUtil.Files.HISTORY, true);
        runSync(app);
        assertTrue(!unsynced(app, scan));
        String uid = null;
        for (java.util.Map<String, String> row : server.history().values()) {
            uid = row.get("content").contains(scan.substring(7)) ? row.get("uid") : uid;
        }
        // The server's history is shown if the row is missing.
        assertTrue(server.history().toString(), uid != null);

        // Every local entry with this data is removed, each by its timestamp, data and title.
        for (HistoryItem item : QrdLib.getHistory(app, null, false, false)) {
            if (scan.equals(item.data)) {
                QrdLib.removeHistory(history, item.timestamp, item.data, item.title);
            }
        }
        CreateTest.settle();
        QRsyncService.sendFiles(app, SyncUtil.Files.HISTORY, true);
        runSync(app);
        // The delete reaches the server as a deleted flag of "1" on the same uid, and the row
        // itself is kept.
        assertEquals("1", server.history().get(uid).get("deleted"));
    }

    /** A row as another device sent it to the server. */
    private void otherDeviceSent(String uid, String title) {
        java.util.Map<String, String> row = new java.util.concurrent.ConcurrentHashMap<>();
        // Tags are sent as a JSON array in a string; the receive test expects its one tag to be
        // stored locally.
        String[][] fields = {{"uid", uid}, {"device", "9"}, {"content", "http://example.com/" + uid},
                {"visible", title}, {"input", "1"}, {"starred", "0"}, {"barcode", "QR_CODE"},
                {"tags", "[\"work\"]"}, {"date", "2026-12-01 10:00:00"}};
        for (String[] field : fields) {
            row.put(field[0], field[1]);
        }
        server.history().put(uid, row);
    }

    @Test
    public void anotherDevicesRowsAreReceivedIntoTheOpenList() throws Exception {
        otherDeviceSent("other-1", "Other device link");
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // syncFiles receives from the server, where sendFiles in the other tests sends.
        QRsyncService.syncFiles(app, SyncUtil.Files.HISTORY, true);
        runSync(app);
        boolean listed = false;
        android.widget.ListView list = history.findViewById(android.R.id.list);
        // If the list has no adapter yet, nothing is matched and the assertion below fails.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_title);
            listed |= title != null && "Other device link".equals(title.getText().toString());
        }
        assertTrue(listed);
        // Received tags are stored under the row's uid.
        assertEquals("work", la.droid.qr.tags.TagDatabase.getTagsForHistoryItem(app, "other-1").get(0).name);
    }

    @Test
    public void aScanTheServerCouldNotTakeIsSentAtTheNextStart() throws Exception {
        // Binding a free port and then closing it leaves an address that refuses connections, so
        // the send fails and the scan stays pending.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String nowhere = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_code_server", nowhere).commit();
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        String scan = "http://example.com/later/" + System.nanoTime();
        QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);
        QRsyncService.sendFiles(app, SyncUtil.Files.HISTORY, true);
        runSync(app);
        assertTrue(unsynced(app, scan));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_code_server", server.url()).commit();
        // The pending scan goes out now that the server address works again.
        Robolectric.buildActivity(QrDroidActivity.class).setup(); // the app's start syncs what is pending
        runSync(app);
        assertTrue(!unsynced(app, scan));
    }

    @Test
    public void aPushAsksForTheOtherDevicesRows() throws Exception {
        otherDeviceSent("other-2", "Pushed link");
        java.util.Map<String, String> push = new java.util.HashMap<>();
        // The push carries these two keys; the action type selects what is fetched, here history.
        push.put("QrDroid", "message");
        push.put("ActionType", "update_history");
        // The messaging service is created directly and given the message by hand.
        Robolectric.buildService(la.droid.qr.gcm.MessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("sync", push));
        runSync(app);
        boolean received = false;
        for (HistoryItem item : QrdLib.getHistory(app, null, false, false)) {
            received |= "http://example.com/other-2".equals(item.data);
        }
        assertTrue(received);
    }

    /** A code of the signed-in user as another device made it; the app is pushed to fetch the kind. */
    private void otherDeviceMade(String kind, String code, String field, String value, String push) throws Exception {
        java.util.Map<String, String> row = new java.util.concurrent.ConcurrentHashMap<>();
        // The token is built from the signed-in account, so the server treats the row as this
        // user's.
        row.put("token", "token-ann@example.com");
        row.put("password", "pw");
        row.put("date", "2026-12-01 10:00:00");
        row.put(field, value);
        // The row goes into the server's map for the given kind, keyed by the code.
        server.codes(kind).put(code, row);
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("QrDroid", "message");
        data.put("ActionType", push);
        Robolectric.buildService(la.droid.qr.gcm.MessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("sync", data));
        runSync(app);
    }

    @Test
    public void xqrCodesGoBothWays() throws Exception {
        XqrCodesActivity list = Robolectric.buildActivity(XqrCodesActivity.class).setup().get();
        String link = la.droid.qr.comun.XqrUtil.createXqr(list, "Made here", "Made here");
        // The code is the last path segment of the returned link; the server must have stored it
        // with the user's token.
        assertEquals("token-ann@example.com", server.codes("xqr").get(link.substring(link.lastIndexOf('/') + 1)).get("token"));

        otherDeviceMade("xqr", "other9", "content", "tel:+15551234", "update_xqr");
        assertEquals("tel:+15551234", la.droid.qr.tags.XqrDatabase.getXqr(app, "other9").getContent());
        list = Robolectric.buildActivity(XqrCodesActivity.class).setup().get();
        CreateTest.settle();
        // Two pages are expected: the code made here and the one received.
        assertEquals(2, ((android.support.v4.view.ViewPager) list.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void shortUrlsGoBothWays() throws Exception {
        Favoritos bookmarks = CreateTest.fromMenu(Favoritos.class, R.string.menu_url);
        CreateTest.settle();
        TextoLibre url = Robolectric.buildActivity(TextoLibre.class, shadowOf(bookmarks).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) url.findViewById(R.id.txt_codificar)).setText("http://example.com/made-here");
        url.findViewById(R.id.btn_acortar).performClick();
        CreateTest.settle();
        // Removing the scheme and the host suffix leaves the bare code, the key the server stores.
        String made = ((TextView) url.findViewById(R.id.txt_short_url)).getText().toString().replace("http://", "").replace(".qr.ai", "");
        assertEquals("http://example.com/made-here", server.codes("qr.ai").get(made).get("url"));

        otherDeviceMade("qr.ai", "oth3r", "url", "http://example.com/other", "update_short");
        java.util.List<String> codes = new java.util.ArrayList<>();
        for (String[] shortUrl : QrdLib.getShortUrls(app, null)) {
            codes.add(shortUrl[3]);
        }
        // shortUrl[3] is the code. The received code is present, and the code made here appears
        // once, so receiving did not duplicate it.
        assertTrue(codes.toString(), codes.contains("oth3r") && codes.indexOf(made) == codes.lastIndexOf(made));
    }

    @Test
    public void settingsGoBothWaysWithoutTheSyncSwitches() throws Exception {
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // pref_sync_itemsP is set to prove that the sync switches stay out of what is sent, while
        // other settings go.
        settings.edit().putBoolean("pref_sync_itemsP", true).putBoolean("pref_batch_scan", true).commit();
        QRsyncService.sendFiles(app, SyncUtil.Files.SETTINGS, true);
        runSync(app);
        org.json.JSONObject sent = new org.json.JSONObject(server.settings());
        assertEquals(true, sent.getBoolean("pref_batch_scan"));
        assertTrue(!sent.has("pref_qrd_sync_enable") && !sent.has("pref_sync_itemsP"));

        sent.put("pref_batch_scan", false); // changed on another device
        // The changed settings replace the server's stored copy before the receive.
        server.settings(sent.toString());
        QRsyncService.syncFiles(app, SyncUtil.Files.SETTINGS, true);
        runSync(app);
        // The default of true makes the check fail if the key were missing after the receive.
        assertTrue(!settings.getBoolean("pref_batch_scan", true));
    }

    @Test
    public void anErrorPageFromTheServerLeavesTheReceivePending() throws Exception {
        // Port 0 picks a free port. The handler answers every path with status 200 and an HTML
        // page, so a success status alone must not count as a completed receive.
        com.sun.net.httpserver.HttpServer broken = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] page = "<html><body>Internal error</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        broken.start();
        try {
            android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
            settings.edit().putString("pref_code_server", "http://127.0.0.1:" + broken.getAddress().getPort()).commit();
            QRsyncService.syncFiles(app, SyncUtil.Files.HISTORY, true);
            runSync(app);
            // The pending flag for HISTORY stays set, so the receive is tried again later.
            assertTrue(settings.getBoolean("la.droid.qr.pending_sync_last_HISTORY", false));
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            broken.stop(0);
        }
    }
}
