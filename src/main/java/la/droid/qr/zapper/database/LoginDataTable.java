/*
 * Holds the schema, column names and insert statement for the login table, which stores a username
 * and password for each merchant and site pair. The database helper calls onCreate while it builds
 * the database.
 */
package la.droid.qr.zapper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite Table for Login Data
 */
public class LoginDataTable {

	public static final String TABLE_LOGIN_DATA = "tb_LoginData";
	
	public static final String COLUMN_MERCHANT_ID = "MerchantId";
	public static final String COLUMN_MERCHANT_SITE_ID = "MerchantSiteId";
	public static final String COLUMN_PASSWORD = "Password";
	public static final String COLUMN_USERNAME = "Username";
	
	/**
	 * Cursors queried with this array follow its order, so readers take index 2 as Password and
	 * index 3 as Username.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
        COLUMN_MERCHANT_ID,
        COLUMN_MERCHANT_SITE_ID,
        COLUMN_PASSWORD,
        COLUMN_USERNAME
      };
	
	/**
	 * The placeholders follow a different order from ALL_COLUMNS, with Username third and Password
	 * fourth, so bindings must match this string.
	 */
	public static final String INSERT_SQL = "insert into " + TABLE_LOGIN_DATA + " (" 
			+ COLUMN_MERCHANT_ID + ", "
			+ COLUMN_MERCHANT_SITE_ID + ", " 
			+ COLUMN_USERNAME + ", "
			+ COLUMN_PASSWORD + ") values (?, ?, ? ,?)";
	
	/**
	 * SQL for creating the table
	 */
	private static final String DATABASE_CREATE = "create table " 
	      + TABLE_LOGIN_DATA
	      + "(" 
	      
	      + COLUMN_MERCHANT_ID + " integer not null, "
	      + COLUMN_MERCHANT_SITE_ID + " integer not null, "
	      + COLUMN_USERNAME + " text not null,"
	      + COLUMN_PASSWORD + " text not null" 
	      + ");";
	
	/**
	 * The table has no key or unique constraint, so several rows can share one merchant and site
	 * pair.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
		      int newVersion) {
		
	}
}
