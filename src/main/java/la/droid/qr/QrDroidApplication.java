/*
 * Application subclass that records the start time, sets up beacon region monitoring when the
 * beacon preference allows it, and fetches Firebase Remote Config on startup. initBeacons
 * registers two UUID regions through a RegionBootstrap, which then calls didEnterRegion and
 * didExitRegion on this object. Entering a region marks its flag and starts ranging through
 * BeaconServiceInternal. Exiting one of the two known regions clears its flag and stops ranging,
 * with full teardown once both flags are off. Exiting any other region queries it in the
 * background and stops monitoring it. Static helpers expose the instance, base package and a
 * cached version name.
 */
package la.droid.qr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import la.droid.qr.beacon.BeaconFoundItem;
import la.droid.qr.beacon.BeaconServiceInternal;
import la.droid.qr.beacon.BeaconUtil;
import la.droid.qr.comun.Util;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class QrDroidApplication extends MultiDexApplication implements BootstrapNotifier {

	/**
	 * Set in onCreate. getInstance dereferences it directly, so callers must run after the
	 * application's onCreate.
	 */
	protected static WeakReference<QrDroidApplication> instance;

	/**
	 * Wall-clock milliseconds captured once in onCreate.
	 */
	public static long startTimeMillis;
	private static String basePackage = "la.droid.qr";
	private static String versionName;

	private RegionBootstrap regionBootstrap;
	private BackgroundPowerSaver backgroundPowerSaver;
	/**
	 * Set true on entering and false on exiting the matching region. didExitRegion tears scanning
	 * down only when both are false.
	 */
	private boolean region1Scanning = false;
	private boolean region2Scanning = false;

	/**
	 * Built in onCreate before initBeacons. Its isEnabled check gates initBeacons and both region
	 * callbacks.
	 */
	private BeaconUtil beaconPrefs;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = new WeakReference<>(this);
		// A VM policy built with no detections replaces any earlier one, so nothing is detected or
		// penalised at VM level.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


		startTimeMillis = System.currentTimeMillis();
		beaconPrefs = new BeaconUtil(getApplicationContext());

		// Any exception from beacon setup is caught here, so the Remote Config setup below still
		// runs.
		try {
			initBeacons();
		}
		catch (Exception e) {
		}

		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// Defaults from XML give every key a value before the first fetch completes, or when it
		// fails.
		remoteConfig.setDefaults(R.xml.remote_config_defaults);
		// refresh every 12 hours
		remoteConfig.fetch(60*60*12).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				// Only a successful fetch is activated. A failed fetch leaves the previously
				// active or default values in place.
				if (task.isSuccessful()) {
					remoteConfig.activateFetched();
				}
			}
		});
	}

	public static boolean isApiSupported() {
		// FROYO is API level 8, so this is true on level 8 and above.
		boolean api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		return api;
	}
	public static QrDroidApplication getInstance() {
		return instance.get();
	}

	public static String getBasePackage() {
		return basePackage;
	}

	public static String getVersionName(Context context){
		// Cached in a static after the first successful lookup. A failed lookup leaves it null, so
		// the next call tries again, and callers get "" instead of null.
		if (versionName == null){
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch(Exception e){
				versionName = null;
			}
		}
		return versionName == null ? "" : versionName;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void initBeacons() {
		Util.log("initZBeacons", "Ver: 2.15.2 / A" + Build.VERSION.SDK_INT);

		// When disabled, no parser, region or bootstrap is set up and Android L scanning is
		// switched off, so no region callbacks are registered here.
		if (!beaconPrefs.isEnabled()) {
			BeaconManager.setAndroidLScanningDisabled(true);
			Util.log("initZBeacons", "isEnabled: FALSE");
			return;
		}
		Util.log("QrDroidApplication", "initZBeacons: OK");

		stopService(new Intent(getApplicationContext(), BeaconService.class));

		beaconManager = getBeaconManager();
		// Clearing first leaves exactly one parser, the layout added below, so only that frame
		// format is matched.
		beaconManager.getBeaconParsers().clear();
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

		// Unique ids are the class name plus "1" or "2". The region callbacks compare against
		// these exact strings. Only id1 is fixed; null id2 and id3 match any value.
		Region region1 = new Region(QrDroidApplication.class.getName() + "1", Identifier.parse(getString(R.string.zbeacon_uuid1)), null, null);
		Region region2 = new Region(QrDroidApplication.class.getName() + "2", Identifier.parse(getString(R.string.zbeacon_uuid2)), null, null);

		List<Region> regions = new ArrayList<>();
		regions.add(region1);
		regions.add(region2);

		// beaconManager was assigned above, before the bootstrap exists, so callbacks that use the
		// field find it set.
		regionBootstrap = new RegionBootstrap(this, regions);
		backgroundPowerSaver = new BackgroundPowerSaver(this);

		final boolean hasBT_LE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		Util.log("initBeacons", "hasBT_LE: " + hasBT_LE);
		Util.log("initBeacons", "setAndroidLScanningDisabled: !hasBT_LE");
		// With no Bluetooth LE feature, Android L scanning is disabled.
		BeaconManager.setAndroidLScanningDisabled(!hasBT_LE);
	}

	private BeaconManager beaconManager;

	@Override
	public void didEnterRegion(Region region) {

		if (!beaconPrefs.isEnabled()) {
			Util.log("didEnterRegion", "isEnabled: FALSE");
			return;
		}

		Util.log("QrdroidApplication", "didEnterRegion: " + region.getBluetoothAddress() + ": " + region.getUniqueId());
		Util.log("QrdroidApplication", "\tdidEnterRegion: " + region.getId1() + ":" + region.getId2() + "/" + region.getId3());

		// Any other region id sets no flag but still reaches startRanging below.
		if (region.getUniqueId().equals(QrDroidApplication.class.getName() + "1")) {
			region1Scanning = true;
			Util.log("QrDroidApplication", "didEnterRegion, isRegion1Scanning=true");
		}
		else if (region.getUniqueId().equals(QrDroidApplication.class.getName() + "2")) {
			region2Scanning = true;
			Util.log("QrDroidApplication", "didEnterRegion, isRegion2Scanning=true");
		}
		getBeaconService().startRanging(region);
	}

	/**
	 * Returns the existing instance, or a newly constructed object on every call while getInstance
	 * returns null.
	 */
	private BeaconServiceInternal getBeaconService(){
		final BeaconServiceInternal beaconServiceInternal;
		beaconServiceInternal = BeaconServiceInternal.getInstance();
		if(beaconServiceInternal==null){
			return new BeaconServiceInternal();
		}
		return beaconServiceInternal;
	}
	private Intent createBeaconServiceIntent() {
		return new Intent(getApplicationContext(), BeaconServiceInternal.class);
	}
	@Override
	public void didExitRegion(Region region) {

		if (!beaconPrefs.isEnabled()) {
			Util.log("didExitRegion", "isEnabled: FALSE");
			return;
		}

		Util.log("QrdroidApplication", "didExitRegion: " + region.getBluetoothAddress() + ": " + region.getUniqueId());
		Util.log("QrdroidApplication", "\tdidExitRegion: " + region.getId1() + ":" + region.getId2() + "/" + region.getId3());

		// The two bootstrap regions take the ranging-stop path. Any other region is queried and
		// removed from monitoring.
		if (region.getUniqueId().equals(QrDroidApplication.class.getName() + "1") || region.getUniqueId().equals(QrDroidApplication.class.getName() + "2")) {
			if (region.getUniqueId().equals(QrDroidApplication.class.getName() + "1")) {
				region1Scanning = false;
				Util.log("QrDroidApplication", "didEnterRegion, isRegion1Scanning=false");
			}
			else {
				region2Scanning = false;
				Util.log("QrDroidApplication", "didEnterRegion, isRegion2Scanning=false");
			}
			try {
				beaconManager.stopRangingBeaconsInRegion(region);

				// Example: leaving region 1 while region 2 is still true stops ranging for region
				// 1 only. The range notifier is cleared and the service stopped only after the
				// second exit.
				if (!region1Scanning && !region2Scanning) {
					Util.log("QrDroidApplication", "didExitRegion, both, stopping");
					beaconManager.setRangeNotifier(null);
					if (BeaconServiceInternal.getInstance() != null)
						BeaconServiceInternal.getInstance().unbindBeacons();
					stopService(createBeaconServiceIntent());
				}
			}
			catch (RemoteException e) {
				Util.logException("QrDroidApplication", "didExitRegion1", e);
			}
		}
		else {
			if (region != null) {
				// Runs the beacon query off the main thread, using the exited region's
				// identifiers.
				Util.executeTask(new BeaconQueryTask(region), new Void[0]);
			}

			try {
				beaconManager.stopMonitoringBeaconsInRegion(region);
			}
			catch (RemoteException e) {
				Util.logException("QrDroidApplication", "didExitRegion2", e);
			}
		}
	}

	/**
	 * Created lazily on first call and reused afterwards. initBeacons also goes through here.
	 */
	public BeaconManager getBeaconManager() {
		if (beaconManager == null)
			beaconManager = BeaconManager.getInstanceForApplication(this);

		return beaconManager;
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {

	}

	/**
	 * Sends an exited region's identifiers to beaconPrefs.queryBeacon. The time is in whole
	 * seconds, for example 5432100 ms becomes 5432.
	 */
	private class BeaconQueryTask extends AsyncTask<Void, Void, Void> {

		private Region region;

		public BeaconQueryTask(Region region) {

			this.region = region;

			Util.log("QrdroidApplication", "QueryBeacon: " + region.getId1());
		}

		@Override
		protected Void doInBackground(Void... params) {

			// id2 and id3 must be present and numeric. A null identifier or non-numeric text
			// throws, and the exception is logged rather than propagated.
			try {
				beaconPrefs.queryBeacon(new BeaconFoundItem(region.getId1().toString(),
				                                  Integer.valueOf(region.getId2().toString()),
				                                  Integer.valueOf(region.getId3().toString()),
				                                  (int) (System.currentTimeMillis() / 1000), 0.0), true);
			}
			catch (Exception e) {
				Util.logException("QrDroidApplication", "didExitRegion - queryBeacon", e);
			}
			return null;
		}
	}
}
