package la.droid.qr;

/**
 * Adds no members; makes the library class available under this package name.
 */
public class Inigma extends la.droid.lib.Inigma {
}
