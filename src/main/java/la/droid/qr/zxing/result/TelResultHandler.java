/*
 * Offers two actions for a parsed phone number. Button 0 opens the dialer with a tel: URI holding
 * the number. Button 1 opens the new-contact form with it as the primary phone. Other indices do
 * nothing.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

import la.droid.qr.R;

/**
 * A phone number. Actions: call it, add it to contacts.
 */
public class TelResultHandler extends ResultHandler {

    private static final int[] TEXTS = {R.string.button_dial, R.string.button_add_contact};

    public TelResultHandler(Context context, ParsedResult result) {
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
        TelParsedResult tel = (TelParsedResult) getResult();
        if (index == 0) {
            dial(tel.getNumber());
        } else if (index == 1) {
            // Wrapped in a one-element array because addContact takes a list of phones; an empty
            // number leaves the field unset.
            addContact(null, new String[]{tel.getNumber()}, null, null, null, null, null);
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_tel;
    }
}
