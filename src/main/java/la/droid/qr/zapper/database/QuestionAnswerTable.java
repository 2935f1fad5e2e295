/*
 * Defines the table of answers, each a text stored against a question id, and creates it when the
 * database is first built.
 */
package la.droid.qr.zapper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite Table for Questions' Answers
 */
public class QuestionAnswerTable {

	public static final String TABLE_QUESTION_ANSWER = "tb_QuestionAnswer";
	
	public static final String COLUMN_QUESTION_ID = "QuestionId";
	public static final String COLUMN_ANSWER = "Answer";
	
	/**
	 * SQL for creating the table
	 */
	private static final String DATABASE_CREATE = "create table " 
	      + TABLE_QUESTION_ANSWER 
	      + "(" 
	      + COLUMN_QUESTION_ID + " integer not null, " 
	      + COLUMN_ANSWER + " text not null" 
	      + ");";
	
	/**
	 * No key is declared, so one question id can hold several answer rows.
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
