/*
 * Empty subclass that adds nothing; all its behavior comes from InfoQrBase.
 */
package la.droid.qr;

import la.droid.lib.InfoQrBase;

public class InfoQr extends InfoQrBase {

}
