/*
 * Lets the user type a product barcode by hand and passes it to the scanning activity as if the
 * camera had read it. When the decode button is pressed, the digit count picks EAN-8, EAN-13 or
 * UPC-A and the check digit is verified. A valid code is sent straight on, while an invalid one
 * first asks the user through a dialog. The trimmed text and the detected format are shared
 * through the code and format fields: detectFormat and isChecksumValid fill them and sendCodeToApp
 * reads them.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;

import la.droid.qr.comun.Util;

public class ManualKeyIn extends QrdLib implements View.OnClickListener
{

    private FirebaseAnalytics analytics;
    private EditText codeInput;
    private View decodeButton;
    /**
     * Set by isChecksumValid on every click; null when the length fits no supported format.
     */
    private BarcodeFormat format;
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Util.trackEvent("ManualKeyIn");

        setContentView(R.layout.manual_key_in);

        this.analytics = FirebaseAnalytics.getInstance(this);

        setTitle(R.string.manual_menu);
        onActivityReady(this);

        codeInput = (EditText) findViewById(R.id.txt_codigo);
        decodeButton = findViewById(R.id.btn_decodificar);
        decodeButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.analytics.setCurrentScreen(this, "ManualKeyIn", null /* class override */);
    }

    /**
     * Chooses the format from the trimmed length alone and stores the trimmed text in code. Digits
     * are not checked here, so "ABCDEFGH" still maps to EAN-8; any other length gives null.
     */
    private BarcodeFormat detectFormat()
    {
        code = codeInput.getText().toString().trim();
        BarcodeFormat format;
        switch (code.length())
        {
            case 8:
                format = BarcodeFormat.EAN_8;
                break;
            case 13:
                format = BarcodeFormat.EAN_13;
                break;
            case 12:
                format = BarcodeFormat.UPC_A;
                break;
            default:
                format = null;
        }
        return format;
    }

    /**
     * Returns false for an unknown length, and for any non-digit, which makes Integer.valueOf
     * throw and lands in the catch.
     */
    private boolean isChecksumValid()
    {
        format = detectFormat();
        if (format == null)
        {
            return false;
        }

        try
        {
            String trim = "";
            int sum;
            /*
             * barcode is to be read right to left. we reverse the string -
             * it is easier to follow the algorithm for the checkdigit.
             */
            trim = code.trim();
            int len = trim.length();

            String revTrim = "";
            if (len == 13 || len == 8)
                revTrim = new StringBuffer(trim).reverse().toString();
            else
                revTrim = trim.toString(); // no reversal required.

            // Reversed EAN codes start with their check digit, which is left out of the sum
            int i, oddsum = 0, evensum = 0, start = (len == 13 || len == 8) ? 1 : 0;
            // EAN codes are reversed and summed from index 1, so the check digit at index 0 is
            // skipped and odd indexes get weight 3. UPC-A stays in order, sums indexes 0 to 10 and
            // weights the even ones. Example: EAN-8 96385074 reversed is 47058369; odd 7+5+3+9=24,
            // even 0+8+6=14, sum 14+3*24=86, check (10-6)%10=4, matching index 0.
            for (i = start; i < len - 1 + start; i++)
            {
                int n = Integer.valueOf(revTrim.substring(i, i + 1));
                if (i % 2 == 0) // even position
                    evensum += n;
                else
                    oddsum += n;
            }

            if (len == 13 || len == 8)
                sum = evensum + 3 * oddsum;
            else
                sum = oddsum + 3 * evensum; // for UPC codes

            // The outer % 10 turns a sum ending in 0 into check digit 0 instead of 10. UPC-A
            // 036000291452: even indexes 0+6+0+2+1+5=14, odd 3+0+0+9+4=16, sum 16+3*14=58, check
            // 2, matching the last digit.
            int checkdigit = (10 - (sum % 10)) % 10;

            // The check digit sits first in a reversed EAN string and last in an unreversed UPC-A
            // string.
            String rev = start == 1 ? revTrim.substring(0, 1) : revTrim.substring(len - 1);
            String ee = rev;
            int i1 = Integer.valueOf(ee).intValue();

            if (i1 == checkdigit)
                return true;
            else
                return false;
        } catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public void onClick(View v)
    {
        // This first call only refreshes code and format. Its result is discarded; the second call
        // below gives the verdict.
        isChecksumValid();
        if (format == null)
        {
            Util.showToast(this, R.string.manual_error_digitos, Toast.LENGTH_LONG);
        } else if (!isChecksumValid())
        {
            // A code of valid length whose check digit fails can still be sent if the user answers
            // yes. The negative button just closes the dialog.
            AlertDialog.Builder dialog = Util.createAlertBuilder(this);
            dialog.setTitle(R.string.manual_error_validacion_titulo);
            dialog.setMessage(getString(R.string.manual_error_validacion).replace("[tipo]",
                    LeerQr.titleCase(format.toString())));
            dialog.setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    sendCodeToApp();
                }
            });
            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            dialog.show();
        } else
        {
            sendCodeToApp();
        }

    }

    private void sendCodeToApp()
    {
        // Registrar el evento
        Util.trackEvent("ManualKeyInSimulated");

        // The read text, the format name and the internal-use flag let the target treat the entry
        // like a scan. CLEAR_TOP brings back an instance of the target already in the task and
        // closes the activities above it.
        Intent i = createIntentForClass(this, QrDroidActivity.class);
        i.putExtra(LeerQr.KEY_DATA_READ, code);
        i.putExtra(LeerQr.KEY_CODE_TYPE, format.toString());
        i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
        i.putExtra(LeerQr.KEY_BUTTON_SCAN, 4);
        i.putExtra("la.droid.qr.send.leer_qr", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        Util.notifyContext(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Util.notifyContext(this);
    }
}
