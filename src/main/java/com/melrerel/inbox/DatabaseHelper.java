/*
 * Opens melrerel.db at version 1 through ORMLite and creates the message table from the Message
 * annotations on first open. It also hands out one cached DAO for that table.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The SDK's inbox database: one table of messages.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private Dao<Message, Long> messageDao;

	public DatabaseHelper(Context context) {
		super(context, "melrerel.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			// onCreate cannot throw the checked SQLException, so it is wrapped in an unchecked
			// one; the database open then fails.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<Message, Long> getMessageDao() throws SQLException {
		// The DAO is made on the first call, and later calls return that same instance.
		if (messageDao == null) {
			messageDao = getDao(Message.class);
		}
		return messageDao;
	}
}
