/*
 * An immutable record of one sighted beacon; BeaconServiceInternal sets time to epoch seconds and
 * distance to the library's estimate.
 */
package la.droid.qr.beacon;

/**
 * A beacon seen near the device: its ids, when it was seen (seconds) and how far it was (meters).
 */
public class BeaconFoundItem {

	public final String uuid;
	public final int major;
	public final int minor;
	public final int time;
	public final double distance;

	public BeaconFoundItem(String uuid, int major, int minor, int time, double distance) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.time = time;
		this.distance = distance;
	}
}
