/*
 * Drives each path of the create menu under Robolectric and checks the text each editor hands to
 * MostrarQr. fromMenu builds the menu, finds a row by its title through menuRows, clicks it and
 * builds whichever screen the captured intent names. throughContacts goes one screen further,
 * through the contact list's new button. shown idles the main looper, then reads the next started
 * intent, and toast reads the text of the latest toast. Tests that need a network start a local
 * server, store its url in a preference before the request, and stop it in finally.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The create menu and its editors, each ending on the screen that shows the made code. */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {

    /** The titles of the create menu's rows. */
    static List<String> menuRows(MenuCreate menu) {
        // Each row view is built fresh from the adapter with a null convertView, so rows that
        // would sit off-screen are counted too; the title is read from R.id.txt_title.
        ListView list = menu.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the create menu's entry with this title and starts the screen it opens. */
    static <T extends Activity> T fromMenu(Class<T> editor, int title) {
        MenuCreate menu = Robolectric.buildActivity(MenuCreate.class).setup().get();
        ListView list = menu.findViewById(android.R.id.list);
        // The row is found by its localized title; a title that is not in the menu gives index -1
        // and fails here. The click goes to the freshly built row view, not through the ListView's
        // item-click path.
        list.getAdapter().getView(menuRows(menu).indexOf(menu.getString(title)), null, list).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
        // only later starts; the class check catches a row that opens the wrong screen.
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(editor.getName(), opened.getComponent().getClassName());
        // Building with the captured intent hands its action and extras to the new screen, as a
        // real launch would.
        return Robolectric.buildActivity(editor, opened).setup().get();
    }

    /** The content an editor handed to the show screen. */
    static String shown(Activity editor) {
        // Advancing the main looper's clock by a second runs work posted with a delay after the
        // click, so the start of MostrarQr is queued before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent show = shadowOf(editor).getNextStartedActivity();
        assertEquals(MostrarQr.class.getName(), show.getComponent().getClassName());
        return show.getStringExtra(MostrarQr.EXTRA_CONTENT);
    }

    static String toast() {
        // Works only for toasts whose custom view holds R.id.texto, and reads whichever toast was
        // shown last.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.texto)).getText().toString();
    }

    @Test
    public void mostUsedTypesComeFirst() {
        MenuCreate menu = Robolectric.buildActivity(MenuCreate.class).setup().get();
        String wifi = menu.getString(R.string.wifi_network);
        // Before any use the Wi-Fi row sits below the sixth row.
        assertTrue(menuRows(menu).toString(), menuRows(menu).indexOf(wifi) > 5);
        fromMenu(WiFi.class, R.string.wifi_network);
        fromMenu(WiFi.class, R.string.wifi_network);
        // A new menu is built so its order is read again after the two visits; Wi-Fi must then sit
        // between rows 1 and 4, counting from 0.
        List<String> rows = menuRows(Robolectric.buildActivity(MenuCreate.class).setup().get());
        assertTrue(rows.toString(), rows.indexOf(wifi) >= 1 && rows.indexOf(wifi) <= 4);
    }

    @Test
    public void plainTextMakesItsCode() {
        TextoLibre text = fromMenu(TextoLibre.class, R.string.menu_texto);
        text.findViewById(R.id.btn_generar).performClick();
        // With the field empty the editor shows msj_ingrese_algo and starts nothing.
        assertEquals(text.getString(R.string.msj_ingrese_algo), toast());
        ((EditText) text.findViewById(R.id.txt_codificar)).setText("Hello; world");
        text.findViewById(R.id.btn_generar).performClick();
        // The semicolon comes out escaped: the Java literal "\\;" is the two characters \; in the
        // content.
        assertEquals("Hello\\; world", shown(text));
    }

    /** The contact list the create menu opens, its permission granted. */
    static Contactos throughContactsList(int title) {
        // Granting READ_CONTACTS up front lets the contact list open without a permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        return fromMenu(Contactos.class, title);
    }

    /** Opens an editor that the create menu reaches through the contact list's "new" button. */
    static <T extends Activity> T throughContacts(Class<T> editor, int title) {
        Contactos contacts = throughContactsList(title);
        // The new-contact button must carry an image before it is clicked.
        assertTrue(((android.widget.ImageView) contacts.findViewById(R.id.btn_new_contact)).getDrawable() != null);
        contacts.findViewById(R.id.btn_new_contact).performClick();
        Intent opened = shadowOf(contacts).getNextStartedActivity();
        assertEquals(editor.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(editor, opened).setup().get();
    }

    private static void type(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    @Test
    public void mailMakesMatmsgOrMailto() {
        // A bad address gives invalid_email_alert. An address alone gives a plain mailto: link,
        // while a subject or body switches to the MATMSG form.
        Correo mail = throughContacts(Correo.class, R.string.menu_mail);
        type(mail, R.id.txt_destino, "not an address");
        mail.findViewById(R.id.btn_generar).performClick();
        assertEquals(mail.getString(R.string.invalid_email_alert), toast());
        type(mail, R.id.txt_destino, "ann@example.com");
        mail.findViewById(R.id.btn_generar).performClick();
        assertEquals("mailto:ann@example.com", shown(mail));
        type(mail, R.id.txt_asunto, "Hi; there");
        type(mail, R.id.txt_cuerpo, "a:b");
        mail.findViewById(R.id.btn_generar).performClick();
        // In MATMSG both ; and : are escaped, "Hi; there" to Hi\; there and "a:b" to a\:b, and the
        // text ends with ;;.
        assertEquals("MATMSG:TO:ann@example.com;SUB:Hi\\; there;BODY:a\\:b;;", shown(mail));
    }

    @Test
    public void smsMakesSmsto() {
        Sms sms = throughContacts(Sms.class, R.string.menu_sms);
        sms.findViewById(R.id.btn_generar).performClick();
        // With no number the SMS editor shows sms_error_requerido.
        assertEquals(sms.getString(R.string.sms_error_requerido), toast());
        type(sms, R.id.txt_numero, "+1555");
        type(sms, R.id.txt_mensaje, "Meet at 5:30");
        sms.findViewById(R.id.btn_generar).performClick();
        // The colon in 5:30 is escaped to 5\:30, since in smsto: a colon separates the number from
        // the message.
        assertEquals("smsto:+1555:Meet at 5\\:30", shown(sms));
    }

    @Test
    public void phoneMakesTel() {
        // The phone entry reuses the plain text editor; it adds tel: and keeps the spaces of the
        // number.
        TextoLibre phone = throughContacts(TextoLibre.class, R.string.menu_numero);
        type(phone, R.id.txt_codificar, "+1 555 0100");
        phone.findViewById(R.id.btn_generar).performClick();
        assertEquals("tel:+1 555 0100", shown(phone));
    }

    @Test
    public void wifiMakesItsNetworkCode() {
        WiFi wifi = fromMenu(WiFi.class, R.string.wifi_network);
        type(wifi, R.id.txt_ssid, "Home;Net");
        wifi.findViewById(R.id.btn_generar).performClick();
        // With only a network name, the default type gives T:nopass and no P: field, and the ; in
        // the name is escaped.
        assertEquals("WIFI:S:Home\\;Net;T:nopass;;", shown(wifi));
        ((android.widget.Spinner) wifi.findViewById(R.id.spin_type)).setSelection(0);
        // Position 0 of the type spinner is the type that ends as T:WPA below; it needs a
        // password, so without one geo_error_campos is shown.
        wifi.findViewById(R.id.btn_generar).performClick();
        assertEquals(wifi.getString(R.string.geo_error_campos), toast());
        type(wifi, R.id.txt_password, "pa:ss");
        wifi.findViewById(R.id.btn_generar).performClick();
        // The password's colon is escaped, pa:ss to pa\:ss.
        assertEquals("WIFI:S:Home\\;Net;T:WPA;P:pa\\:ss;;", shown(wifi));
    }

    /** Lets background tasks end and their results reach the screen. */
    static void settle() throws InterruptedException {
        // About 1.5 s in all: 30 rounds of 50 ms real time let background threads finish, and
        // idling the main looper after each sleep delivers what they posted.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void urlGetsAProtocolAndAShortLink() throws Exception {
        // A local code server takes the short-link request; its url goes into pref_code_server.
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            Favoritos bookmarks = fromMenu(Favoritos.class, R.string.menu_url);
            settle(); // no bookmarks here: straight on to the address editor
            TextoLibre url = Robolectric.buildActivity(TextoLibre.class, shadowOf(bookmarks).getNextStartedActivity()).setup().get();
            // The preference is written before any request is made, so the shortening below
            // reaches the local server.
            android.preference.PreferenceManager.getDefaultSharedPreferences(url)
                    .edit().putString("pref_code_server", server.url()).commit();
            type(url, R.id.txt_codificar, "example.com/page");
            url.findViewById(R.id.btn_generar).performClick();
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("http://example.com/page", shown(url));

            url.findViewById(R.id.btn_acortar).performClick();
            settle();
            String shortLink = ((TextView) url.findViewById(R.id.txt_short_url)).getText().toString();
            assertTrue(shortLink, shortLink.matches("http://\\w{6}\\.qr\\.ai"));
            url.findViewById(R.id.btn_generar).performClick();
            assertEquals(shortLink, shown(url));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    /** The first row of a contact field, or a new row when first is false. */
    private static void fill(DeContacto contact, int field, String text, boolean first) {
        // CampoContacto keeps its rows in fieldRows. Clicking the label adds a row, and the text
        // always goes into the last row. With first true that is the existing row, so a later call
        // overwrites it, as the e-mail does below.
        la.droid.qr.view.CampoContacto rows = contact.findViewById(field);
        if (!first) {
            rows.label.performClick();
        }
        // Example: three phone calls leave rows +1555, +1666 and +1777 at indices 0 to 2.
        rows.fieldRows.get(rows.fieldRows.size() - 1).valueField.setText(text);
    }

    @Test
    public void contactMakesAMecardWithSeveralRows() {
        DeContacto contact = throughContacts(DeContacto.class, R.string.menu_contacto);
        contact.findViewById(R.id.btn_generar).performClick();
        assertEquals(contact.getString(R.string.mensaje_nombre_requerido), toast());
        fill(contact, R.id.dato_nombre, "Ann Lee", true);
        fill(contact, R.id.dato_telefono, "+1555", true);
        fill(contact, R.id.dato_telefono, "+1666", false);
        fill(contact, R.id.dato_telefono, "+1777", false);
        ((la.droid.qr.view.CampoContacto) contact.findViewById(R.id.dato_telefono)).fieldRows.get(2).performClick(); // a clicked row goes
        // "ann@" fails the address check and gives invalid_email_alert, so nothing is started.
        fill(contact, R.id.dato_correo, "ann@", true);
        contact.findViewById(R.id.btn_generar).performClick();
        assertEquals(contact.getString(R.string.invalid_email_alert), toast());
        fill(contact, R.id.dato_correo, "ann@example.com", true);
        fill(contact, R.id.dato_web, "https://example.com", true);
        fill(contact, R.id.dato_nota, "Note; one", true);
        contact.findViewById(R.id.btn_generar).performClick();
        // The contact editor puts its text in EXTRA_CODE instead of EXTRA_CONTENT, so shown() is
        // not used here.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent show = shadowOf(contact).getNextStartedActivity();
        assertEquals(MostrarQr.class.getName(), show.getComponent().getClassName());
        // Only +1555 and +1666 remain after row 2 was clicked; the ; in the note is escaped.
        assertEquals("MECARD:N:Ann Lee;TEL:+1555;TEL:+1666;EMAIL:ann@example.com;URL:https://example.com;NOTE:Note\\; one;;",
                show.getStringExtra(MostrarQr.EXTRA_CODE));
    }

    @Test
    public void calendarMakesAnEventAndKeepsTheDatesItEdits() {
        CalendarActivity calendar = fromMenu(CalendarActivity.class, R.string.menu_calendario);
        calendar.findViewById(R.id.btn_generar).performClick();
        // The title is required; without it cal_msj_titulo_obligatorio is shown.
        assertEquals(calendar.getString(R.string.cal_msj_titulo_obligatorio), toast());
        type(calendar, R.id.txt_titulo_evento, "Party; fun");
        type(calendar, R.id.txt_ubicacion_evento, "Hall");
        calendar.findViewById(R.id.btn_generar).performClick();
        // In the regex "\\\\;" matches a literal backslash and semicolon. Start and end are
        // written as eight date digits, T, four time digits, 00 and Z, so seconds are always zero.
        assertTrue(shown(calendar).matches("BEGIN:VEVENT\nSUMMARY:Party\\\\; fun\nDTSTART:\\d{8}T\\d{4}00Z"
                + "\nDTEND:\\d{8}T\\d{4}00Z\nLOCATION:Hall\nEND:VEVENT"));

        // An all-day event opened for editing from its code
        Historial.openScanResult(calendar, "BEGIN:VEVENT\nSUMMARY:Trip\nDTSTART:20270105\nDTEND:20270107\nEND:VEVENT");
        // openScanResult starts the calendar editor with the scanned event. Generating without
        // changes must give back the same text, date-only start and end included, so an all-day
        // event stays all-day.
        CalendarActivity edit = Robolectric.buildActivity(CalendarActivity.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.btn_generar).performClick();
        assertEquals("BEGIN:VEVENT\nSUMMARY:Trip\nDTSTART:20270105\nDTEND:20270107\nEND:VEVENT", shown(edit));
    }

    @Test
    public void geoFromConvertedDegreesAndWaze() throws Exception {
        Geo geo = fromMenu(Geo.class, R.string.menu_geo);
        geo.findViewById(R.id.btn_generar).performClick();
        // With neither coordinates nor a query the Geo screen shows geo_error_datos_insuficientes.
        // A query alone is encoded with zero coordinates.
        assertEquals(geo.getString(R.string.geo_error_datos_insuficientes), toast());
        type(geo, R.id.txt_query, "Opera House");
        geo.findViewById(R.id.btn_generar).performClick();
        assertEquals("geo:0.0,0.0?q=Opera House", shown(geo));

        // The convert menu item opens GradosMinSegundos for a result, and receiveResult later
        // feeds its result intent back to Geo.
        geo.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_convert));
        org.robolectric.shadows.ShadowActivity.IntentForResult convert = shadowOf(geo).getNextStartedActivityForResult();
        GradosMinSegundos degrees = Robolectric.buildActivity(GradosMinSegundos.class, convert.intent).setup().get();
        // Example: -33° 30' 36" is -(33 + 30/60 + 36/3600) = -33.51, the sign applied to the whole
        // value, and 151° 12' 0" is 151 + 12/60 = 151.2.
        String[] values = {"-33", "30", "36", "151", "12", "0"};
        int[] fields = {R.id.txt_lat_grados, R.id.txt_lat_minutos, R.id.txt_lat_segundos,
                R.id.txt_long_grados, R.id.txt_long_minutos, R.id.txt_long_segundos};
        for (int i = 0; i < fields.length; i++) {
            type(degrees, fields[i], values[i]);
        }
        degrees.findViewById(R.id.btn_aceptar).performClick();
        shadowOf(geo).receiveResult(convert.intent, Activity.RESULT_OK, shadowOf(degrees).getResultIntent());
        geo.findViewById(R.id.btn_generar).performClick();
        // The query typed earlier is kept next to the converted coordinates.
        assertEquals("geo:-33.51,151.2?q=Opera House", shown(geo));

        // The navigation entry opens the same Geo class under another title. Its generate button
        // hands a link to the plain text editor instead of a geo: text.
        Geo waze = fromMenu(Geo.class, R.string.waze_title);
        type(waze, R.id.txt_latitud, "-33.51");
        type(waze, R.id.txt_longitud, "151.2");
        waze.findViewById(R.id.btn_generar).performClick();
        TextoLibre link = Robolectric.buildActivity(TextoLibre.class, shadowOf(waze).getNextStartedActivity()).setup().get();
        link.findViewById(R.id.btn_generar).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // MostrarQr is built for real and given a second to render, so the drawn bitmap can be
        // checked.
        MostrarQr code = Robolectric.buildActivity(MostrarQr.class, shadowOf(link).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.graphics.Bitmap image = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) code.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // Decoding the bitmap with ZXing confirms the picture itself holds the navigation link,
        // not just the intent extra.
        assertEquals("http://waze.to/?ll=-33.51,151.2&navigate=yes", new com.google.zxing.MultiFormatReader().decode(
                new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                        new la.droid.qr.zxing.BitmapLuminanceSource(image)))).getText());
    }

    @Test
    public void appLinkFromTheInstalledListOrATypedPackage() throws Exception {
        Applications apps = fromMenu(Applications.class, R.string.menu_aplicacion);
        // The list of installed apps loads in the background, so settle before reading its rows.
        settle();
        ListView list = apps.findViewById(android.R.id.list);
        String label = apps.getApplicationInfo().loadLabel(apps.getPackageManager()).toString();
        int row = 0;
        // Searches the rows for this app's own label; if it is missing, getView is asked for a row
        // past the end and the test fails there.
        while (!label.equals(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txt_nombre)).getText().toString())) {
            row++;
        }
        // performItemClick goes through the ListView's item-click listener, unlike the row clicks
        // in fromMenu.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TextoLibre link = Robolectric.buildActivity(TextoLibre.class, shadowOf(apps).getNextStartedActivity()).setup().get();
        link.findViewById(R.id.btn_generar).performClick();
        // Choosing an app gives a store link built from its package name.
        assertEquals("https://play.google.com/store/apps/details?id=la.droid.qr", shown(link));

        // On this screen the new button asks for a package name in a dialog whose text field is
        // R.id.nombre_archivo.
        apps.findViewById(R.id.btn_new_contact).performClick();
        android.app.AlertDialog typed = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) typed.findViewById(R.id.nombre_archivo)).setText("com.example.app");
        typed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The editor's start is posted after the dialog closes, so the looper is idled before
        // reading it.
        ShadowLooper.idleMainLooper();
        link = Robolectric.buildActivity(TextoLibre.class, shadowOf(apps).getNextStartedActivity()).setup().get();
        link.findViewById(R.id.btn_generar).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", shown(link));
    }

    @Test
    public void aSearchOpenedBeforeTheAppsLoadShowsItsMatchesAndLeavesTheListWorking() throws Exception {
        // A launcher entry labelled Notes is added to the package manager, so the search has
        // exactly one known match.
        android.content.pm.ResolveInfo notes = new android.content.pm.ResolveInfo();
        notes.activityInfo = new android.content.pm.ActivityInfo();
        notes.activityInfo.packageName = notes.activityInfo.name = "com.example.notes";
        notes.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.activityInfo.applicationInfo.packageName = "com.example.notes";
        notes.activityInfo.applicationInfo.nonLocalizedLabel = "Notes";
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
        // Clearing the static list makes the search screen open before the apps are loaded.
        Applications.apps = null;
        org.robolectric.android.controller.ActivityController<Applications> search = Robolectric.buildActivity(Applications.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Notes")).setup();
        settle();
        ListView list = search.get().findViewById(android.R.id.list);
        // Footer views are not results, so they are taken off the adapter's count.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Notes", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_nombre)).getText().toString());
        search.get().onBackPressed();
        // fromMenu asserts that the plain Applications screen starts again after the search was
        // left with back.
        fromMenu(Applications.class, R.string.menu_aplicacion); // the plain list opens after a search is left
    }

    @Test
    public void paymentRequestMakesAPaymentLink() {
        Payments pay = fromMenu(Payments.class, R.string.payments);
        type(pay, R.id.payField, "shop@example.com");
        pay.findViewById(R.id.payBt7).performClick();
        // With no amount the payment screen shows pay_required.
        assertEquals(pay.getString(R.string.pay_required), toast());
        type(pay, R.id.payField1, "12.50");
        type(pay, R.id.payField2, "Two books");
        ((android.widget.Spinner) pay.findViewById(R.id.payCurren)).setSelection(6);
        // Position 6 of the currency spinner gives EUR; the link form-encodes its values, @ as %40
        // and space as +.
        pay.findViewById(R.id.payBt7).performClick();
        assertEquals("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=shop%40example.com&amount=12.50"
                + "&currency_code=EUR&item_name=Two+books", shown(pay));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the picture's preview
    public void imageIsUploadedAndItsAddressMadeACode() throws Exception {
        // A local image server takes the upload; its url goes into pref_image_server before the
        // editor opens.
        imagehost.ImageServer server = new imagehost.ImageServer();
        try {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("pref_image_server", server.url()).commit();
            DeImagen image = fromMenu(DeImagen.class, R.string.menu_image);
            // On opening, the image editor starts a picker for a result; a 4×4 PNG written to the
            // cache dir is returned to it as a file Uri.
            org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(image).getNextStartedActivityForResult();
            java.io.File picture = new java.io.File(image.getCacheDir(), "photo.png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
            shadowOf(image).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
            image.findViewById(R.id.btn_publicar).performClick();
            // Publishing before the terms box is ticked shows image_error_aceptar.
            assertEquals(image.getString(R.string.image_error_aceptar), toast());
            ((android.widget.CheckBox) image.findViewById(R.id.chk_acepto)).setChecked(true);
            image.findViewById(R.id.btn_publicar).performClick();
            settle();
            TextoLibre link = Robolectric.buildActivity(TextoLibre.class, shadowOf(image).getNextStartedActivity()).setup().get();
            link.findViewById(R.id.btn_generar).performClick();
            String address = shown(link);
            // The upload is answered with an address under the server's /i/ path ending in .png,
            // which goes to the plain text editor.
            assertTrue(address, address.startsWith(server.url() + "/i/") && address.endsWith(".png"));
            java.io.InputStream served = new java.net.URL(address).openStream();
            // Fetching the address must return as many bytes as the file that was picked.
            assertEquals(picture.length(), served.readAllBytes().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void longTextBecomesAnXqrCode() throws Exception {
        // A local code server takes the long text; its url is stored in pref_code_server first.
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("pref_code_server", server.url()).commit();
            TextoLibre text = fromMenu(TextoLibre.class, R.string.menu_texto);
            StringBuilder longText = new StringBuilder();
            // The 22-character sentence is added until the text passes 200 characters: 9 copies
            // make 198, so a tenth makes 220, and 219 after trim.
            while (longText.length() <= 200) {
                longText.append("All work and no play. ");
            }
            type(text, R.id.txt_codificar, longText.toString().trim());
            text.findViewById(R.id.btn_generar).performClick();
            settle();
            Intent show = shadowOf(text).getNextStartedActivity();
            String code = show.getStringExtra(MostrarQr.EXTRA_CONTENT);
            // Text this long is encoded as an XQR url that isXqrUrl accepts, while MESSAGE_KEY
            // still carries the full text.
            assertTrue(code, la.droid.qr.comun.XqrUtil.isXqrUrl(code));
            assertEquals(longText.toString().trim(), show.getStringExtra(MostrarQr.MESSAGE_KEY));
        } finally {
            server.stop();
        }
    }

    /** The screen Android picks for an intent from another app. */
    static Intent resolved(Intent intent) {
        // Asks the package manager which activity takes the intent, as a share from another app
        // would be routed; with no match, target is null and the next line fails.
        android.content.pm.ResolveInfo target = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        // An explicit class name gives the intent the component that buildActivity needs.
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void textComesFromTheClipboardOrAShare() {
        ((android.content.ClipboardManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setText("Copied words");
        // Text on the clipboard fills the plain text field when the editor opens from the menu.
        TextoLibre text = fromMenu(TextoLibre.class, R.string.menu_texto);
        assertEquals("Copied words", ((EditText) text.findViewById(R.id.txt_codificar)).getText().toString());

        // A text/plain share resolves to TextoLibre and its EXTRA_TEXT fills the same field.
        Intent share = resolved(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words"));
        text = Robolectric.buildActivity(TextoLibre.class, share).setup().get();
        assertEquals("Shared words", ((EditText) text.findViewById(R.id.txt_codificar)).getText().toString());
    }

    @Test
    public void sharedVcardFillsTheContact() throws Exception {
        // A small vCard in the cache dir is shared as a text/x-vcard stream, the way another app
        // hands one over.
        java.io.File card = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "ann.vcf");
        java.nio.file.Files.write(card.toPath(), ("BEGIN:VCARD\nVERSION:2.1\nN:Lee;Ann\nFN:Ann Lee\nTEL;CELL:+1555\n"
                + "EMAIL:ann@example.com\nEND:VCARD\n").getBytes("UTF-8"));
        Intent share = resolved(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(card)));
        DeContacto contact = Robolectric.buildActivity(DeContacto.class, share).setup().get();
        contact.findViewById(R.id.btn_generar).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The card's name, cell number and address come out as a MECARD, the name as Ann Lee.
        assertEquals("MECARD:N:Ann Lee;TEL:+1555;EMAIL:ann@example.com;;",
                shadowOf(contact).getNextStartedActivity().getStringExtra(MostrarQr.EXTRA_CODE));
    }

    @Test
    public void typedTagsAreStoredWithTheCode() {
        Sms sms = throughContacts(Sms.class, R.string.menu_sms);
        type(sms, R.id.txt_numero, "+1555");
        // Child 1 of the tag view is the text field; "family, trip" is split at the comma into two
        // tags.
        android.view.ViewGroup tags = sms.findViewById(R.id.edit_tag_view);
        ((EditText) tags.getChildAt(1)).setText("family, trip");
        sms.findViewById(R.id.btn_generar).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent show = shadowOf(sms).getNextStartedActivity();
        List<String> stored = new ArrayList<>();
        for (la.droid.qr.tags.TagDatabase.Tag tag : la.droid.qr.tags.TagDatabase.getTagsForHistoryItem(sms,
                show.getStringExtra(MostrarQr.EXTRA_TAG_SESSION))) {
            stored.add(tag.name);
        }
        // The item holds both typed tags plus the key tag of the SMS type, found through the tag
        // session id handed to MostrarQr.
        assertTrue(stored.toString(), stored.contains("family") && stored.contains("trip")
                && stored.contains(la.droid.qr.tags.TagDatabase.getTagKey(sms, R.string.menu_sms)));
    }

    @Test
    public void aPointTappedOnTheMapGivesTheCoordinates() {
        Geo geo = fromMenu(Geo.class, R.string.menu_geo);
        // The map menu item opens Mapa for a result; its answer goes back to Geo through
        // receiveResult.
        geo.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_map));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(geo).getNextStartedActivityForResult();
        Mapa map = Robolectric.buildActivity(Mapa.class, pick.intent).setup().get();
        // Idling lets the map fragment lay out before its size is read.
        ShadowLooper.idleMainLooper();
        View area = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A down and an up at the same point form one tap, at three quarters of the width and a
        // quarter of the height.
        float x = area.getWidth() * 0.75f, y = area.getHeight() * 0.25f;
        area.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        map.findViewById(R.id.btn_aceptar).performClick();
        shadowOf(geo).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        geo.findViewById(R.id.btn_generar).performClick();
        // The tapped point comes back as geo:45.0,90.0.
        assertEquals("geo:45.0,90.0", shown(geo));
    }

    @Test
    public void ownAndEmergencyCardsAreSavedAndShown() {
        // Saved cards live in the QrdLib.prefsName preferences under the key matching each menu
        // entry.
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(QrdLib.prefsName, android.content.Context.MODE_PRIVATE);
        int[] menus = {R.string.propio_perfil_menu, R.string.in_case_emergency};
        String[] keys = {DeContacto.ownProfileExtraPrefix, DeContacto.iceExtraKey};
        // Both the own card and the emergency card take the same path; the index is added to the
        // name so the two cards differ.
        for (int i = 0; i < menus.length; i++) {
            // No card yet: the card screen goes on to the contact list and its editor
            ShowQrBizCard cards = fromMenu(ShowQrBizCard.class, menus[i]);
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
            Contactos contacts = Robolectric.buildActivity(Contactos.class, shadowOf(cards).getNextStartedActivity()).setup().get();
            contacts.findViewById(R.id.btn_new_contact).performClick();
            // The new button of the contact list opens the contact editor for the card.
            DeContacto card = Robolectric.buildActivity(DeContacto.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
            la.droid.qr.view.CampoContacto name = card.findViewById(R.id.dato_nombre);
            name.fieldRows.get(0).valueField.setText("Ann Lee " + i);
            card.findViewById(R.id.btn_generar).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent shown = shadowOf(card).getNextStartedActivity();
            // Generating returns to the card screen, not to MostrarQr, and the same MECARD is
            // stored in the preferences.
            assertEquals(ShowQrBizCard.class.getName(), shown.getComponent().getClassName());
            assertEquals("MECARD:N:Ann Lee " + i + ";;", shown.getStringExtra(MostrarQr.EXTRA_CODE));
            assertEquals("MECARD:N:Ann Lee " + i + ";;", prefs.getString(keys[i], null));
        }
    }
}
