/*
 * Defines the table of questions, each with an id, a text, a group id and a type id, and creates
 * it when the database is first built.
 */
package la.droid.qr.zapper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite Table for Questions
 */
public class QuestionTable {

	public static final String TABLE_QUESTION = "tb_Question";
	
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_TEXT = "Text";
	public static final String COLUMN_GROUP_ID = "GroupId";
	/**
	 * The type id is stored in a column named Question, so queries should go through this constant
	 * rather than a literal column name.
	 */
	public static final String COLUMN_TYPE_ID = "Question";

	/**
	 * SQL for creating the table
	 */
	private static final String DATABASE_CREATE = "create table " 
	      + TABLE_QUESTION 
	      + "(" 
	      + COLUMN_ID + " integer not null, " 
	      + COLUMN_TEXT + " text not null, "
	      + COLUMN_GROUP_ID + " int not null,"
	      + COLUMN_TYPE_ID + " int not null" 
	      + ");";
	
	/**
	 * Id carries no key, and the group and type ids are plain ints with no foreign key to their
	 * tables.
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
