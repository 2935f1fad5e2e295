/*
 * Stores one login per merchant in a local SQLite table, with the password kept in encrypted form.
 * addUser replaces the merchant's row, and getUser reads it back into a User. User builds its
 * cipher key from its own user and merchantId fields, so both must already hold the values used
 * when the password was encrypted before either password method is called. Errors are swallowed
 * throughout, which leaves results null or unchanged.
 */
package la.droid.qr.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import la.droid.qr.comun.Crypt;

/**
 * 
 * Manage the users password
 * 
 *
 */
public class ZoomLoginUsers extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 520;
    private static final String DATABASE_NAME = "BddZlUsers";
    public static final String DICTIONARY_TABLE_NAME = "users";

    /**
     * SQL statement for database creation
     */
    private static final String DICTIONARY_TABLE_CREATE =
                    "CREATE TABLE " + DICTIONARY_TABLE_NAME + " ("
                    + "merchant TEXT, user TEXT, password TEXT"
                    + ");";

    /**
     * Package-private, so only code in this package opens the users database directly.
     */
    ZoomLoginUsers(final Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      db.execSQL(DICTIONARY_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
    
    public static synchronized void addUser(final Context context, final User user){
        try {
            final ZoomLoginUsers users = new ZoomLoginUsers(context);
            final SQLiteDatabase db = users.getWritableDatabase();
            // Each call replaces any older rows for the same merchant with a new one.
            db.delete(DICTIONARY_TABLE_NAME, "merchant = ?", new String[] {String.valueOf(user.merchantId)});
            // String.valueOf turns a null field into the text "null", so a missing value is stored
            // as that word rather than as SQL NULL.
            db.execSQL("INSERT INTO " + DICTIONARY_TABLE_NAME + " ( merchant, user, password )"
                + " VALUES (?, ?, ?);",
                new Object[] {String.valueOf(user.merchantId), String.valueOf(user.user), String.valueOf(user.encryptedPassword)});
            db.close();
            users.close();
        } catch (final Exception e){
        }
    }

    /**
     * Returns null when no row matches or when any step throws; merchantId is copied into the
     * result as given, not read from the row.
     */
    public static synchronized User getUser(final Context context, final String merchantId){
        User user = null;
        ZoomLoginUsers users = null;
        SQLiteDatabase db = null;
        try {
            users = new ZoomLoginUsers(context);
            db = users.getReadableDatabase();
            final Cursor cursor = db.query(ZoomLoginUsers.DICTIONARY_TABLE_NAME, new String[] {"merchant", "user", "password"},
                    "merchant LIKE ?",
                    new String[] {String.valueOf(merchantId)}, null, null, null);
            if (cursor == null){
                try {
                    db.close();
                    users.close();
                } catch (final Exception e2) {}
                return null;
            }
            // Only the first matching row is read, which is the single row addUser leaves for each
            // merchant.
            if (cursor.moveToFirst()){
                user = new User();
                user.user = cursor.getString(cursor.getColumnIndex("user"));
                user.merchantId = merchantId;
                user.encryptedPassword = cursor.getString(cursor.getColumnIndex("password"));
            }
            db.close();
            users.close();
            cursor.close();
        } catch (final Exception e){
            return user;
        }
        return user;
    }


    public static class User {
        public String user;
        public String encryptedPassword;
        public String merchantId;
        
        /**
         * For user "ann" and merchant "m1", the key is "ann/", then Crypt.rawSecretKey as a
         * string, then "$m1]", so changing either field changes the key.
         */
        private String getKey(){
            return user + "/" + new String(Crypt.rawSecretKey) + "$" + merchantId + "]";
        }
        
        /**
         * Returns null if the Crypt call throws, for example when encryptedPassword was not
         * produced with this same key.
         */
        public String getDecryptedPassword(){
            String uncrypted = null;
            try {
                uncrypted = new Crypt(this.getKey()).decrypt(encryptedPassword);
            } catch (final Exception e){}
            return uncrypted;
        }
        /**
         * If encryption throws, encryptedPassword keeps its previous value.
         */
        public void setDecryptedPassword(final String uncrypted){
            try {
                encryptedPassword = new Crypt(this.getKey()).encrypt(uncrypted);
            } catch (final Exception e){}
        }
    }
}
