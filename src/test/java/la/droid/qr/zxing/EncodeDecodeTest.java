/*
 * Checks a round trip through pixels: WiFi text with an escaped SSID is drawn by
 * EscapeUtil.encodeQr and read back by ZXing's MultiFormatReader. NATIVE graphics mode makes the
 * Bitmap hold real pixels for the reader. The second test checks how DecodeFormats picks formats
 * from a scan Intent's extras and from a URI's query.
 */
package la.droid.qr.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodeDecodeTest {

    @Test
    public void drawnCodeReadsBackFromItsPixels() throws Exception {
        String content = "WIFI:S:" + EscapeUtil.escape("cafe;bar:1") + ";T:WPA;P:pw;;";
        // A backslash goes before each ';' and ':', so "cafe;bar:1" becomes cafe\;bar\:1.
        assertEquals("WIFI:S:cafe\\;bar\\:1;T:WPA;P:pw;;", content);

        Bitmap bitmap = EscapeUtil.encodeQr(content, BarcodeFormat.QR_CODE, 300, 300,
                Color.BLUE, Color.WHITE, 2, 3);
        assertEquals(300, bitmap.getWidth());

        // Blue modules on white must still binarize to dark and light for the decode to succeed.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap)));
        assertEquals(content, new MultiFormatReader().decode(image).getText());
    }

    @Test
    public void scanRequestsChooseTheirFormats() {
        Intent intent = new Intent("la.droid.qr.scan").putExtra("SCAN_MODE", "PRODUCT_MODE");
        assertEquals(DecodeFormats.PRODUCT_FORMATS, DecodeFormats.fromIntent(intent));
        intent.putExtra("SCAN_FORMATS", "QR_CODE,EAN_13");
        // With SCAN_FORMATS added, the result is the two formats it lists.
        assertEquals(2, DecodeFormats.fromIntent(intent).size());

        assertEquals(DecodeFormats.QR_CODE_FORMATS,
                DecodeFormats.fromUri(Uri.parse("http://scanner.example/scan?SCAN_MODE=QR_CODE_MODE")));
        // A URI with neither parameter gives null, not an empty set.
        assertNull(DecodeFormats.fromUri(Uri.parse("http://scanner.example/scan?ret=x")));
    }
}
