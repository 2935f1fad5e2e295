/*
 * Bundles public export settings fields with no behaviour; callers read and write them directly.
 */
package la.droid.qr.menu;

public class ExportOptions {
    public boolean enabled;
    public String label;
    public boolean autoSync;
    public boolean notify;
    public boolean wifiOnly;
    public String url;
    public boolean isSameUrl;
    public boolean isWaze;
    public boolean checkSafeBrowsing;
    public boolean isThreat;
}
