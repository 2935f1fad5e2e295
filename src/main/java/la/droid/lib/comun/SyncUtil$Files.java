package la.droid.lib.comun;

/**
 * Each file type has a key used for file and preference names and a one-letter code stored in the
 * sync selection preference.
 */
public enum SyncUtil$Files {
    SETTINGS("settings", "P"),
    HISTORY("history", "H"),
    SHORT_URL("short", "S"),
    XQR("xqr", "X");

    // value stored in the "pref_sync_items" preference
    public String code;
    // name used for sync files and preference keys
    public String key;

    private SyncUtil$Files(String key, String code) {
        this.key = key;
        this.code = code;
    }
}
