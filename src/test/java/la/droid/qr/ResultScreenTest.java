/*
 * Exercises the scan result fragment LeerQr inside the main activity that CameraTestBase supplies.
 * scanned() starts the app, feeds a synthetic camera frame, then builds the fragment's options
 * menu into a MenuBuilder, so buttons can be pressed by index or by title. Each press runs the
 * menu action, idles the looper and returns the next started intent, whose action, data and extras
 * the tests inspect. The fields menu and startedOnScan are overwritten by each scanned() call, so
 * one test may scan several codes in turn. Other tests cover the preview and code dialogs, tags in
 * the history, the search template, encrypted codes, copy, share and info, default actions set in
 * the settings, and XQR links resolved through a local code server.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The result screen: a scanned code's type decides its text and its buttons, and each button does
 * its action.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest extends CameraTestBase {

    /**
     * Rebuilt on every scan, so press() indexes always refer to the latest scanned code's entries.
     */
    private MenuBuilder menu;

    /**
     * What the scan started on its own, before any button press; it is null when the default
     * action only shows the result.
     */
    private Intent startedOnScan;

    /** Scans a code from the app's start and returns the result screen. */
    private LeerQr scanned(String code, BarcodeFormat format) throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue
        // and startedOnScan below sees only what the scan started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's onboarding
        }
        // frame() renders the code in the given format, and feed() hands it to the camera as if it
        // had been scanned.
        feed(frame(code, format));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        startedOnScan = shadowOf(main).getNextStartedActivity();
        // The result screen is whichever fragment now fills content_frame.
        LeerQr result = (LeerQr) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        menu = new MenuBuilder(main);
        // The fragment's menu is built by hand into a MenuBuilder, and press() acts on that menu.
        result.onCreateOptionsMenu(menu, main.getMenuInflater());
        // A second drain drops anything started while the menu was built, so the next press()
        // returns only its own intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's onboarding
        }
        return result;
    }

    /** Presses the result's button at index and returns what it started. */
    private Intent press(int index) {
        // Runs the item as a tap would; the return is null when the action starts nothing, as copy
        // does.
        menu.performItemAction(menu.getItem(index), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Presses the result's entry of that title and returns what it started. */
    private Intent pressTitled(int title) {
        for (int i = 0; i < menu.size(); i++) {
            // Menu titles are trimmed and their line breaks turned into spaces before being
            // compared with the resource string; no match returns null.
            if (main.getString(title).equals(menu.getItem(i).getTitle().toString().trim().replace('\n', ' '))) {
                return press(i);
            }
        }
        return null;
    }

    /**
     * Walks the view tree depth-first and is true when any TextView's text starts with text, so
     * labels with trailing extras still count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachTypeShowsItsTextAndButtons() throws Exception {
        assertTrue(shows(scanned("http://example.com/a", BarcodeFormat.QR_CODE).getView(), "http://example.com/a"));
        // For a URL, the first button opens it with the URL itself as the intent data.
        assertEquals("http://example.com/a", press(0).getDataString());

        assertTrue(shows(scanned("MECARD:N:Doe,John;TEL:5551234;EMAIL:j@example.com;;", BarcodeFormat.QR_CODE)
                .getView(), "John Doe"));
        // MECARD's "N:Doe,John" is shown and inserted as "John Doe": the part after the comma
        // comes first.
        Intent contact = press(0);
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("John Doe", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // A contact's second button dials its TEL field as a tel: URI.
        assertEquals("tel:5551234", press(1).getDataString());

        scanned("mailto:a@example.com?subject=Hi", BarcodeFormat.QR_CODE);
        Intent mail = press(0);
        // The mailto address goes into the EXTRA_EMAIL array and the subject query parameter into
        // EXTRA_SUBJECT.
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        scanned("smsto:5551234:hello", BarcodeFormat.QR_CODE);
        Intent sms = press(0);
        // "smsto:5551234:hello" is split at the second colon: the data keeps smsto:5551234 and the
        // rest becomes sms_body.
        assertEquals("smsto:5551234", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        scanned("tel:5551234", BarcodeFormat.QR_CODE);
        // The dial entry is found by its title rather than by index.
        assertEquals(Intent.ACTION_DIAL, pressTitled(R.string.button_dial).getAction());

        scanned("geo:40.7,-74.0", BarcodeFormat.QR_CODE);
        assertEquals("geo:40.7,-74.0", press(0).getDataString());

        scanned("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20261224T200000Z\nEND:VEVENT", BarcodeFormat.QR_CODE);
        Intent event = press(0);
        assertEquals("Party", event.getStringExtra("title"));
        // beginTime is DTSTART as epoch milliseconds; the trailing Z makes it UTC, so the value
        // does not depend on the machine's time zone.
        assertEquals(1798142400000L, event.getLongExtra("beginTime", 0));

        scanned("9780306406157", BarcodeFormat.EAN_13);
        // For an EAN-13 product code, the first button's URL carries the number.
        assertTrue(press(0).getDataString().contains("9780306406157"));

        scanned("just some text", BarcodeFormat.QR_CODE);
        // Plain text goes to a web search; spaces may be encoded as %20 or +, so %20 is turned
        // into + before the check.
        assertTrue(press(0).getDataString().replace("%20", "+").contains("just+some+text"));

        scanned("WIFI:S:Home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);
        press(0);
        // Half a second plus idling gives the Wi-Fi action time to add the network before the list
        // is read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WifiManager wifi = main.getApplicationContext().getSystemService(WifiManager.class);
        boolean added = false;
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // WifiConfiguration holds the SSID and key wrapped in double quotes; |= keeps added
            // true once any network matches.
            added |= "\"Home\"".equals(network.SSID) && "\"secret\"".equals(network.preSharedKey);
        }
        assertTrue(added);
    }

    @Test
    public void scannedUrlShowsOnScreenWithPreviewAndCode() throws Exception {
        // The store state is reset through BillingTest.freshStore() before the scan, and the main
        // activity's ads flag is then expected to be on.
        BillingTest.freshStore();
        LeerQr result = scanned("http://example.com/on-screen", BarcodeFormat.QR_CODE);
        assertTrue(main.adsVisible);
        for (int id : new int[] {R.id.txt_resultado_si, R.id.txt_name, R.id.edit_tag_view, R.id.rel_preview,
                R.id.rel_see_qr, R.id.btn_edit}) {
            android.graphics.Rect shown = new android.graphics.Rect();
            // getGlobalVisibleRect is false for a view with no on-screen part, and the height
            // check also rules out a collapsed row.
            assertTrue(result.getView().findViewById(id).getGlobalVisibleRect(shown) && shown.height() > 0);
        }
        assertTrue(shows(result.getView().findViewById(R.id.rel_see_qr), main.getString(R.string.see_code)));

        // Tapping the preview row opens a dialog holding a WebView.
        result.getView().findViewById(R.id.rel_preview).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.app.AlertDialog preview = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(preview.findViewById(R.id.wv_preview) instanceof android.webkit.WebView);

        result.getView().findViewById(R.id.rel_see_qr).performClick();
        // The code dialog's image comes later, so ten short sleeps with idling run before it is
        // read.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        android.app.AlertDialog code = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((android.widget.ImageView) code.findViewById(R.id.img_qr)).getDrawable() != null);
    }

    @Test
    public void scannedRowOpensItsDetailsWithItsTags() throws Exception {
        // A unique code lets the history lookup find this scan's row.
        String code = "http://example.com/tagged/" + System.nanoTime();
        scanned(code, BarcodeFormat.QR_CODE);
        // The main activity is paused before the history screen is built over it.
        controller.pause();
        ViewGroup tags = QrDetailsTest.fromHistory(code).findViewById(R.id.lin_tags);
        // The details screen lists the "scanned" tag among the row's tags.
        assertTrue(shows(tags, main.getString(R.string.history_column_scanned)));
    }

    @Test
    public void webSearchUsesTheSearchAddressOfTheSettings() throws Exception {
        android.content.SharedPreferences settings = android.preference.PreferenceManager
                .getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // In the template, %s takes the URL-encoded text and %f the barcode format: "some words"
        // becomes q=some%20words&f=QR_CODE.
        settings.edit().putString("pref_busqueda", "http://search.example/?q=%s&f=%f").commit();
        scanned("some words", BarcodeFormat.QR_CODE);
        assertEquals("http://search.example/?q=some%20words&f=QR_CODE", press(0).getDataString());

        settings.edit().putString("pref_busqueda", "x.co/%s").commit();
        scanned("some words", BarcodeFormat.QR_CODE);
        // With this template the search goes to the default search address instead.
        assertTrue(press(0).getDataString().startsWith("https://www.google.com/search?q=some"));
    }

    private void typePassword(String password) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.txt_clave)).setText(password);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void encryptedCodeAsksForItsPassword() throws Exception {
        // An encrypted code is "ENC;" plus a hint, a colon and the ciphertext; the hint "my pet"
        // is what the password dialog shows.
        String code = "ENC;my pet:" + new la.droid.qr.comun.AesCipher("rex").encrypt(";the secret", null);
        LeerQr result = scanned(code, BarcodeFormat.QR_CODE);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("my pet", ((TextView) dialog.findViewById(R.id.txt_hint)).getText().toString());

        // A wrong password shows the error in the toast's custom view, and the plain text stays
        // hidden.
        typePassword("cat");
        TextView said = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.texto);
        assertEquals(main.getString(R.string.crypt_encriptado_error), said.getText().toString());
        assertTrue(!shows(result.getView(), "the secret"));

        // typePassword reads the latest dialog, so the retry goes to the dialog asked again after
        // the failure.
        typePassword("rex");
        assertTrue(shows(result.getView(), "the secret"));
    }

    @Test
    public void copyShareAndInfo() throws Exception {
        scanned("MECARD:N:Doe,John;TEL:5551234;;", BarcodeFormat.QR_CODE);
        // Copy, share and info are the last three entries, counted from the end so that any number
        // of type buttons before them keeps the index right.
        int copy = menu.size() - 3;
        // Copy starts no activity, so press() returns null, and the text is checked on the
        // clipboard.
        assertEquals(null, press(copy));
        android.content.ClipboardManager clip = main.getSystemService(android.content.ClipboardManager.class);
        assertTrue(clip.getText().toString().startsWith("John Doe"));

        // Share is wrapped in a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent share = press(copy + 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("John Doe"));

        press(copy + 2);
        android.app.AlertDialog info = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(info.findViewById(R.id.info_items), "5551234"));
    }

    /** Taps the row of that key in the advanced settings, as the user does. */
    private static void tap(Preferencias settings, String key) {
        // The root adapter also has rows that are not preferences, hence the instanceof check;
        // onItemClick gives the same handling as a user's tap.
        android.widget.ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) rows.getItem(i)).getKey())) {
                settings.getPreferenceScreen().onItemClick(settings.getListView(), null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void defaultActionIsAskedOnceThenAppliedAndChangedInTheSettings() throws Exception {
        scanned("http://example.com/first", BarcodeFormat.QR_CODE);
        // The first URL scan starts nothing and asks for a default action instead.
        assertEquals(null, startedOnScan);
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The choice at index 1 is the one the settings later list as "Open in browser", and it
        // opens the URL at once.
        shadowOf(ask).clickOnItem(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("http://example.com/first", shadowOf(main).getNextStartedActivity().getDataString());

        scanned("http://example.com/second", BarcodeFormat.QR_CODE);
        // The second scan opens the URL straight away, so the choice was stored.
        assertEquals("http://example.com/second", startedOnScan.getDataString());

        // PreferenciasTest.advancedSettings() supplies the advanced settings screen used here.
        Preferencias settings = PreferenciasTest.advancedSettings();
        assertEquals("Open in browser", ((android.preference.ListPreference) settings.findPreference("pref_accion_url")).getEntry());
        tap(settings, "pref_accion_url");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Just show it
        // After "Just show it" is chosen, the copy setting is tapped, so the next URL scan starts
        // nothing and puts the URL on the clipboard.
        tap(settings, "pref_accion_copiar");
        scanned("http://example.com/third", BarcodeFormat.QR_CODE);
        assertEquals(null, startedOnScan);
        android.content.ClipboardManager clip = main.getSystemService(android.content.ClipboardManager.class);
        assertEquals("http://example.com/third", clip.getText().toString());
    }

    @Test
    public void aPhoneCodesDefaultActionDialsOrAddsTheContact() throws Exception {
        scanned("tel:+15551234567", BarcodeFormat.QR_CODE);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Call
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent dialed = shadowOf(main).getNextStartedActivity();
        // The call choice yields an ACTION_DIAL intent with the number as the data.
        assertEquals(Intent.ACTION_DIAL, dialed.getAction());
        assertEquals("tel:+15551234567", dialed.getDataString());

        Preferencias settings = PreferenciasTest.advancedSettings();
        tap(settings, "pref_accion_telefono");
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Add contact
        scanned("tel:+15551234567", BarcodeFormat.QR_CODE);
        // Once "Add contact" is chosen in the settings, a phone scan starts the contact insert by
        // itself.
        assertEquals(Intent.ACTION_INSERT, startedOnScan.getAction());
    }

    @Test
    public void xqrLinkShowsItsContentFromTheCodeServer() throws Exception {
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            // Points the app at the local code server, so createXqr and the later lookup both use
            // it.
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("pref_code_server", server.url()).commit();
            start(new Intent(Intent.ACTION_MAIN));
            // The content joins two parts with ":XQR:", and the result screen later shows each
            // part and runs its actions.
            String link = la.droid.qr.comun.XqrUtil.createXqr(main, "first part:XQR:tel:5551234", "preview");
            assertTrue(la.droid.qr.comun.XqrUtil.isXqrUrl(link));

            LeerQr result = scanned(link, BarcodeFormat.QR_CODE);
            // Twenty rounds give the result screen time to fetch the content from the server.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertTrue(shows(result.getView(), "first part"));
            assertTrue(shows(result.getView(), "5551234"));
            // each part's entries run that part's own actions
            assertTrue(pressTitled(R.string.button_web_search).getDataString().contains("first"));
            // The phone part offers adding a contact as well as dialing.
            assertEquals(Intent.ACTION_INSERT, pressTitled(R.string.button_add_contact).getAction());
            assertEquals("tel:5551234", pressTitled(R.string.button_dial).getDataString());
        } finally {
            server.stop();
        }
    }
}
