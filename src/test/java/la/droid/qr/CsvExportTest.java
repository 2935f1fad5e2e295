/*
 * Records one history item carrying a unique tag before each test, then exports the history
 * through the Historial menu, either saved to a folder picked in a dialog or shared as a file, and
 * reads the CSV back from disk. save walks the export dialog and folder picker, and list waits for
 * the history adapter to load. Column choices made in CustomCsv are written to shared preferences
 * and used by later exports, which is why the custom test pauses the screen before saving. The
 * tag, taken from System.nanoTime, finds this test's row among older ones and names the folders it
 * creates.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The history list's CSV export and its column settings. */
@RunWith(RobolectricTestRunner.class)
public class CsvExportTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own tag.
     */
    private final String tag = "csv" + System.nanoTime();

    @Before
    public void record() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // The content holds double quotes and a line break to exercise CSV quoting; the time is
        // passed in seconds.
        QrdLib.recordHistory(history, tag + " \"quoted\"\nsecond line", tag + " title", true, "QR_CODE",
                (int) (System.currentTimeMillis() / 1000), false);
    }

    private static Historial list() throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        // Waits up to 40 rounds of 50 ms, 2 s, for the background load to set the list's adapter.
        for (int i = 0; i < 40 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return history;
    }

    /** Saves the whole history as name.csv in folder, chosen in the folder picker, and reads it. */
    private static String save(File folder, String name) throws Exception {
        Historial history = list();
        // The save item opens a dialog whose browse button opens a folder picker.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_guardar));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.findViewById(R.id.btn_browse).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        String[] folders = new String[picker.getListView().getCount()];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = String.valueOf(picker.getListView().getItemAtPosition(i));
        }
        // The folder is picked by name; if it is not listed, indexOf gives -1 and the click fails.
        shadowOf(picker).clickOnItem(Arrays.asList(folders).indexOf(folder.getName()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The chosen path shows in the save dialog before the name is typed; the name has no
        // extension, and .csv is added to it.
        assertEquals(folder.getAbsolutePath(), ((TextView) save.findViewById(R.id.txt_browse)).getText().toString());
        ((EditText) save.findViewById(R.id.nombre_archivo)).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return new String(Files.readAllBytes(new File(folder, name + ".csv").toPath()), StandardCharsets.UTF_8);
    }

    private File newFolder() {
        // Each test's folder sits in the public downloads dir under its tag. mkdirs returns false
        // for a folder that already exists, so the assert fails.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), tag);
        assertTrue(folder.mkdirs());
        return folder;
    }

    @Test
    public void historyIsSavedAsCsvInAChosenFolder() throws Exception {
        String csv = save(newFolder(), "export");
        // By default the header names are quoted and begin with DATE, CONTENT and SHOWN_TEXT.
        assertTrue(csv, csv.startsWith("\"DATE\",\"CONTENT\",\"SHOWN_TEXT\","));
        // A quote in a field is doubled, and the line break stays inside the quoted field.
        assertTrue(csv, csv.contains(",\"" + tag + " \"\"quoted\"\"\nsecond line\",\"" + tag + " title\",\"true\",\"false\",\"QR_CODE\","));
    }

    @Test
    public void historyIsSharedAsCsv() throws Exception {
        Historial history = list();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_exportar));
        Intent chooser = shadowOf(history).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT; the CSV file is reached through its
        // EXTRA_STREAM Uri.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.contains("\"" + tag + " title\""));
    }

    @Test
    public void aSavedColumnKeepsItsNameWhenAnUpdateRenumbersTheStrings() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = app.getSharedPreferences(QrdLib.prefsName, 0);
        // Pausing CustomCsv writes its columns to the preferences as JSON.
        Robolectric.buildActivity(CustomCsv.class).setup().pause(); // the columns are saved
        String date = QrDroidApplication.getBasePackage() + ".csv_column.0";
        // The stored string id "ti" of column 0 is swapped for another resource id, as when an
        // update renumbers the strings; loading must still name the column DATE.
        prefs.edit().putString(date, prefs.getString(date, null).replaceAll("\"ti\":\\d+", "\"ti\":" + R.string.app_name)).commit();
        assertEquals("DATE", CustomCsv.loadItems(prefs, app, true).get(0).getShowAs());
    }

    @Test
    public void customColumnsOrderNamesAndFormat() throws Exception {
        Historial history = list();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_guardar));
        // The save dialog's negative button leads to the column settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ActivityController<CustomCsv> controller = Robolectric.buildActivity(CustomCsv.class,
                shadowOf(history).getNextStartedActivity()).setup();
        CustomCsv custom = controller.get();
        ListView columns = custom.getListView();
        // Only the content and the format, the format first, the content renamed
        for (int i = 0; i < columns.getAdapter().getCount(); i++) {
            ((CheckBox) columns.getAdapter().getView(i, null, columns).findViewById(R.id.chk_selected)).setChecked(i == 1 || i == 5);
        }
        // The private drop listener is called by reflection; drop(5, 1) moves the row at position
        // 5 to position 1, as a drag would.
        java.lang.reflect.Field drop = CustomCsv.class.getDeclaredField("onDrop");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(custom)).drop(5, 1);
        // Clicking a row's view_click opens a rename dialog.
        columns.getAdapter().getView(5, null, columns).findViewById(R.id.view_click).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.nombre_archivo)).setText("Content");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) custom.findViewById(R.id.spin_separator)).setSelection(1);
        ((CheckBox) custom.findViewById(R.id.chk_quote)).setChecked(false);
        ((CheckBox) custom.findViewById(R.id.chk_remove_nl)).setChecked(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pausing and stopping store the settings before the next export reads them.
        controller.pause().stop();

        File folder = newFolder();
        String csv = save(folder, "custom");
        // The header now has the chosen separator ;, no quotes, a separator after the last field
        // and a CRLF line end.
        assertTrue(csv.startsWith("CODE_TYPE;Content;\r\n"));
        // Quoting off still quotes a field with a quote; line breaks are written as \n
        assertTrue(csv.contains("\r\nQR_CODE;\"" + tag + " \"\"quoted\"\"\\nsecond line\";\r\n"));

        ((CheckBox) Robolectric.buildActivity(CustomCsv.class).setup().get().findViewById(R.id.chk_header)).setChecked(false);
        File inside = new File(folder, "plain"); // the picker opens in the folder last saved to
        assertTrue(inside.mkdir());
        // With the header switched off the file starts with the first data row.
        assertTrue(save(inside, "plain").startsWith("QR_CODE;"));
    }
}
