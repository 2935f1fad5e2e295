package la.droid.qr;

/**
 * Adds nothing; every receive path comes from gcm.GCMBroadcastReceiver.
 */
public class GCMBroadcastReceiver extends la.droid.qr.gcm.GCMBroadcastReceiver {

}
