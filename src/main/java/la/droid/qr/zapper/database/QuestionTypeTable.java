/*
 * Defines the table of question types, each an integer id and a name, and creates it when the
 * database is first built.
 */
package la.droid.qr.zapper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite Table for Question Types
 */
public class QuestionTypeTable {

	public static final String TABLE_QUESTIONTYPE = "tb_QuestionType";
	
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_NAME = "Name";

	/**
	 * SQL for creating the table
	 */
	private static final String DATABASE_CREATE = "create table " 
	      + TABLE_QUESTIONTYPE 
	      + "(" 
	      + COLUMN_ID + " integer not null, " 
	      + COLUMN_NAME + " text not null"
	      + ");";
	
	/**
	 * No key is declared on Id, so duplicate ids are accepted.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	// Method is called during an upgrade of the database,
	  // e.g. if you increase the database version
	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    // nothing as the schema does not change
	  }
}
