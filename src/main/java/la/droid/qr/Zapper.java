package la.droid.qr;

import la.droid.lib.QrdLib;

/**
 * Identical to QrDroid: both extend QrdLib and add no members.
 */
public class Zapper extends QrdLib {
}
