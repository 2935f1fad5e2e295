package la.droid.qr;

/**
 * Empty subclass: all message handling is inherited from gcm.GCMIntentService.
 */
public class GCMIntentService extends la.droid.qr.gcm.GCMIntentService {

}
