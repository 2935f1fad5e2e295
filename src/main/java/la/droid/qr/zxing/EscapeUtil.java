/*
 * Holds two unrelated helpers: a field escaper for the colon- and semicolon-separated code
 * formats, and a renderer that encodes text with ZXing's MultiFormatWriter and paints the
 * resulting module matrix into an ARGB bitmap in two colours.
 */
package la.droid.qr.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Escapes field values for the structured code formats (WIFI:, MATMSG:, MECARD: ...), and draws
 * a code as a bitmap.
 */
public final class EscapeUtil {

    /**
     * Indexed by lucidity, from 0 for L up to 3 for H.
     */
    private static final ErrorCorrectionLevel[] LEVELS = {
            ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H};

    private EscapeUtil() {
    }

    /**
     * Puts a backslash before each ':' and ';', which separate the fields of those formats.
     */
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        // For example "a;b:c" becomes "a\;b\:c"; any other character, backslash included, is
        // copied unchanged.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ':' || c == ';') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Draws contents as a code of the given size and colors; safeZone is the quiet zone in
     * modules and lucidity the error correction level (0 = L up to 3 = H).
     */
    public static Bitmap encodeQr(String contents, BarcodeFormat format, int width, int height,
            int colorFont, int colorBg, int safeZone, int lucidity) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 is always used, whatever the contents.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A negative quiet zone is raised to 0.
        hints.put(EncodeHintType.MARGIN, Math.max(0, safeZone));
        if (format == BarcodeFormat.QR_CODE) {
            // Only QR codes get a level; lucidity is clamped, so 5 gives H and -1 gives L.
            hints.put(EncodeHintType.ERROR_CORRECTION, LEVELS[Math.max(0, Math.min(lucidity, LEVELS.length - 1))]);
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        // The bitmap takes the matrix's own dimensions rather than the requested width and height.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // BitMatrix.get takes column then row, while pixels is stored row by row.
                pixels[y * w + x] = matrix.get(x, y) ? colorFont : colorBg;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
