/*
 * Creates and upgrades zapper.db through SQLiteOpenHelper, which calls onCreate for a new file and
 * onUpgrade when the stored version is below DATABASE_VERSION. Table creation is grouped by the
 * version that added each table. A fresh install builds all tables, while an upgrade adds only the
 * ones missing.
 */
package la.droid.qr.zapper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates and upgrades the Zapper SQLite database.
 */
public class ZapperDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "zapper.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, so a new version needs its tables
	 * added both to onCreate and to a new onUpgrade branch.
	 */
	private static final int DATABASE_VERSION = 2;

	public ZapperDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	/**
	 * Called when the database is created for the first time. Creates the
	 * tables of every version.
	 * 
	 * @param database
	 *            The database.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.e("ZapperDatabaseHelper", "onCreate");
		createVersion1(database);
		createVersion2(database);
	}

	/**
	 * Called when the database needs to be upgraded. Creates the tables
	 * missing from older versions.
	 * 
	 * @param database
	 *            The database.
	 * @param oldVersion
	 *            The old database version (From).
	 * @param newVersion
	 *            The new database version (To).
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.e("ZapperDatabaseHelper", "onUpgrade "+oldVersion+"->"+newVersion);
		// A version 1 database lacks only the merchant table, so creating that table is enough.
		// The version 1 tables stay as they are, and the per-table onUpgrade methods are never
		// called from here.
		if(oldVersion < 2){
			createVersion2(database);
		}
		
	}

	private void createVersion1(SQLiteDatabase database){
		//Questions
		QuestionTable.onCreate(database);
		QuestionTypeTable.onCreate(database);
		QuestionGroupTable.onCreate(database);
		PickerOptionTable.onCreate(database);
		QuestionAnswerTable.onCreate(database);
		//Login Data
		LoginDataTable.onCreate(database);
	}

	private void createVersion2(SQLiteDatabase database){
		//Merchant Data 
		MerchantDataTable.onCreate(database);
	}
}
