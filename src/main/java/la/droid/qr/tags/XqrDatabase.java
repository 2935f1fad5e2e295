/*
 * Persists scanned codes in one SQLite table, "xqr", and exposes static methods that each open a
 * fresh helper, run one statement or query, and close it again. Every static method except
 * readXqrCode locks XqrDatabase.class, through either a synchronized block or a static
 * synchronized declaration, so they all share one monitor. XqrCode holds one row and keeps content
 * and preview URL-encoded, the form stored in the table. When a write comes from an Activity,
 * SyncUtil.createXqrFile regenerates the sync file after the database is closed. Deletions by sync
 * id are also recorded with SyncUtil.addDeleted.
 */
package la.droid.qr.tags;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import la.droid.qr.R;
import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.XqrUtil;

public class XqrDatabase extends SQLiteOpenHelper {

    /**
     * Version 640 is the schema that onCreate builds in full, so onUpgrade only runs for installs
     * created at an older version.
     */
    public XqrDatabase(final Context context) {
        super(context, "XqrCodes", null, 640);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // star and is_synced default to 0, so rows inserted without them count as unstarred and
        // unsynced.
        db.execSQL("CREATE TABLE xqr (code TEXT, date INTEGER, password TEXT, content TEXT, preview TEXT, star NUM DEFAULT 0, sync_id TEXT, last_edit INTEGER, is_synced NUM DEFAULT 0);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Util.log("onUpgradeXqr", oldVersion + "->" + newVersion);
        // Each ALTER runs in the same try, so if one fails the statements after it are skipped and
        // only the exception is logged.
        if (oldVersion < 640 && newVersion >= 640) {
            try {
                db.execSQL("ALTER TABLE xqr ADD COLUMN sync_id TEXT;");
                db.execSQL("ALTER TABLE xqr ADD COLUMN last_edit INTEGER;");
                db.execSQL("ALTER TABLE xqr ADD COLUMN is_synced NUM DEFAULT 0;");
                // Rows written before last_edit existed take their creation date as their last
                // edit time.
                db.execSQL("UPDATE xqr SET last_edit = date;");
                // Existing rows get a sync id made of a random prefix followed by their date
                db.execSQL("UPDATE xqr SET sync_id = '" + UUID.randomUUID().toString().substring(0, 14) + "' || date;");
            }
            catch (Exception e) {
                Util.logException("onUpgradeXqr", "Can't upgrade History DB to 640", e);
            }
            if (oldVersion < 551 && newVersion >= 551) {
                try {
                    db.execSQL("ALTER TABLE xqr ADD COLUMN star NUM DEFAULT 0;");
                }
                catch (Exception e) {
                    Util.logException("XqrCodes", "onUpgrade: Failed adding COLUMN_STAR", e);
                }
            }
        }
    }

    /**
     * Entry point for user-created codes: fromSync is false, so the insert also notifies
     * BigDataSend and regenerates the sync file.
     */
    public static void addXqrCode(final Activity context, final XqrCode code) {
        synchronized (XqrDatabase.class) {
            insertXqrCode(context, code, false);
        }
    }

    /**
     * Writes one row for the code. date, last_edit and star are appended as numeric literals, and
     * the five string columns are bound as arguments. is_synced is left at its default of 0, so
     * every inserted row is returned by getUnsyncedXqrs.
     */
    public static void insertXqrCode(final Context context, final XqrCode code, final boolean fromSync) {
        synchronized (XqrDatabase.class) {
            // A null code is only logged here. The following code.code access then throws inside
            // the try, and that exception is logged by the outer catch.
            if (code == null) {
                Util.log("addXqrCode", "NULL!");
            }
            else {
                Util.log("addXqrCode", code.code + ": " + code.content);
            }
            try {
                // Rows arriving from sync skip the BigDataSend notification and the file
                // regeneration below.
                if (!fromSync) {
                    BigDataSend.notifyBigData(context, code.code, code.password, code.preview);
                }
                final XqrDatabase xqrdb = new XqrDatabase(context);
                final SQLiteDatabase db = xqrdb.getWritableDatabase();

                final StringBuilder buffer = new StringBuilder();
                buffer.append("INSERT INTO xqr ( code, date, password, content, preview, last_edit, sync_id, star ) VALUES (");
                buffer.append("?, ");
                buffer.append(code.date).append(", ");
                buffer.append("?, ");
                buffer.append("?, ");
                buffer.append("?, ");
                buffer.append(code.lastEdit).append(", ");
                buffer.append("?, ");
                // star becomes the literal 1 or 0, matching readXqrCode, which treats only 1 as
                // starred.
                buffer.append(code.star ? "1" : "0").append(" );");
                db.execSQL(buffer.toString(), new Object[] { code.code, code.password, code.content, code.preview, code.syncId });

                Util.log("addXqrCode", "Prev: " + code.preview + ", " + code.syncId);

                db.close();
                xqrdb.close();
                // The sync file is rebuilt only after the database is closed, and only when the
                // context is an Activity, because SyncUtil needs one.
                if (!fromSync && context instanceof Activity) {
                    try {
                        final SyncUtil u = new SyncUtil((Activity) context);
                        u.createXqrFile();
                    }
                    catch (Exception e) {
                        Util.logException("addXqrCode", "createXQRFiles", e);
                    }
                }
            }
            catch (Exception e) {
                Util.logException("addXqrCode", "", e);
            }
        }
    }

    /**
     * Without a sync id, every row with that code is deleted. With a sync id, only that row is
     * deleted, and the id is recorded as deleted so sync can propagate it. Any exception is
     * swallowed without logging.
     */
    public static void deleteXqr(final Context context, final String code, String syncId, final boolean refreshFiles) {
        synchronized (XqrDatabase.class) {
            try {
                final XqrDatabase xqrdb = new XqrDatabase(context);
                final SQLiteDatabase db = xqrdb.getWritableDatabase();
                if (syncId == null) {
                    db.execSQL("DELETE FROM xqr WHERE code = ?", new Object[] { code });
                }
                else {
                    db.execSQL("DELETE FROM xqr WHERE sync_id = ?", new Object[] { syncId });
                    if (context instanceof Activity) {
                        final SyncUtil u = new SyncUtil((Activity) context);
                        u.addDeleted(SyncUtil.Files.XQR, syncId);
                    }
                }
                db.close();
                xqrdb.close();

                if (refreshFiles && context instanceof Activity) {
                    try {
                        final SyncUtil u = new SyncUtil((Activity) context);
                        u.createXqrFile();
                    }
                    catch (Exception e) {
                        Util.logException("ShortURLs", "createShortUrlsFiles", e);
                    }
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Returns the first row whose code matches exactly, or null when none matches or the query
     * throws. Stored values go through readXqrCode unchanged, so they stay encoded until the
     * getters decode them.
     */
    public static synchronized XqrCode getXqr(final Context context, final String code) {
        XqrCode xqr = null;
        XqrDatabase database = null;
        SQLiteDatabase d = null;
        try {
            database = new XqrDatabase(context);
            d = database.getReadableDatabase();
            Cursor cursor = d.query("xqr", new String[] { "code", "date", "password", "content", "preview", "star", "last_edit", "sync_id" }, "code = ?", new String[] { code }, null, null, null);
            if (cursor == null) {
                Util.log("XqrCodes", "getXqr: cursor is null!");
                try {
                    d.close();
                    database.close();
                }
                catch (Exception e2) {}
                return null;
            }
            if (cursor.moveToFirst()) {
                Util.log("XqrCodes", "getXqr: Found, grabbing");
                xqr = readXqrCode(cursor);
            }
            try {
                d.close();
                database.close();
                cursor.close();
            }
            catch (Exception e3) {}
        }
        catch (Exception e) {
            Util.logException("XqrCodes", "getXqr", e);
        }
        return xqr;
    }

    /**
     * Reads columns by name, so the order of the query's projection does not matter. The private
     * constructor is used so stored values are not encoded a second time. A star value other than
     * 1 reads as false.
     */
    private static XqrCode readXqrCode(final Cursor cursor) {
        final XqrCode xqr = new XqrCode(
            cursor.getString(cursor.getColumnIndex("code")),
            cursor.getInt(cursor.getColumnIndex("date")),
            cursor.getString(cursor.getColumnIndex("password")),
            cursor.getString(cursor.getColumnIndex("content")),
            cursor.getString(cursor.getColumnIndex("preview")),
            1 == cursor.getInt(cursor.getColumnIndex("star")),
            cursor.getInt(cursor.getColumnIndex("last_edit")),
            cursor.getString(cursor.getColumnIndex("sync_id"))
        );
        return xqr;
    }

    /**
     * LIKE with no added wildcards matches the whole column, ignoring ASCII case. Any % or _
     * inside content acts as a wildcard. Only the first matching code is returned. The result is
     * null when nothing matches, and also when the query throws before a match is read.
     */
    public static synchronized String findCodeByContent(final Context context, final String content) {
        String code = null;
        XqrDatabase database = null;
        SQLiteDatabase d = null;
        try {
            database = new XqrDatabase(context);
            d = database.getReadableDatabase();
            final Cursor cursor = d.query("xqr", new String[] { "code" }, "content LIKE ?", new String[] { content }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    code = cursor.getString(cursor.getColumnIndex("code"));
                }
                d.close();
                database.close();
                cursor.close();
                return code;
            }
        }
        catch (Exception e) {
            return code;
        }
        try {
            d.close();
            database.close();
        }
        catch (Exception ex) {}
        return null;
    }

    /**
     * A null or empty search lists all rows.
     */
    public static XqrCode[] searchXqrs(final Context context, final String search) {
        synchronized (XqrDatabase.class) {
            return queryXqrs(context, search, false);
        }
    }

    /**
     * Lists rows whose is_synced is still 0.
     */
    public static synchronized XqrCode[] getUnsyncedXqrs(final Context context) {
        return queryXqrs(context, null, true);
    }

    /**
     * unsynced takes precedence over search. Results are ordered starred first, then newest date
     * first. The method returns null, not an empty array, when there are no rows or anything
     * throws.
     */
    private static synchronized XqrCode[] queryXqrs(final Context context, final String search, final boolean unsynced) {
        XqrDatabase database = null;
        SQLiteDatabase d = null;
        Cursor cursor = null;
        try {
            database = new XqrDatabase(context);
            String condition = null;
            String[] args = null;
            if (unsynced) {
                condition = "is_synced = 0";
            }
            else if (search != null && search.length() != 0) {
                condition = "preview LIKE ?";
                // preview is stored URL-encoded, so the term is encoded the same way before being
                // wrapped in %. For example, searching "a b" becomes the pattern %a+b%.
                args = new String[] { "%" + URLEncoder.encode(search, "UTF-8") + "%" };
            }
            d = database.getReadableDatabase();
            cursor = d.query("xqr", new String[] { "content", "preview", "code", "date", "password", "star", "last_edit", "sync_id" }, condition, args, null, null, "star desc, date desc");
            if (cursor == null || cursor.getCount() == 0) {
                try {
                    d.close();
                    database.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                catch (Exception ex) {}
                return null;
            }
            // The array is sized from getCount, and moveToNext starts before the first row, so
            // every slot is filled in cursor order.
            final XqrCode[] all = new XqrCode[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                all[i++] = readXqrCode(cursor);
            }
            try {
                cursor.close();
                d.close();
                database.close();
            }
            catch (Exception ex) {}
            return all;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches by sync id when one is given, otherwise by code, in which case every row with that
     * code is updated. content and preview are URL-encoded here, as XqrCode stores them, while
     * password is written as given.
     */
    public static synchronized void updateXqr(final Activity context, final String code, final String password, final String data, final String preview, final String syncId, final boolean star, final int date, final int lastEdit) {
        try {
            Util.log("XqrCodes", "editXqr " + code + "/" + syncId);
            final XqrDatabase xqrdb = new XqrDatabase(context);
            final SQLiteDatabase db = xqrdb.getWritableDatabase();
            String where = null;
            String whereArg = null;
            if (syncId == null) {
                where = "code = ?";
                whereArg = code;
            }
            else {
                where = "sync_id = ?";
                whereArg = syncId;
            }
            final StringBuilder buffer = new StringBuilder();
            buffer.append("UPDATE xqr SET ");
            buffer.append("password").append(" = ?, ");
            buffer.append("content").append(" = ?, ");
            buffer.append("preview").append(" = ?, ");
            buffer.append("star").append(" = ").append(star ? "1" : "0").append(", ");
            buffer.append("last_edit").append(" = ").append(lastEdit).append(", ");
            buffer.append("date").append(" = ").append(date);
            buffer.append(" WHERE ").append(where);
            final String sql = buffer.toString();
            Util.log("XqrCodes", "editXqr: " + sql);
            db.execSQL(sql, new Object[] { password, XqrCode.encodeUrl(data), XqrCode.encodeUrl(preview), whereArg });
            db.close();
            xqrdb.close();
        }
        catch (Exception e) {
            Util.logException("XqrCodes", "ChangeStar", e);
        }
        // Runs in its own try, so the sync file is regenerated even when the update above failed.
        try {
            final SyncUtil u = new SyncUtil(context);
            u.createXqrFile();
        }
        catch (Exception e) {
            Util.logException("ShortURLs", "createShortUrlsFiles", e);
        }
    }

    /**
     * Sets the flag on every row with this code and stamps last_edit with the current time in
     * epoch seconds, truncated to int.
     */
    public static void changeStar(final Activity context, final String code, final boolean star) {
        synchronized (XqrDatabase.class) {
            try {
                Util.log("XqrCodes", "changeStar " + star);
                final XqrDatabase xqrdb = new XqrDatabase(context);
                final SQLiteDatabase db = xqrdb.getWritableDatabase();
                final String sql = "UPDATE xqr SET star = " + (star ? 1 : 0) + ", last_edit = " + (int) (System.currentTimeMillis() / 1000L) + " WHERE code = ?";
                Util.log("XqrCodes", "changeStar: " + sql);
                db.execSQL(sql, new Object[] { code });
                db.close();
                xqrdb.close();
            }
            catch (Exception e) {
                Util.logException("XqrCodes", "ChangeStar", e);
            }
            try {
                final SyncUtil u = new SyncUtil(context);
                u.createXqrFile();
            }
            catch (Exception e) {
                Util.logException("ShortURLs", "createShortUrlsFiles", e);
            }
        }
    }

    /**
     * Runs XqrUtil.updateXqr off the UI thread while a cancelable progress dialog is shown. On the
     * UI thread it then reports success or failure and optionally finishes the Activity.
     */
    public static final class XqrEditTask extends AsyncTask<Void, Void, Boolean>
    {
        private Activity activity;
        private ProgressDialog progressDialog;
        private String code;
        private String password;
        private String content;
        private String preview;
        private String syncId;
        /**
         * When true, a successful update closes the Activity, unless it is already finishing.
         */
        private boolean finishOnSuccess;

        public XqrEditTask(final Activity a, final String code, final String password, final String content, final String preview, final boolean finishOnSuccess, final String syncId) {
            this.activity = a;
            this.code = code;
            this.password = password;
            this.content = content;
            this.preview = preview;
            this.finishOnSuccess = finishOnSuccess;
            this.syncId = syncId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.xqr_editing), true);
            this.progressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task with interruption. A cancelled task does not
            // get onPostExecute, so no result message is shown.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    try {
                        XqrEditTask.this.cancel(true);
                    }
                    catch (Exception ex) {}
                }
            });
            this.progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            return XqrUtil.updateXqr(this.activity, this.code, this.password, this.content, this.preview, this.syncId);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // The dialog may already be gone if the user cancelled it or the window was torn down,
            // so it is dismissed only while it is still showing.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                }
                catch (Exception ex) {}
            }
            if (result) {
                Util.showMessage(this.activity, this.activity.getString(R.string.xqr_update_success));
                if (this.finishOnSuccess && !this.activity.isFinishing()) {
                    this.activity.finish();
                }
            }
            else {
                Util.showMessage(this.activity, this.activity.getString(R.string.remover_error));
            }
        }
    }

    /**
     * One row of the xqr table. date and lastEdit are epoch seconds held as int. content and
     * preview are private because they hold URL-encoded text, and the getters return decoded text.
     */
    public static class XqrCode
    {
        public String code;
        public int date;
        public String password;
        private String content;
        private String preview;
        public boolean star;
        public int lastEdit;
        public String syncId;

        public XqrCode(final String code, final String password, final String data, final String preview) {
            this(code, password, data, preview, null);
        }

        /**
         * For new codes: date is set to now, and lastEdit is passed as 0, so the private
         * constructor copies date into it. A missing sync id is replaced by a random UUID.
         */
        public XqrCode(final String code, final String password, final String data, final String preview, final String syncId) {
            this(code, (int) (System.currentTimeMillis() / 1000L), password, data, preview, false, 0, syncId);
            if (syncId == null) {
                this.syncId = UUID.randomUUID().toString();
            }
            if (preview != null) {
                // Previews longer than 60 characters are cut to 57 characters plus "...". For
                // example, a 75-character preview becomes exactly 60 characters before encoding.
                if (this.preview.length() > 60) {
                    this.preview = preview.substring(0, 57) + "...";
                }
                try {
                    this.preview = URLEncoder.encode(this.preview, "UTF-8");
                }
                catch (Exception ex) {}
            }
            this.content = encodeUrl(data);
        }

        private XqrCode(final String code, final int date, final String password, final String data, final String preview, final boolean star, final int lastEdit, final String syncId) {
            // A lastEdit of 0 means none was recorded, so the creation date is used. A null
            // preview becomes an empty string, so later length checks and decoding get a non-null
            // value.
            final int lastEdit2 = (lastEdit == 0) ? date : lastEdit;
            this.code = code;
            this.date = date;
            this.password = password;
            this.content = data;
            this.preview = ((preview == null) ? "" : preview);
            this.star = star;
            this.lastEdit = lastEdit2;
            this.syncId = syncId;
        }

        /**
         * Decodes on every call; a value that fails to decode comes back as an empty string.
         */
        public String getContent() {
            return this.decodeUrl(this.content);
        }

        public String getPreview() {
            return this.decodeUrl(this.preview);
        }

        /** Content and preview are stored URL-encoded, the form the getters decode. */
        static String encodeUrl(final String v) {
            try {
                return v == null ? null : URLEncoder.encode(v, "UTF-8");
            }
            catch (Exception e) {
                return v;
            }
        }

        /**
         * A null value or a failed decode yields an empty string, so callers never receive null
         * from the getters.
         */
        private String decodeUrl(final String v) {
            String s = null;
            if (v == null) {
                return "";
            }
            try {
                s = URLDecoder.decode(v, "UTF-8");
            }
            catch (Exception e) {
                s = "";
            }
            return s;
        }
    }
}
