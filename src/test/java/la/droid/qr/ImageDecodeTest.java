/*
 * Robolectric tests for reading a code from a picture by five routes: a gallery pick from the
 * drawer, a shared image, a decode request from another app, an image URL on a local HTTP server,
 * and the URL screen's own choices. picture() draws a QR code with ZXing's QRCodeWriter onto a
 * white bitmap and saves it as a PNG temp file. pick() drives QrDroidActivity's drawer and answers
 * the gallery request. settle() waits for the decode, and shown() reports which fragment ended up
 * in the content frame. NATIVE graphics mode uses the real graphics stack, so the pixels set here
 * are the ones the decoder reads.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Reading a code from a picture: picked from the gallery or shared with the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDecodeTest {

    /**
     * Set by pick() or by the test itself, and read by shown() afterwards.
     */
    private QrDroidActivity main;

    @Before
    public void start() {
        // Writing external storage is granted, so a permission check on it passes during the
        // decode.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A PNG file holding text as a code, or a blank picture. */
    static Uri picture(String text) throws Exception {
        // The bitmap and the code matrix are both 300 by 300, so each matrix cell maps to exactly
        // one pixel.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // A null text leaves the picture blank white, for the case where no code is found.
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the file keeps every pixel
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void settle() throws Exception {
        // 60 rounds of a 50 ms sleep, about 3 s, each idling the main looper for up to a second,
        // so that decode results posted back to it are shown.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Opens "decode image" from the drawer and answers the gallery with the picture. */
    private void pick(Uri picture) throws Exception {
        main = Robolectric.buildActivity(QrDroidActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ExpandableListView drawer = main.findViewById(R.id.navigationmenu);
        // Group 2, child 0 is the drawer's decode-image entry. The packed child position is turned
        // into a flat list position for the click.
        drawer.expandGroup(2);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent gallery = null;
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            gallery = "image/*".equals(started.getType()) ? started : gallery;
        }
        assertEquals("image/*", gallery.getType());
        // The picture's URI goes back as the result's data, just as a gallery would send it.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        settle();
    }

    @Test
    public void codePickedFromGalleryIsRead() throws Exception {
        pick(picture("from the gallery"));
        assertTrue(shown() instanceof LeerQr);
        TextView text = shown().getView().findViewById(R.id.txt_resultado_si);
        assertEquals("from the gallery", text.getText().toString());
        // the decoded code has its actions
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
        // Building the options panel menu gives the actions for the decoded code. The first action
        // must open data containing the decoded text.
        main.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        menu.performItemAction(menu.getItem(0), 0);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("from"));
    }

    @Test
    public void pictureWithoutCodeSaysSo() throws Exception {
        pick(picture(null));
        // A blank picture shows a toast and leaves the scanner fragment in place.
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(shown() instanceof ZXingScan);
    }

    @Test
    public void sharedPictureIsRead() throws Exception {
        // An ACTION_SEND with the picture in EXTRA_STREAM is how another app shares an image.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture("shared with the app"));
        main = Robolectric.buildActivity(QrDroidActivity.class, share).setup().get();
        settle();
        TextView text = shown().getView().findViewById(R.id.txt_resultado_si);
        assertEquals("shared with the app", text.getText().toString());
    }

    @Test
    public void decodeRequestGetsTheText() throws Exception {
        // The image's URI goes in as a string extra. The decoded text must come back under
        // "la.droid.qr.result", with the activity finishing.
        Intent request = new Intent("la.droid.qr.decode")
                .putExtra("la.droid.qr.image", picture("asked by another app").toString());
        main = Robolectric.buildActivity(QrDroidActivity.class, request).setup().get();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("asked by another app", shadowOf(main).getResultIntent().getStringExtra("la.droid.qr.result"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pictureAtTypedAddressIsRead() throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(new File(picture("from the web").getPath()).toPath());
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.createContext("/code.png", exchange -> {
            // The content length is sent first, then the body. Closing the exchange ends the
            // response.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            LeerImagenUrl screen = Robolectric.buildActivity(LeerImagenUrl.class).setup().get();
            ((TextView) screen.findViewById(R.id.txt_url_imagen))
                    .setText("http://localhost:" + server.getAddress().getPort() + "/code.png");
            screen.findViewById(R.id.btn_decodificar).performClick();
            // Robolectric only records the intent the screen started, so QrDroidActivity is built
            // from it here.
            main = Robolectric.buildActivity(QrDroidActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            settle();
            TextView text = shown().getView().findViewById(R.id.txt_resultado_si);
            assertEquals("from the web", text.getText().toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void addressScreenShowsItsButtonAndChoices() {
        LeerImagenUrl screen = Robolectric.buildActivity(LeerImagenUrl.class).setup().get();
        assertEquals(screen.getString(R.string.manual_decode),
                ((TextView) screen.findViewById(R.id.btn_decodificar)).getText().toString());
        TextView https = screen.findViewById(R.id.txt_https);
        assertTrue(https.getHeight() > 0 && https.getText().length() > 0);
        https.performClick();
        assertEquals("https://", ((TextView) screen.findViewById(R.id.txt_url_imagen)).getText().toString());
        assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.txt_protocol).getVisibility());
    }

    @Test
    public void addressComesFromClipboardOrLink() {
        android.content.ClipboardManager clip = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.ClipboardManager.class);
        // The clipboard holds a URL, and with the field left empty the button uses the clipboard's
        // address.
        clip.setText("http://example.com/copied.png");
        LeerImagenUrl screen = Robolectric.buildActivity(LeerImagenUrl.class).setup().get();
        screen.findViewById(R.id.btn_decodificar).performClick();
        assertEquals("http://example.com/copied.png",
                shadowOf(screen).getNextStartedActivity().getStringExtra(LeerQr.KEY_IMAGE));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/read?q=example.com%2Flinked.png"));
        screen = Robolectric.buildActivity(LeerImagenUrl.class, link).setup().get();
        assertEquals("http://example.com/linked.png",
                shadowOf(screen).getNextStartedActivity().getStringExtra(LeerQr.KEY_IMAGE));
        // "%25" is decoded only once to "%", so "100%25.png" becomes "100%.png" with no second
        // decode.
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/read?q=example.com%2F100%25.png"));
        screen = Robolectric.buildActivity(LeerImagenUrl.class, link).setup().get();
        assertEquals("http://example.com/100%.png",
                shadowOf(screen).getNextStartedActivity().getStringExtra(LeerQr.KEY_IMAGE));
    }
}
