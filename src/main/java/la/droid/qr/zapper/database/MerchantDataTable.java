/*
 * Defines the merchant table, which holds a display name and an optional image for each merchant
 * and site pair. Also holds the statement that creates the table and an upgrade routine that
 * rebuilds it.
 */
package la.droid.qr.zapper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite Table for Merchant Data
 */
public class MerchantDataTable {

	public static final String TABLE_MERCHANT_DATA = "tb_MerchantData";
	
	public static final String COLUMN_MERCHANT_ID = "MerchantId";
	public static final String COLUMN_MERCHANT_SITE_ID = "MerchantSiteId";
	public static final String COLUMN_MERCHANT_NAME = "MerchantSiteName";
	public static final String COLUMN_MERCHANT_IMAGE = "MerchantSiteImage";
	
	/**
	 * Cursors follow this order, so index 2 is the name and index 3 the image.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
        COLUMN_MERCHANT_ID,
        COLUMN_MERCHANT_SITE_ID,
        COLUMN_MERCHANT_NAME,
        COLUMN_MERCHANT_IMAGE
      };
	
	public static final String INSERT_SQL = "insert into " + TABLE_MERCHANT_DATA + " (" 
			+ COLUMN_MERCHANT_ID + ", "
			+ COLUMN_MERCHANT_SITE_ID + ", " 
			+ COLUMN_MERCHANT_NAME + ", "
			+ COLUMN_MERCHANT_IMAGE + ") values (?, ?, ? ,?)";
	
	/**
	 * SQL for creating the table
	 */
	private static final String DATABASE_CREATE = "create table " 
	      + TABLE_MERCHANT_DATA + " ("
	      
	      + COLUMN_MERCHANT_ID + " integer not null, "
	      + COLUMN_MERCHANT_SITE_ID + " integer not null, "
	      + COLUMN_MERCHANT_NAME + " text not null,"
	      + COLUMN_MERCHANT_IMAGE + " text, UNIQUE(" + COLUMN_MERCHANT_ID + ", " + COLUMN_MERCHANT_SITE_ID + ") ON CONFLICT REPLACE" 
	      + ");";
	
	/**
	 * The create statement makes the (MerchantId, MerchantSiteId) pair unique with ON CONFLICT
	 * REPLACE, so inserting an existing pair replaces the old row instead of failing.
	 * MerchantSiteImage is the only column that can be null.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Drops and recreates the table, so every stored merchant row is lost when this runs.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
		      int newVersion) {
		// Drop the table and create it again
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_MERCHANT_DATA);
		onCreate(database);

	}
}
