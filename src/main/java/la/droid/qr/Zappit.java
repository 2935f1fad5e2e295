/*
 * Subclass of QrDroid with an empty body, inheriting all its behaviour.
 */
package la.droid.qr;

public class Zappit extends QrDroid {
}
