/*
 * Tests making a contact code from the phone's contacts. PhoneContacts is an in-memory
 * ContentProvider registered under ContactsContract.AUTHORITY. It answers contact queries from one
 * table, and phone or e-mail queries from a data table filtered by MIME type. One test picks a
 * contact, checks the MECARD it yields, then searches the list. The other refuses the contacts
 * permission twice and expects later openings to skip the list without asking again.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Making a contact's code from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The phone's contacts: two people, Ann with a phone and an e-mail address. */
    public static class PhoneContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives only as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, starred INTEGER, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            db.execSQL("INSERT INTO contacts VALUES (1, 'Ann Lee', 0, 1), (2, 'Bob Ray', 0, 1)");
            // Only contact 1 has an e-mail row, so its MECARD gains EMAIL while contact 2 has just
            // a phone.
            db.execSQL("INSERT INTO data VALUES (1, 'vnd.android.cursor.item/phone_v2', '+1555'),"
                    + " (1, 'vnd.android.cursor.item/email_v2', 'ann@example.com'), (2, 'vnd.android.cursor.item/phone_v2', '+1666')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Dispatch goes by path prefix only. Any path under /contacts reads the contacts
            // table, sorted by display name, with the caller's projection, selection and
            // arguments.
            String path = uri.getPath();
            if (path.startsWith("/contacts")) {
                return db.query("contacts", projection, selection, args, null, null, "display_name");
            }
            // The path picks the MIME type: /data/phones gives the phone item type, /data/emails
            // the e-mail type, and any other path null.
            String type = path.startsWith("/data/phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : path.startsWith("/data/emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
            // A missing selection becomes "1", which is always true in SQL, so the WHERE clause
            // stays valid.
            String where = selection == null ? "1" : selection;
            // An unknown type filters on mimetype '-', which no row has, so the result is an empty
            // cursor rather than null. Known types wrap the caller's selection in parentheses
            // before ANDing the type, and return only contact_id and data1 whatever projection was
            // asked.
            return type == null ? db.rawQuery("SELECT * FROM data WHERE " + where + " AND mimetype = '-'", args)
                    : db.rawQuery("SELECT contact_id, data1 FROM data WHERE (" + where + ") AND mimetype = '" + type + "'", args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String names(Contactos contacts) {
        ListView list = contacts.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        // Each row view is built through the adapter, so names are read without laying out the
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_nombre);
            // Names are joined with a trailing ";", so two rows give "A;B;". A row without the
            // name view adds nothing.
            names.append(name == null ? "" : name.getText() + ";");
        }
        return names.toString();
    }

    @Test
    public void aPickedContactFillsTheEditor() throws Exception {
        // The provider is registered before the list opens, so the list's queries reach it.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        Contactos contacts = CreateTest.throughContactsList(R.string.menu_contacto);
        CreateTest.settle();
        assertEquals("Ann Lee;Bob Ray;", names(contacts));
        ListView list = contacts.findViewById(android.R.id.list);
        // Taps row 0, the first name in display-name order.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DeContacto contact = Robolectric.buildActivity(DeContacto.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
        contact.findViewById(R.id.btn_generar).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("MECARD:N:Ann Lee;TEL:+1555;EMAIL:ann@example.com;;",
                shadowOf(contact).getNextStartedActivity().getStringExtra(MostrarQr.EXTRA_CODE));

        // An ACTION_SEARCH intent with "bob" filters the list. The stored name is capitalised, so
        // the match does not depend on case.
        Contactos found = Robolectric.buildActivity(Contactos.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob")).setup().get();
        CreateTest.settle();
        assertEquals("Bob Ray;", names(found));
    }

    @Test
    public void twoRefusalsOfTheContactsPermissionSkipTheList() {
        // Each round opens the list fresh, checks the READ_CONTACTS request, answers denied, and
        // expects the contact editor to open directly.
        for (int refusal = 0; refusal < 2; refusal++) {
            Contactos contacts = CreateTest.fromMenu(Contactos.class, R.string.menu_contacto);
            assertEquals(android.Manifest.permission.READ_CONTACTS, shadowOf(contacts).getLastRequestedPermission().requestedPermissions[0]);
            contacts.onRequestPermissionsResult(shadowOf(contacts).getLastRequestedPermission().requestCode,
                    new String[] {android.Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
            assertEquals(DeContacto.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
        }
        Contactos contacts = CreateTest.fromMenu(Contactos.class, R.string.menu_contacto);
        // After two refusals the third opening requests nothing and goes straight to the editor.
        assertNull(shadowOf(contacts).getLastRequestedPermission());
        assertEquals(DeContacto.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
    }
}
