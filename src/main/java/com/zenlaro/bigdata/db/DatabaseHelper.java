/*
 * Opens bigdata.db at version 1 and creates the item table on first open. AUTOINCREMENT keeps the
 * ids of deleted rows from being handed out again.
 */
package com.zenlaro.bigdata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue of items not sent yet: table item (id, date in seconds, type code, JSON content).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "bigdata.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type INTEGER, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
