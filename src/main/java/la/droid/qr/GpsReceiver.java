/*
 * Empty subclass that adds nothing; all its behavior comes from bigdata.GpsReceiver.
 */
package la.droid.qr;

public class GpsReceiver extends la.droid.qr.bigdata.GpsReceiver {

}
