/*
 * Serves as the base activity and as a static hub for local data. On creation it applies the saved
 * language, loads the shared preferences into the static prefs field, checks donor status against
 * a separate donate package, and sets up the Up arrow. Its static methods manage two SQLite
 * databases, short URLs and scan history. Both store text URL-encoded and keep sync_id, last_edit
 * and is_synced columns, which SyncUtil and QRsyncService use to build and send sync files. Many
 * history methods hold the QrdLib class monitor, through synchronized static methods or
 * synchronized(QrdLib.class) blocks. Several history deletions blank a row's content and reset
 * is_synced rather than removing it, so the deletion can itself be synced later.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.comun.DriveSyncHelper;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.menu.HistoryItem;
import la.droid.qr.qrsync.QRsyncService;
import la.droid.qr.tags.TagDatabase;

/**
 * Subclasses get the language, preference and donor setup in onCreate. The static members can also
 * be called with any Context, but some of them read the static prefs, so loadPreferences must have
 * run first.
 */
public class QrdLib extends AppCompatActivity {

	static {
		// Runs once when the class is loaded, before any subclass inflates a layout, so vector
		// drawables can be used from resources on older platform versions.
		AppCompatDelegate
				.setCompatVectorFromResourcesEnabled(true);
	}

    /**
     * Sleeps about one second off the main thread, then sends the license broadcast on the UI
     * thread in onPostExecute. checkDonator uses it right after launching the donate package's
     * activity, so the broadcast goes out once that launch has had a second to start.
     */
    private class DelayedLicenseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // An interrupted sleep is ignored; onPostExecute still sends the broadcast.
            try{Thread.sleep(1000);}catch (Exception ex){}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            sendLicenseBroadcast();
        }
    }

    /**
     * Static and null until loadPreferences runs. onCreate loads it before checkDonator, and
     * removeHistoryEntry, setHistoryBlocked and updateHistoryGeo write through it.
     */
    protected static SharedPreferences prefs;
    /**
     * Built from the base package name, so every key below carries that prefix. The keys from
     * melrerelAliasKey on add prefsName again as a second prefix.
     */
    public static final String prefsName = getPackagePrefix() + ".nombre_prefs";
    public static final String nameKey = getPackagePrefix() + ".nombre";
    public static int sessionCount;

    public static String getPackagePrefix(){
        return QrDroidApplication.getBasePackage();
    }

    protected static boolean initialized = false;

    /**
     * Holds the largest clock reading seen so far. Once a reading goes backwards, checkDonator
     * sets wrongLocalTimeKey, and isOnGracePeriod then refuses any grace period. Nothing here
     * clears that flag.
     */
    private static final String lastLocalTimeKey = getPackagePrefix() + ".last_local_time";
    private static final String wrongLocalTimeKey = getPackagePrefix() + ".wrong_local_time";
    public static final String melrerelAliasKey = prefsName + ".melrerel_alias";
    public static final String sessionKey = prefsName + ".sesion";
    public static final String codeKey = prefsName + ".codigo";
    public static final String registeredCodeKey = prefsName + ".codigo.registrado";
    public static final String encodingKey = prefsName + ".codificacion";
    public static final String languageKey = prefsName + ".idioma";
    public static final String previousLanguageKey = prefsName + ".previous.language";
    public static final String noStartKey = prefsName + ".no_iniciar";
    public static final String phoneVerifiedKey = prefsName + ".phone.verified";
    public static final String phoneSmsKey = prefsName + ".phone.sms";
    /**
     * Recomputed by checkDonator on every onCreate that gets past the saved-state check. It holds
     * its previous value in any path that does not assign it.
     */
    public static boolean isDonator = false;

    /**
     * checkDonator reads this flag to decide whether a plain broadcast is enough or the donate
     * activity must be launched, and clears it after each hourly ping.
     */
    public static final String donatorBroadcastReceivedKey = getPackagePrefix() + ".donator_is_broadcast_received";
    private static final String donatorLastCheckKey = getPackagePrefix() + ".donator_last_check";
    private static final String donatorFirstDonateKey = getPackagePrefix() + ".donator_first_donate_app_found";

    /**
     * The last accepted license response and when it arrived.
     * LicenseBroadcastReceiver.checkResponseAndTime validates the pair before it counts.
     */
    public static final String donatorLastOkTimeKey = getPackagePrefix() + ".donator_last_ok_time";
    public static final String donatorLastOkResponseKey = getPackagePrefix() + ".donator_last_ok_response";


    /**
     * Lets onResume skip the language reapply on the resume that directly follows onCreate, which
     * already applied it.
     */
    private boolean justCreated = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.notifyActivity(this);
        // Applied before any layout work, so strings resolved afterwards use the saved locale.
        applyLanguage(this, false);

        justCreated = true;

        final long startTime = System.currentTimeMillis();

        Util.notifyActivity(this);
        // When the saved state carries noStartKey set to true, creation stops here. Preferences,
        // the donor check and the action bar setup are all skipped for that instance.
        if(savedInstanceState != null && savedInstanceState.getBoolean(noStartKey)){
            return;
        }

        // Has to come before checkDonator, which reads the static prefs without a null check.
        loadPreferences(this);

        QrDroidApplication.startTimeMillis = System.currentTimeMillis();

        checkDonator();

        // Throwable is swallowed so that a missing action bar resource or theme never aborts
        // activity creation.
        try {
            if(getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                int upIcon = R.drawable.ic_arrow_white_left;
                // The is_rtl resource is "1" in right-to-left locales. The right-pointing arrow
                // then points toward the start edge, as the left one does in left-to-right
                // layouts.
                if("1".equals(getString(R.string.is_rtl))){
                    upIcon = R.drawable.ic_arrow_white_right;
                }
                getSupportActionBar().setHomeAsUpIndicator(upIcon);
            }
        }catch (Throwable th){}

	}


    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back. Returning true tells the framework that navigation was
        // handled.
        onBackPressed();
        return true;
    }

    /**
     * Works out isDonator in stages. It first tracks the clock. If the donate package is installed
     * and enabled, a first sighting grants donor status at once. Otherwise it pings at most once
     * an hour and falls through to the grace-period test, and inside the hour it trusts the stored
     * response or the grace period. A missing package or any lookup failure sets isDonator to
     * false.
     */
    public void checkDonator(){

        Util.log("QrdLib", "isDonator");

        final long currentTimeMillis = System.currentTimeMillis();
        long lastLocalTime = prefs.getLong(lastLocalTimeKey, 0);
        // Example: if the stored reading is 1,000,000 ms and now is 900,000 ms, the clock has gone
        // back and the wrong-time flag is set. If now is 1,100,000 ms, the stored reading moves
        // forward. An equal reading changes nothing.
        if(lastLocalTime > currentTimeMillis){ //Something is wrong with local time
            prefs.edit().putBoolean(wrongLocalTimeKey, true).commit();
        }else if(lastLocalTime < currentTimeMillis){
            prefs.edit().putLong(lastLocalTimeKey, currentTimeMillis).commit();
        }

        boolean appFound = false;
        try {
            PackageManager manager = getPackageManager();
            // Throws NameNotFoundException when the package is absent, which is caught below and
            // sets isDonator to false.
            PackageInfo info = manager.getPackageInfo("la.droid.qrdonate", 1);
            appFound = info.versionCode > 0;
            // Being installed is not enough; the package must also be enabled. When it is
            // disabled, or reports version 0, the whole block below and the final block are
            // skipped, and isDonator keeps its previous value.
            appFound = appFound && Util.isPackageEnabled(manager, "la.droid.qrdonate");

            if(appFound){
                Util.log("QrdLib", "isDonator: " + info.versionCode);


                long firstDonateFound = prefs.getLong(donatorFirstDonateKey, 0);
                // On the first sighting, donor status is granted without any response, and both
                // timestamps are stamped. The three-day grace window in isOnGracePeriod counts
                // from this first-found time.
                if(firstDonateFound == 0){
                    prefs.edit().putLong(donatorFirstDonateKey, currentTimeMillis)
                            .putLong(donatorLastCheckKey, currentTimeMillis)
                            .commit();
                    isDonator = true;
                    return;
                }else if( (currentTimeMillis - (60 * 60 * 1000)) > prefs.getLong(donatorLastCheckKey, 0) ){
                    prefs.edit().putLong(donatorLastCheckKey, currentTimeMillis)
                            .commit();

                    // If a response has arrived since the last ping, a broadcast is enough.
                    // Otherwise the donate package's main activity is started in a new task and
                    // the broadcast follows about a second later. Either way the code falls
                    // through to the final block.
                    boolean donatorResponseCheck = prefs.getBoolean(donatorBroadcastReceivedKey, false);
                    if(donatorResponseCheck){
                        sendLicenseBroadcast();
                    }else{
                        ComponentName cn = new ComponentName("la.droid.qrdonate", "la.droid.qrdonate.Main");
                        Intent checkIntent = new Intent();
                        checkIntent.setComponent(cn);
                        checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(checkIntent);

                        Util.executeTask(new DelayedLicenseTask(), new Void[0]);
                    }
                }else{
                    // Within the hour, the cached response decides. If it is not accepted, the
                    // grace period can still grant donor status.
                    String lastOkResponse = prefs.getString(donatorLastOkResponseKey, "");
                    long lastOkTime = prefs.getLong(donatorLastOkTimeKey, 0l);

                    isDonator = LicenseBroadcastReceiver.checkResponseAndTime(getApplicationContext(), lastOkResponse, lastOkTime);
                    if(!isDonator){
                        isDonator = isOnGracePeriod(getApplicationContext());
                    }

                    Util.log("QRDLib", "Already checked, donator: " + isDonator);

                    return;
                }
            }

        } catch (PackageManager.NameNotFoundException ex) {
            Util.log("QrdLib", "Donate not found");
            isDonator = false;
            return;
        } catch (Exception ex2) {
            Util.log("QrdLib", "Donate can't be queried");
            isDonator = false;
            return;
        }
        // Reached only after the hourly ping branch, since the other found-app branches return
        // early. Until a new response is validated, donor status depends on the grace period
        // alone.
        if(appFound){
            if(isOnGracePeriod(getApplicationContext())){
                isDonator = true;
                Util.log("QRDLib", "Assuming donate app is OK");
            }else{
                isDonator = false;
            }
            // Clearing the flag means the next hourly check launches the donate activity again,
            // unless the flag is set again before then.
            boolean donatorResponseCheck = prefs.getBoolean(donatorBroadcastReceivedKey, false);
            if(donatorResponseCheck){
                prefs.edit().putBoolean(donatorBroadcastReceivedKey, false).commit();
            }
        }
    }

    /**
     * Can be called with any Context, because it opens the preferences by name instead of using
     * the static prefs. A wrong-clock flag always means no grace period. Otherwise there is grace
     * for three days after the donate package was first found. After that, grace lasts only while
     * a validated response is less than 30 days old.
     */
    public static boolean isOnGracePeriod(Context ctx){
        boolean onGracePeriod = true;

        SharedPreferences myPrefs = ctx.getSharedPreferences(QrdLib.prefsName, 0);

        if(myPrefs.getBoolean(wrongLocalTimeKey, false)){
            onGracePeriod = false;
        }else if(myPrefs.getLong(donatorFirstDonateKey, 0) > System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000) ){
            Util.log("QrdLib", "isOnGracePeriod: Grace period");
        }else{
            onGracePeriod = false;

            long lastOkTime = myPrefs.getLong(donatorLastOkTimeKey, 0l);
            // Long literals are needed here: 30 days is 2,592,000,000 ms, which is above the int
            // maximum of 2,147,483,647.
            long moreThanOneMonth = System.currentTimeMillis() - (30l * 24l * 60l * 60l * 1000l);

            // A recent time alone is not enough; the stored response must also pass
            // checkResponseAndTime before grace is restored.
            if( lastOkTime > moreThanOneMonth){
                Util.log("QrdLib", "isOnGracePeriod: Last success period");
                String lastOkResponse = myPrefs.getString(donatorLastOkResponseKey, "");
                if(LicenseBroadcastReceiver.checkResponseAndTime(ctx, lastOkResponse, lastOkTime)){
                    Util.log("QrdLib", "isOnGracePeriod: Last success period CHECKED");
                    onGracePeriod = true;
                }
            }
        }

        return onGracePeriod;
    }

    /**
     * Sends an implicit broadcast with the license action and the default category. From API 12
     * on, FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages that are stopped still receive
     * it. Send failures are swallowed, so the log line always runs.
     */
    @SuppressLint("InlinedApi")
    private void sendLicenseBroadcast(){
        Intent licenseIntent = new Intent("la.droid.qr.license");
        if (Build.VERSION.SDK_INT >= 12) {
            licenseIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        licenseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try{
            sendBroadcast(licenseIntent);
        }catch (Exception ex){}
        Util.log("PaidFeature", "sendLicenseBroadcast");
    }

    private static String encoding;
    /**
     * Sets the two pieces of static state that other members read: prefs, opened by name in
     * private mode, and the text encoding. The encoding comes from a string resource and falls
     * back to UTF-8 if the lookup throws.
     */
    public static void loadPreferences(final Activity activity) {
        prefs = activity.getSharedPreferences(prefsName, 0);
        Util.log("QrdLib", "NAME_PREFS: " + prefsName);
        try {
            encoding = activity.getString(R.string.encoding);
        } catch (Exception ex) {
            encoding = "UTF-8";
        }
    }

    /**
     * Returns UTF-8 until loadPreferences has set the encoding.
     */
    public static String getEncoding(){
        if(encoding == null){
            return "UTF-8";
        }
        return encoding;
    }


    @Override
    protected void onResume() {
        // Exceptions from the superclass onResume are swallowed, so the language step below still
        // runs.
        try{
            super.onResume();
        }catch (Exception ex){}

        // Reapplies the language on every resume except the first after onCreate. A language
        // changed on another screen then takes effect when the user comes back.
        if(!justCreated){
            QrdLib.applyLanguage(this, false);
        }
        justCreated = false;
    }

    /**
     * Reads the saved language code and parses it into a Locale. It sets that locale as the JVM
     * default and on the context's resources, keeps previousLanguageKey current, and can restart
     * an Activity. Any exception is logged and shown as an error toast instead of being thrown.
     */
    public static void applyLanguage(Context ctx, boolean restartActivity){


        try{
            SharedPreferences myPrefs = ctx.getSharedPreferences(QrdLib.prefsName, 0);

            Locale newLocale = null;
            String newLang = myPrefs.getString(QrdLib.languageKey, "");

            // Copies the saved code into the default preferences as pref_language, unless the
            // caller is the Preferencias screen.
            if(!(ctx instanceof Preferencias)){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                editor.putString("pref_language", newLang);
                editor.commit();
            }

            // An empty code means no override. A code like "pt_BR" splits into Locale("pt", "BR"),
            // and parts after the second are ignored. A code with nothing after the underscore,
            // such as "pt_", splits into one part, so reading index 1 throws and the outer catch
            // shows the error toast.
            if(newLang != null && newLang.length() != 0){
                if(newLang.contains("_")){
                    String[] newLangTK = newLang.split("_");
                    newLocale = new Locale(newLangTK[0], newLangTK[1]);
                }else{
                    newLocale = new Locale(newLang);
                }
            }


            // Without an override, the JVM default stands in for the previous-language bookkeeping
            // only. The locale actually applied stays null.
            Locale currentLocale = newLocale;
            if(currentLocale == null){
                currentLocale = Locale.getDefault();
            }

            // The first run records the current language, so the change check below has something
            // to compare against.
            String previousLanguage = myPrefs.getString(QrdLib.previousLanguageKey, null);
            if(previousLanguage == null){
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putString(previousLanguageKey, currentLocale.getLanguage());
                editor.commit();
                previousLanguage = currentLocale.getLanguage();
            }

            try {
                if (newLocale != null) {
                    try {
                        Locale.setDefault(newLocale);
                    } catch (Exception ex) {
                        Util.logException(QrdLib.class.getSimpleName(), "Exception occurred while trying to set the app language!", ex);
                    }
                }

                // A fresh Configuration carries only the locale. newLocale is null when no
                // language is saved.
                Configuration config = new Configuration();
                config.locale = newLocale;
                ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
            } catch (Exception ex) {
                Util.logException(QrdLib.class.getSimpleName(), "Exception occurred while trying to set the app language!", ex);
            }

            // Only the language part is stored, so moving from "pt_BR" to "pt_PT" records no
            // change, because both are "pt".
            if(!previousLanguage.equals(currentLocale.getLanguage())){
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putString(previousLanguageKey, currentLocale.getLanguage());
                editor.commit();
            }

            // A restart is only possible for an Activity. Other contexts get the new resources but
            // no toast and no restart.
            if(restartActivity && ctx instanceof Activity){
                Activity activity = (Activity) ctx;
                Util.showToast(ctx, R.string.please_restart, Toast.LENGTH_LONG);
                Util.restartActivity(activity);
            }

        }catch (Exception ex){
            Util.logException(QrdLib.class.getSimpleName(), "Exception occurred while trying to set the app language!", ex);
            Util.showToast(ctx, R.string.remover_error_commit, Toast.LENGTH_LONG);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The static hook gets the key first. Because handleKeyDown returns false, the default
        // handling always runs.
        if(handleKeyDown(this, keyCode, event)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * A process-wide singleton created from the first Context passed in; later contexts are
     * ignored. Callers often close it after use, and the next getReadableDatabase or
     * getWritableDatabase call reopens the database.
     */
    public static class HistoryDbHelper extends SQLiteOpenHelper {
        private static HistoryDbHelper instance = null;
        public static HistoryDbHelper getInstance(Context ctx){
            if(instance == null){
                instance = new HistoryDbHelper(ctx);
            }
            return instance;
        }

        private HistoryDbHelper(Context context) {
            // Database BddQr at schema version 7060. A new install gets the full schema from
            // onCreate, and onUpgrade runs only for older versions.
            super(context, "BddQr", null, 7060);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // tipo is 'I' for scan results and 'O' for created codes, and bloqueado holds '1' or
            // '0'. contenido, visible and nombre hold URL-encoded text. A row with contenido NULL
            // is a deleted entry kept so its deletion can be synced.
            db.execSQL("CREATE TABLE historia (" +
                    "nombre TEXT, " +
                    "fecha INTEGER, " +
                    "tipo TEXT, " +
                    "bloqueado TEXT, " +
                    "contenido TEXT, " +
                    "visible TEXT, " +
                    "barcode TEXT, " +
                    "gps TEXT, " +
                    "bd_id TEXT, " +
                    "device INTEGER, " +
                    "sync_id TEXT, " +
                    "last_edit INTEGER, " +
                    "is_synced NUM DEFAULT 0" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Util.log("onUpgradeHistory", oldVersion + "->" + newVersion);
            // Each older step is nested inside the newer one. This works because any version below
            // an older threshold is also below every newer one. Example: upgrading from 600 adds
            // device and nombre, then the sync columns, and stops at the 551 test. Most steps have
            // their own try, so an existing column does not stop the rest.
            if (oldVersion < 7060 && newVersion >= 7060) {
                try{
                    db.execSQL("ALTER TABLE historia ADD COLUMN device INTEGER;");
                }catch (Exception ex){
                    Util.log("onUpgradeHistory", "Can't add column c_device");
                }

                if (oldVersion < 700 && newVersion >= 700) {
                    try {
                        db.execSQL("ALTER TABLE historia ADD COLUMN nombre TEXT;");
                    } catch (Exception ex) {
                        Util.logException("onUpgradeHistory", "Can't upgrade History DB to 700", ex);
                    }

                    if (oldVersion < 640 && newVersion >= 640) {
                        // The five 640 statements share one try, so a failure skips the ones after
                        // it in this block. The older steps below still run.
                        try {
                            db.execSQL("ALTER TABLE historia ADD COLUMN sync_id TEXT;");
                            db.execSQL("ALTER TABLE historia ADD COLUMN last_edit INTEGER;");
                            db.execSQL("ALTER TABLE historia ADD COLUMN is_synced NUM DEFAULT 0;");
                            db.execSQL("UPDATE historia SET last_edit = fecha;");
                            // Every existing row gets a sync_id made of the first 14 characters of
                            // a single random UUID followed by its fecha. The prefix is shared,
                            // and the fecha makes each row's id different.
                            db.execSQL("UPDATE historia SET sync_id = '" +
                                    UUID.randomUUID().toString().substring(0, 14) +
                                    "' || fecha;");
                        } catch (Exception ex) {
                            Util.logException("onUpgradeHistory", "Can't upgrade History DB to 640", ex);
                        }

                        if (oldVersion < 551 && newVersion >= 551) {
                            try{
                                db.execSQL("ALTER TABLE historia ADD COLUMN bd_id TEXT DEFAULT '';");
                            }catch (Exception ex){
                                Util.log("onUpgradeHistory", "Can't add column c_bigdata_id");
                            }

                            if (oldVersion < 550 && newVersion >= 550) {
                                try{
                                    db.execSQL("ALTER TABLE historia ADD COLUMN gps TEXT DEFAULT '';");
                                    Util.log("onUpgradeHistory", "Can't add column c_gps");
                                }catch (Exception ex){}

                                if (oldVersion < 110 && newVersion >= 110) {
                                    try{
                                        // Rows that existed before the barcode column get the
                                        // QR_CODE format name as their barcode.
                                        db.execSQL("ALTER TABLE historia ADD COLUMN barcode TEXT DEFAULT '" + BarcodeFormat.QR_CODE.toString() + "';");
                                    }catch (Exception ex){
                                        Util.log("onUpgradeHistory", "Can't add column c_barcode");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Not a singleton: each short-URL method creates its own helper and closes it when done.
	 * Database BddUrl at schema version 640.
	 */
	public static class ShortUrlDbHelper extends SQLiteOpenHelper{
        ShortUrlDbHelper(Context context) {
			super(context, "BddUrl", null, 640);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// fecha and last_edit are in seconds, and titulo and url are URL-encoded. An empty
			// titulo marks a link created for a history entry, and a non-empty one marks a saved
			// short link. The lookup and delete methods use this split.
			db.execSQL("CREATE TABLE shorturl (fecha INTEGER, titulo TEXT, codigo TEXT, clave TEXT, url TEXT, star NUM DEFAULT 0, sync_id TEXT, last_edit INTEGER, is_synced NUM DEFAULT 0);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    Util.log("onUpgrade BaseShortUrl", oldVersion + "->" + newVersion);
            // Upgrading from below 110 also adds star, nested under the 640 step because any
            // version below 110 is also below 640.
            if (oldVersion < 640 && newVersion >= 640) {
                try {
                    db.execSQL("ALTER TABLE shorturl ADD COLUMN sync_id TEXT;");
                    db.execSQL("ALTER TABLE shorturl ADD COLUMN last_edit INTEGER;");
                    db.execSQL("ALTER TABLE shorturl ADD COLUMN is_synced NUM DEFAULT 0;" );
                    db.execSQL("UPDATE shorturl SET last_edit = fecha;");
                    db.execSQL("UPDATE shorturl SET sync_id = '" +
                            UUID.randomUUID().toString().substring(0, 14) +
                            "' || fecha;");
                } catch (Exception ex) {
                    Util.logException("onUpgradeHistory", "Can't upgrade History DB to 640", ex);
                }
                if(oldVersion < 110 && newVersion >= 110){
                    try{
                        db.execSQL("ALTER TABLE shorturl ADD COLUMN star NUM DEFAULT 0;");
                    }catch (Exception ex){}
                }
            }
		}
	}

    /**
     * Tells whether a row with this code exists in the chosen group: history links when forHistory
     * is true, titled links otherwise. Any exception gives false.
     */
    public static boolean hasShortUrl(Context context, String code, boolean forHistory){
		try{
			ShortUrlDbHelper shortUrlDbHelper = new ShortUrlDbHelper(context);
			String selection = "codigo = ? AND " + (forHistory ? "length(titulo) < 1" : "length(titulo) > 0");
			SQLiteDatabase db = shortUrlDbHelper.getReadableDatabase();
			Cursor cursor = db.query("shorturl", new String[] {
					"codigo" },
					selection, new String[]{String.valueOf(code)}, null, null, "fecha desc");

			boolean result = false;
			if (cursor != null) {
				// moveToFirst is true only when the query found at least one row.
				result = cursor.moveToFirst();
			}
			try{
				db.close();
				shortUrlDbHelper.close();
				cursor.close();
				cursor = null;
			}catch (Exception ex){}

			return result;

		}catch (Exception ex){}
		return false;
    }

	/**
	 * Finds the code for a URL by matching the URL-encoded form that insertShortUrl stores. For
	 * history links, a code is returned only if the newest match is under 30 seconds old. Titled
	 * links have no age limit. null means no match or an error.
	 */
	public static String getShortUrlCode(Context context, String url, boolean forHistory) {
		try {
			ShortUrlDbHelper shortUrlDbHelper = new ShortUrlDbHelper(context);
			String extraSelection = forHistory ? "length(titulo) < 1" : "length(titulo) > 0";
			String selection = "url LIKE '" + URLEncoder.encode(url, "UTF-8") + "' AND " + extraSelection;
			SQLiteDatabase db = shortUrlDbHelper.getReadableDatabase();
			Cursor cursor = db.query("shorturl", new String[]{
							"codigo", "fecha"},
					selection, null, null, null, "fecha desc");

			String result = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (forHistory) {
						// fecha is in seconds. Example: with fecha 1000, a call at 1025 returns
						// the code, and at 1031 returns null.
						if (((Long.valueOf(cursor.getString(1))) + 30L) > (System.currentTimeMillis() / 1000)) {
							result = cursor.getString(0);
						}
					} else {
						result = cursor.getString(0);
					}
				}
			}

			try {
				db.close();
				shortUrlDbHelper.close();
				cursor.close();
				cursor = null;
			} catch (Exception ex) {
			}

			return result;

		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Matches the title or URL by substring, or returns all rows when the filter is empty.
	 */
	public static String[][] getShortUrls(Context context, String titleUrlCode){
		return queryShortUrls(context, titleUrlCode, false);
	}

	/**
	 * Returns only rows that still have to be synced, in the same column layout as getShortUrls.
	 */
	public static String[][] getUnsyncedShortUrls(Context context){
		return queryShortUrls(context, null, true);
	}

	/**
	 * Returns one row per short URL with the columns titulo, url, clave, codigo, star, last_edit,
	 * sync_id and fecha, in that order, with only titulo and url decoded. Starred links come
	 * first, then the newest. An empty result or any exception gives null rather than an empty
	 * array.
	 */
	private static String[][] queryShortUrls(Context context, String titleFilter, boolean unsyncedOnly){
		Cursor cursor = null;
		SQLiteDatabase db = null;
		ShortUrlDbHelper shortUrlDbHelper = null;
		String[][] result = null;
		try {
			shortUrlDbHelper = new ShortUrlDbHelper(context);
			String selection = null;
			if(unsyncedOnly){
				selection = "is_synced = 0";
			}else if (titleFilter != null && titleFilter.length() != 0) {
				// Title and URL are stored encoded, so the filter is encoded before matching them.
				// Example: "ab c" matches as "ab+c". The code column is matched with the raw text,
				// escaped as an SQL literal.
				selection = "titulo LIKE '%" +
						URLEncoder.encode(titleFilter, "UTF-8") +
							"%' OR url LIKE '%" +
							URLEncoder.encode(titleFilter, "UTF-8") +
							"%' OR codigo LIKE " +
							DatabaseUtils.sqlEscapeString("%" + titleFilter + "%");
			}

			db = shortUrlDbHelper.getReadableDatabase();
			cursor = db.query("shorturl", new String[]{
							"titulo", "url", "clave", "codigo", "star", "last_edit", "sync_id", "fecha",
							},
					selection, null, null, null, "star desc, fecha desc");

			if (cursor != null && cursor.getCount() != 0) {
				int x = 0;
				int cols = cursor.getColumnCount();
				result = new String[cursor.getCount()][cols];
				while (cursor.moveToNext()) {
					for (int y = 0; y < cols; y++) {
						String item = cursor.getString(y);
						if (y <= 1) {
							item = URLDecoder.decode(item, "UTF-8");
						}
						result[x][y] = item;
					}
					x++;
				}
			}
		}catch (Exception ex){
			result = null;
		}finally {
			try{
				db.close();
				shortUrlDbHelper.close();
				if(cursor != null){
					cursor.close();
					cursor = null;
				}
			}catch (Exception ex){}
		}

		return result;
	}

    /**
     * Sets or clears the star on rows whose code matches, then rebuilds the short-URL sync file.
     * Unlike updateShortUrl, it leaves last_edit unchanged.
     */
    public static void setShortUrlStarred(Activity context, String code, boolean starred){
        try {
            ShortUrlDbHelper shortUrlDbHelper = new ShortUrlDbHelper(context);
            SQLiteDatabase db = shortUrlDbHelper.getWritableDatabase();
            db.execSQL("UPDATE shorturl SET star = " + (starred ? 1 : 0)  +
                    " WHERE codigo LIKE ?", new Object[]{String.valueOf(code)});
            db.close();
            shortUrlDbHelper.close();

            try{
                SyncUtil syncUtil = new SyncUtil(context);
                syncUtil.createShortUrlsFile();
            }catch (Exception ex){
                Util.logException("ShortURLs", "createShortUrlsFiles", ex);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the encoded title and URL and stamps last_edit with the current time in seconds. A
     * null star leaves the star column as it is. The sync file is rebuilt afterwards.
     */
    public static void updateShortUrl(Context context, String code, String title, String url, Boolean star){
        try{
            ShortUrlDbHelper shortUrlDbHelper = new ShortUrlDbHelper(context);
            SQLiteDatabase db = shortUrlDbHelper.getWritableDatabase();
            String tituloInsert = URLEncoder.encode(title, "UTF-8");
            String urlInsert = URLEncoder.encode(url, "UTF-8");
            String extraFields = ", last_edit = " + (System.currentTimeMillis() / 1000);
            if(star != null){
                extraFields = extraFields + ", star=" + (star ? "1" : "0");
            }
            db.execSQL("UPDATE shorturl SET titulo = '" + tituloInsert +
                    "', url = '" + urlInsert + "'" + extraFields +
                    " WHERE codigo = ?", new Object[]{String.valueOf(code)});
            db.close();
            shortUrlDbHelper.close();

            try{
                SyncUtil syncUtil = new SyncUtil(context);
                syncUtil.createShortUrlsFile();
            }catch (Exception ex){
                Util.logException("ShortURLs", "createShortUrlsFiles", ex);
            }
        } catch (Exception ex) {
        }
    }

	/**
	 * Adds a local link that gets a new sync_id and no star.
	 */
	public static void addShortUrl(Context context, String code, String hash, String key, String title, boolean forHistory) {
		insertShortUrl(context, code, hash, key, title, forHistory, null, 0, 0, false);
	}

    /**
     * Inserts one short URL in one of two forms. A local insert (syncId null) gets the current
     * time in seconds as fecha and last_edit and a random UUID sync_id. An insert from sync keeps
     * the given fecha, lastEdit, syncId and star. Any failure is swallowed.
     */
    public static void insertShortUrl(Context context, String code, String hash, String key,
                                      String title, boolean forHistory,
                                      String syncId, int fecha, int lastEdit, boolean star) {
		try {
            // BigDataSend gets the raw values before the code is stripped and anything is encoded.
            BigDataSend.notifyBigDataDetails(context, title, code, key, hash);

            ShortUrlDbHelper shortUrlDbHelper = new ShortUrlDbHelper(context);
            // Strips the listed URL prefixes, host suffixes and every slash, so only the bare code
            // is stored.
            code = code.replace("http://short.example/u", "").replace("http://", "").replace(".short.example", "").replace(".qr.ai", "").replace("/", "");
            if(title == null || title.trim().length() == 0){
                if(forHistory){
                    title = "";
                }else{
                    title = hash.toLowerCase().replace("http://", "")
                            .replace("https://", "").replace("www.", "");
                    if(title == null || title.length() == 0){
                        title = "ShortLink";
                    }
                }
            }

            // Example: a 50-character title becomes its first 42 characters plus "...", which is
            // 45 characters. The limit is applied before encoding, so the stored text can be
            // longer.
            if(title.length() > 45){
                title = title.substring(0, (45 - 3)) + "...";
            }
            title = URLEncoder.encode(title, "UTF-8");
            hash = URLEncoder.encode(hash, "UTF-8");


            SQLiteDatabase db = shortUrlDbHelper.getWritableDatabase();

            if(syncId == null) {
                int now = (int) (System.currentTimeMillis() / 1000);
                db.execSQL("INSERT INTO shorturl" +
                        "( fecha, titulo, codigo, clave, url, last_edit, sync_id ) VALUES (" +
                        now + ", ?, ?, ?, ?, " +
                        now + ", ?)",
                        new Object[]{title, code, String.valueOf(key), hash, UUID.randomUUID().toString()});
            }else{
                db.execSQL("INSERT INTO shorturl" +
                        "( fecha, titulo, codigo, clave, url, last_edit, sync_id, star ) VALUES (" +
                        fecha + ", ?, ?, ?, ?, " +
                        lastEdit + ", ?, " +
                        (star?"1":"0") + ")",
                        new Object[]{title, code, String.valueOf(key), hash, syncId});
            }

            db.close();
			shortUrlDbHelper.close();

            // SyncUtil is built from an Activity, so the sync file is rebuilt only when the caller
            // is one.
            if(context instanceof Activity){
                try{
                    SyncUtil syncUtil = new SyncUtil((Activity) context);
                    syncUtil.createShortUrlsFile();
                }catch (Exception ex){
                    Util.logException("ShortURLs", "createShortUrlsFiles", ex);
                }
            }
		} catch (Exception ex) {}
	}

    /**
     * Without a syncId, deletes by code within the chosen group. With a syncId, deletes that row
     * and, for an Activity caller, records the id as deleted so the removal is synced. The sync
     * file is then rebuilt for Activity callers.
     */
    public static void deleteShortUrl(Context context, String code, boolean forHistory, String syncId){
        try{
            ShortUrlDbHelper shortUrlDbHelper = new ShortUrlDbHelper(context);
            SQLiteDatabase db = shortUrlDbHelper.getWritableDatabase();
            if(syncId == null){
                db.execSQL("DELETE FROM shorturl WHERE codigo = ? AND " + (forHistory ? "length(titulo) < 1" : "length(titulo) > 0"),
                        new Object[]{String.valueOf(code)});
            }else{
                db.execSQL("DELETE FROM shorturl WHERE sync_id = ?", new Object[]{syncId});
                if(context instanceof Activity){
                    SyncUtil syncUtil = new SyncUtil((Activity) context);
                    syncUtil.addDeleted(SyncUtil.Files.SHORT_URL, syncId);
                }
            }
            db.close();
            shortUrlDbHelper.close();

            if(context instanceof Activity){
                try{
                    SyncUtil syncUtil = new SyncUtil((Activity) context);
                    syncUtil.createShortUrlsFile();
                }catch (Exception ex){
                    Util.logException("ShortURLs", "createShortUrlsFiles", ex);
                }
            }
        }catch (Exception ex){}
    }

    /**
     * Records a local entry with sync-file rebuilding enabled. The row is always stored as local
     * and unsynced. The caller's isSynced argument is passed on as requestSync, which decides
     * whether QRsyncService is called afterwards.
     */
    public static DriveSyncHelper recordHistory(final Activity activity,
                                                final String contenido,
                                                final String visible,
                                                final boolean isResultado,
                                                final String barcode,
                                                final int fecha,
                                                final boolean isSynced){

        return recordHistoryWithSync(activity,
                contenido,
                visible,
                isResultado,
                barcode,
                null,
                fecha,
                false,
                0,
                null,
                false,
                null,
                null,
                false,
                true, //Sync history
                isSynced
        );
    }

    /**
     * Same as recordHistoryInternal with no name and device 0.
     */
    public static synchronized DriveSyncHelper recordHistoryWithSync(final Context context,
                                                                     final String contenido,
                                                                     final String visible,
                                                                     final boolean isResultado,
                                                                     final String barcode,
                                                                     final String replacedContent,
                                                                     final int fecha,
                                                                     final boolean is_synced,
                                                                     final int last_edit,
                                                                     String geo,
                                                                     boolean skipLocalDuplicates,
                                                                     final String sync_id,
                                                                     final String bd_id,
                                                                     boolean blocked,
                                                                     boolean syncHistory,
                                                                     boolean requestSync){
        return recordHistoryInternal(context,
                null,
                contenido,
                visible,
                isResultado,
                barcode,
                replacedContent,
                fecha,
                is_synced,
                last_edit,
                geo,
                skipLocalDuplicates,
                sync_id,
                bd_id,
                blocked,
                syncHistory,
                requestSync,
                0);
    }

    /**
     * Records one history entry. It first checks whether history is enabled and whether the
     * content should be skipped. It then updates the newest row with the same content and barcode,
     * merges a synced entry by sync_id or bd_id, or inserts a new row. Afterwards it refreshes the
     * widgets, requests GPS, may rebuild the history file, and may start a sync. It returns the
     * rebuilt file's helper or null.
     */
    public static synchronized DriveSyncHelper recordHistoryInternal(final Context context,
                                                                     String name,
                                                                     final String contenido,
                                                                     final String visible,
                                                                     final boolean isResultado,
                                                                     final String barcode,
                                                                     final String replacedContent, //previous entry removed when repeats are not kept
                                                                     final int fecha,
                                                                     final boolean is_synced,
                                                                     final int last_edit,
                                                                     String geo,
                                                                     boolean skipLocalDuplicates,
                                                                     final String sync_id,
                                                                     final String bd_id,
                                                                     boolean blocked,
                                                                     boolean syncHistory,
                                                                     boolean requestSync,
                                                                     int device){

        Activity activity = context instanceof Activity ? (Activity)context : null;
        DriveSyncHelper driveSyncHelper = null;

        try {
            Util.log("recordHistory", visible);

            SharedPreferences historyPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String historyPref = "pref_historia_out";
            String barcodeType = "C";
            if (isResultado) {
                historyPref = "pref_historia_in";
                barcodeType = "S";
            }

            boolean isHistoryEnabled = true;
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            String historyDisablePref = remoteConfig.getString("disable_history");
            // A remote value containing "S" disables history for scans, and one containing "C" for
            // created codes. Example: "CS" disables both, and an empty value leaves it to the
            // local pref, which defaults to enabled.
            if(historyDisablePref.contains(barcodeType)){
                isHistoryEnabled = false;
            } else{
                isHistoryEnabled = historyPrefs.getBoolean(historyPref, true);
            }
            if (!isHistoryEnabled) {
                // Returning here also skips the sync request at the end.
                return null;
            }

            // Content starting with "ENC;" is never recorded.
            if(contenido.startsWith("ENC;")){
                return null;
            }

            final String finalBarcode = barcode;
            final int finalFecha = fecha;
            final String finalSync_id = sync_id;

            // A flag to indicate that all scans must be stored even if they are repeated
            boolean keepRepeat = false;
            // keepRepeat can only be true for local entries, so entries arriving from sync always
            // merge with an existing row instead of duplicating it.
            if(!is_synced){
                if(!remoteConfig.getBoolean("disable_keep_repeated")){
                    keepRepeat = historyPrefs.getBoolean("pref_history_keep_repeated", false);
                }
            }

            if(!keepRepeat){
                if(replacedContent != null){
                    // With fecha 0 and no sync_id, removeHistoryEntry hard-deletes the scan rows
                    // (tipo 'I') whose encoded content equals replacedContent.
                    removeHistoryEntry(context, 0, replacedContent, true, null);
                }
            }

            Cursor checkHistoryCursor = null;
            SQLiteDatabase db = null;
            HistoryDbHelper historyDbHelper = null;


            try {
                // The double-escaped forms are replaced first. Example: "a\\:b" with two
                // backslashes becomes "a:b". Replacing the single form first would turn it into
                // "a\:b" and leave a stray backslash.
                String finalVisibleInsert = visible.replace("\\\\:", ":");
                finalVisibleInsert = finalVisibleInsert.replace("\\\\;", ";");
                finalVisibleInsert = finalVisibleInsert.replace("\\:", ":");
                finalVisibleInsert = finalVisibleInsert.replace("\\;", ";");
                historyDbHelper = HistoryDbHelper.getInstance(context);
                String contenidoInsert = URLEncoder.encode(contenido, "UTF-8");

                // Example: a 70-character label becomes its first 59 characters plus "...", which
                // is 62 characters, before encoding.
                if (finalVisibleInsert.length() > 62) {
                    finalVisibleInsert = finalVisibleInsert.substring(0, 62 - 3) + "...";
                }

                finalVisibleInsert = URLEncoder.encode(finalVisibleInsert, "UTF-8");

                String tipo = "O";
                if (isResultado) {
                    tipo = "I";
                }

                if(geo == null){
                    geo = "";
                }

                if(name == null){
                    name = "";
                }else{
                    name = URLEncoder.encode(name, "UTF-8");
                }

                db = historyDbHelper.getWritableDatabase();

                // Content is compared in its encoded form, because that is how it is stored. Only
                // the newest matching row is read.
                checkHistoryCursor = db.query(
                        "historia",
                        new String[]{
                                "contenido", "fecha"},
                        "contenido = ? AND barcode = ?",
                        new String[]{contenidoInsert, String.valueOf(barcode)}, null, null, "fecha DESC", "1");

                // A repeat updates the existing row's name, blocked flag, gps, device and
                // last_edit instead of inserting. The row is picked by the given sync_id, or else
                // by the found row's fecha together with the content.
                if (checkHistoryCursor != null && checkHistoryCursor.moveToFirst() && !keepRepeat) {
                    String updateQuery = "UPDATE historia SET device = " + device + ", " +
                            "nombre = ?, " +
                            "bloqueado = '" + (blocked ? "1" : "0") + "', " +
                            "gps = ?, " +
                            "last_edit = " + fecha + " WHERE " +
                            "contenido = ? AND ";
                    List<Object> updateArgs = new ArrayList<Object>();
                    updateArgs.add(name);
                    updateArgs.add(geo);
                    updateArgs.add(contenidoInsert);
                    if (finalSync_id != null) {
                        updateQuery = updateQuery + "sync_id = ?";
                        updateArgs.add(finalSync_id);
                    } else {
                        updateQuery = updateQuery + "fecha = " + checkHistoryCursor.getInt(1);
                    }

                    db.execSQL(updateQuery, updateArgs.toArray());
                    Util.log("recordHistory", "Update: " + updateQuery);

                } else {

                    String innerSyncId = sync_id;
                    // Entries from sync are matched by sync_id, or by bd_id when bd_id is not
                    // empty. The bd_id <> '' test stops an empty bd_id from matching every row
                    // that has none.
                    if(is_synced) {

                        if(checkHistoryCursor != null && !checkHistoryCursor.isClosed()){
                            try{
                                checkHistoryCursor.close();
                            }catch (Exception ex){}
                        }

                        String bigDataWhere = "sync_id = ? OR (bd_id = ? AND bd_id <> '')";
                        String[] bigDataArgs = new String[]{String.valueOf(finalSync_id), bd_id == null ? "" : bd_id};
                        checkHistoryCursor = db.query(
                                "historia",
                                new String[]{
                                        "contenido", "is_synced"},
                                bigDataWhere,
                                bigDataArgs, null, null, "fecha DESC", "1");

                        if(checkHistoryCursor != null && checkHistoryCursor.moveToFirst()) {
                            String contenidoCheck = checkHistoryCursor.getString(0);
                            Util.log("recordHistory", "repeated s: " + sync_id + " / b: " + bd_id + " / " + contenidoCheck);

                            // Content that is present means a live row, so only name, blocked flag
                            // and gps are refreshed. Empty or NULL content means the row was
                            // deleted here.
                            if (contenidoCheck != null && contenidoCheck.trim().length() != 0) {
                                String updateBigDataQuery = "UPDATE historia SET " +
                                        "nombre = ?, " +
                                        "bloqueado = '" + (blocked ? "1" : "0") + "', " +
                                        "gps = ?" +
                                        " WHERE " + bigDataWhere;
                                Util.log("recordHistory", "2Update: " + updateBigDataQuery);
                                db.execSQL(updateBigDataQuery, new Object[]{name, geo, bigDataArgs[0], bigDataArgs[1]});
                            } else {
                                int isSynced = checkHistoryCursor.getInt(1);
                                // The row was deleted locally but arrived again from sync. Setting
                                // is_synced to 0 makes getDeletedHistoryToSync pick the deletion
                                // up again.
                                if (1 == isSynced) {
                                    db.execSQL("UPDATE historia SET is_synced = 0 WHERE " + bigDataWhere, bigDataArgs);
                                    Util.log("recordHistory", "set to resync deleted item " + sync_id);
                                }
                            }
                        } else{
                            // A new synced row keeps the remote fecha, last_edit and bd_id and is
                            // stored with is_synced 1, so it is not sent back.
                            String insertQuery = "INSERT INTO historia( " +
                                    "device, " +
                                    "nombre, " +
                                    "fecha, " +
                                    "tipo, " +
                                    "contenido, " +
                                    "visible, " +
                                    "bloqueado, " +
                                    "barcode, " +
                                    "sync_id, " +
                                    "fecha, " +
                                    "last_edit, " +
                                    "is_synced, " +
                                    "gps, " +
                                    "bd_id, " +
                                    "bloqueado ) VALUES (" +
                                    device + ", " +
                                    "?, " +
                                    finalFecha + ", '" +
                                    tipo + "', '" +
                                    contenidoInsert + "', '" +
                                    finalVisibleInsert + "', '" +
                                    "0" + "', " +
                                    "?, " +
                                    "?, " +
                                    finalFecha + ", " +
                                    last_edit + ", " +
                                    "1" + ", " +
                                    "?, " +
                                    "?, '" +
                                    (blocked?"1":"0") + "'" +
                                    ")";
                            Util.log("QrdLib", insertQuery);
                            db.execSQL(insertQuery, new Object[]{name, String.valueOf(finalBarcode),
                                    String.valueOf(innerSyncId), geo, bd_id == null ? "" : bd_id});

                            Util.log("recordHistory FULL", insertQuery);
                        }
                    } else {
                        // Local rows get a new UUID sync_id when none is given. is_synced keeps
                        // its column default of 0, so they are picked up as unsynced.
                        if(innerSyncId == null){
                            innerSyncId = UUID.randomUUID().toString();
                            Util.log("recordHistory", "Insert - new syncID: " + innerSyncId);
                        }

                        String insertQuery = "INSERT INTO historia( " +
                                "device, " +
                                "fecha, " +
                                "tipo, " +
                                "contenido, " +
                                "visible, " +
                                "bloqueado, " +
                                "barcode, " +
                                "sync_id, " +
                                "last_edit ) VALUES (" +
                                device + ", " +
                                finalFecha + ", '" +
                                tipo + "', '" +
                                contenidoInsert + "', '" +
                                finalVisibleInsert + "', '" +
                                "0" + "', " +
                                "?, " +
                                "?, " +
                                finalFecha +
                                ")";
                        Util.log("QrdLib", insertQuery);
                        db.execSQL(insertQuery, new Object[]{String.valueOf(finalBarcode), innerSyncId});
                    }

                    Util.log("recordHistory", "Insert: " + fecha);
                }

                // Closing the singleton helper is fine, because the next getInstance caller
                // reopens the database on demand.
                db.close();
                historyDbHelper.close();

                if(checkHistoryCursor != null){
                    checkHistoryCursor.close();
                    checkHistoryCursor = null;
                }

                updateHistoryWidget(context);

                // Rows are keyed by fecha for later updates; updateHistoryGeo, for example,
                // matches gps updates on fecha values.
                BigDataSend.requestGps(context, fecha);

                // Rebuilding the file needs an Activity; for other contexts the returned helper
                // stays null.
                if(syncHistory){
                    if(activity != null){
                        try{
                            SyncUtil syncUtil = new SyncUtil(activity);
                            driveSyncHelper = syncUtil.createHistoryFile();
                        }catch (Exception ex){
                            Util.logException("Historial", "createHistoryFile", ex);
                        }
                    } // else, we cannot sync immediately
                }
            } catch(Exception ex2){
                Util.logException("recordHistory", barcode, ex2);
            }

        } catch(Exception ex){
            Util.logException("recordHistory", barcode, ex);
        }

        // Entries from sync never trigger an upload. Local ones trigger it only when requestSync
        // is set.
        if(!is_synced && requestSync){
            Util.log("QrdLib", "Calling QRsyncService");
            QRsyncService.sendFiles(context.getApplicationContext(), SyncUtil.Files.HISTORY, false);
        }else{
            Util.log("QrdLib", "NOT Calling QRsyncService: isSynced=" + is_synced + ", syncNow=" + requestSync);
        }
        return driveSyncHelper;
    }

    /**
     * Starts the history widget service twice with an empty widget id array, first for the smaller
     * widget size and then with SIZE4x4 set. Failures are ignored.
     */
    private static void updateHistoryWidget(final Context context) {
        try {
            Intent historyIntent = new Intent();
            historyIntent.setClassName("la.droid.qr.widgets", "la.droid.qr.widgets.UpdateHistoryWidgetService");
            historyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{});
            Bundle extras = new Bundle();
            extras.putBoolean("SIZE4x4", false);
            historyIntent.putExtra("customExtras", extras);
            Util.log("QrdLib", "updateHistoryWidget T: " + Util.startServiceSafely(context, historyIntent));

            extras.putBoolean("SIZE4x4", true);
            historyIntent.putExtra("customExtras", extras);
            Util.log("QrdLib", "updateHistoryWidget F: " + Util.startServiceSafely(context, historyIntent));
        }catch (Exception ex){}
    }

    /**
     * Substring search on the content, retried once if the query fails.
     */
    public static List<HistoryItem> getHistoryByText(Context context, String text){
        return getHistory(context, text, true, false);
    }

    /**
     * Lists the deleted rows (contenido NULL) that are not yet synced, oldest first. Each entry is
     * the sync_id, or "sync_id:bd_id" when bd_id is non-empty and different. Example: "abc" and
     * "123" give "abc:123". Rows with an empty sync_id are skipped. Errors give the entries
     * collected so far.
     */
    public static List<String> getDeletedHistoryToSync(Context context){
        List<String> result = new ArrayList<String>();
        HistoryDbHelper historyDbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            historyDbHelper = HistoryDbHelper.getInstance(context);
            db = historyDbHelper.getReadableDatabase();
            cursor = db.query(
                    "historia",
                    new String[] { "sync_id", "bd_id" },
                    "contenido IS NULL AND is_synced = 0",
                    null,
                    null,
                    null,
                    "fecha ASC");
            while(cursor.moveToNext()){
                String item = cursor.getString(0);
                String extraId = cursor.getString(1);
                if(item != null && item.trim().length() != 0){
                    if(extraId != null && extraId.trim().length() != 0 && !extraId.equals(item)){
                        item = item + ":" + extraId;
                    }
                    result.add(item);
                }
            }
        }catch (Exception ex){
                Util.logException("QrdLib", "getDeletedHistoryToSync", ex);
        }finally {
            try{
                db.close();
                historyDbHelper.close();
                cursor.close();
                cursor = null;
            }catch (Exception ex2){}
        }
        return result;
    }

    /**
     * Live rows with is_synced 0, oldest first. These queries never trim old rows.
     */
    public static List<HistoryItem> getUnsyncedHistory(Context context){
        return getHistory(context, null, true, true);
    }

    /**
     * Loads the live history rows whose sync_id has the given tag in TagDatabase. No ids gives an
     * empty list, a null cursor gives null, and an exception gives the rows read so far. This
     * method opens its own helper instead of the shared singleton.
     */
    public static synchronized List<HistoryItem> getHistoryWithTag(Context ctx, int tagId) {
        List<HistoryItem> result = new ArrayList<HistoryItem>();
        Util.log("QrdLib", "getHistoryWithTag: " + tagId);
        List<String> ids = TagDatabase.getHistoryIdsWithTag(ctx, tagId);
        if(ids == null || ids.size() == 0){
            Util.log("QrdLib", "getHistoryWithTag: null or empty");
            return result;
        }
        // Builds one placeholder per id. Example: three ids give "(?, ?, ?)", with the ids bound
        // in the same order.
        String sel = "";
        String[] selArgs = new String[ids.size()];
        int argIndex = 0;
        for (String id : ids){
            if(sel.length() > 0){
                sel += ", ";
            }
            sel += "?";
            selArgs[argIndex++] = String.valueOf(id);
        }
        sel = "(" + sel + ")";

        Util.log("QrdLib", "getHistoryWithTag: " + ids);

        Cursor historyCursor = null;
        SQLiteDatabase db = null;
        HistoryDbHelper baseQr = null;
        try {
            // HistoryItem is built from the row in exactly this column order, so any new column
            // must be added in the same position here and in queryHistory.
            String[] cols = new String[] {
                    "bloqueado",
                    "tipo",
                    "contenido",
                    "visible",
                    "fecha",
                    "barcode",
                    "gps",
                    "bd_id",
                    "sync_id",
                    "last_edit",
                    "nombre",
                    "device"
            };

            baseQr = new HistoryDbHelper(ctx);
            db = baseQr.getReadableDatabase();
            historyCursor = db.query(
                    "historia",
                    cols,
                    "sync_id IN " + sel + " AND contenido IS NOT NULL",
                    selArgs, null, null, null);
            if (historyCursor != null) {
                int cols2 = historyCursor.getColumnCount();
                while (historyCursor.moveToNext()) {
                    String[] historyQrd = new String[cols2];
                    for (int x = 0; x < cols2; x++) {
                        String item = historyCursor.getString(x);
                        if (item == null) {
                            item = "";
                        }
                        // NULL columns become "" before decoding, so HistoryItem never receives
                        // null.
                        historyQrd[x] = URLDecoder.decode(item, "UTF-8");
                    }
                    result.add(new HistoryItem(ctx, historyQrd));
                }
            } else {
                Util.log("QrdLib", "getHistoryWithTag: cursor is null!");
                result = null;
            }
        }catch (Exception ex){
            Util.logException("QrdLib", "getHistoryWithTag", ex);
        }
        finally{
            try{
                db.close();
                baseQr.close();
                historyCursor.close();
                historyCursor = null;
            }catch (Exception ex){}
        }
        return result;
    }

    public static synchronized List<HistoryItem> getHistory(Context context,
                                                            String text,
                                                            boolean recursiveRun,
                                                            boolean unsyncedOnly) {
        return queryHistory(context, text, recursiveRun, unsyncedOnly, false);
    }

    public static synchronized List<HistoryItem> getBlockedHistory(Context context) {
        return queryHistory(context, null, true, false, true);
    }

    /**
     * Picks one filter, in this order: blocked only, then text, then unsynced only. It loads and
     * decodes every matching row and trims old unblocked rows past the configured maximum. If the
     * result is null and recursiveRun is true, it retries once after 250 ms.
     */
    public synchronized static List<HistoryItem> queryHistory(Context context,
                                                              String text,
                                                              boolean recursiveRun,
                                                              boolean unsyncedOnly,
                                                              boolean blockedOnly){
        Cursor historyCursor = null;
        SQLiteDatabase db = null;
        HistoryDbHelper historyDbHelper = null;
        List<HistoryItem> result = null;
        try {
            String sel = "contenido IS NOT NULL";
            String order = "bloqueado DESC, fecha DESC";
            if(blockedOnly){
                sel = sel + " AND bloqueado = '1'";
            }else if (text != null && text.length() != 0) {
                // The stored content is encoded, so the search text is encoded the same way. The
                // text filter replaces the unsynced filter and keeps the default order.
                text = URLEncoder.encode(text, "UTF-8");
                sel = "contenido IS NOT NULL AND contenido LIKE '%" + text + "%'";
            } else if(unsyncedOnly){
                sel = sel + " AND is_synced = 0";
                order = "fecha ASC";
            }

            String[] cols = new String[] {
                    "bloqueado",
                    "tipo",
                    "contenido",
                    "visible",
                    "fecha",
                    "barcode",
                    "gps",
                    "bd_id",
                    "sync_id",
                    "last_edit",
                    "nombre",
                    "device"
            };


            historyDbHelper = HistoryDbHelper.getInstance(context);
            db = historyDbHelper.getReadableDatabase();
            historyCursor = db.query(
                    "historia",
                    cols,
                    sel,
                    null, null, null, order);
            if (historyCursor != null) {
                int cols2 = historyCursor.getColumnCount();
                result = new ArrayList<HistoryItem>();
                while (historyCursor.moveToNext()) {
                    String[] historyQrd = new String[cols2];
                    for (int x = 0; x < cols2; x++) {
                        String item = historyCursor.getString(x);
                        if (item == null) {
                            item = "";
                        }
                        String element = URLDecoder.decode(item, "UTF-8");
                        historyQrd[x] = element;
                    }
                    HistoryItem hi = new HistoryItem(context, historyQrd);
                    result.add(hi);
                }

                int maxHistoryRecords = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("pref_history_max", 250);
                // Example: with the default maximum of 250 and 300 rows listed, the timestamp of
                // item 249 becomes the cutoff. Every row older than that with bloqueado '0' is
                // deleted. The returned list still holds all 300 items. Blanked rows have
                // bloqueado NULL, so the trim does not remove them. The trim also runs for text
                // and blocked-only results, counted on the filtered list.
                if(maxHistoryRecords > 0 && !unsyncedOnly) {
                    if (result.size() > maxHistoryRecords) {
                        HistoryItem item = result.get(maxHistoryRecords - 1);
                        int corteFecha = item.timestamp;

                        db = historyDbHelper.getWritableDatabase();
                        // A maximum of 0 or less turns trimming off. Unsynced queries are never
                        // trimmed, so rows waiting to be sent are not removed here.
                        db.execSQL("DELETE FROM historia WHERE fecha < " + corteFecha + " AND bloqueado = '0'");
                        updateHistoryWidget(context); // Only once, even if two or more items are deleted
                    }
                }
            }
        } catch (Exception ex) {
            Util.logException("getHistory", "Error", ex);
            result = null;
        }finally{
            try{
                if (historyCursor != null) {
                    historyCursor.close();
                }
            }catch (Exception ex){
                Util.logException("getHistory", "Error closing cursor", ex);
            }
            try{
                if (db != null) {
                    db.close();
                }
            }catch (Exception ex){
                Util.logException("getHistory", "Error closing db", ex);
            }
            try{
                if (historyDbHelper != null) {
                    historyDbHelper.close();
                }
            }catch (Exception ex){
                Util.logException("getHistory", "Error closing baseQr", ex);
            }
        }

        // A null result comes from an exception or a null cursor. The retry passes recursiveRun as
        // false, so it happens at most once.
        if(result == null && recursiveRun){
            try{
                Thread.sleep(250);
            }catch (Exception ex){}
            Util.log("getHistory", "Retrying...");
            return queryHistory(context, text, false, unsyncedOnly, blockedOnly);
        }


        return result;
    }


	public static void markHistorySynced(Context context, String bd_id) {
        synchronized (QrdLib.class) {
            setHistorySynced(context, bd_id, true);
        }
	}

    /**
     * The single id is compared against both bd_id and sync_id, so callers can pass either one.
     */
    public static void setHistorySynced(Context context, String bd_id, boolean isSynced) {
        synchronized (QrdLib.class) {
            SQLiteDatabase db = null;
            HistoryDbHelper baseQr = null;
            try {
                baseQr = HistoryDbHelper.getInstance(context);
                db = baseQr.getWritableDatabase();
                String where = "bd_id = ? OR sync_id = ?";
                String sql = "UPDATE historia SET " +
                        "is_synced = " + (isSynced ? "1" : "0") +
                        " WHERE " + where;
                Util.log("updateHistorySynced", sql);
                db.execSQL(sql, new Object[]{String.valueOf(bd_id), String.valueOf(bd_id)});
            }catch (Exception ex){
                Util.logException("updateHistorySynced", "", ex);
            }finally{
                try{
                    db.close();
                    baseQr.close();
                    db = null;
                }catch (Exception ex){}
            }
        }
    }

    /**
     * Sets bd_id on every row whose fecha matches.
     */
    public static void setHistoryBigDataId(Context context, int fecha, String bd_id) {
        synchronized (QrdLib.class) {
            updateHistoryBigDataId(context, fecha, bd_id, false);
        }
    }

    /**
     * Writes the same escaped, encoded name to both nombre and visible. Setting is_synced to 0
     * sends the rename with the next sync.
     */
    public static void updateHistoryName(Context context, String bd_id, String name){
        synchronized (QrdLib.class) {

            SQLiteDatabase db = null;
            HistoryDbHelper baseQr = null;
            try {
                baseQr = HistoryDbHelper.getInstance(context);
                db = baseQr.getWritableDatabase();
                String where = "bd_id = ? OR sync_id = ?";
                String safeName = DatabaseUtils.sqlEscapeString(URLEncoder.encode(name, "UTF-8"));
                String bigDataQuery = "UPDATE historia SET nombre = " + safeName + ", " +
                        "visible = " + safeName + ", " +
                        "is_synced = 0" +
                        " WHERE " + where;
                Util.log("updateHistoryName", bigDataQuery);
                db.execSQL(bigDataQuery, new Object[]{String.valueOf(bd_id), String.valueOf(bd_id)});
            }catch (Exception ex){
                Util.logException("updateHistoryName", "", ex);
            }finally{
                try{
                    db.close();
                    baseQr.close();
                    db = null;
                }catch (Exception ex){}
            }
        }
    }

    /** A payment's new state: the history row holding its old text gets the new one, to sync again. */
    public static void updatePaymentHistory(Context context, String oldContent, String newContent) {
        synchronized (QrdLib.class) {
            try {
                SQLiteDatabase db = HistoryDbHelper.getInstance(context).getWritableDatabase();
                // Both values are encoded to match the stored form. Every row with exactly the old
                // content changes.
                db.execSQL("UPDATE historia SET contenido = ?, is_synced = 0 WHERE contenido = ?",
                        new Object[]{URLEncoder.encode(newContent, "UTF-8"), URLEncoder.encode(oldContent, "UTF-8")});
            } catch (Exception ex) {
                Util.logException("updatePaymentHistory", "", ex);
            }
        }
    }

    /**
     * Writes the given value into sync_id or bd_id, chosen by the flag, on every row with this
     * fecha.
     */
    public static void updateHistoryBigDataId(Context context, int fecha, String bd_id, boolean useSync_id){
        synchronized (QrdLib.class) {

            SQLiteDatabase db = null;
            HistoryDbHelper baseQr = null;
            try {
                baseQr = HistoryDbHelper.getInstance(context);
                db = baseQr.getWritableDatabase();
                String where = "fecha = " + fecha;
                String bigDataQuery = "UPDATE historia SET " + (useSync_id ? "sync_id" : "bd_id") + " = ? WHERE " + where;
                Util.log("updateHistoryBigData", bigDataQuery);
                db.execSQL(bigDataQuery, new Object[]{String.valueOf(bd_id)});
            }catch (Exception ex){
                Util.logException("updateHistoryBigData", "BigData", ex);
            }finally{
                try{
                    db.close();
                    baseQr.close();
                    db = null;
                }catch (Exception ex){}
            }
        }
    }

    public static void updateHistoryGeo(Context context, ArrayList<Integer> times, String geo){
        synchronized (QrdLib.class) {

            SQLiteDatabase db = null;
            HistoryDbHelper baseQr = null;
            try {
                baseQr = HistoryDbHelper.getInstance(context);

                db = baseQr.getWritableDatabase();
                String where = "";
                // Example: times [10, 20] give "fecha = 10 OR fecha = 20". An empty list leaves
                // the WHERE clause empty, so execSQL throws and the error is logged. The sync
                // request below still runs.
                for(int fecha : times){
                    if (where.length() > 0) {
                        where = where + " OR ";
                    }
                    where = where + "fecha = " + fecha;
                }
                String bigDataQuery = "UPDATE historia SET gps = ?, is_synced = 0 WHERE " + where;
                Util.log("updateHistoryGeo", bigDataQuery);
                db.execSQL(bigDataQuery, new Object[]{String.valueOf(geo)});

                // Clears the PREF_HISTORY_VALID flag in the static prefs; this needs
                // loadPreferences to have run first.
                prefs.edit().putBoolean(Historial.PREF_HISTORY_VALID, false).commit();

            }catch (Exception ex){
                Util.logException("updateHistoryGeo", "GPS", ex);
            }finally{
                try{
                    db.close();
                    baseQr.close();
                    db = null;
                }catch (Exception ex){}
            }

            try{
                QRsyncService.sendFiles(context.getApplicationContext(), SyncUtil.Files.HISTORY, false);
            }catch (Exception ex){}
        }
    }

	/**
	 * Sets or clears the blocked flag on rows with this content and marks them unsynced. It clears
	 * the PREF_HISTORY_VALID flag and rebuilds the history file. Any failure returns null.
	 */
	public static DriveSyncHelper setHistoryBlocked(Activity activity, String contenido, boolean bloqueado){
        synchronized (QrdLib.class) {
            DriveSyncHelper result = null;
            SQLiteDatabase db = null;
            HistoryDbHelper baseQr = null;
            try{
                baseQr = HistoryDbHelper.getInstance(activity);
                db = baseQr.getWritableDatabase();
                db.execSQL("UPDATE historia SET " +
                        "bloqueado = '" + (bloqueado ? "1" : "0") + "', " +
                        "is_synced = 0  " +
                        "WHERE contenido = '" + URLEncoder.encode(contenido, "UTF-8") + "'");

                prefs.edit().putBoolean(Historial.PREF_HISTORY_VALID, false).commit();
                SyncUtil syncUtil = new SyncUtil(activity);
                result = syncUtil.createHistoryFile();
            }catch (Exception ex){}finally{
                try{
                    db.close();
                    baseQr.close();
                }catch (Exception ex2){}
            }
            return result;
        }
	}

    /**
     * A hard delete by fecha or content, or a blanking by sync_id. It also refreshes the widgets
     * and, for an Activity, rebuilds the file.
     */
    public static DriveSyncHelper removeHistory(final Activity activity, int fecha, String contenido, String sync_id){
        return removeHistoryEntry(activity, fecha, contenido, false, sync_id);
    }

    /**
     * Hard-deletes by bd_id, so no tombstone is kept. Returns true whenever no exception occurs,
     * even if no row matched.
     */
    public static boolean removeHistoryByBdId(Context context, String bd_id){
        try {
            HistoryDbHelper baseQr = HistoryDbHelper.getInstance(context);
            SQLiteDatabase db = baseQr.getWritableDatabase();
            db.execSQL("DELETE FROM historia WHERE bd_id = ?", new Object[]{String.valueOf(bd_id)});
            db.close();
            baseQr.close();
            return true;
        } catch (Exception ex) {
            Util.logException("QrdLib", "removeHistory", ex);
        }
        return false;
    }

    /**
     * Works in three modes. A null historyId blanks every unblocked row and ignores sync_id. A
     * given sync_id blanks just that row, keeping it for getDeletedHistoryToSync. Otherwise rows
     * are hard-deleted by fecha or by encoded content. All failures are swallowed and give null.
     */
    private static DriveSyncHelper removeHistoryEntry(Context ctx,
                                                      int fecha,
                                                      String historyId,
                                                      boolean isEntry,
                                                      String sync_id){


        final Activity activity = ctx instanceof Activity ? (Activity)ctx : null;
        DriveSyncHelper result = null;
	    try {
	        HistoryDbHelper baseQr = HistoryDbHelper.getInstance(ctx);
	        SQLiteDatabase db = baseQr.getWritableDatabase();
	        String sql = null;
            if(historyId == null){
                sql = "UPDATE historia SET " +
                        "contenido = NULL, " +
                        "visible = NULL, " +
                        "barcode = NULL, " +
                        "nombre = NULL, " +
                        "bloqueado = NULL, " +
                        "gps = NULL, " +
                        "is_synced = 0 " +
                        "WHERE bloqueado = '0'";
                Util.log("QrdLib", "removeHistory: " + sql);
                db.execSQL(sql);

                db.close();
                baseQr.close();
            }else {
                Object[] sqlArgs = new Object[0];
                if(sync_id == null) {
                    String where = "";
                    // The scan-only restriction applies only when matching by content. Example:
                    // fecha 1234 gives "DELETE FROM historia WHERE fecha = 1234" whatever isEntry
                    // is.
                    if (isEntry) {
                        where = " AND tipo = 'I'";
                    }
                    historyId = URLEncoder.encode(historyId, "UTF-8");
                    String whereWhere = "contenido = '" + historyId + "'";
                    if (fecha != 0) {
                        whereWhere = "fecha = " + fecha;
                        where = "";
                    }
                    sql = "DELETE FROM historia WHERE " + whereWhere + where;
                }else{
                    sql = "UPDATE historia SET " +
                            "contenido = NULL, " +
                            "visible = NULL, " +
                            "barcode = NULL, " +
                            "nombre = NULL, " +
                            "bloqueado = NULL, " +
                            "gps = NULL, " +
                            "is_synced = 0 " +
                            "WHERE sync_id = ?";
                    sqlArgs = new Object[]{sync_id};
                }
                Util.log("QrdLib", "removeHistory: " + sql);
                db.execSQL(sql, sqlArgs);

                db.close();
	            baseQr.close();
            }

	        // Uses the static prefs to clear the PREF_HISTORY_VALID flag, so loadPreferences must
	        // have run before any removal.
	        prefs.edit().putBoolean(Historial.PREF_HISTORY_VALID, false).commit();


	        updateHistoryWidget(ctx);

            try{
                if(activity != null){
                    SyncUtil syncUtil = new SyncUtil(activity);
                    result = syncUtil.createHistoryFile();
                }
            }catch (Exception ex){
                Util.logException("Historial", "createHistoryFile", ex);
            }
        } catch(Exception ex) {
	    }
	    return result;
	}

    public static Intent createIntentForClass(Context context, Class<?> activityClass){
        return createIntentForClassWithSuffix(context, activityClass, null);
    }

    /**
     * Builds an explicit intent inside the base package. Example: suffix "tags" and class Foo give
     * the base package plus ".tags.Foo", and a null or empty suffix gives the base package plus
     * ".Foo".
     */
    public static Intent createIntentForClassWithSuffix(Context context, Class<?> activityClass, String suffix){
        Intent intent = new Intent();
        intent.setClassName(QrDroidApplication.getBasePackage(),
                QrDroidApplication.getBasePackage() + ((suffix == null || suffix.length() == 0) ? "" : "." + suffix) +
                        "." +
                        activityClass.getSimpleName());
        return intent;
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // Fails at once with a clear message instead of handing null to the framework.
        if(c == null) {
            throw new IllegalStateException("cannot manage cursor: cursor == null");
        }
        super.startManagingCursor(c);
    }

    /**
     * Returns false for every key, so onKeyDown always falls through to the default handling.
     */
    public static boolean handleKeyDown(Activity activity, int keyCode, KeyEvent keyEvent){
        return false;
    }

    /**
     * An empty static hook: calling it has no effect.
     */
    public static void onActivityReady(Activity activity){

    }
}
