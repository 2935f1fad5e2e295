package la.droid.qr;

/**
 * Empty subclass: all message handling is inherited from the library service.
 */
public class GCMIntentService extends la.droid.lib.gcm.GCMIntentService {

}
