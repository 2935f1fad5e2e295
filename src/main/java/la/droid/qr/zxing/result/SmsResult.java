/*
 * Offers two actions for a parsed SMS. Button 0 opens a message to the first number with the body
 * filled in. Button 1 opens the new-contact form with the numbers. The first number is picked on
 * each press and may be null, which sendSms turns into an empty recipient.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

import la.droid.qr.R;

/**
 * A text message. Actions: write the message, add the number to contacts.
 */
public class SmsResult extends ResultHandler {

    private static final int[] TEXTS = {R.string.button_sms, R.string.button_add_contact};

    public SmsResult(Context context, ParsedResult result) {
        super(context, result);
    }

    @Override
    public int getButtonCount() {
        return TEXTS.length;
    }

    @Override
    public int getButtonText(int index) {
        return TEXTS[index];
    }

    @Override
    public void handleButtonPress(int index, View view) {
        SMSParsedResult sms = (SMSParsedResult) getResult();
        // An absent or empty number list gives null rather than an index error.
        String number = sms.getNumbers() == null || sms.getNumbers().length == 0 ? null : sms.getNumbers()[0];
        if (index == 0) {
            sendSms(number, sms.getBody());
        } else if (index == 1) {
            // All numbers are passed; addContact keeps the first three.
            addContact(null, sms.getNumbers(), null, null, null, null, null);
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_sms;
    }
}
