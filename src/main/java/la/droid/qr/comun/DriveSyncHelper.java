/*
 * Restores JSON backups into the app: typed preferences, scan history with its tags, short URLs
 * and XQR codes. Each static restore method first parses the backup through BackupData into
 * deleted ids, present items and optional tag tables, then skips every item whose id is listed as
 * deleted. For short URLs and XQR codes, the local copy is kept unless the backup's edit stamp is
 * newer. The constructors store the activity, callbacks, folder id and backup name, and publish
 * the newest object in the static instance. Only a full backup gets per-file SyncFileState
 * entries, with SETTINGS marked as the settings file.
 */
package la.droid.qr.comun;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.SyncUtil.Files;
import la.droid.qr.comun.SyncUtil.HistoryFields;
import la.droid.qr.comun.SyncUtil.SettingType;
import la.droid.qr.comun.SyncUtil.ShortURLFields;
import la.droid.qr.comun.SyncUtil.TagFields;
import la.droid.qr.comun.SyncUtil.TagHistoryFields;
import la.droid.qr.comun.SyncUtil.XqrFields;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.tags.TagDatabase.Tag;
import la.droid.qr.tags.TagDatabase.TagHistoryEntry;
import la.droid.qr.tags.XqrDatabase;
import la.droid.qr.tags.XqrDatabase.XqrCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveSyncHelper
{
    /**
     * Set by every constructor, so it refers to the most recently created helper.
     */
    public static DriveSyncHelper instance;
    private static boolean enabled = false;
    private static long SYNC_INTERVAL_MS = 21600000L; // 6HRS
    /**
     * Null unless the object was built with fullBackup set to true; in that case it holds one
     * state per backed-up file.
     */
    private HashMap<Files, SyncFileState> fileStates;
    private Runnable onDone = null;
    private Runnable onError = null;
    private Activity activity;
    private SharedPreferences prefs;
    private String folderId = null;
    private String backupName = null;
    private boolean busy = false;
    private boolean cancelled = false;
    private boolean fullBackup = false;

    public DriveSyncHelper(Activity activity, String folderId, String name)
    {
        this(activity, null, null, folderId, name, false);
    }

    public DriveSyncHelper(Activity activity, Runnable onDone, Runnable onError, String folderId, String name, boolean fullBackup)
    {
        Util.log("DriveHelper", "__Create");
        instance = this;
        this.activity = activity;
        this.onDone = onDone;
        this.onError = onError;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.folderId = folderId;
        this.backupName = name;
        this.fullBackup = fullBackup;

        if (fullBackup)
        {
            fileStates = new HashMap<>();
            fileStates.put(Files.HISTORY, new SyncFileState(false));
            fileStates.put(Files.SETTINGS, new SyncFileState(true));
            fileStates.put(Files.SHORT_URL, new SyncFileState(false));
            fileStates.put(Files.XQR, new SyncFileState(false));
        }
    }

    public DriveSyncHelper(Activity activity, boolean fullBackup)
    {
        this(activity, null, null, null, null, fullBackup);
    }

    /**
     * Each value key needs a partner key with the suffix "_TYPE" holding a SettingType code; for
     * example, a key "sound" is restored only if "sound_TYPE" exists. "DATE" and the type keys
     * themselves are skipped. A missing type, or a value that fails to store, is logged and only
     * that key is lost. Returns true if at least one key was put. The editor is not committed
     * here, so the caller must apply or commit it.
     */
    public static boolean restoreSettings(JSONObject settings, Editor edit)
    {
        boolean result = false;
        for (Iterator<String> it = settings.keys(); it.hasNext(); )
        {
            String key = it.next();
            if ("DATE".equals(key) || key.endsWith("_TYPE"))
                continue;

            try
            {
                String typeKey = key + "_TYPE";
                String strType = settings.getString(typeKey);
                SettingType type = SettingType.fromCode(strType);
                Object value = settings.get(key);
                type.putValue(edit, key, value);
                result = true;
            }
            catch (Exception e)
            {
                Util.logException("DriveHelper", "restoreSettings " + key, e);
            }
        }

        return result;
    }

    /**
     * Returns false when no history item was added, either because the backup had none or because
     * all were listed as deleted, and in that case the tag tables are left alone. A JSONException
     * from a malformed history item propagates and stops the restore.
     */
    public static boolean restoreHistory(JSONObject historyObject, Activity activity) throws JSONException
    {
        BackupData data = new BackupData(historyObject);
        // Tags are only restored when history items were restored
        boolean result = restoreHistoryItems(data.presentItems, data.deletedIds, activity)
                && restoreTagsAndLinks(data.tags, data.tagLinks, data.deletedIds, activity);

        return result;
    }

    private static boolean restoreTagsAndLinks(List<Tag> tags, List<TagHistoryEntry> tagLinks, List<String> deleted, Activity activity)
    {
        // Maps each tag id stored in the backup to the id of the matching local tag, so links can
        // be rewritten to local ids.
        SparseIntArray tagIds = new SparseIntArray();
        if (tags != null && tagLinks != null)
        {
            TagDatabase db = new TagDatabase(activity);
            SQLiteDatabase dbWriter = db.getWritableDatabase();
            for (Tag tag : tags)
            {
                // addOrGetTag is looked up by name, so the local id can differ from the id stored
                // in the backup.
                Tag dbTag = TagDatabase.addOrGetTag(activity, tag.name, dbWriter);
                tagIds.put(tag.id, dbTag.id);
            }

            ContentValues values = new ContentValues();
            for (TagHistoryEntry tagLink : tagLinks)
            {
                Integer tagId = tagIds.get(tagLink.tagId);
                if (tagId == null)
                    continue;

                // Links to history items that the backup marks as deleted are not recreated.
                if (deleted.contains(tagLink.historyItemId))
                    continue;

                // One ContentValues object is reused for every row and cleared after each insert,
                // so no column carries over into the next row.
                values.put("tag_id", (int) tagId);
                values.put("history_item_id", tagLink.historyItemId);

                dbWriter.insert("taghistory", null, values);
                values.clear();
            }

            dbWriter.close();
            db.close();
        }

        // Always true, even when nothing was written, so restoreHistory's result depends only on
        // the history items.
        return true;
    }

    /**
     * Every listed field must be present. A missing key makes getString, getBoolean or getInt
     * throw, which leaves the items before it recorded and those after it not. Returns true if at
     * least one item was recorded.
     */
    private static boolean restoreHistoryItems(List<JSONObject> presentItems, List<String> deletedItems, Activity activity) throws JSONException
    {
        boolean result = false;
        for (JSONObject item : presentItems)
        {
            if (deletedItems.contains(item.getString(HistoryFields.ID.jsonKey)))
                continue;

            String content = item.getString(HistoryFields.CONTENT.jsonKey);
            String visible = item.getString(HistoryFields.VISIBLE.jsonKey);
            boolean isScanned = item.getBoolean(HistoryFields.IS_SCANNED.jsonKey);
            boolean isStar = item.getBoolean(HistoryFields.IS_STARRED.jsonKey);
            boolean isXqr = item.getBoolean(HistoryFields.IS_XQR.jsonKey);
            String format = item.getString(HistoryFields.FORMAT.jsonKey);
            String geo = item.getString(HistoryFields.GEO.jsonKey);
            int date = item.getInt(HistoryFields.DATE.jsonKey);
            int edited = item.getInt(HistoryFields.EDITED.jsonKey);
            String id = item.getString(HistoryFields.ID.jsonKey);
            String bigData = item.getString(HistoryFields.BIGDATA_ID.jsonKey);

            QrdLib.recordHistoryWithSync(activity, content, visible, isScanned, format, null, date, true, edited, geo, isXqr, id, bigData, isStar, true, false);
            result = true;
        }

        return result;
    }

    /**
     * currentShortUrl holds the local rows as string arrays. Each row is matched on index 3
     * against the backup code, and index 5 is read as the local edit stamp.
     */
    public static boolean restoreShortUrls(String[][] currentShortUrl, JSONObject jSonBackup, Activity activity) throws JSONException
    {
        BackupData data = new BackupData(jSonBackup);
        Util.log("DriveHelper", "restoreShortURL: " + data.presentItems.size() + "-" + data.deletedIds.size());
        return restoreShortUrlItems(currentShortUrl, data.presentItems, data.deletedIds, activity);
    }

    private static boolean restoreShortUrlItems(String[][] currentShortUrl, List<JSONObject> presentItems, List<String> deletedItems, Activity activity) throws JSONException
    {
        boolean result = false;
        for (JSONObject item : presentItems)
        {
            Util.log("DriveHelper", "restoreShortURL: " + item.toString());
            if (deletedItems.contains(item.getString(ShortURLFields.ID.jsonKey)))
                continue;

            // The code is the key used to match backup items against local rows; the backup id
            // only decides whether the item was deleted.
            String code = item.getString(ShortURLFields.CODE.jsonKey);
            int date = item.getInt(ShortURLFields.DATE.jsonKey);
            int edited = item.getInt(ShortURLFields.EDITED.jsonKey);
            String id = item.getString(ShortURLFields.ID.jsonKey);
            boolean isStarred = item.getBoolean(ShortURLFields.IS_STARRED.jsonKey);
            String password = item.getString(ShortURLFields.PASSWORD.jsonKey);
            String title = item.getString(ShortURLFields.TITLE.jsonKey);
            String url = item.getString(ShortURLFields.URL.jsonKey);

            String[] current = null;
            if (currentShortUrl != null && currentShortUrl.length > 0)
            {
                boolean found = false;
                for (String[] url1 : currentShortUrl)
                    if (code.equals(url1[3]))
                    {
                        found = true;
                        current = url1;
                        break;
                    }

                if (found)
                {
                    // The newer stamp wins. A local stamp of 7 against a backup stamp of 7 keeps
                    // the local row, while a local 5 against a backup 7 updates it. A stamp that
                    // is not numeric throws NumberFormatException.
                    int currEdited = Integer.valueOf(current[5]);
                    if (currEdited >= edited)
                        continue;

                    QrdLib.updateShortUrl(activity, code, title, url, isStarred);
                    continue;
                }
            }

            // NO existe
            QrdLib.insertShortUrl(activity, code, url, password, title, title.trim().length() == 0, id, date, edited, isStarred);
            // Only inserted rows set result, so a backup that only updates existing short URLs
            // returns false.
            result = true;

        }
        return result;
    }

    /**
     * Same flow as restoreShortUrls, except that local XqrCode objects are matched on code and
     * compared by lastEdit.
     */
    public static boolean restoreXqrs(XqrCode[] currentXqrs, JSONObject jSon, Activity activity) throws JSONException
    {
        BackupData data = new BackupData(jSon);
        Util.log("DriveHelper", "restoreXQR: " + data.presentItems.size() + "-" + data.deletedIds.size());
        return restoreXqrItems(currentXqrs, data.presentItems, data.deletedIds, activity);
    }

    private static boolean restoreXqrItems(XqrCode[] currentXqrs, List<JSONObject> presentItems, List<String> deletedItems, Activity activity) throws JSONException
    {
        boolean result = false;
        for (JSONObject item : presentItems)
        {
            if (deletedItems.contains(item.getString(XqrFields.ID.jsonKey)))
                continue;

            String code = item.getString(XqrFields.CODE.jsonKey);
            int date = item.getInt(XqrFields.DATE.jsonKey);
            int edited = item.getInt(XqrFields.EDITED.jsonKey);
            String id = item.getString(XqrFields.ID.jsonKey);
            boolean isStarred = item.getBoolean(XqrFields.IS_STARRED.jsonKey);
            String password = item.getString(XqrFields.PASSWORD.jsonKey);
            String content = item.getString(XqrFields.CONTENT.jsonKey);
            String preview = item.getString(XqrFields.PREVIEW.jsonKey);

            XqrCode current = null;
            if (currentXqrs != null && currentXqrs.length > 0)
            {
                boolean found = false;
                for (XqrCode xqr : currentXqrs)
                    if (code.equals(xqr.code))
                    {
                        found = true;
                        current = xqr;
                        break;
                    }

                if (found)
                {
                    // An equal or newer local edit wins; only an older local copy is overwritten
                    // with all the backup fields.
                    if (current.lastEdit >= edited)
                        continue;

                    XqrDatabase.updateXqr(activity, code, password, content, preview, id, isStarred, date, edited);
                    continue;
                }
            }

            // NO existe
            XqrCode xqr = new XqrCode(code, password, content, preview, id);
            // date, star and lastEdit are set on the new object before insertXqrCode, so the
            // restored code keeps the backup's values.
            xqr.date = date;
            xqr.star = isStarred;
            xqr.lastEdit = edited;
            result = true;
            XqrDatabase.insertXqrCode(activity, xqr, true);
        }

        return result;
    }

    /**
     * Per-file state for a full backup: collected ids and JSON items, whether the file is the
     * settings file, and a version counter that starts at 0.
     */
    private class SyncFileState
    {
        public List<String> ids = new ArrayList<>();
        public List<JSONObject> items = new ArrayList<>();
        private boolean isSettings = false;
        private Integer version = 0;

        public SyncFileState(boolean isSettings)
        {
            this.isSettings = isSettings;
        }
    }

    /**
     * Parsed view of one backup object. "deleted" is an array of id strings, "present" is an array
     * of item objects, and the optional "TagsDB" holds "tag" and "taghistory" arrays. Every list
     * starts empty, so absent sections yield empty lists, never null.
     */
    private static class BackupData
    {
        public List<String> deletedIds = new ArrayList<>();
        public List<JSONObject> presentItems = new ArrayList<>();
        public List<Tag> tags = new ArrayList<Tag>();
        public List<TagHistoryEntry> tagLinks = new ArrayList<TagHistoryEntry>();

        public BackupData(JSONObject jSonBackup)
        {
            // Any parse failure, including a section of the wrong type, is caught and logged. The
            // lists keep the entries read before the failure, so a restore can go ahead with
            // partial data.
            try
            {
                if (jSonBackup.has("deleted"))
                {
                    JSONArray deleted = (JSONArray) jSonBackup.get("deleted");
                    for (int i = 0; i < deleted.length(); i++)
                        deletedIds.add(deleted.getString(i));
                }

                if (jSonBackup.has("present"))
                {
                    JSONArray present = (JSONArray) jSonBackup.get("present");
                    for (int i = 0; i < present.length(); i++)
                        presentItems.add(present.getJSONObject(i));
                }

                if (jSonBackup.has("TagsDB"))
                {
                    JSONObject tagsObject = jSonBackup.getJSONObject("TagsDB");
                    Util.log("DriveHelper", "TagsDB: " + tagsObject.toString());

                    // Once "TagsDB" is present, both "tag" and "taghistory" are required; if
                    // either is missing, parsing stops there.
                    JSONArray tagsTags = tagsObject.getJSONArray("tag");
                    for (int i = 0; i < tagsTags.length(); i++)
                    {
                        JSONObject tagJSon = tagsTags.getJSONObject(i);
                        Tag tag = new Tag(tagJSon.getInt(TagFields.ID.jsonKey),
                                tagJSon.getInt(TagFields.DATE.jsonKey),
                                tagJSon.getString(TagFields.NAME.jsonKey));

                        tags.add(tag);
                    }

                    JSONArray tagHistoryTags = tagsObject.getJSONArray("taghistory");
                    for (int i = 0; i < tagHistoryTags.length(); i++)
                    {
                        JSONObject tagJSon = tagHistoryTags.getJSONObject(i);
                        TagHistoryEntry link = new TagHistoryEntry(tagJSon.getInt(TagHistoryFields.TAG_ID.jsonKey), tagJSon.getString(TagHistoryFields.HISTORY_ID.jsonKey));

                        tagLinks.add(link);
                    }
                }
            }
            catch (Exception e)
            {
                Util.logException("DriveHelper", "ItemsDeleted", e);
            }
        }
    }
}
