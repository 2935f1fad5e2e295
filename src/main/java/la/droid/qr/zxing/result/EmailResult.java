/*
 * Offers two actions for a parsed e-mail. Button 0 opens a mail app with the recipients, subject
 * and body filled in. Button 1 opens the new-contact form with the recipients as e-mails. The
 * labels in TEXTS follow the same order as the index checks in handleButtonPress, so the two must
 * change together.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.view.View;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;

/**
 * An e-mail address or message. Actions: write the e-mail, add the address to contacts.
 */
public class EmailResult extends ResultHandler {

    private static final int[] TEXTS = {R.string.button_email, R.string.button_add_contact};

    public EmailResult(Context context, ParsedResult result) {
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
        EmailAddressParsedResult email = (EmailAddressParsedResult) getResult();
        if (index == 0) {
            sendEmail(email.getTos(), email.getSubject(), email.getBody());
        } else if (index == 1) {
            // Only e-mails are filled. addContact puts the first three recipients in the primary,
            // secondary and tertiary e-mail fields and skips empty ones.
            addContact(null, null, email.getTos(), null, null, null, null);
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_email_address;
    }
}
