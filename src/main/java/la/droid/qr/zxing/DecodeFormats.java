/*
 * Turns SCAN_FORMATS and SCAN_MODE from a scan Intent or a link into a list of BarcodeFormat.
 * Explicit names win over the mode, but a single unknown name discards the whole list and the mode
 * decides instead. Modes return the shared static vectors rather than copies, so a caller changing
 * one changes it for everyone.
 */
package la.droid.qr.zxing;

import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The formats a scan looks for, as asked by a scan intent or link (SCAN_FORMATS, a comma list of
 * format names, or SCAN_MODE); null means all formats.
 */
public final class DecodeFormats {

    private static final Pattern COMMA = Pattern.compile(",");

    public static final Vector<BarcodeFormat> PRODUCT_FORMATS = new Vector<>(Arrays.asList(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14));
    /**
     * Starts as a copy of the product formats; the static block then appends five more, making it
     * a superset of them.
     */
    public static final Vector<BarcodeFormat> ONE_D_FORMATS = new Vector<>(PRODUCT_FORMATS);
    public static final Vector<BarcodeFormat> QR_CODE_FORMATS = new Vector<>(Arrays.asList(BarcodeFormat.QR_CODE));
    public static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS = new Vector<>(Arrays.asList(BarcodeFormat.DATA_MATRIX));

    static {
        ONE_D_FORMATS.addAll(Arrays.asList(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
    }

    private DecodeFormats() {
    }

    public static Vector<BarcodeFormat> fromIntent(Intent intent) {
        String formats = intent.getStringExtra("SCAN_FORMATS");
        // Splits on commas, e.g. "QR_CODE, EAN_13" gives "QR_CODE" and " EAN_13", which parse
        // trims.
        return parse(formats == null ? null : Arrays.asList(COMMA.split(formats)), intent.getStringExtra("SCAN_MODE"));
    }

    public static Vector<BarcodeFormat> fromUri(Uri uri) {
        List<String> formats = uri.getQueryParameters("SCAN_FORMATS");
        // A single value containing commas is split, while repeated parameters such as
        // SCAN_FORMATS=A&SCAN_FORMATS=B are already a list.
        if (formats != null && formats.size() == 1 && formats.get(0) != null) {
            formats = Arrays.asList(COMMA.split(formats.get(0)));
        }
        return parse(formats, uri.getQueryParameter("SCAN_MODE"));
    }

    private static Vector<BarcodeFormat> parse(List<String> formats, String mode) {
        if (formats != null && !formats.isEmpty()) {
            Vector<BarcodeFormat> result = new Vector<>();
            try {
                for (String format : formats) {
                    // valueOf throws on an unknown name, and also on an empty piece such as the
                    // middle of "QR_CODE,,EAN_8", so the mode then decides.
                    result.add(BarcodeFormat.valueOf(format.trim()));
                }
                return result;
            } catch (IllegalArgumentException e) {
                // an unknown name: fall back to the mode
            }
        }
        if ("PRODUCT_MODE".equals(mode)) {
            return PRODUCT_FORMATS;
        }
        if ("ONE_D_MODE".equals(mode)) {
            return ONE_D_FORMATS;
        }
        if ("QR_CODE_MODE".equals(mode)) {
            return QR_CODE_FORMATS;
        }
        if ("DATA_MATRIX_MODE".equals(mode)) {
            return DATA_MATRIX_FORMATS;
        }
        // Null puts no format restriction on the decoder, so every format is tried.
        return null;
    }
}
