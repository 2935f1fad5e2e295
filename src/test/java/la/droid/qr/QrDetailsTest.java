/*
 * Drives the history details screen through Robolectric. Setup records one URL in the history,
 * reopens the history list and taps that row, so each test starts on the details activity that the
 * tap launches. The tests then edit and save the title, show and save the code image, run the
 * URL's action and open the matching editor. Each checks the stored history entry, the dialogs
 * shown or the intents started. The content string is unique per instance, so the row lookup and
 * entry() find this test's record even when older records remain.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import la.droid.qr.menu.HistoryItem;

/** A history entry's detail screen, opened from the history list. */
@RunWith(RobolectricTestRunner.class)
public class QrDetailsTest {

    private QrDetails details;
    /**
     * The nanoTime suffix keeps the content unique, so the equality matches in fromHistory and
     * entry() pick this instance's row and not one another test left behind.
     */
    private final String content = "http://example.com/detail/" + System.nanoTime();

    @Before
    public void openFromHistory() throws Exception {
        // Write permission is granted up front; codeImageIsShownAndSaved later writes a PNG into
        // the folder its dialog reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // The content is recorded as both data and title, so the details title field starts out
        // equal to the URL; the timestamp is whole seconds since the epoch, cast to int.
        QrdLib.recordHistory(history, content, content, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);
        // The screen comes from a real list tap rather than a hand-built intent, so its extras are
        // the ones the history screen itself sends.
        details = fromHistory(content);
    }

    /** Opens "my codes" and taps the row of content: its details screen. */
    static QrDetails fromHistory(String content) throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class).setup().get();
        // One second of looper time lets the history list start loading after setup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = history.findViewById(android.R.id.list);
        // Polls up to 40 times, 50 ms apart (about 2 s), for when the adapter is not yet attached
        // after the first idle.
        for (int i = 0; i < 40 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Walks the rows from 0 until a row's title equals content; it stops only on a match, so
        // the recorded row must be in the list.
        int row = 0;
        android.view.View view;
        while (!content.equals(((android.widget.TextView) (view = list.getAdapter().getView(row, null, list))
                .findViewById(R.id.txt_title)).getText().toString())) {
            row++;
        }
        // The row is passed as both position and id; the click starts a new activity instead of
        // changing this one.
        list.performItemClick(view, row, row);
        // The started intent is taken from the shadow and replayed into a QrDetails built by
        // Robolectric, since Robolectric does not launch it by itself.
        Intent opened = shadowOf(history).getNextStartedActivity();
        QrDetails details = Robolectric.buildActivity(QrDetails.class, opened).setup().get();
        // Ten rounds of a 50 ms sleep plus one second of idling give the details screen's posted
        // work time to land before the tests read views.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return details;
    }

    /**
     * Re-reads the history from storage on each call, so after a save it shows what was persisted;
     * it returns null when no item's data matches.
     */
    private HistoryItem entry() {
        for (HistoryItem item : QrdLib.getHistory(details, null, false, false)) {
            if (content.equals(item.data)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void titleIsEditedAndSaved() {
        EditText title = details.findViewById(R.id.txt_title_edit);
        assertEquals(content, title.getText().toString());
        title.performClick();
        title.setText("My link");
        // The save runs through the options handler directly, with a fake item that carries only
        // the action_save id.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The edited title is stored in the entry's content field, while data keeps the URL used
        // to find it.
        assertEquals("My link", entry().content);
    }

    @Test
    public void codeImageIsShownAndSaved() throws Exception {
        details.findViewById(R.id.btn_see_qr).performClick();
        // The code dialog fills in later, so the loop idles ten times with short sleeps before
        // reading it.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((ImageView) shown.findViewById(R.id.img_qr)).getDrawable() instanceof BitmapDrawable);

        // Menu item id 102 opens the dialog read next, which holds the file name and folder
        // fields.
        details.onMenuItemClick(new RoboMenuItem(102));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.nombre_archivo)).setText("saved_code");
        // The folder is read from the dialog, so the assertion checks the path the app chose;
        // ".png" is added to the typed name.
        String folder = ((android.widget.TextView) save.findViewById(R.id.txt_path)).getText().toString();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(folder, "saved_code.png").length() > 0);
    }

    @Test
    public void actionsActOnTheCode() {
        // With item id 10, the started intent must carry the URL as its data.
        details.onMenuItemClick(new RoboMenuItem(10));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(content, browser.getDataString());
    }

    @Test
    public void editOpensTheEditorOfItsType() {
        // For a plain URL, the edit button targets TextoLibre; the editor is then built from that
        // very intent to check the text it is prefilled with.
        details.findViewById(R.id.btn_float_edit).performClick();
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(TextoLibre.class.getName(), edit.getComponent().getClassName());
        TextoLibre editor = Robolectric.buildActivity(TextoLibre.class, edit).setup().get();
        assertEquals(content, ((EditText) editor.findViewById(R.id.txt_codificar)).getText().toString());
    }
}
