/*
 * Types digits into the manual entry screen and clicks decode. An accepted number starts an
 * activity carrying the data and its format, while a refused one starts nothing and shows a
 * warning dialog.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Typing a product number: its check digit decides whether it is read. */
@RunWith(RobolectricTestRunner.class)
public class ManualKeyInTest {

    private Intent decode(String digits) {
        ManualKeyIn screen = Robolectric.buildActivity(ManualKeyIn.class).setup().get();
        ((EditText) screen.findViewById(R.id.txt_codigo)).setText(digits);
        screen.findViewById(R.id.btn_decodificar).performClick();
        // Null when the number is refused, since nothing was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void validNumberIsShownAsProduct() {
        // Eight digits are read as EAN_8, and twelve as UPC_A.
        Intent read = decode("96385074");
        assertEquals("96385074", read.getStringExtra(LeerQr.KEY_DATA_READ));
        assertEquals("EAN_8", read.getStringExtra(LeerQr.KEY_CODE_TYPE));
        assertEquals("UPC_A", decode("036000291452").getStringExtra(LeerQr.KEY_CODE_TYPE));

        // The thirteen-digit result is handed to the main screen, which shows LeerQr with the
        // number as its argument.
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class, decode("4006381333931")).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LeerQr result = (LeerQr) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("4006381333931", result.getArguments().getString(LeerQr.KEY_DATA_READ));
    }

    @Test
    public void wrongCheckDigitIsRefused() {
        // Only the last digit differs from the accepted number. By the usual GTIN rule, the first
        // twelve digits weighted 1,3,1,3 and so on sum to 89, so the check digit must be 1, not 2.
        assertNull(decode("4006381333932"));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!warning.isShowing());
        // Five digits fit no product format, so the number is refused as well.
        assertNull(decode("12345"));
    }
}
