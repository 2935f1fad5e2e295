/*
 * Exposes the library settings screen in this package unchanged.
 */
package la.droid.qr;

public class BigDataPreferences extends la.droid.lib.BigDataPreferences {


}
