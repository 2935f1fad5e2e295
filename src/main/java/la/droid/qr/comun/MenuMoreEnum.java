/*
 * Declares eight fixed menu choices as plain constants, carrying no data.
 */
package la.droid.qr.comun;

public enum MenuMoreEnum {
    SCAN, HISTORY, INBOX, SETTINGS, TIPS_TRICKS, CREATE, MORE, ABOUT;
}
