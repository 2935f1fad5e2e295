/*
 * Robolectric tests that feed simulated GPS fixes through the app's location paths. The first has
 * the Inbox ask for a location through a confirm dialog, lets the Gps screen take one fix and
 * return it, and reads the stored message back as Base64 text. The other two record a scan in the
 * history, then check that the row's gps column becomes "lat,long", either from the GpsService
 * started for that scan or from a broadcast that names the row by its time. The @Before step drops
 * the history helper singleton, grants location permissions and turns the GPS provider on. fix()
 * needs a listener already registered, because it only hands a reading to the shadow
 * LocationManager and drains the main looper.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import la.droid.qr.gps.Gps;
import la.droid.qr.gps.GpsService;

/** Locations: the Gps screen's one fix, and the fix the location service adds to a new history row. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locations;

    /** The device has a GPS that is on, and the app may use it. */
    @Before
    public void gpsOn() throws Exception {
        // Clearing the static "instance" field by reflection makes the next getInstance build a
        // helper on this test's database files, not reuse one opened for an earlier test.
        java.lang.reflect.Field helper = QrdLib.HistoryDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // Both fine and coarse location are granted, so a permission check on either one passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = app.getSystemService(LocationManager.class);
        // GPS is marked enabled, so code that checks the provider before it listens sees it on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time, so any age check on it sees a fresh reading.
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered on the shadow manager, and idling
        // the main looper runs the callbacks they post before fix() returns.
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGpsScreenReturnsAFixThatTheInboxSends() throws Exception {
        // Author 77 is the key the sent message is read back by further down.
        Intent toAuthor = new Intent().putExtra("la.droid.qr.Inbox.author", 77);
        Inbox inbox = Robolectric.buildActivity(Inbox.class, toAuthor).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.action_gps);
        // The GPS menu item opens a confirm dialog, and only its positive button goes on to start
        // the Gps screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same intent both builds the Gps activity and is matched in receiveResult, so the
        // result reaches the request the Inbox made.
        Intent asked = shadowOf(inbox).getNextStartedActivityForResult().intent;
        Gps gps = Robolectric.buildActivity(Gps.class, asked).setup().get();
        fix(48.85, 2.35);
        // A single fix is enough for Gps to finish with RESULT_OK.
        assertTrue(gps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gps).getResultCode());
        // Robolectric does not deliver the result on its own, so Gps's result intent is handed to
        // the Inbox here.
        shadowOf(inbox).receiveResult(asked, Activity.RESULT_OK, shadowOf(gps).getResultIntent());
        String sent = InboxDatabase.getMessagesByAuthor(app, 77).get(0).content;
        // The message content is stored as Base64 of UTF-8 text, and the location reads as
        // latitude, " : ", longitude.
        assertEquals("GPS: 48.85 : 2.35", new String(java.util.Base64.getDecoder().decode(sent), "UTF-8"));
    }

    @Test
    public void aLocationFillsInTheNewHistoryRow() throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // Seconds since the epoch, stored as the row's fecha and used below to find that row
        // again.
        int time = (int) (System.currentTimeMillis() / 1000);
        // nanoTime makes the scanned text unique, so this row can't be confused with another
        // test's row.
        String scan = "http://example.com/where/" + System.nanoTime();
        QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", time, false);
        Intent started;
        // recordHistory may start other services first, so the loop skips them. If no GpsService
        // was started, getNextStartedService returns null and the loop ends in a
        // NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!GpsService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built from the intent recordHistory started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1, before the fix arrives.
        Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
        fix(40.42, -3.70);
        Cursor row = QrdLib.HistoryDbHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT gps FROM historia WHERE fecha = ?", new String[] {String.valueOf(time)});
        assertTrue(row.moveToFirst());
        // Double formatting drops the trailing zero, so the fix -3.70 is stored as -3.7.
        assertEquals("40.42,-3.7", row.getString(0));
        row.close();
    }

    @Test
    public void aLocationBroadcastReachesTheReceiverAndTheHistory() throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // The row's time doubles as its id in the broadcast's ID list, so the receiver updates
        // exactly this row.
        int time = (int) (System.currentTimeMillis() / 1000) - 60;
        String scan = "http://example.com/told/" + System.nanoTime();
        QrdLib.recordHistory(history, scan, scan, true, "QR_CODE", time, false);
        // Setting the package keeps delivery to the app's own receivers. The extras carry the row
        // ids, the final flag and the latitude and longitude.
        app.sendBroadcast(new Intent("la.droid.qr.bigdata.GpsInternalReceiver").setPackage(app.getPackageName())
                .putIntegerArrayListExtra("la.droid.qr.gps.ID", new java.util.ArrayList<>(java.util.Arrays.asList(time)))
                .putExtra("la.droid.qr.gps.FINAL", true).putExtra("la.droid.gps.lat", 51.5).putExtra("la.droid.gps.long", -0.12));
        // Idling the main looper delivers the broadcast and lets the receiver write before the
        // query runs.
        ShadowLooper.idleMainLooper();
        Cursor row = QrdLib.HistoryDbHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT gps FROM historia WHERE fecha = ?", new String[] {String.valueOf(time)});
        assertTrue(row.moveToFirst());
        assertEquals("51.5,-0.12", row.getString(0));
        row.close();
    }
}
