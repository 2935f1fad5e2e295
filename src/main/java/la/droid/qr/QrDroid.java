/*
 * Empty subclass that adds nothing; all its behavior comes from QrdLib.
 */
package la.droid.qr;

public class QrDroid extends QrdLib {
}
