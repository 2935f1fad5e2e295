package la.droid.lib.comun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import la.droid.lib.QrdLib;
import la.droid.lib.StringIds;
import la.droid.lib.history.HistoryEntry;
import la.droid.lib.xqr.ShortUrl;
import la.droid.lib.xqr.XqrRepository;
import la.droid.lib.zapper.util.DeviceUtil;
import la.droid.lib.zapper.ui.ListPreferenceMultiSelect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtil {
    private Activity activity;
    public Encryptor crypter;
    /**
     * prefs is the app store named by QrdLib.PREFS_NAME and holds the deleted-id lists.
     * defaultPrefs holds the user settings: the sync switches and every value that
     * buildSettingsJson exports.
     */
    private SharedPreferences prefs, defaultPrefs;
    /**
     * These are static, so the 5-second throttle of each create*File method is shared by every
     * SyncUtil instance in the process.
     */
    private static long lastHistoryTime = 0L, lastShortUrlsTime = 0L, lastSettingsTime = 0L, lastXqrTime = 0L;

    public SyncUtil(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(QrdLib.PREFS_NAME, 0);
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The same Encryptor encrypts every sync file and every manual backup. Its key comes from
        // AppUtil.buildKey, using the activity and a string resource.
        this.crypter = new Encryptor(AppUtil.buildKey(activity, "<key-prefix>" + activity.getString(StringIds.sync_key_part) + "<key-suffix>"));
    }

    /**
     * Tags a preference value with its type so the settings JSON keeps it. Any value that is not a
     * Boolean, Integer, Long or Float, including a String, is tagged STRING.
     */
    public static SyncUtil$SettingType settingTypeOf(Object setting) {
        if (setting instanceof Boolean) return SyncUtil$SettingType.BOOLEAN;
        if (setting instanceof Integer) return SyncUtil$SettingType.INTEGER;
        if (setting instanceof Long) return SyncUtil$SettingType.LONG;
        if (setting instanceof Float) return SyncUtil$SettingType.FLOAT;
        return SyncUtil$SettingType.STRING;
    }

    private String deletedKey(SyncUtil$Files file, String id) {
        // Hyphens are removed from the id. For example, HISTORY with id "a-b" gives
        // "sync.deleted.history_ab".
        return "sync.deleted." + file.key + "_" + id.replace("-", "");
    }

    public void addDeleted(SyncUtil$Files file, String id) {
        AppUtil.logDebug("addDelete", file.key + ": " + id);
        // A null id is only logged; nothing is stored.
        if (id != null) {
            // deleted ids are kept as one "|"-separated list per file type
            String toDelete = this.prefs.getString("sync.deleted." + file.key, "");
            // Example: with the stored list "7", adding id "9" stores "7|9". If the stored text
            // already contains the id, the method returns without writing.
            if (toDelete.length() > 0) {
                if (toDelete.contains(id)) {
                    return;
                }
                toDelete = toDelete + "|";
            }
            toDelete = toDelete + id;
            // commit() writes the preference synchronously before the method returns.
            this.prefs.edit().putString("sync.deleted." + file.key, toDelete).commit();
            AppUtil.logDebug("addDelete", deletedKey(file, id));
        }
    }

    /**
     * Records the ids of unstarred entries only. For short URLs, the starred flag is column 4 ("0"
     * means unstarred) and the id is column 6. SETTINGS falls to the default case and records
     * nothing.
     */
    public void markAllDeleted(SyncUtil$Files file) {
        int i = 0;
        int length;
        switch (file) {
            case HISTORY:
                for (HistoryEntry entry : QrdLib.getHistory((Context) this.activity)) {
                    if (!entry.starred) {
                        if (!entry.starred) {
                            addDeleted(file, entry.id);
                        }
                    }
                }
                return;
            case SHORT_URL:
                String[][] urlEntries = QrdLib.queryShortUrls((Context) this.activity, (String) null);
                length = urlEntries.length;
                while (i < length) {
                    String[] urlEntry = urlEntries[i];
                    AppUtil.logDebug("addDeleteAll", "short: " + urlEntry[4]);
                    if ("0".equals(urlEntry[4])) {
                        addDeleted(file, urlEntry[6]);
                    }
                    i++;
                }
                return;
            case XQR:
                ShortUrl[] xqrEntries = XqrRepository.query(this.activity, null);
                length = xqrEntries.length;
                while (i < length) {
                    ShortUrl s = xqrEntries[i];
                    AppUtil.logDebug("addDeleteAll", "short: " + s.code);
                    if (!s.starred) {
                        addDeleted(file, s.id);
                    }
                    i++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * With null, only the master "pref_sync_enable" switch counts. Otherwise the file's code, such
     * as "P" for settings, must also be among the values of the "pref_sync_items" multi-select.
     */
    public boolean isSyncEnabled(SyncUtil$Files files) {
        boolean enabled = this.defaultPrefs.getBoolean("pref_sync_enable", false);
        if (files != null) {
            enabled = enabled && AppUtil.contains(ListPreferenceMultiSelect.parseValues(this.defaultPrefs.getString("pref_sync_items", "")), files.code);
        }
        return enabled;
    }

    public synchronized LocalSync createHistoryFile() throws UnsupportedEncodingException, JSONException {
        LocalSync localSync;
        // at most one file every 5 seconds
        if (System.currentTimeMillis() - lastHistoryTime < 5000) {
            localSync = null;
        } else {
            lastHistoryTime = System.currentTimeMillis();
            AppUtil.logDebug("SyncUtil", "createHistoryFile");
            if (isSyncEnabled(SyncUtil$Files.HISTORY)) {
                JSONObject json = buildHistoryJson(false);
                String crypted = this.crypter.encrypt(json.toString());
                // For example, "history-" followed by the device id, so each device writes its own
                // file.
                String name = SyncUtil$Files.HISTORY.key + "-" + DeviceUtil.getDeviceId(this.activity);
                AppUtil.logDebug("SyncUtil", "createHistoryFile:\n" + json.toString());
                localSync = new LocalSync(this.activity, name, crypted);
            } else {
                localSync = null;
            }
        }
        return localSync;
    }

    /**
     * The flag chooses the source: QrdLib.queryHistory(activity, null) when true, used by
     * getManualBackup, or QrdLib.getHistory when false, used by createHistoryFile.
     */
    private JSONObject buildHistoryJson(boolean includeDeleted) throws JSONException {
        JSONObject result = new JSONObject();
        List<HistoryEntry> history = includeDeleted ? QrdLib.queryHistory(this.activity, null) : QrdLib.getHistory((Context) this.activity);
        JSONArray present = new JSONArray();
        for (HistoryEntry entry : history) {
            JSONObject obj = new JSONObject();
            obj.put(SyncUtil$HistoryFields.ID.key, entry.id);
            obj.put(SyncUtil$HistoryFields.BIGDATA_ID.key, entry.bigDataId);
            obj.put(SyncUtil$HistoryFields.DATE.key, entry.date);
            obj.put(SyncUtil$HistoryFields.EDITED.key, entry.edited);
            obj.put(SyncUtil$HistoryFields.IS_SCANNED.key, entry.scanned);
            obj.put(SyncUtil$HistoryFields.IS_STARRED.key, entry.starred);
            obj.put(SyncUtil$HistoryFields.IS_XQR.key, entry.xqr);
            obj.put(SyncUtil$HistoryFields.GEO.key, entry.geo);
            obj.put(SyncUtil$HistoryFields.FORMAT.key, entry.format.toString());
            obj.put(SyncUtil$HistoryFields.CONTENT.key, entry.content);
            obj.put(SyncUtil$HistoryFields.VISIBLE.key, entry.visible);
            present.put(obj);
        }
        // The result has the shape {"present":[...], "deleted":[ids]}. "deleted" is left out when
        // the stored list is empty.
        result.put("present", present);
        String deleted = this.prefs.getString("sync.deleted." + SyncUtil$Files.HISTORY.key, "");
        if (deleted.length() <= 0) {
            return result;
        }
        JSONArray delArray = new JSONArray();
        // split takes a regex, so the pipe must be escaped. "7|9" gives the ids "7" and "9".
        for (String id : deleted.split("\\|")) {
            delArray.put(id);
        }
        result.put("deleted", delArray);
        return result;
    }

    public synchronized LocalSync createSettingsFile() throws UnsupportedEncodingException, JSONException {
        LocalSync localSync;
        if (System.currentTimeMillis() - lastSettingsTime < 5000) {
            localSync = null;
        } else {
            lastSettingsTime = System.currentTimeMillis();
            AppUtil.logDebug("SyncUtil", "createSettingsFile");
            if (isSyncEnabled(SyncUtil$Files.SETTINGS)) {
                JSONObject json = buildSettingsJson();
                String crypted = this.crypter.encrypt(json.toString());
                String name = SyncUtil$Files.SETTINGS.key + "-" + DeviceUtil.getDeviceId(this.activity);
                AppUtil.logDebug("SyncUtil", "createSettingsFile:\n" + json.toString());
                localSync = new LocalSync(this.activity, name, crypted);
            } else {
                localSync = null;
            }
        }
        return localSync;
    }

    private JSONObject buildSettingsJson() throws JSONException {
        JSONObject result = new JSONObject();
        // Each default preference is exported together with a "<key>_TYPE" entry holding its type
        // code. For example, "pref_sync_enable" gets a "pref_sync_enable_TYPE" entry with the
        // BOOLEAN code.
        for (Map.Entry<String, ?> item : this.defaultPrefs.getAll().entrySet()) {
            result.put((String) item.getKey(), item.getValue());
            result.put(((String) item.getKey()) + "_TYPE", settingTypeOf(item.getValue()).code);
        }
        // Added after the loop, so a preference named "DATE" would be overwritten by the current
        // time.
        result.put("DATE", System.currentTimeMillis());
        return result;
    }

    public synchronized LocalSync createShortUrlsFile() throws UnsupportedEncodingException, JSONException {
        LocalSync localSync;
        if (System.currentTimeMillis() - lastShortUrlsTime < 5000) {
            localSync = null;
        } else {
            lastShortUrlsTime = System.currentTimeMillis();
            AppUtil.logDebug("SyncUtil", "createShortUrlsFiles");
            if (isSyncEnabled(SyncUtil$Files.SHORT_URL)) {
                JSONObject json = buildShortUrlsJson(false);
                String crypted = this.crypter.encrypt(json.toString());
                String name = SyncUtil$Files.SHORT_URL.key + "-" + DeviceUtil.getDeviceId(this.activity);
                localSync = new LocalSync(this.activity, name, crypted);
            } else {
                localSync = null;
            }
        }
        return localSync;
    }

    private JSONObject buildShortUrlsJson(boolean includeDeleted) throws JSONException {
        JSONObject result = new JSONObject();
        String[][] shortUrls = includeDeleted ? QrdLib.queryShortUrls((Context) this.activity, (String) null) : QrdLib.getShortUrls(this.activity);
        JSONArray present = new JSONArray();
        // A null or empty result still yields an empty "present" array.
        if (shortUrls != null && shortUrls.length > 0) {
            for (String[] u : shortUrls) {
                JSONObject obj = new JSONObject();
                // Row columns: 0 title, 1 url, 2 password, 3 code, 4 starred ("1"), 5 edited, 6
                // id, 7 date. If column 5 or 7 is not numeric, Integer.valueOf throws
                // NumberFormatException out of this method.
                obj.put(SyncUtil$ShortURLFields.CODE.key, u[3]);
                obj.put(SyncUtil$ShortURLFields.DATE.key, Integer.valueOf(u[7]));
                obj.put(SyncUtil$ShortURLFields.EDITED.key, Integer.valueOf(u[5]));
                obj.put(SyncUtil$ShortURLFields.ID.key, u[6]);
                obj.put(SyncUtil$ShortURLFields.IS_STARRED.key, "1".equals(u[4]));
                obj.put(SyncUtil$ShortURLFields.PASSWORD.key, u[2]);
                obj.put(SyncUtil$ShortURLFields.TITLE.key, u[0]);
                obj.put(SyncUtil$ShortURLFields.URL.key, u[1]);
                present.put(obj);
            }
        }
        result.put("present", present);
        String deleted = this.prefs.getString("sync.deleted." + SyncUtil$Files.SHORT_URL.key, "");
        if (deleted.length() <= 0) {
            return result;
        }
        JSONArray delArray = new JSONArray();
        for (String id : deleted.split("\\|")) {
            delArray.put(id);
        }
        result.put("deleted", delArray);
        return result;
    }

    public synchronized LocalSync createXqrFile() throws UnsupportedEncodingException, JSONException {
        LocalSync localSync;
        if (System.currentTimeMillis() - lastXqrTime < 5000) {
            localSync = null;
        } else {
            lastXqrTime = System.currentTimeMillis();
            AppUtil.logDebug("SyncUtil", "createXQRFiles");
            if (isSyncEnabled(SyncUtil$Files.XQR)) {
                JSONObject json = buildXqrJson(false);
                String crypted = this.crypter.encrypt(json.toString());
                String name = SyncUtil$Files.XQR.key + "-" + DeviceUtil.getDeviceId(this.activity);
                localSync = new LocalSync(this.activity, name, crypted);
            } else {
                localSync = null;
            }
        }
        return localSync;
    }

    private JSONObject buildXqrJson(boolean includeDeleted) throws JSONException {
        JSONObject result = new JSONObject();
        // The flag chooses XqrRepository.query(activity, null) when true, or XqrRepository.list
        // when false.
        ShortUrl[] shortUrls = includeDeleted ? XqrRepository.query(this.activity, null) : XqrRepository.list(this.activity);
        JSONArray present = new JSONArray();
        for (ShortUrl s : shortUrls) {
            JSONObject obj = new JSONObject();
            obj.put(SyncUtil$XqrFields.CODE.key, s.code);
            obj.put(SyncUtil$XqrFields.CONTENT.key, s.getContent());
            obj.put(SyncUtil$XqrFields.DATE.key, s.date);
            obj.put(SyncUtil$XqrFields.EDITED.key, s.edited);
            obj.put(SyncUtil$XqrFields.ID.key, s.id);
            obj.put(SyncUtil$XqrFields.IS_STARRED.key, s.starred);
            obj.put(SyncUtil$XqrFields.PASSWORD.key, s.password);
            obj.put(SyncUtil$XqrFields.PREVIEW.key, s.getPreview());
            present.put(obj);
        }
        result.put("present", present);
        String deleted = this.prefs.getString("sync.deleted." + SyncUtil$Files.XQR.key, "");
        if (deleted.length() <= 0) {
            return result;
        }
        JSONArray delArray = new JSONArray();
        for (String id : deleted.split("\\|")) {
            delArray.put(id);
        }
        result.put("deleted", delArray);
        return result;
    }

    /**
     * elements[0] to [3] select history, settings, short URLs and xqr, so the array needs at least
     * four entries. A section that throws is logged and left out, so the backup can be partial.
     * There is no throttle and no sync-switch check here, and the whole object is encrypted once.
     */
    public String getManualBackup(boolean[] elements) throws UnsupportedEncodingException {
        JSONObject bak = new JSONObject();
        if (elements[0]) {
            try {
                bak.put(SyncUtil$Files.HISTORY.key, buildHistoryJson(true));
            } catch (Exception e) {
                AppUtil.logError("getManualBackup", "Can't include History", e);
            }
        }
        if (elements[1]) {
            try {
                bak.put(SyncUtil$Files.SETTINGS.key, buildSettingsJson());
            } catch (Exception e) {
                AppUtil.logError("getManualBackup", "Can't include Settings", e);
            }
        }
        if (elements[2]) {
            try {
                bak.put(SyncUtil$Files.SHORT_URL.key, buildShortUrlsJson(true));
            } catch (Exception e) {
                AppUtil.logError("getManualBackup", "Can't include ShortURLs", e);
            }
        }
        if (elements[3]) {
            try {
                bak.put(SyncUtil$Files.XQR.key, buildXqrJson(true));
            } catch (Exception e) {
                AppUtil.logError("getManualBackup", "Can't include XQR", e);
            }
        }
        return this.crypter.encrypt(bak.toString());
    }
}
