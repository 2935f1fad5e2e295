/*
 * No overrides, so this screen runs entirely on QrdLib's inherited code.
 */
package la.droid.qr;

public class Zapper extends QrdLib {
}
