/*
 * Covers the beacon feature against a scannerapp.ScannerServer. The server is started before each
 * test and stopped after it, and its URL is written to the "pref_scanner_server" preference. One
 * test serves a country list that includes the device's country and waits for BeaconUtil to report
 * beacons enabled once the main activity starts. The other seeds that country set directly, starts
 * BeaconServiceInternal, enters a region and ranges one beacon, then polls the server until a
 * report arrives. Every wait is a bounded poll of 40 steps of 50 ms.
 */
package la.droid.qr;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

import la.droid.qr.beacon.BeaconServiceInternal;
import la.droid.qr.beacon.BeaconUtil;

/** Beacons: the countries where they work, fetched daily, and a beacon found in an entered region reported to the host. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    private scannerapp.ScannerServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The lowercase country code of the default locale is the form used both in the served list
     * and in the stored set.
     */
    private final String here = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);

    @Before
    public void start() throws Exception {
        server = new scannerapp.ScannerServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_scanner_server", server.url()).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theCountryListIsFetchedAtTheStartAndTurnsBeaconsOn() throws Exception {
        // "xx" is a second entry, so the device's country is not the only one in the list.
        server.countries("xx," + here);
        assertTrue(!new BeaconUtil(app).isEnabled());
        Robolectric.buildActivity(QrDroidActivity.class).setup();
        // The result arrives off the main thread. The loop sleeps and drains the main looper up to
        // 40 times, about two seconds, and stops as soon as beacons are enabled.
        for (int i = 0; i < 40 && !new BeaconUtil(app).isEnabled(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(new BeaconUtil(app).isEnabled());
    }

    @Test
    public void aBeaconFoundInAnEnteredRegionIsReported() throws Exception {
        // Seeds the stored country set as if it had been fetched already, so this test needs no
        // served country list.
        app.getSharedPreferences(QrdLib.prefsName, 0).edit()
                .putStringSet("la.droid.qr.zbeacon.countries", Collections.singleton(here)).commit();
        // The device has Bluetooth LE
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildService(BeaconServiceInternal.class).create();
        String uuid = app.getString(R.string.zbeacon_uuid1);
        // The region uses the first beacon UUID resource, with the application class name plus "1"
        // as its id.
        Region region = new Region(QrDroidApplication.class.getName() + "1", Identifier.parse(uuid), null, null);
        QrDroidApplication application = (QrDroidApplication) app;
        application.didEnterRegion(region); // as the beacon library tells it
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(!application.getBeaconManager().getRangingNotifiers().isEmpty()); // ranging started
        Beacon found = new Beacon.Builder().setId1(uuid).setId2("7").setId3("9").setTxPower(-59).setRssi(-60).build();
        // Hands the beacon to every registered ranging notifier, as the library would when ranging
        // finds it.
        for (RangeNotifier ranging : application.getBeaconManager().getRangingNotifiers()) {
            ranging.didRangeBeaconsInRegion(Collections.singleton(found), region);
        }
        // The report is sent asynchronously; this waits up to about two seconds for the server to
        // record one.
        for (int i = 0; i < 40 && server.beacons().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Reports are matched by substring only: major and minor joined as "7-9", then the UUID.
        // On failure the message shows the whole list.
        assertTrue(server.beacons().toString(), server.beacons().get(0).contains("7-9"));
        assertTrue(server.beacons().get(0).contains(uuid));
    }
}
