/*
 * Binds to the BeaconManager held by QrDroidApplication and ranges one region at a time.
 * startRanging stores the region in pending, then either binds or, when already bound, calls
 * onBeaconServiceConnect directly. That callback installs the range notifier and starts ranging
 * pending. Each beacon reported is sent through BeaconUtil.queryBeacon on its own thread.
 */
package la.droid.qr.beacon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;

import la.droid.qr.QrDroidApplication;
import la.droid.qr.comun.Util;

/**
 * Ranges the beacons of a region the device entered and reports each one found, once per region
 * entry, through BeaconUtil.
 */
public class BeaconServiceInternal extends Service implements BeaconConsumer {

	/**
	 * Set in onCreate and cleared in onDestroy; when this object isn't it, context lookups fall
	 * back to the application object.
	 */
	private static BeaconServiceInternal instance;

	private Region pending;
	/**
	 * True from onBeaconServiceConnect until unbindBeacons, so a later startRanging reuses the
	 * binding instead of binding again.
	 */
	private boolean bound;

	public static BeaconServiceInternal getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		unbindBeacons();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Context context() {
		return instance == this ? this : QrDroidApplication.getInstance();
	}

	private BeaconManager manager() {
		return QrDroidApplication.getInstance().getBeaconManager();
	}

	/** Starts ranging region; the first time, once the beacon service is bound. */
	public void startRanging(Region region) {
		pending = region;
		if (bound) {
			onBeaconServiceConnect();
		} else {
			manager().bind(this);
		}
	}

	public void unbindBeacons() {
		if (bound) {
			manager().unbind(this);
			bound = false;
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		bound = true;
		final BeaconUtil util = new BeaconUtil(context());
		manager().setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				for (Beacon beacon : beacons) {
					final BeaconFoundItem item = new BeaconFoundItem(beacon.getId1().toString(), beacon.getId2().toInt(),
							beacon.getId3().toInt(), (int) (System.currentTimeMillis() / 1000), beacon.getDistance());
					// The network query runs off the callback thread, one thread per beacon found.
					new Thread() {
						public void run() {
							util.queryBeacon(item, true);
						}
					}.start();
				}
				// Empty reports keep ranging going; the first report with beacons stops it, so
				// each region is reported once per startRanging.
				if (!beacons.isEmpty()) {
					try {
						manager().stopRangingBeaconsInRegion(region);
					} catch (RemoteException e) {
						Util.logException("BeaconServiceInternal", "stopRanging", e);
					}
				}
			}
		});
		try {
			// A connect with nothing pending only installs the notifier.
			if (pending != null) {
				manager().startRangingBeaconsInRegion(pending);
			}
		} catch (RemoteException e) {
			Util.logException("BeaconServiceInternal", "startRanging", e);
		}
	}

	@Override
	public Context getApplicationContext() {
		return instance == this ? super.getApplicationContext() : QrDroidApplication.getInstance();
	}

	@Override
	public void unbindService(android.content.ServiceConnection connection) {
		context().getApplicationContext().unbindService(connection);
	}

	@Override
	public boolean bindService(Intent intent, android.content.ServiceConnection connection, int flags) {
		return context().getApplicationContext().bindService(intent, connection, flags);
	}
}
