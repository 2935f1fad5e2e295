/*
 * Drives the WearListener service with a hand-made MessageEvent and reads the reply that
 * ShadowGoogleApiClientBuilder keeps in its static SENT list instead of sending it to a watch.
 * Each test first stores something on the phone, either a history row or an own card in the
 * preferences. asked() then sends the path, waits for the reply and decodes it.
 */
package la.droid.qr.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import la.droid.qr.DeContacto;
import la.droid.qr.Historial;
import la.droid.qr.QrdLib;

/** The watch asks the phone for its history and its own cards, and gets them as a list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiClientBuilder.class, instrumentedPackages = "com.google.android.gms.common.api")
public class WearListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noneSentYet() throws Exception {
        // SENT is static, so if it were not cleared, asked() would find the previous test's reply
        // at index 0 and stop waiting at once.
        ShadowGoogleApiClientBuilder.SENT.clear();
        // Sets the static instance of QrdLib.HistoryDbHelper to null, so the next history access
        // builds a new helper instead of reusing one from an earlier test.
        java.lang.reflect.Field helper = QrdLib.HistoryDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** The watch's request, as the Wearable layer hands it to the listener; the list the phone puts back. */
    private DataMap asked(final String path) throws Exception {
        WearListener listener = Robolectric.buildService(WearListener.class).create().get();
        // The payload is empty, so the two tests differ only by the path asked for.
        listener.onMessageReceived(new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }
        });
        // The reply can come after onMessageReceived returns. This polls up to 40 times, 50 ms
        // apart (about 2 s), running the main looper's queued tasks each round, and stops once
        // something was sent.
        for (int i = 0; i < 40 && ShadowGoogleApiClientBuilder.SENT.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // If nothing was sent in time, get(0) throws and the test fails. Both requests are
        // answered on /qrlist.
        assertEquals("/qrlist", ShadowGoogleApiClientBuilder.SENT.get(0).getUri().getPath());
        return DataMap.fromByteArray(ShadowGoogleApiClientBuilder.SENT.get(0).getData());
    }

    @Test
    public void theHistoryIsSentToTheWatch() throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // The nanoTime suffix makes the text unique, so contains() cannot match a row left by
        // another run.
        String scan = "http://example.com/watch/" + System.nanoTime();
        QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);
        DataMap list = asked("/sync/history");
        assertTrue(list.getStringArrayList("la.droid.qr.wear.list_full").contains(scan));
        // Both lists must have the same length, one visible text for each full text.
        assertEquals(list.getStringArrayList("la.droid.qr.wear.list_full").size(),
                list.getStringArrayList("la.droid.qr.wear.list_visible").size());
    }

    @Test
    public void theOwnCardsAreSentToTheWatch() throws Exception {
        String card = "MECARD:N:Lee,Ann;TEL:5551234;;";
        app.getSharedPreferences(QrdLib.prefsName, 0).edit().putString(DeContacto.ownProfileExtraPrefix + 2, card).commit();
        DataMap list = asked("/sync/biz_card");
        // The list must be exactly this card, so no other own card may be in the preferences.
        assertEquals(java.util.Arrays.asList(card), list.getStringArrayList("la.droid.qr.wear.list_full"));
    }
}
