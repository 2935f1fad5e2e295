/*
 * Turns a parsed contact into result-screen actions. The constructor builds the list of visible
 * actions once. Adding the contact always comes first, and map, call and e-mail are added only
 * when the first address, phone or e-mail is non-empty. getButtonCount, getButtonText and
 * handleButtonPress all index into that list. Each press reads the contact again from getResult
 * and hands its data to the shared helpers of ResultHandler.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;

/**
 * A contact. Its actions: add contact, show the address on a map, call, write an e-mail; the last
 * three only when the contact has that data. Indices from 100 up name an action directly (100
 * add, 101 map, 102 call, 103 e-mail), whatever buttons are shown.
 */
public class AddressBookResult extends ResultHandler {

    /**
     * Action codes. Each is also the index of its label in TEXTS and, plus 100, a direct index for
     * handleButtonPress.
     */
    private static final int ADD = 0, MAP = 1, CALL = 2, EMAIL = 3;
    private static final int[] TEXTS = {R.string.button_add_contact, R.string.button_show_map,
            R.string.button_dial, R.string.button_email};

    /**
     * Visible actions in button order. For example, a contact with a phone but no address or
     * e-mail gives {ADD, CALL}, so button 1 dials.
     */
    private final int[] actions;

    public AddressBookResult(Context context, ParsedResult result) {
        super(context, result);
        AddressBookParsedResult contact = (AddressBookParsedResult) result;
        // Four slots hold every possible action; the array is cut to count below so the button
        // count matches what was found.
        int[] all = new int[4];
        int count = 0;
        all[count++] = ADD;
        if (hasData(contact.getAddresses())) {
            all[count++] = MAP;
        }
        if (hasData(contact.getPhoneNumbers())) {
            all[count++] = CALL;
        }
        if (hasData(contact.getEmails())) {
            all[count++] = EMAIL;
        }
        actions = new int[count];
        System.arraycopy(all, 0, actions, 0, count);
    }

    /**
     * Only the first entry is checked: {"", "x@y"} counts as no data, and a null array or a null
     * first entry also gives false.
     */
    private static boolean hasData(String[] values) {
        return values != null && values.length > 0 && values[0] != null && values[0].length() > 0;
    }

    /** The lines of an address joined with separator. */
    public static String formatAddress(String address, String separator) {
        if (address == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Runs of CR and LF split the lines, so "Main St\r\n\r\n  Town " gives "Main St" and
        // "Town", joined as "Main St, Town" with ", ". Blank lines are dropped, and no separator
        // leads or trails.
        for (String line : address.split("[\\r\\n]+")) {
            line = line.trim();
            if (line.length() > 0) {
                if (out.length() > 0) {
                    out.append(separator);
                }
                out.append(line);
            }
        }
        return out.toString();
    }

    @Override
    public int getButtonCount() {
        return actions.length;
    }

    @Override
    public int getButtonText(int index) {
        return TEXTS[actions[index]];
    }

    @Override
    public void handleButtonPress(int index, View view) {
        // Indices of 100 or more bypass the list: 102 becomes CALL even when no call button is
        // shown, while 1 reads actions[1]. An index past the list throws.
        int action = index >= 100 ? index - 100 : actions[index];
        AddressBookParsedResult contact = (AddressBookParsedResult) getResult();
        switch (action) {
            case ADD:
                String[] names = contact.getNames();
                String[] addresses = contact.getAddresses();
                String[] urls = contact.getURLs();
                // Only the first name, address and web address are used, and the address is
                // flattened to one line. All phones and e-mails go through, and addContact keeps
                // at most three of each.
                addContact(hasData(names) ? names[0] : null, contact.getPhoneNumbers(), contact.getEmails(),
                        hasData(addresses) ? formatAddress(addresses[0], ", ") : null, contact.getOrg(),
                        contact.getNote(), hasData(urls) ? urls[0] : null);
                break;
            case MAP:
                // Checked again because a direct index can pick an action the contact has no data
                // for; in that case nothing happens.
                if (hasData(contact.getAddresses())) {
                    showMap("geo:0,0?q=" + Uri.encode(formatAddress(contact.getAddresses()[0], ", ")));
                }
                break;
            case CALL:
                if (hasData(contact.getPhoneNumbers())) {
                    dial(contact.getPhoneNumbers()[0]);
                }
                break;
            case EMAIL:
                if (hasData(contact.getEmails())) {
                    sendEmail(new String[]{contact.getEmails()[0]}, null, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_address_book;
    }
}
