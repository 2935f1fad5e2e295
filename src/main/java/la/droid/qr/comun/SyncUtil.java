/*
 * Builds the encrypted JSON payloads used to sync and back up history, settings, short URLs and
 * XQR codes, and restores them from a backup file. Each createXFile method throttles itself,
 * checks the sync switches, serializes unsynced rows through a matching xToJson helper, encrypts
 * the text with the shared AesCipher and wraps it in a DriveSyncHelper titled with the file prefix
 * and installation id. Deleted item ids are kept as a pipe-separated list in private preferences
 * under "sync.deleted." plus the file prefix; addDeleted and deleteAll fill that list, and it is
 * emitted as a "deleted" array. Manual backups reuse the same helpers with all rows and encrypt
 * one combined object, which importBackup decrypts and hands to DriveSyncHelper's restore methods.
 */
package la.droid.qr.comun;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import la.droid.qr.Preferencias;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.menu.HistoryItem;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.tags.TagDatabase.Tag;
import la.droid.qr.tags.TagDatabase.TagHistoryEntry;
import la.droid.qr.tags.XqrDatabase;
import la.droid.qr.tags.XqrDatabase.XqrCode;
import la.droid.qr.zapper.installation.DeviceSuffix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtil {

	private Context context;
	/**
	 * App-private store that holds the deleted-id lists; defaultPrefs holds the user settings and
	 * sync switches, and those settings are what gets serialized.
	 */
	private SharedPreferences prefs;
	private SharedPreferences defaultPrefs;
	public AesCipher cipher;

	/**
	 * Time of the last history build. These four timestamps are static, so each 5-second throttle
	 * applies across every SyncUtil instance, not per object.
	 */
	private static long lastHistoryTime = 0;
	private static long lastShortUrlsTime = 0;
	private static long lastXqrTime = 0;
	private static long lastSettingsTime = 0;

	/**
	 * The JSON key identifiers for History
	 */
	public enum HistoryFields {
		ID("id"), //
		BIGDATA_ID("bid"), //
		DATE("date"), //
		EDITED("edited"), //
		IS_SCANNED("scanned"), //
		IS_STARRED("starred"), //
		IS_XQR("xqr"), //
		GEO("geo"), //
		CONTENT("content"), //
		VISIBLE("visible"), //
		FORMAT("type");

		public String jsonKey;

		HistoryFields(String jName) {
			jsonKey = jName;
		}
	}

	/**
	 * Type codes for stored settings values
	 */
	public enum SettingType {
		BOOLEAN("B"), //
		INTEGER("I"), //
		LONG("L"), //
		FLOAT("F"), //
		STRING("S");

		public String typeCode;

		SettingType(String type) {
			typeCode = type;
		}

		/**
		 * Stores value under key with the editor method for this type, so the value must be of the
		 * matching boxed class or a ClassCastException escapes. LONG and FLOAT are the exception:
		 * each falls back to the other, so a Float tagged L is still stored as a float.
		 */
		public void putValue(SharedPreferences.Editor editor, String key, Object value) {
			switch (this) {
			case BOOLEAN:
				editor.putBoolean(key, (Boolean) value);
				break;
			case INTEGER:
				editor.putInt(key, (Integer) value);
				break;
			case LONG:
				try {
					editor.putLong(key, (Long) value);
				} catch (ClassCastException e) {
					editor.putFloat(key, (Float) value);
				}
				break;
			case FLOAT:
				try {
					editor.putFloat(key, (Float) value);
				} catch (ClassCastException e) {
					editor.putLong(key, (Long) value);
				}
				break;
			case STRING:
			default:
				// STRING also takes the default case; a non-String value here throws
				// ClassCastException.
				editor.putString(key, (String) value);
			}
		}

		/**
		 * Maps a one-letter code back to its constant, e.g. "I" gives INTEGER. An unknown or null
		 * code returns null, so check the result before calling putValue.
		 */
		public static SettingType fromCode(String code) {
			for (SettingType t : SettingType.values()) {
				if (t.typeCode.equals(code))
					return t;
			}
			return null;
		}
	}

	/**
	 * The different synchronization file identifiers
	 */
	public enum Files {
		/**
		 * The prefix names the deleted-id preference key, the Drive file title and the backup
		 * section; the code forms the per-file sync switch key and is what export matches.
		 */
		SETTINGS("settings", "P"), //
		HISTORY("history", "H"), //
		SHORT_URL("short", "S"), //
		XQR("xqr", "X"), //
		ALL("all", "A"), //
		PENDING("pending", "B"), //
		PRIORITY("priority", "I");

		public String prefix;
		public String code;

		Files(String prefix, String code) {
			this.prefix = prefix;
			this.code = code;
		}
	};

	/**
	 * Opens the private store named by QrdLib.prefsName and the default store, then builds the
	 * cipher from Util.deriveKey over a string resource placed between fixed text; decryption
	 * needs the same key.
	 */
	public SyncUtil(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
		this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "<KEY_PREFIX>" + context.getString(R.string.enc) + "<KEY_SUFFIX>";
		cipher = new AesCipher(Util.deriveKey(context, key));
	}

	/**
	 * Picks the type code stored beside each setting. Anything that isn't Boolean, Integer, Long
	 * or Float, null and string sets included, is tagged STRING.
	 */
	public static SettingType typeOf(Object object) {
		SettingType result = null;
		if (object instanceof Boolean) {
			result = SettingType.BOOLEAN;
		} else if (object instanceof Integer) {
			result = SettingType.INTEGER;
		} else if (object instanceof Long) {
			result = SettingType.LONG;
		} else if (object instanceof Float) {
			result = SettingType.FLOAT;
		} else {
			result = SettingType.STRING;
		}
		return result;
	}

	/**
	 * Builds a per-item key with dashes removed, e.g. HISTORY and "ab-12" give
	 * "sync.deleted.history_ab12"; the result is only written to the log.
	 */
	private String deletedKey(Files file, String item) {
		return "sync.deleted." + file.prefix + "_" + item.replace("-", "");
	}

	/**
	 * Appends item to the file's pipe-separated list, e.g. "a" then "b" gives "a|b". A null item
	 * is skipped, and so is an item whose text already appears anywhere in the stored string;
	 * commit writes synchronously.
	 */
	public void addDeleted(Files file, String item) {
		Util.log("addDelete", file.prefix + ": " + item);
		if (item == null)
			return;
		String items = prefs.getString("sync.deleted." + file.prefix, "");
		if (items.length() > 0) {
			if (items.contains(item))
				return;
			items += "|";
		}
		items += item;
		prefs.edit().putString("sync.deleted." + file.prefix, items).commit();
		Util.log("addDelete", deletedKey(file, item));
	}

	/**
	 * Marks as deleted every unstarred short URL (star column "0", by its sync id in column 6) and
	 * every unstarred XQR code. Starred items are kept, and the other file kinds have no effect.
	 */
	public void deleteAll(Files file) {
		switch (file) {
		case SHORT_URL:
			for (String[] item : QrdLib.getShortUrls(context, null)) {
				Util.log("addDeleteAll", "short: " + item[4]);
				if ("0".equals(item[4]))
					addDeleted(file, item[6]);
			}
			break;
		case XQR:
			for (XqrCode item : XqrDatabase.searchXqrs(context, null)) {
				Util.log("addDeleteAll", "short: " + item.code);
				if (!item.star)
					addDeleted(file, item.syncId);
			}
			break;
		}
	}

	/**
	 * Needs the master switch, off by default, plus the per-file switch, on by default; e.g.
	 * HISTORY reads "pref_sync_itemsH". A null file checks the master switch alone.
	 */
	public boolean isSyncEnabled(Files file) {
		boolean enabled = defaultPrefs.getBoolean("pref_qrd_sync_enable", false);
		if (file == null)
			return enabled;
		return enabled && defaultPrefs.getBoolean("pref_sync_items" + file.code, true);
	}

	/**
	 * Returns null when called within 5000 ms of the last history build, when history sync is off,
	 * or when the context isn't an Activity. The timestamp is set before the switch check, so a
	 * disabled call still starts the throttle window.
	 */
	public DriveSyncHelper createHistoryFile() throws UnsupportedEncodingException, JSONException {
		synchronized (this) {
			if (System.currentTimeMillis() - lastHistoryTime < 5000)
				return null;
			lastHistoryTime = System.currentTimeMillis();
			Util.log("SyncUtil", "createHistoryFile");
			if (!isSyncEnabled(Files.HISTORY))
				return null;
			// Only unsynced rows are sent, and the title looks like "history-" plus the
			// installation id.
			JSONObject obj = historyToJson(false);
			String encrip = cipher.encrypt(obj.toString());
			String title = Files.HISTORY.prefix + "-" + DeviceSuffix.getInstallationId(context);
			Util.log("SyncUtil", "createHistoryFile:\n" + obj.toString());
			if (context instanceof Activity)
				return new DriveSyncHelper((Activity) context, title, encrip);
			return null;
		}
	}

	/**
	 * JSON key identifiers for Tags
	 */
	public enum TagFields {
		ID("id"), //
		DATE("date"), //
		NAME("name");

		public String jsonKey;

		TagFields(String jName) {
			jsonKey = jName;
		}
	}

	/**
	 * JSON key identifiers for TagHistory
	 */
	public enum TagHistoryFields {
		TAG_ID("tagid"), //
		HISTORY_ID("historyid");

		public String jsonKey;

		TagHistoryFields(String jName) {
			jsonKey = jName;
		}
	}

	/**
	 * Produces a "tag" array with each tag's id, name and date, and a "taghistory" array linking
	 * tag ids to history item ids; historyToJson embeds the result under "TagsDB".
	 */
	private JSONObject tagsToJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject node;
		for (Tag tag : TagDatabase.getAllTags(context)) {
			node = new JSONObject();
			node.put(TagFields.ID.jsonKey, tag.id);
			node.put(TagFields.NAME.jsonKey, tag.name);
			node.put(TagFields.DATE.jsonKey, tag.date);
			array.put(node);
		}
		json.put("tag", array);
		array = new JSONArray();
		for (TagHistoryEntry item : TagDatabase.getAllTagHistory(context)) {
			node = new JSONObject();
			node.put(TagHistoryFields.TAG_ID.jsonKey, item.tagId);
			node.put(TagHistoryFields.HISTORY_ID.jsonKey, item.historyItemId);
			array.put(node);
		}
		json.put("taghistory", array);
		return json;
	}

	/**
	 * With all set, it takes every history row (a null text filter) for manual backups; otherwise
	 * it takes only unsynced rows. The result holds "present" rows, an optional "deleted" array
	 * and the tag data.
	 */
	private JSONObject historyToJson(boolean all) throws JSONException {
		JSONObject result = new JSONObject();
		List<HistoryItem> items = all ? QrdLib.getHistoryByText(context, null) : QrdLib.getUnsyncedHistory(context);
		JSONArray array = new JSONArray();
		for (HistoryItem item : items) {
			JSONObject node = new JSONObject();
			node.put(HistoryFields.ID.jsonKey, item.title);
			node.put(HistoryFields.BIGDATA_ID.jsonKey, item.notes);
			node.put(HistoryFields.DATE.jsonKey, item.timestamp);
			node.put(HistoryFields.EDITED.jsonKey, item.folderId);
			node.put(HistoryFields.IS_SCANNED.jsonKey, item.incoming);
			node.put(HistoryFields.IS_STARRED.jsonKey, item.favorite);
			node.put(HistoryFields.IS_XQR.jsonKey, item.valid);
			node.put(HistoryFields.GEO.jsonKey, item.comment);
			// item.format must not be null, since toString is called on it.
			node.put(HistoryFields.FORMAT.jsonKey, item.format.toString());
			node.put(HistoryFields.CONTENT.jsonKey, item.data);
			node.put(HistoryFields.VISIBLE.jsonKey, item.content);
			array.put(node);
		}
		result.put("present", array);
		String deleted = prefs.getString("sync.deleted." + Files.HISTORY.prefix, "");
		// Every deleted id, including a single one, is written to "deleted".
		if (deleted.length() > 0) {
			array = new JSONArray();
			for (String item : deleted.split("\\|"))
				array.put(item);
			result.put("deleted", array);
		}

		result.put("TagsDB", tagsToJson());
		return result;
	}

	/**
	 * Uses the same throttle, switch and Activity checks as createHistoryFile. Passing null to
	 * settingsToJson sends every default preference, the sync switches included.
	 */
	public DriveSyncHelper createSettingsFile() throws UnsupportedEncodingException, JSONException {
		synchronized (this) {
			if (System.currentTimeMillis() - lastSettingsTime < 5000)
				return null;
			lastSettingsTime = System.currentTimeMillis();
			Util.log("SyncUtil", "createSettingsFile");
			if (!isSyncEnabled(Files.SETTINGS))
				return null;
			JSONObject obj = settingsToJson(null);
			String encrip = cipher.encrypt(obj.toString());
			String title = Files.SETTINGS.prefix + "-" + DeviceSuffix.getInstallationId(context);
			Util.log("SyncUtil", "createSettingsFile:\n" + obj.toString());
			if (context instanceof Activity)
				return new DriveSyncHelper((Activity) context, title, encrip);
			return null;
		}
	}

	/**
	 * Copies each default preference plus a "<key>_TYPE" entry so its type can be restored, e.g.
	 * pref_x=true adds "pref_x": true and "pref_x_TYPE": "B". It then stamps "DATE" with the
	 * current time in ms. A null value is still typed S, but JSONObject.put with null drops its
	 * value key.
	 */
	public JSONObject settingsToJson(List<String> tracked) throws JSONException {
		JSONObject result = new JSONObject();
		items:
		for (Map.Entry<String, ?> item : defaultPrefs.getAll().entrySet()) {
			if (item.getKey() == null)
				continue;
			// Keys that contain a tracked name are left out.
			if (tracked != null) {
				for (String key : tracked)
					if (item.getKey().contains(key))
						continue items;
			}
			result.put(item.getKey(), item.getValue());
			result.put(item.getKey() + "_TYPE", typeOf(item.getValue()).typeCode);
		}
		result.put("DATE", System.currentTimeMillis());
		Util.log("SyncUtil", "getJsonSettings" + result.toString());
		return result;
	}

	/**
	 * The JSON key identifiers for XQR codes
	 */
	public enum XqrFields {
		ID("id"), //
		DATE("date"), //
		EDITED("edited"), //
		IS_STARRED("starred"), //
		PASSWORD("password"), //
		CODE("code"), //
		CONTENT("content"), //
		PREVIEW("preview");

		public String jsonKey;

		XqrFields(String jName) {
			jsonKey = jName;
		}
	}

	/**
	 * Uses the same gate as the other create methods, but logs only the payload length, not the
	 * text.
	 */
	public DriveSyncHelper createShortUrlsFile() throws UnsupportedEncodingException, JSONException {
		synchronized (this) {
			if (System.currentTimeMillis() - lastShortUrlsTime < 5000)
				return null;
			lastShortUrlsTime = System.currentTimeMillis();
			Util.log("SyncUtil", "createShortUrlsFiles");
			if (!isSyncEnabled(Files.SHORT_URL))
				return null;
			JSONObject obj = shortUrlsToJson(false);
			String encrip = cipher.encrypt(obj.toString());
			String title = Files.SHORT_URL.prefix + "-" + DeviceSuffix.getInstallationId(context);
			Util.log("SyncUtil", "createShortUrlsFiles: " + obj.toString().length() + " chars");
			if (context instanceof Activity)
				return new DriveSyncHelper((Activity) context, title, encrip);
			return null;
		}
	}

	/**
	 * The JSON key identifiers for ShortURLs
	 */
	public enum ShortURLFields {
		ID("id"), //
		DATE("date"), //
		EDITED("edited"), //
		URL("url"), //
		IS_STARRED("starred"), //
		PASSWORD("password"), //
		CODE("code"), //
		TITLE("title");

		public String jsonKey;

		ShortURLFields(String jName) {
			jsonKey = jName;
		}
	}

	/**
	 * Turns each row of string columns into a typed object. Date and edited are parsed with
	 * Integer.valueOf, so a non-numeric or out-of-int-range value throws NumberFormatException;
	 * inside createManualBackup that drops the whole section. Starred is true only for "1".
	 */
	private JSONObject shortUrlsToJson(boolean all) throws JSONException {
		JSONObject result = new JSONObject();
		String[][] shorts = all ? QrdLib.getShortUrls(context, null) : QrdLib.getUnsyncedShortUrls(context);
		JSONArray array = new JSONArray();
		// A null or empty result still yields an empty "present" array.
		if (shorts != null && shorts.length > 0) {
			for (String[] item : shorts) {
				// 0 SHORT_TITLE,
				// 1 SHORT_URL,
				// 2 SHORT_PASS,
				// 3 SHORT_CODE,
				// 4 SHORT_STAR,
				// 5 SHORT_EDITED,
				// 6 SHORT_SYNC_ID,
				// 7 SHORT_DATE
				JSONObject element = new JSONObject();
				element.put(ShortURLFields.CODE.jsonKey, item[3]);
				element.put(ShortURLFields.DATE.jsonKey, Integer.valueOf(item[7]));
				element.put(ShortURLFields.EDITED.jsonKey, Integer.valueOf(item[5]));
				element.put(ShortURLFields.ID.jsonKey, item[6]);
				element.put(ShortURLFields.IS_STARRED.jsonKey, "1".equals(item[4]));
				element.put(ShortURLFields.PASSWORD.jsonKey, item[2]);
				element.put(ShortURLFields.TITLE.jsonKey, item[0]);
				element.put(ShortURLFields.URL.jsonKey, item[1]);
				array.put(element);
			}
		}
		result.put("present", array);
		String deletedItems = prefs.getString("sync.deleted." + Files.SHORT_URL.prefix, "");
		if (deletedItems.length() > 0) {
			array = new JSONArray();
			for (String item : deletedItems.split("\\|"))
				array.put(item);
			result.put("deleted", array);
		}
		return result;
	}

	/**
	 * Has its own static timestamp, so an XQR build isn't blocked by a history build made within
	 * the same 5 seconds.
	 */
	public DriveSyncHelper createXqrFile() throws UnsupportedEncodingException, JSONException {
		synchronized (this) {
			if (System.currentTimeMillis() - lastXqrTime < 5000)
				return null;
			lastXqrTime = System.currentTimeMillis();
			Util.log("SyncUtil", "createXQRFiles");
			if (!isSyncEnabled(Files.XQR))
				return null;
			JSONObject obj = xqrToJson(false);
			String encrip = cipher.encrypt(obj.toString());
			String title = Files.XQR.prefix + "-" + DeviceSuffix.getInstallationId(context);
			Util.log("SyncUtil", "createXQRFiles: " + obj.toString().length() + " chars");
			if (context instanceof Activity)
				return new DriveSyncHelper((Activity) context, title, encrip);
			return null;
		}
	}

	/**
	 * Serializes XQR codes, taking content and preview from their getters, then appends the same
	 * pipe-split "deleted" list the short-URL payload uses.
	 */
	private JSONObject xqrToJson(boolean all) throws JSONException {
		JSONObject result = new JSONObject();
		XqrCode[] shorts = all ? XqrDatabase.searchXqrs(context, null) : XqrDatabase.getUnsyncedXqrs(context);
		JSONArray array = new JSONArray();
		for (XqrCode item : shorts) {
			JSONObject element = new JSONObject();
			element.put(XqrFields.CODE.jsonKey, item.code);
			element.put(XqrFields.CONTENT.jsonKey, item.getContent());
			element.put(XqrFields.DATE.jsonKey, item.date);
			element.put(XqrFields.EDITED.jsonKey, item.lastEdit);
			element.put(XqrFields.ID.jsonKey, item.syncId);
			element.put(XqrFields.IS_STARRED.jsonKey, item.star);
			element.put(XqrFields.PASSWORD.jsonKey, item.password);
			element.put(XqrFields.PREVIEW.jsonKey, item.getPreview());
			array.put(element);
		}
		result.put("present", array);
		String deletedItems = prefs.getString("sync.deleted." + Files.XQR.prefix, "");
		if (deletedItems.length() > 0) {
			array = new JSONArray();
			for (String item : deletedItems.split("\\|"))
				array.put(item);
			result.put("deleted", array);
		}
		return result;
	}

	/**
	 * detail must have at least four entries, read in the order history, settings, short URLs,
	 * XQR. A section that throws is logged and left out while the others are still saved, and the
	 * combined object is encrypted as one string.
	 */
	public String createManualBackup(boolean[] detail) throws UnsupportedEncodingException {
		JSONObject json = new JSONObject();
		if (detail[0]) {
			try {
				json.put(Files.HISTORY.prefix, historyToJson(true));
			} catch (Exception e) {
				Util.logException("getManualBackup", "Can't include History", e);
			}
		}
		if (detail[1]) {
			try {
				json.put(Files.SETTINGS.prefix, settingsToJson(null));
			} catch (Exception e) {
				Util.logException("getManualBackup", "Can't include Settings", e);
			}
		}
		if (detail[2]) {
			try {
				json.put(Files.SHORT_URL.prefix, shortUrlsToJson(true));
			} catch (Exception e) {
				Util.logException("getManualBackup", "Can't include ShortURLs", e);
			}
		}
		if (detail[3]) {
			try {
				json.put(Files.XQR.prefix, xqrToJson(true));
			} catch (Exception e) {
				Util.logException("getManualBackup", "Can't include XQR", e);
			}
		}
		Util.log("getManualBackup", "sections: " + json.length());
		return cipher.encrypt(json.toString());
	}

	/**
	 * Writes a backup of the sections whose Files codes are listed to the backup folder, named
	 * with the date; false when it can't be written.
	 */
	public boolean export(List<CharSequence> codes) throws UnsupportedEncodingException {
		// Codes are matched with equals, e.g. a list of "H" and "X" backs up only history and XQR.
		// The file name is the backup prefix, then the formatted current date, then the extension.
		boolean[] detail = new boolean[] {codes.contains(Files.HISTORY.code), codes.contains(Files.SETTINGS.code),
				codes.contains(Files.SHORT_URL.code), codes.contains(Files.XQR.code)};
		String name = Preferencias.backupPrefix + Preferencias.dateFormat.format(new Date()) + Preferencias.backupExtension;
		// A null result from saveFile means the write failed.
		return Util.saveFile(new StringBuilder(createManualBackup(detail)), Preferencias.backupDir.getPath(), name, true,
				false) != null;
	}

	/** Restores every section a backup written by export holds. */
	public void importBackup(File backup) throws Exception {
		StringBuilder text = new StringBuilder();
		// Lines are joined without separators and the result is trimmed, so line breaks in the
		// stored text are dropped before decryption.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(backup), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				text.append(line);
			}
		} finally {
			reader.close();
		}
		JSONObject json = new JSONObject(cipher.decrypt(text.toString().trim()));
		// The context must be an Activity here; otherwise the cast throws before anything is
		// restored.
		Activity activity = (Activity) context;
		// Settings are committed first, then history, short URLs and XQR codes are restored, each
		// only if its section key is present. Short URLs and XQRs are merged against every current
		// local row.
		if (json.has(Files.SETTINGS.prefix)) {
			SharedPreferences.Editor edit = defaultPrefs.edit();
			DriveSyncHelper.restoreSettings(json.getJSONObject(Files.SETTINGS.prefix), edit);
			edit.commit();
		}
		if (json.has(Files.HISTORY.prefix)) {
			DriveSyncHelper.restoreHistory(json.getJSONObject(Files.HISTORY.prefix), activity);
		}
		if (json.has(Files.SHORT_URL.prefix)) {
			DriveSyncHelper.restoreShortUrls(QrdLib.getShortUrls(context, null), json.getJSONObject(Files.SHORT_URL.prefix), activity);
		}
		if (json.has(Files.XQR.prefix)) {
			DriveSyncHelper.restoreXqrs(XqrDatabase.searchXqrs(context, null), json.getJSONObject(Files.XQR.prefix), activity);
		}
	}
}
