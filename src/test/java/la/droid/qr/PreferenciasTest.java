/*
 * Exercises the settings screen under Robolectric: exporting and importing backups, a damaged
 * backup, the advanced settings opened by an intent extra, and the sync, watch and language
 * choices read by the code that uses them. Each test starts from a mounted external storage with
 * an emptied backup folder and a freshly built settings screen, and checks results through the
 * default preferences.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.WearHelper;
import la.droid.qr.qrsync.QrSyncUtil;
import la.droid.qr.zapper.ui.ListPreferenceMultiSelect;

/** The settings screen: its backup export and import, its advanced part, and the items chosen for sync and the watch. */
@RunWith(RobolectricTestRunner.class)
public class PreferenciasTest {

    /**
     * The default preferences that the screen edits, read directly to check what export, import
     * and the lists stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private Preferencias settings;

    @Before
    public void open() {
        // Backups live on external storage, so it is marked mounted before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Earlier backups are deleted so that the import list's first item is the backup made or
        // written by this test.
        File[] old = Preferencias.backupDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        settings = Robolectric.buildActivity(Preferencias.class).setup().get();
    }

    private void click(String key) {
        // Calls the screen's click handler directly with the preference, then idles so any dialog
        // it opens is shown.
        settings.onPreferenceClick(settings.findPreference(key));
        ShadowLooper.idleMainLooper();
    }

    /** The advanced settings, where the backups and the default actions are. */
    static Preferencias advancedSettings() {
        // The extra marks the screen as the advanced part, which holds the backup and
        // default-action preferences.
        return Robolectric.buildActivity(Preferencias.class,
                new android.content.Intent().putExtra("la.droid.qr.pref.ADVANCED", true)).setup().get();
    }

    private void advanced() {
        settings = advancedSettings();
    }

    @Test
    public void exportedSettingsComeBackOnImport() {
        advanced();
        prefs.edit().putBoolean("pref_batch_scan", true).commit();
        click("pref_sync_export");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // settings too
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The export is confirmed only by the toast the screen shows when it is done.
        assertEquals(settings.getString(R.string.export_done), CreateTest.toast());

        // The flag is flipped after exporting, so reading true again proves that the import
        // restored it.
        prefs.edit().putBoolean("pref_batch_scan", false).commit();
        click("pref_sync_import");
        // Item 0 is the only backup, since the folder was emptied before the test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("pref_batch_scan", false));
    }

    @Test
    public void aDamagedBackupChangesNothing() throws Exception {
        Preferencias.backupDir.mkdirs();
        // Named with the backup prefix and extension so the import lists it even though its
        // content is not a backup.
        java.nio.file.Files.write(new File(Preferencias.backupDir, Preferencias.backupPrefix + "damaged" + Preferencias.backupExtension).toPath(),
                "not a backup".getBytes("UTF-8"));
        prefs.edit().putBoolean("pref_batch_scan", true).commit();
        advanced();
        click("pref_sync_import");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("pref_batch_scan", false));
        // A failed import must neither change the preference nor close the screen.
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void theAdvancedSettingsOpenFromTheSettings() {
        click("pref_advanced");
        Preferencias advanced = Robolectric.buildActivity(Preferencias.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(advanced.findPreference("pref_date_format") != null);
        // The date format preference appears only on the advanced screen.
        assertTrue(settings.findPreference("pref_date_format") == null);
    }

    @Test
    public void theItemsChosenForSyncAndForTheWatchAreTheOnesTheirReadersTake() {
        // Sync is switched on first, so that only the chosen items decide what is enabled.
        prefs.edit().putBoolean("pref_qrd_sync_enable", true).commit();
        ((ListPreferenceMultiSelect) settings.findPreference("pref_sync_items")).setSelectedValues(Arrays.asList(SyncUtil.Files.HISTORY.code));
        ((ListPreferenceMultiSelect) settings.findPreference("pref_wear_actions")).setSelectedValues(Arrays.asList(WearHelper.ACTION.CREATE.code));
        QrSyncUtil sync = new QrSyncUtil(settings);
        // Only the selected history file is synced. The watch is enabled for create but not for
        // scan.
        assertTrue(sync.isEnabled(SyncUtil.Files.HISTORY) && !sync.isEnabled(SyncUtil.Files.XQR));
        assertTrue(new WearHelper(settings, WearHelper.ACTION.CREATE).enabled);
        assertTrue(!new WearHelper(settings, WearHelper.ACTION.SCAN).enabled);
    }

    @Test
    public void aLanguageChosenIsTheOneTheScreensShow() {
        java.util.Locale before = java.util.Locale.getDefault();
        android.preference.ListPreference language = (android.preference.ListPreference) settings.findPreference("pref_language");
        // Calls the change listener as the list would and stores the value only when the listener
        // accepts it, as a real choice does.
        if (language.getOnPreferenceChangeListener().onPreferenceChange(language, "es")) { // as the list's choice calls it
            language.setValue("es");
        }
        try {
            Historial next = Robolectric.buildActivity(Historial.class).setup().get();
            // A screen built afterwards must take the chosen language from its resources'
            // configuration.
            assertEquals("es", next.getResources().getConfiguration().locale.getLanguage());
        } finally {
            java.util.Locale.setDefault(before); // the app sets the process's default too
        }
    }
}
