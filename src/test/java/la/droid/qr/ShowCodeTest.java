/*
 * Tests MostrarQr, the screen that shows a made code, and CryptActivity through their public
 * intents. answer() builds an activity from an intent that CreateTest.resolved prepares and
 * returns its shadow for result-code and result-intent checks. made() goes through the create menu
 * to make an SMS code, then opens MostrarQr with the intent the Sms screen started. Most tests
 * start from it, press the option views and read the latest dialog or popup menu, then the
 * history, prefs, clipboard, files or started intents the option changed. Each test uses its own
 * number, or one derived from nanoTime, so history rows stay apart.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The screen that shows a made code, and the public encode and encrypt intents. */
@RunWith(RobolectricTestRunner.class)
public class ShowCodeTest {

    private static ShadowActivity answer(Class<? extends Activity> screen, Intent intent) {
        // setup() runs the activity's creation, so an activity that answers at once has its result
        // set by the time the shadow is returned.
        return shadowOf(Robolectric.buildActivity(screen, CreateTest.resolved(intent)).setup().get());
    }

    @Test
    public void encodeIntentAnswersTheCodeOrItsImage() {
        // Without the image flag, the result is the encoded text itself.
        ShadowActivity text = answer(MostrarQr.class, new Intent("la.droid.qr.encode").putExtra("la.droid.qr.code", "Hello"));
        assertEquals(Activity.RESULT_OK, text.getResultCode());
        assertEquals("Hello", text.getResultIntent().getStringExtra("la.droid.qr.result"));

        // With the image flag and a size, the result is a file path, checked to point at a
        // non-empty file.
        ShadowActivity image = answer(MostrarQr.class, new Intent("la.droid.qr.encode").putExtra("la.droid.qr.code", "Hello")
                .putExtra("la.droid.qr.image", true).putExtra("la.droid.qr.size", 200));
        assertTrue(new File(image.getResultIntent().getStringExtra("la.droid.qr.result")).length() > 0);

        // Nothing to encode: the code's own placeholder text
        ShadowActivity empty = answer(MostrarQr.class, new Intent("la.droid.qr.encode").putExtra("la.droid.qr.code", " "));
        // Blank input answers with the app's qr_code string instead of an empty code.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.qr_code),
                empty.getResultIntent().getStringExtra("la.droid.qr.result"));
    }

    /** A link as a browser opens it: it names itself in an extra. */
    private static Intent link(String address) {
        // The extra names the calling application, as a browser fills it in on a link it opens.
        return CreateTest.resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, "com.example.browser"));
    }

    @Test
    public void linkShowsItsCodeOrOpensTheEditor() {
        // The q parameter is URL-decoded into the code text: "Hello%20there" becomes "Hello
        // there".
        MostrarQr shown = Robolectric.buildActivity(MostrarQr.class, link("la.droid.qr://encode?q=Hello%20there")).setup().get();
        assertEquals("Hello there", shown.codeText);

        MostrarQr empty = Robolectric.buildActivity(MostrarQr.class, link("la.droid.qr://encode")).setup().get();
        // Without q, the screen starts the TextoLibre editor instead of showing a code.
        assertEquals(TextoLibre.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void encryptAndDecryptIntents() {
        ShadowActivity encrypted = answer(CryptActivity.class, new Intent("la.droid.qr.encrypt")
                .putExtra("la.droid.qr.password", "secret").putExtra("la.droid.qr.code", "My PIN: 1234").putExtra("la.droid.qr.hint", "Pet"));
        String code = encrypted.getResultIntent().getStringExtra("la.droid.qr.result");
        // The encrypted result starts with "ENC;", the hint and a colon.
        assertTrue(code, code.startsWith("ENC;Pet:"));

        ShadowActivity decrypted = answer(CryptActivity.class, new Intent("la.droid.qr.decrypt")
                .putExtra("la.droid.qr.password", "secret").putExtra("la.droid.qr.code", code));
        assertEquals(Activity.RESULT_OK, decrypted.getResultCode());
        assertEquals("My PIN: 1234", decrypted.getResultIntent().getStringExtra("la.droid.qr.result"));

        // A wrong password cancels, and the result intent comes back without a result extra.
        ShadowActivity wrong = answer(CryptActivity.class, new Intent("la.droid.qr.decrypt")
                .putExtra("la.droid.qr.password", "guess").putExtra("la.droid.qr.code", code));
        assertEquals(Activity.RESULT_CANCELED, wrong.getResultCode());
        assertNull(wrong.getResultIntent().getStringExtra("la.droid.qr.result"));

        ShadowActivity nothing = answer(CryptActivity.class, new Intent("la.droid.qr.encrypt").putExtra("la.droid.qr.password", "secret"));
        // Encrypting with no code to encrypt also ends as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, nothing.getResultCode());
    }

    /** Makes an SMS code from the create menu and opens the screen that shows it. */
    static MostrarQr made(String number) throws Exception {
        // CreateTest.throughContacts reaches the Sms screen through the create menu's menu_sms
        // entry.
        Sms sms = CreateTest.throughContacts(Sms.class, R.string.menu_sms);
        ((android.widget.EditText) sms.findViewById(R.id.txt_numero)).setText(number);
        sms.findViewById(R.id.btn_generar).performClick();
        // Idling lets the generate click finish starting the show screen before its intent is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        MostrarQr show = Robolectric.buildActivity(MostrarQr.class, shadowOf(sms).getNextStartedActivity()).setup().get();
        CreateTest.settle();
        // so later checks of the latest toast see only what the code screen shows.
        org.robolectric.shadows.ShadowToast.reset(); // the contact list's
        return show;
    }

    /**
     * Looks up the history by exact data; null when no row matches, which lets tests prove a
     * deletion.
     */
    static la.droid.qr.menu.HistoryItem history(Activity activity, String data) {
        for (la.droid.qr.menu.HistoryItem item : QrdLib.getHistory(activity, null, false, false)) {
            if (data.equals(item.data)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void madeCodeIsDrawnAndRecordedWithItsTagSession() throws Exception {
        // nanoTime modulo 1,000,000 keeps up to six digits, e.g. a value ending in 123456 gives
        // "+1123456", so each run gets its own history row.
        String number = "+1" + System.nanoTime() % 1000000;
        MostrarQr show = made(number);
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) show.findViewById(R.id.qr_image)).getDrawable();
        assertTrue(image instanceof android.graphics.drawable.BitmapDrawable);
        la.droid.qr.menu.HistoryItem row = history(show, "smsto:" + number);
        // The recorded row's title equals the tag-session extra the screen was opened with, and
        // the tags are looked up by that title.
        assertEquals(show.getIntent().getStringExtra(MostrarQr.EXTRA_TAG_SESSION), row.title);
        assertTrue(la.droid.qr.tags.TagDatabase.getTagsForHistoryItem(show, row.title).size() > 0);
    }

    @Test
    public void codeIsSavedAsAnImageFile() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage must be mounted and writable for the save to produce a file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MostrarQr show = made("+15550100");
        // option_c opens the save dialog with a file name and a folder.
        show.findViewById(R.id.option_c).performClick();
        android.app.AlertDialog save = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) save.findViewById(R.id.file_name)).setText("my code");
        String folder = ((android.widget.TextView) save.findViewById(R.id.save_dir_name)).getText().toString();
        save.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The space in the typed name becomes an underscore: "my code" is saved as my_code.png.
        assertTrue(new File(folder, "my_code.png").length() > 0);
        android.app.NotificationManager notifications = (android.app.NotificationManager) show.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The save posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
    }

    private static android.app.AlertDialog dialog() {
        // Reads the latest dialog on each call, so after a press it returns whichever dialog came
        // next.
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the next dialog or toast appear before it is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void codeIsEncryptedWithAPassword() throws Exception {
        MostrarQr show = made("+15550101");
        show.findViewById(R.id.option_i).performClick();
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE); // the warning
        // option_i first shows a warning, then the password dialog; confirming with no password
        // gives cannot_encrypt and leaves the code unchanged.
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE); // no password
        assertEquals(show.getString(R.string.cannot_encrypt), CreateTest.toast());
        assertEquals("smsto:+15550101", show.codeText);

        show.findViewById(R.id.option_i).performClick();
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        ((android.widget.EditText) dialog().findViewById(R.id.encrypt_password)).setText("pw");
        ((android.widget.EditText) dialog().findViewById(R.id.encrypt_tags)).setText("dentist");
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        // The text typed in the tags field becomes the hint, so the code starts with
        // "ENC;dentist:".
        assertTrue(show.codeText, show.codeText.startsWith("ENC;dentist:"));
        // Decrypting through the public intent proves the screen's code uses the same format as
        // CryptActivity.
        ShadowActivity decrypted = answer(CryptActivity.class, new Intent("la.droid.qr.decrypt")
                .putExtra("la.droid.qr.password", "pw").putExtra("la.droid.qr.code", show.codeText));
        assertEquals("smsto:+15550101", decrypted.getResultIntent().getStringExtra("la.droid.qr.result"));
    }

    @Test
    public void codeIsConvertedToXqr() throws Exception {
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("pref_code_server", server.url()).commit();
            MostrarQr show = made("+15550102");
            // option_j converts the code to an XQR link after confirmation, and settle() waits for
            // the server's answer.
            show.findViewById(R.id.option_j).performClick();
            press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
            CreateTest.settle();
            assertTrue(show.codeText, la.droid.qr.comun.XqrUtil.isXqrUrl(show.codeText));
        } finally {
            server.stop();
        }
    }

    @Test
    public void captionAndColoursRedrawTheCode() throws Exception {
        MostrarQr show = made("+15550103");
        show.findViewById(R.id.option_g).performClick();
        ((android.widget.EditText) dialog().findViewById(R.id.text_input)).setText("Typo");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); // laid out
        android.view.View clear = dialog().findViewById(R.id.edit_button);
        // A height above zero after layout shows that the clear button is on screen before it is
        // clicked.
        assertTrue(clear.getHeight() > 0);
        clear.performClick();
        assertEquals("", ((android.widget.EditText) dialog().findViewById(R.id.text_input)).getText().toString());
        ((android.widget.EditText) dialog().findViewById(R.id.text_input)).setText("Call me");
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        // The confirmed caption is kept in textContent.
        assertEquals("Call me", show.textContent);

        android.content.SharedPreferences prefs = show.getSharedPreferences(QrdLib.prefsName, android.content.Context.MODE_PRIVATE);
        show.findViewById(R.id.option_l).performClick();
        shadowOf(dialog()).clickOnItem(2); // red
        // A single colour is stored as ARGB in PREF_COLOR_1.
        assertEquals(0xFFC62828, prefs.getInt(MostrarQr.PREF_COLOR_1, 0));

        show.findViewById(R.id.option_d).performClick();
        // option_d asks through three list dialogs in turn: the blend style, then the first
        // colour, then the second.
        shadowOf(dialog()).clickOnItem(1); // horizontal blend
        shadowOf(dialog()).clickOnItem(5); // blue
        shadowOf(dialog()).clickOnItem(4); // to green
        assertEquals(0xFF1565C0, prefs.getInt(MostrarQr.PREF_COLOR_1, 0));
        assertEquals(0xFF2E7D32, prefs.getInt(MostrarQr.PREF_COLOR_2, 0));
        CreateTest.settle();
        // After settling, the code is redrawn as a bitmap with the new colours.
        assertTrue(((android.widget.ImageView) show.findViewById(R.id.qr_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** Picks an entry of the popup menu last shown. */
    static void pick(String title) {
        // The popup's content may be nested in containers, so the loop follows first children down
        // to the ListView.
        android.view.View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(content instanceof android.widget.ListView)) {
            content = ((android.view.ViewGroup) content).getChildAt(0);
        }
        android.widget.ListView list = (android.widget.ListView) content;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems, matched by exact title; a title that is absent
            // throws an AssertionError carrying it.
            if (title.equals(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void codeIsSharedCopiedAndDeleted() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MostrarQr show = made("+15550104");
        // option_b opens the popup menu that holds share, copy and delete.
        show.findViewById(R.id.option_b).performClick();
        pick(show.getString(R.string.compartir));
        CreateTest.settle();
        Intent chooser = shadowOf(show).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, whose EXTRA_STREAM points at a non-empty image file.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        show.findViewById(R.id.option_b).performClick();
        pick(show.getString(R.string.copiar));
        assertEquals("smsto:+15550104", ((android.content.ClipboardManager) show.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // The row is checked to exist first, so the null afterwards shows that delete removed it.
        assertTrue(history(show, "smsto:+15550104") != null);
        show.findViewById(R.id.option_b).performClick();
        pick(show.getString(R.string.menu_delete));
        CreateTest.settle();
        assertNull(history(show, "smsto:+15550104"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the readability check reads real pixels
    public void iconsAndLogosKeepTheCodeReadable() throws Exception {
        MostrarQr show = made("+15550105");
        show.findViewById(R.id.option_f).performClick();
        // At the starting size, the icon option warns with the size message formatted with 275
        // instead of offering icons.
        assertEquals(show.getString(R.string.icon_size_too_small, 275), shadowOf(dialog()).getMessage().toString());
        ((android.widget.Spinner) show.findViewById(R.id.size_spinner)).setSelection(2); // 300 x 300
        CreateTest.settle();
        show.findViewById(R.id.option_f).performClick();
        android.widget.GridView icons = (android.widget.GridView) shadowOf(dialog()).getView();
        // Once the size is larger, the dialog is a grid of icons; picking the first sets logoFlag
        // to 1 with no warning toast.
        icons.performItemClick(icons.getAdapter().getView(0, null, icons), 0, 0);
        CreateTest.settle();
        assertEquals(1, show.logoFlag);
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());

        show.findViewById(R.id.option_e).performClick(); // no logo yet: the gallery
        ShadowActivity.IntentForResult gallery = shadowOf(show).getNextStartedActivityForResult();
        // With no logo yet, option_e asks the gallery through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File logo = new File(show.getCacheDir(), "logo.png");
        // A 40 by 40 solid-colour PNG is written to the cache and returned as the gallery's
        // result.
        android.graphics.Bitmap square = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFF1565C0);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(logo)) {
            square.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(show).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        CreateTest.settle();
        // No toast after the result means the logo was accepted.
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
        show.findViewById(R.id.option_e).performClick(); // now the recent logo is offered
        pick(show.getString(R.string.remove_logo));
        CreateTest.settle();
        // Removing the logo clears logoUri.
        assertNull(show.logoUri);
    }

    @Test
    public void facebookPostWaitsForItsSignIn() throws Exception {
        MostrarQr show = made("+15550106");
        show.findViewById(R.id.option_k).performClick();
        CreateTest.settle();
        // Without the com.facebook.katana package installed, option_k only shows a toast.
        assertEquals(show.getString(R.string.facebook_not_installed), CreateTest.toast());

        android.content.pm.PackageInfo facebook = new android.content.pm.PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 1;
        // Installing the package on the shadow package manager makes the app see it as present.
        shadowOf(show.getPackageManager()).installPackage(facebook);
        show.findViewById(R.id.option_k).performClick();
        CreateTest.settle();
        // The sign-in service can't be had: the post waits on the SDK's sign-in screen
        assertEquals("com.facebook.LoginActivity", shadowOf(show).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(!com.facebook.Session.getActiveSession().isOpened());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = la.droid.qr.wear.ShadowGoogleApiClientBuilder.class,
            instrumentedPackages = "com.google.android.gms.common.api")
    public void aShownCodeIsSentToTheWatch() throws Exception {
        // SENT is a static list shared by every test, so it is cleared first.
        java.util.List<com.google.android.gms.wearable.PutDataRequest> sent = la.droid.qr.wear.ShadowGoogleApiClientBuilder.SENT;
        sent.clear();
        made("5551234");
        // Waits up to about 2 s for the shown code to be sent.
        for (int i = 0; i < 40 && sent.isEmpty(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // The watch request goes to path /qrimage, and its data is a DataMap holding the content
        // and the image bytes.
        assertEquals("/qrimage", sent.get(0).getUri().getPath());
        com.google.android.gms.wearable.DataMap image = com.google.android.gms.wearable.DataMap.fromByteArray(sent.get(0).getData());
        assertEquals("5551234", image.getString("la.droid.qr.wear.qr_content")); // the code as the watch shows it
        assertTrue(image.getByteArray("la.droid.qr.wear.qr_image").length > 0);
    }
}
