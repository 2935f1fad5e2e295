package la.droid.qr;

/**
 * Adds nothing; every receive path comes from the library GCMBroadcastReceiver.
 */
public class GCMBroadcastReceiver extends la.droid.lib.gcm.GCMBroadcastReceiver {

}
