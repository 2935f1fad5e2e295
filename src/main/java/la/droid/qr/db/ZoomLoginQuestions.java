/*
 * Keeps a local SQLite copy of the ZoomLogin question tags and their answer options, filled from
 * an XML list fetched from the server. getTag looks a tag up by id and attaches its options. If
 * the tag is missing, it first tries a forced refresh, which is limited to once every few minutes,
 * and then retries the lookup. A refresh is skipped until enough seconds have passed since the
 * last one, measured against a timestamp in shared preferences. A successful refresh wipes both
 * tables, inserts every parsed tag with its options, and stores the new timestamp.
 */
package la.droid.qr.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import la.droid.qr.MyProfile;
import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.xml.AllQuestionsXmlParser;
import la.droid.qr.xml.XmlParser;

/**
 * 
 * Handle the storage of available ZoomLogin questions, and its options.
 * 
 */
public class ZoomLoginQuestions extends SQLiteOpenHelper {

    /**
     * onUpgrade is empty, so raising this number leaves existing tables and rows untouched.
     */
    private static final int DATABASE_VERSION = 520;
    private static final String DATABASE_NAME = "ZLQuestionsDB";

    /**
     * The options table's tag column holds the tag's num value, not its id text, and that is how
     * the two tables are joined.
     */
    public static final String DICTIONARY_TABLE_TAGS = "tag";
    public static final String DICTIONARY_TABLE_OPTIONS = "option";
    
    /**
     * Holds the last successful refresh time as whole seconds since 1970, kept in the
     * "la.droid.qr.nombre_prefs" preferences file.
     */
    private static final String PREF_LAST_UPDATE = "la.droid.qr.nombre_prefs.zl.last_update";

    /**
     * Force upgrade after three minutes (in seconds).
     */
    private static final int UPDATE_FORCE = 180;
    /**
     * Timeout for database upgrade: ONE week (in seconds).
     */
    private static final int UPDATE_TIMEOUT = 604800;

    /**
     * SQL statement for database creation: tags
     */
    private static final String DICTIONARY_TABLE_CREATE_TAGS =
                    "CREATE TABLE " + DICTIONARY_TABLE_TAGS + " ("
                    + "num INTEGER, id TEXT, text TEXT, type INTEGER, category INTEGER, store NUM"
                    + ");";
    /**
     * SQL statement for database creation: options
     */
    private static final String DICTIONARY_TABLE_CREATE_OPTIONS =
                    "CREATE TABLE " + DICTIONARY_TABLE_OPTIONS + " ("
                    + "id TEXT, text TEXT, tag INTEGER"
                    + ");";

    /**
     * Each static method builds its own helper on the same database file and closes it when done,
     * so no helper instance is kept between calls.
     */
    public ZoomLoginQuestions(final Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(final SQLiteDatabase db) {
      // Neither table has a key or unique constraint, so duplicate rows are only avoided because
      // every refresh deletes all rows before inserting.
      db.execSQL(DICTIONARY_TABLE_CREATE_TAGS);
      db.execSQL(DICTIONARY_TABLE_CREATE_OPTIONS);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * Save ONE option
     */
    private static void addOption(final Context context, final String id, String text, final int tag,
            final SQLiteDatabase db) {
        // Errors are swallowed so that one bad row does not stop the refresh loop; a null text is
        // stored as an empty string.
        try {
            text = text == null ? "" : text;
            db.execSQL("INSERT INTO " + DICTIONARY_TABLE_OPTIONS + " ( id, text, tag )"
                + " VALUES (?, ?, ?);",
                new Object[] {String.valueOf(id), text, tag});
        } catch (final Exception e) {
        }

    }

    /**
     * Reads the option rows whose tag column equals tag.num and appends them to tag.options, for
     * types 1 and 6 only; any other tag, including null, is returned unchanged.
     */
    private static synchronized AllQuestionsXmlParser.Tag addOptionsIfExist(final Context context, final AllQuestionsXmlParser.Tag tag){
        try {
            // Only types 1 and 6 carry options
            if (tag != null && (tag.type == 1 || tag.type == 6)){
                final ZoomLoginQuestions dbTags = new ZoomLoginQuestions(context);
                final SQLiteDatabase db = dbTags.getReadableDatabase();
                final Cursor cursor = db.query(ZoomLoginQuestions.DICTIONARY_TABLE_OPTIONS,
                        new String[] {"id", "text"},
                        "tag = " + tag.num,
                        null, null, null, null);
                if (cursor != null){
                    while (cursor.moveToNext()){
                        final AllQuestionsXmlParser.Option option = new AllQuestionsXmlParser.Option();
                        option.id = cursor.getString(cursor.getColumnIndex("id"));
                        option.text = cursor.getString(cursor.getColumnIndex("text"));
                        tag.options.add(option);
                    }
                }
                db.close();
                dbTags.close();
                cursor.close();
            }
        } catch (final Exception e){
        }
        return tag;
    }

    /**
     * The boolean store is saved as 1 or 0, and getTag turns it back into true only when the value
     * is exactly 1.
     */
    private static void addTag(final Context context, final int num, final String id, String text, final int type, final int category,
            final boolean store, final SQLiteDatabase db){
        try {
            text = text == null ? "" : text;
            db.execSQL("INSERT INTO " + DICTIONARY_TABLE_TAGS + " ( num, id, text, type, category, store )"
                    + " VALUES (?, ?, ?, ?, ?, ?);",
                    new Object[] {num, String.valueOf(id), text, type, category, store ? 1 : 0});
        } catch (final Exception e) {
        }
    }

    /**
     * Returns the first tag whose id matches name, with its options, or null if none is found even
     * after one refresh attempt; forceRegeneration true disables that refresh attempt.
     */
    public static synchronized AllQuestionsXmlParser.Tag getTag(final Context context, final String name,
            final boolean forceRegeneration, final MyProfile.ZlGetQuestions getZlQuestions){
        AllQuestionsXmlParser.Tag tag = null;
        ZoomLoginQuestions dbTags = null;
        SQLiteDatabase db = null;
        try {
            dbTags = new ZoomLoginQuestions(context);
            db = dbTags.getReadableDatabase();
            // With no wildcard in name, LIKE in SQLite still compares ASCII letters without regard
            // to case.
            final Cursor cursor = db.query(ZoomLoginQuestions.DICTIONARY_TABLE_TAGS,
                    new String[] {"num", "text", "type", "category", "store"}, "id LIKE ?",
                    new String[] {String.valueOf(name)}, null, null, null);
            if (cursor == null){
                try {
                    db.close();
                    dbTags.close();
                } catch (final Exception e2) {}
                return null;
            }
            // Only the first matching row is used; any further matches are ignored.
            if (cursor.moveToFirst()){
                tag = new AllQuestionsXmlParser.Tag();
                tag.num = cursor.getInt(cursor.getColumnIndex("num"));
                tag.id = name;
                tag.text = cursor.getString(cursor.getColumnIndex("text"));
                tag.type = cursor.getInt(cursor.getColumnIndex("type"));
                tag.group = cursor.getInt(cursor.getColumnIndex("category"));
                tag.store = 1 == cursor.getInt(cursor.getColumnIndex("store"));
            }
            db.close();
            dbTags.close();
            cursor.close();
        } catch (final Exception e) {
        }

        if (tag == null && !forceRegeneration){
            // Unknown tag: try a forced regeneration, limited to once every UPDATE_FORCE seconds
            if (regenerateDatabase(context, true, getZlQuestions)){
                // The retry passes true, so a still-missing tag cannot trigger a second refresh
                // and the recursion stops after one level.
                return getTag(context, name, true, getZlQuestions);
            }
        }

        // A null tag passes through addOptionsIfExist unchanged, so the caller gets null for an
        // unknown id.
        return addOptionsIfExist(context, tag);
    }

    /**
     * Returns elapsed seconds; if no refresh was ever stored, the saved value defaults to 0 and
     * the result is the full current epoch seconds, which is far above both thresholds, so the
     * first check always refreshes.
     */
    public static int getTimeSinceLastUpdate(final Context context){
        final int lastUpdate = context.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE).getInt(PREF_LAST_UPDATE, 0);
        return (int) (System.currentTimeMillis() / 1000) - lastUpdate;
    }

    /**
     * Regenerate the database IF REQUIRED, depending on the time since the last update.
     * @param qrdroid use the shorter UPDATE_FORCE interval instead of UPDATE_TIMEOUT
     * @return was it regenerated?
     */
    private static boolean regenerateDatabase(final Context context, final boolean qrdroid,
            final MyProfile.ZlGetQuestions getZlQuestions){
        // For example, with qrdroid true and 100 seconds since the last update, 100 < 180 and the
        // method returns false without a request; at 200 seconds it goes on to refresh.
        boolean regenerated = false;
        final int sinceLastUpdate = getTimeSinceLastUpdate(context);
        // Absolute maximum: three minutes, don't worry about how frequently this method is called.
        if (qrdroid && sinceLastUpdate < UPDATE_FORCE
            || !qrdroid && sinceLastUpdate < UPDATE_TIMEOUT){
            return regenerated;
        }

        // The callback is notified before the network request starts, and only when a refresh is
        // really going to run.
        if (getZlQuestions != null){
            getZlQuestions.letUserKnow();
        }
        regenerated = regenerateDatabaseNow(context);
        return regenerated;
    }

    /**
     * Uses the one-week interval, the path for routine checks as opposed to the three-minute path
     * getTag uses for unknown tags.
     */
    public static boolean regenerateDatabaseIfRequired(final Context context,
            final MyProfile.ZlGetQuestions getZlQuestions){
        return regenerateDatabase(context, false, getZlQuestions);
    }

    /**
     * Generate or replace the existing database, to get the new values.
     */
    public static boolean regenerateDatabaseNow(final Context context){
        try {
            // The language sent to the server is the first two characters of the localized idioma
            // string; a shorter string throws here and the method returns false.
            final String lang = context.getString(R.string.idioma).substring(0,2);
            final String url = Util.getURL(MyProfile.ZL_TAGS + "?" + "language" + "=" + lang);

            final AllQuestionsXmlParser parser = new AllQuestionsXmlParser();
            Xml.parse(XmlParser.cleanXML(url), parser);
            // A null or empty tag list counts as failure, so the tables are never cleared for a
            // result with nothing to put back.
            if (parser.tags == null || 0 >= parser.tags.size()){
                return false;
            }

            final ZoomLoginQuestions database = new ZoomLoginQuestions(context);
            final SQLiteDatabase db = database.getWritableDatabase();

            // Clean tables from old tags and options
            truncateTags(context, db);

            for (final AllQuestionsXmlParser.Tag tag : parser.tags){

                // The parsed group value goes into the category column, which getTag reads back
                // into tag.group.
                addTag(context, tag.num, tag.id, tag.text, tag.type, tag.group, tag.store, db);

                for (final AllQuestionsXmlParser.Option option : tag.options){
                    // Each option is stored under its parent's num, matching the filter used in
                    // addOptionsIfExist.
                    addOption(context, option.id, option.text, tag.num, db);
                }
            }
            
            db.close();
            database.close();
            
            // The timestamp is written only after all inserts finish, so a run that throws earlier
            // does not delay the next attempt.
            setLastUpdateTime(context);
        } catch (final Exception e){
            // Ignore, this can't invalidate an existing database!
            return false;
        }
        return true;
    }

    /**
     * Store the current time as SECONDS since 1970.
     */
    private static void setLastUpdateTime(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_LAST_UPDATE, (int) (System.currentTimeMillis() / 1000));
        // commit writes synchronously, so the new time is on disk before regenerateDatabaseNow
        // returns true.
        editor.commit();
    }

    private static void truncateTags(final Context context, final SQLiteDatabase db) {
        try {
            // Removes every row from both tables but keeps the tables themselves.
            db.execSQL("DELETE FROM " + DICTIONARY_TABLE_TAGS + ";");
            db.execSQL("DELETE FROM " + DICTIONARY_TABLE_OPTIONS + ";");
        } catch (final Exception e) {
        }
    }


}
