package la.droid.qr;

/**
 * Adds no members: the i-nigma brand's entry, on the app's base like QrDroid and Zapper.
 */
public class Inigma extends QrdLib {
}
