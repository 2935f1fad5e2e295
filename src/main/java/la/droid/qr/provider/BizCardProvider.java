/*
 * Serves up to five saved own-profile codes from the app's private shared preferences as a
 * read-only cursor of name, org and code rows. query hands off to queryCards with no context, and
 * queryCards then uses the provider's own context. Each non-empty stored code goes through the
 * ZXing result handler factory. Address-book results supply a display name and an org-style label,
 * and other codes get a fixed label. getType and queryCards share the same two URI match codes,
 * and both the collection URI and the item URI return the same full list; insert, update and
 * delete change nothing.
 */
package la.droid.qr.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;

import java.util.HashMap;

import la.droid.qr.DeContacto;
import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;
import la.droid.qr.zxing.result.AddressBookResult;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

/**
 * Provide my "business/own" cards
 */
public class BizCardProvider extends ContentProvider {

    /**
     * Built from the package prefix, so CONTENT_URI and the matcher entries below follow whatever
     * prefix QrdLib reports.
     */
    public static final String AUTHORITY = QrdLib.getPackagePrefix() + ".BizCard";

    // URI
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bizcard");

    /**
     * Code 1 is the collection path and code 2 is "bizcard/" plus digits only, so a path such as
     * "bizcard/abc" gets NO_MATCH and queryCards returns null.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The cursor's column order, which must stay in step with the array order passed to addRow in
     * queryCards.
     */
    private static final String[] PROJECTION_COLUMNS = {
            "name",
            "org",
            "code"
    };

    private static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        URI_MATCHER.addURI(AUTHORITY, "bizcard", 1);
        URI_MATCHER.addURI(AUTHORITY, "bizcard/#", 2);

        for (int i = 0; i < PROJECTION_COLUMNS.length; i++) {
            PROJECTION_MAP.put(PROJECTION_COLUMNS[i], PROJECTION_COLUMNS[i]);
        }
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(final Uri uri) {
        // Any URI that is not one of the two registered paths has no type and returns null.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir" + "/vnd.la.droid.qr.bizcards";
            case 2:
                return "vnd.android.cursor.item" + "/vnd.la.droid.qr.bizcard";
        }
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Inserting is not supported, so no row URI is ever returned.
        return null;
    }

    public Cursor queryCards(final Uri uri, final String[] projection, final String selection,
                             final String[] selectionArgs, final String sortOrder, Context context) {

        // The check uses the provider's own context, not the context argument, and runs before URI
        // matching, so an unauthorized caller gets null for every URI.
        if (!Util.isCallerAuthorized(getContext())) {
            return null;
        }

        try {
            // Cases 1 and 2 share one branch: the numeric id in "bizcard/#" does not pick a row,
            // and the whole list is always returned.
            switch (URI_MATCHER.match(uri)) {
                case 1:
                case 2:

                    // Callers in the same process may pass their own context; query passes null,
                    // which falls back here.
                    if (context == null) {
                        context = getContext();
                    }

                    MatrixCursor cursor = new MatrixCursor(PROJECTION_COLUMNS);

                    // Tomo la información de las preferencias
                    SharedPreferences prefs = context.getSharedPreferences(
                            QrdLib.prefsName, Context.MODE_PRIVATE);

                    // id de preferencia
                    String field;

                    // Código guardado
                    String code;

                    // Se conserva entre perfiles si el código no es una tarjeta de contacto
                    String org = "";

                    // Puedo tener hasta 5 perfiles diferentes definidos
                    for (int i = 0; i < 5; i++) {

                        // The slot keys are the bare prefix for slot 0 and prefix+"1" through
                        // prefix+"4" for slots 1 to 4. For example, i = 3 reads the key
                        // prefix+"3".
                        field = DeContacto.ownProfileExtraPrefix;

                        if (i > 0) {
                            field += i;
                        }

                        // Recupero el script del código
                        code = prefs.getString(field, "");

                        // Missing or empty slots are skipped, so the cursor holds 0 to 5 rows and
                        // a row's position need not match its slot number.
                        if (code.length() > 0) {
                            // The stored text is wrapped as a QR_CODE result with no raw bytes or
                            // points, so the factory classifies it as if it had just been scanned.
                            ResultHandler parsedResult = ResultHandlerFactory.makeResultHandler(
                                    context, new Result(code, null, null, BarcodeFormat.QR_CODE));

                            // Codes that are not contact cards keep this label and reuse whatever
                            // org an earlier contact-card slot set. For example, if slot 0 is a
                            // card with org "Sales" and slot 1 is plain text, then row 2 is {"XQR
                            // Code", "Sales", text}.
                            String name = "XQR Code";

                            if (parsedResult instanceof AddressBookResult) {
                                AddressBookParsedResult result =
                                        (AddressBookParsedResult) ((AddressBookResult) parsedResult).getResult();

                                // A contact card with no usable first name gets an empty name, not
                                // the default label.
                                if (result.getNames() != null && result.getNames().length > 0 &&
                                        result.getNames()[0] != null) {

                                    name = result.getNames()[0];
                                } else {
                                    name = "";
                                }

                                // The org column takes, in order, the org, then the first phone,
                                // then the first email, then empty. Whitespace-only values are
                                // skipped, but the value chosen is stored untrimmed.
                                if (result.getOrg() != null && result.getOrg().trim().length() > 0) {
                                    org = result.getOrg();
                                } else if (result.getPhoneNumbers() != null &&
                                        result.getPhoneNumbers().length > 0 &&
                                        result.getPhoneNumbers()[0] != null &&
                                        result.getPhoneNumbers()[0].trim().length() > 0) {

                                    org = result.getPhoneNumbers()[0];

                                } else if (result.getEmails() != null &&
                                        result.getEmails().length > 0 &&
                                        result.getEmails()[0] != null &&
                                        result.getEmails()[0].trim().length() > 0) {

                                    org = result.getEmails()[0];
                                } else {
                                    org = "";
                                }
                            }

                            cursor.addRow(new String[]{name, org, code});
                        }
                    }

                    // The cursor is returned even when empty, meaning no saved profiles.
                    return cursor;
            }
        } catch (Exception ex) {
            // Any failure while reading or parsing drops every row and returns null rather than a
            // partial cursor.
            return null;
        }

        // Reached only when the URI matched neither registered path.
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        // Passes a null context, so queryCards uses this provider's context.
        return queryCards(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        // No stored rows can be updated, so zero rows are always reported.
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Nothing is deleted, so zero rows are always reported.
        return 0;
    }
}
