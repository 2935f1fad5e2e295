/*
 * Defines the table of picker options, each an id and a text value filed under a picker list id.
 * Also holds the insert statement that batch inserts bind to.
 */
package la.droid.qr.zapper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite Table for Picker Options
 */
public class PickerOptionTable {

	public static final String TABLE_PICKEROPTION = "tb_PickerOption";
	
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_PICKER_LIST_ID = "PickerListId";
	public static final String COLUMN_VALUE = "PickerValue";

	public static final String[] ALL_COLUMNS = new String[] {
        COLUMN_ID,
        COLUMN_PICKER_LIST_ID,
        COLUMN_VALUE
      };
	
	/**
	 * Parameter 1 is the option id, 2 the list id and 3 the value; createPickerOptions binds in
	 * this order.
	 */
	public static final String INSERT_SQL = "insert into " + TABLE_PICKEROPTION + " (" 
			+ COLUMN_ID + ", "
			+ COLUMN_PICKER_LIST_ID + ", " 
			+ COLUMN_VALUE + ") values (?, ? ,?)";
	
	/**
	 * SQL for creating the table
	 */
	private static final String DATABASE_CREATE = "create table " 
	      + TABLE_PICKEROPTION 
	      + "(" 
	      + COLUMN_ID + " int not null, " 
	      + COLUMN_PICKER_LIST_ID + " int  not null, "
	      + COLUMN_VALUE + " text not null"
	      + ");";
	
	/**
	 * No key is declared, so loading the same options twice keeps duplicates unless the table is
	 * emptied first.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
		      int newVersion) {
		
	}
}
