package la.droid.qr;

import la.droid.lib.QrdLib;

/**
 * Identical to Zapper: both extend QrdLib and add no members.
 */
public class QrDroid extends QrdLib {
}
