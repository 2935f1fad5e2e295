/*
 * Runs send or receive sync jobs for groups of app data. sendFiles and syncFiles first check
 * Firebase Remote Config and the user's sync preferences, then put the direction and the file
 * group in the intent's data URI as "qrsend:" or "qrsync:" plus the group prefix. They start this
 * IntentService, or, when full-service mode is off or the start fails, run the same work on an
 * AsyncTask. Both paths end in runSync, which parses the data string back, uploads pending
 * aliases, and drives a lazily created, process-wide QrSyncUtil for each matching group.
 */
package la.droid.qr.qrsync;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.GcmUtil;

/**
 * Ejecucion del sync
 */
public class QRsyncService extends IntentService {

    /**
     * One instance is shared by the service worker thread and every RunServiceTask. It is built
     * from the application context on first use.
     */
    private static QrSyncUtil qrsyncUtil;

    public static void sendFiles(final Context ctx, final SyncUtil.Files file,
                                 final boolean runAsFullService) {

        // Starts disabled, so when the remote "disable_auto_sync" flag is on, nothing is sent
        // regardless of preferences.
        boolean enabled = false;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("disable_auto_sync")) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

            final String syncType = pref.getString("pref_sync_mode", "F");

            // Mode "R" blocks sending. Any other mode, including the default "F", defers to the
            // enable switch, which itself defaults to off.
            if (!"R".equals(syncType)) {
                enabled = pref.getBoolean("pref_qrd_sync_enable", false);
            }
        }

        if (!enabled) {
            Util.log(QRsyncService.class.getSimpleName(),
                    "Ignoring 'send'. Sync/send is disabled"
            );
            return;
        }

        Util.log(QRsyncService.class.getSimpleName(), "send: " + file);

        Intent i = QrdLib.createIntentForClassWithSuffix(ctx, QRsyncService.class,
                "qrsync");

        // For example, a group with prefix P produces "qrsend:P"; runSync strips the scheme to
        // recover P.
        i.setData(Uri.parse("qrsend:" + file.prefix));

        ComponentName n = null;

        // When full-service mode is off, n stays null and the work goes straight to the background
        // task below.
        if (runAsFullService) {
            n = Util.startServiceSafely(ctx, i);
        }

        Util.log(QRsyncService.class.getSimpleName(), "'send': " + n);

        if (n == null) {
            // A null component from startServiceSafely counts as failure, and runSync then runs on
            // an AsyncTask in this process instead.
            Util.executeTask(new RunServiceTask(i, ctx), new Void[0]);

            Util.log(QRsyncService.class.getSimpleName(), "'send' service failed, manually running");
        }
    }

    public static void syncFiles(final Context ctx, final SyncUtil.Files file,
                                 final boolean runAsFullService) {

        boolean enabled = false;

        if (!FirebaseRemoteConfig.getInstance().getBoolean("disable_auto_sync")) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

            final String syncType = pref.getString("pref_sync_mode", "F");

            // Mode "S" blocks receiving, mirroring the "R" check in sendFiles. For example, with
            // mode "R" sendFiles returns early while syncFiles still proceeds.
            if (!"S".equals(syncType)) {
                enabled = pref.getBoolean("pref_qrd_sync_enable", false);
            }
        }

        if (!enabled) {
            Util.log(QRsyncService.class.getSimpleName(),
                    "Ignoring 'sync'. Sync/receive is disabled"
            );

            return;
        }

        Util.log(QRsyncService.class.getSimpleName(), "sync: " + file);

        Intent i = QrdLib.createIntentForClassWithSuffix(ctx, QRsyncService.class,
                "qrsync");

        i.setData(Uri.parse("qrsync:" + file.prefix));

        ComponentName n = null;

        if (runAsFullService) {
            n = Util.startServiceSafely(ctx, i);
        }

        Util.log(QRsyncService.class.getSimpleName(), "sync: " + file.name() + " / " + n);

        // Same fallback as sendFiles: without a started service, the sync runs on an AsyncTask.
        if (n == null) {
            Util.executeTask(new RunServiceTask(i, ctx), new Void[0]);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public QRsyncService() {
        // The platform needs a no-argument constructor to create the service; the worker thread
        // name is left empty.
        super("");
    }

    public QRsyncService(final String name) {
        super(name);
    }

    /**
     * Not synchronized. The context is used only on the call that creates the instance, and later
     * callers get the same object whatever context they pass.
     */
    public static QrSyncUtil getQrsyncUtil(Context ctx) {
        if (qrsyncUtil == null) {
            Util.log(QRsyncService.class.getSimpleName(), "getQrsyncUtil: new QRsyncUtil");
            qrsyncUtil = new QrSyncUtil(ctx.getApplicationContext());
        }

        Util.log(QRsyncService.class.getSimpleName(), "getQrsyncUtil: returning: " + qrsyncUtil);

        return qrsyncUtil;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, and runSync gets
        // the application context.
        runSync(intent, getApplicationContext());
    }

    private static void runSync(final Intent intent, final Context ctx) {
        Util.log(QRsyncService.class.getSimpleName(), "doRun");

        if (intent == null || ctx == null) {
            Util.log(QRsyncService.class.getSimpleName(), "Invalid intent or context! Can't continue");

            return;
        }

        QrSyncUtil qrsyncUtil = getQrsyncUtil(ctx);

        final String data = intent.getDataString();

        // Only the two schemes built by sendFiles and syncFiles are accepted; anything else, or a
        // missing data URI, ends the run.
        if (data == null || !(data.startsWith("qrsync:") || data.startsWith("qrsend:"))) {
            Util.log(QRsyncService.class.getSimpleName(), "Invalid data string! Can't continue");

            return;
        }

        boolean send = data.startsWith("qrsend:");

        // Strips whichever scheme matched, leaving the file-group prefix to compare against
        // SyncUtil.Files values.
        String file = data.substring((send ? "qrsend:" : "qrsync:").length());

        Util.log(QRsyncService.class.getSimpleName(), "Syncing " + (send ? "SEND " : "RECEIVE ") + file);

        GcmUtil gcmUtil = new GcmUtil(ctx);

        // Runs for every valid intent, in either direction, before any group is processed.
        gcmUtil.uploadPendingAlias();

        if (SyncUtil.Files.PENDING.prefix.equals(file)) {
            Util.log(QRsyncService.class.getSimpleName(), "Syncing pending");

            // The pending group returns right after processing, so none of the group checks below
            // run for it.
            qrsyncUtil.processPending(send);

            return;
        }

        // ALL matches every following block, so a full run goes priority, history, settings, short
        // URLs, then XQR codes. Only history and settings depend on the direction; the other
        // groups take the same action when sending.
        if (SyncUtil.Files.PRIORITY.prefix.equals(file) || SyncUtil.Files.ALL.prefix.equals(file)) {
            Util.log(QRsyncService.class.getSimpleName(), "Priority");

            qrsyncUtil.setPriorityRemote();
        }

        if (SyncUtil.Files.HISTORY.prefix.equals(file) || SyncUtil.Files.ALL.prefix.equals(file)) {
            Util.log(QRsyncService.class.getSimpleName(), "History");

            if (send) {
                qrsyncUtil.sendHistory();
            } else {
                qrsyncUtil.getHistory();
            }
        }

        if (SyncUtil.Files.SETTINGS.prefix.equals(file) || SyncUtil.Files.ALL.prefix.equals(file)) {
            Util.log(QRsyncService.class.getSimpleName(), "Receiving Settings");

            if (send) {
                qrsyncUtil.sendSettings();
            } else {
                qrsyncUtil.getSettings();
            }
        }

        if (SyncUtil.Files.SHORT_URL.prefix.equals(file) || SyncUtil.Files.ALL.prefix.equals(file)) {
            Util.log(QRsyncService.class.getSimpleName(), "Receiving short URLs");

            // Both restore calls run, one with true and one with false, in that order.
            qrsyncUtil.restoreShortUrls(true);
            qrsyncUtil.restoreShortUrls(false);
        }

        if (SyncUtil.Files.XQR.prefix.equals(file) || SyncUtil.Files.ALL.prefix.equals(file)) {
            Util.log(QRsyncService.class.getSimpleName(), "Receiving XQR codes");

            qrsyncUtil.restoreXqrCodes();
        }
    }

    /**
     * Runs runSync off the main thread for the fallback path, holding the intent and context until
     * doInBackground executes; it produces no result.
     */
    public static class RunServiceTask extends AsyncTask<Void, Void, Void> {

        private Context ctx;
        private Intent intent;

        public RunServiceTask(final Intent intent, Context ctx) {
            super();

            this.intent = intent;
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Util.log(QRsyncService.class.getSimpleName(), "RunService doInBackground");

            // Runs on the AsyncTask's background thread, reusing the same parsing and dispatch as
            // the service path.
            runSync(intent, ctx);

            return null;
        }
    }
}
