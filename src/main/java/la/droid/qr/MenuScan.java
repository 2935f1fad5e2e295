/*
 * Empty subclass that adds nothing; all its behavior comes from Menu.
 */
package la.droid.qr;

public class MenuScan extends Menu {
}
