/*
 * Adds nothing; all widget handling comes from lib.wid.Shortcut1WidgetProvider.
 */
package la.droid.qr.wid;

public class Shortcut1WidgetProvider extends la.droid.lib.wid.Shortcut1WidgetProvider {
}
