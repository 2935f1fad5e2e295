/*
 * Reuses the library network-change receiver in this package unchanged.
 */
package la.droid.qr.receiver;

public class NetworkChangeReceiver extends la.droid.lib.zapper.receiver.NetworkChangeReceiver 
{
}
