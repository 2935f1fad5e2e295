/*
 * Base of every per-type result handler. It holds the context and parsed result and declares the
 * button contract subclasses fill in: count, label, press and title. It also provides the intent
 * helpers that subclasses call from handleButtonPress. All those helpers end in startIntentSafely,
 * which adds the new-task flag for non-activity contexts and turns a missing target app into a
 * short message. equals, hashCode and webSearch read rawResult, which is set after construction.
 */
package la.droid.qr.zxing.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.ArrayList;

import la.droid.qr.Preferencias;
import la.droid.qr.R;

/**
 * A decoded code as the result screen shows it: its parsed content, a title, and the actions
 * (buttons) its type offers. Subclasses give the actions of each type.
 */
public abstract class ResultHandler {

    /** The code as read; the factory sets it. */
    public Result rawResult;

    /**
     * Used both to start intents and to read settings; the Wi-Fi subclass casts it to an Activity.
     */
    protected final Context context;
    private final ParsedResult result;

    protected ResultHandler(Context context, ParsedResult result) {
        this.context = context;
        this.result = result;
    }

    public ParsedResult getResult() {
        return result;
    }

    public ParsedResultType getType() {
        return result.getType();
    }

    /**
     * Carriage returns are dropped, so CRLF line breaks show as single line breaks.
     */
    public CharSequence getDisplayContents() {
        return result.getDisplayResult().replace("\r", "");
    }

    public abstract int getButtonCount();

    /** String resource of button index. */
    public abstract int getButtonText(int index);

    /** Drawable resource of button index, 0 for none. */
    public int getButtonResource(int index) {
        return 0;
    }

    public abstract void handleButtonPress(int index, View view);

    /** String resource of the screen's title for this type. */
    public abstract int getDisplayTitle();

    public int getDefaultColor() {
        return R.color.result_default;
    }

    /** String resource naming the type, for headers and details. */
    public int getTypeResId() {
        // Types not listed here, including any other ParsedResultType, fall back to the plain-text
        // name.
        switch (getType()) {
            case ADDRESSBOOK:
                return R.string.type_contact;
            case EMAIL_ADDRESS:
                return R.string.type_email;
            case PRODUCT:
                return R.string.type_product;
            case URI:
                return R.string.type_url;
            case GEO:
                return R.string.type_geo;
            case TEL:
                return R.string.type_phone;
            case SMS:
                return R.string.type_sms;
            case CALENDAR:
                return R.string.type_calendar;
            case WIFI:
                return R.string.type_wifi;
            case ISBN:
                return R.string.type_isbn;
            default:
                return R.string.type_text;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two handlers are equal only when both have rawResult set and their texts match. A
        // handler without rawResult is therefore not even equal to itself. The type and parsed
        // content are not compared.
        return other instanceof ResultHandler && rawResult != null && ((ResultHandler) other).rawResult != null
                && rawResult.getText().equals(((ResultHandler) other).rawResult.getText());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal handlers share a text and so a hash. Handlers without
        // rawResult all hash to 0.
        return rawResult == null ? 0 : rawResult.getText().hashCode();
    }

    /** Asks before running an action that leaves the app. */
    public static void confirmAndRun(Activity activity, DialogInterface.OnClickListener action) {
        // Only the positive button runs the action; the negative button just closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_confirm_open)
                .setPositiveButton(R.string.si, action)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /** Starts the intent, or says that no app can do it. */
    public static void startIntentSafely(Context context, Intent intent) {
        try {
            // Starting an activity from a non-activity context needs a new task, so the flag is
            // added only there.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.msg_intent_failed, Toast.LENGTH_SHORT).show();
        }
    }

    protected void startIntent(Intent intent) {
        startIntentSafely(context, intent);
    }

    protected void openUri(String uri) {
        startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    protected void openUrl(String url) {
        openUri(ResultFormatter.normalizeUrl(url));
    }

    /**
     * Searches with the address set in the settings (pref_busqueda: %s is the text, %f the code's
     * format) when it is valid, as the settings screens test it; else with the default engine.
     */
    protected void webSearch(String query) {
        String custom = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_busqueda", null);
        if (Preferencias.isSearchAddress(custom)) {
            openUri(custom.replace("%s", Uri.encode(query)).replace("%f",
                    rawResult == null ? "" : rawResult.getBarcodeFormat().toString()));
        } else {
            // An unset setting, or one that fails the check, falls back to the default web search
            // with the encoded query.
            openUri("https://www.google.com/search?q=" + Uri.encode(query));
        }
    }

    protected void dial(String number) {
        startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    protected void sendSms(String number, String body) {
        // A null number gives an empty smsto: address, and the body extra is never null.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        intent.putExtra("sms_body", body == null ? "" : body);
        startIntent(intent);
    }

    protected void sendEmail(String[] to, String subject, String body) {
        // The recipients go in EXTRA_EMAIL rather than in the URI. A null subject or body is put
        // as a null extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startIntent(intent);
    }

    protected void showMap(String geoUri) {
        openUri(geoUri);
    }

    /** Opens the system's new-contact form, filled with what the code holds. */
    protected void addContact(String name, String[] phones, String[] emails, String address,
            String company, String note, String url) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        putExtra(intent, ContactsContract.Intents.Insert.NAME, name);
        putExtra(intent, ContactsContract.Intents.Insert.COMPANY, company);
        putExtra(intent, ContactsContract.Intents.Insert.POSTAL, address);
        putExtra(intent, ContactsContract.Intents.Insert.NOTES, note);
        // Phones beyond three are dropped: five phones fill the primary, secondary and tertiary
        // fields in order. A null or empty entry leaves its field unset but still uses up its
        // slot; e-mails below follow the same rule.
        String[] phoneKeys = {ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE};
        for (int i = 0; phones != null && i < Math.min(phones.length, phoneKeys.length); i++) {
            putExtra(intent, phoneKeys[i], phones[i]);
        }
        String[] emailKeys = {ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL};
        for (int i = 0; emails != null && i < Math.min(emails.length, emailKeys.length); i++) {
            putExtra(intent, emailKeys[i], emails[i]);
        }
        // The web address goes in as a Website data row in the DATA list; an empty address adds no
        // row.
        if (url != null && url.length() > 0) {
            ArrayList<android.content.ContentValues> data = new ArrayList<>();
            android.content.ContentValues website = new android.content.ContentValues();
            website.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            website.put(ContactsContract.CommonDataKinds.Website.URL, url);
            data.add(website);
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        }
        startIntent(intent);
    }

    private static void putExtra(Intent intent, String key, String value) {
        // Null and empty values are skipped, so missing data never becomes an empty extra.
        if (value != null && value.length() > 0) {
            intent.putExtra(key, value);
        }
    }
}
