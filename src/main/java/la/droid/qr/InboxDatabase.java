/*
 * Stores inbox messages in one SQLite table and serves them to the sync task and the inbox
 * screens. Rows move through i_type states: a locally written message is inserted with type 0 and
 * an id taken from its timestamp, updateSent later rekeys it to the server id with type 1, and
 * messages fetched from the server are inserted with type 2 under their server id. All public
 * methods share one lazily built helper instance, hold the class lock, and open and close the
 * database on each call.
 */
package la.droid.qr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import la.droid.qr.comun.Util;

public class InboxDatabase extends SQLiteOpenHelper {

	/**
	 * Single shared helper; getInstance is not synchronized itself, but every caller reaches it
	 * while holding the class lock.
	 */
	private static InboxDatabase instance = null;
	private static InboxDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new InboxDatabase(context);
		}
		return instance;
	}

	private static final String dbName = "InboxDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and
	 * onUpgrade only acts when the new version is exactly 630.
	 */
	private static final int dbVersion = 630;

	private InboxDatabase(Context context) {
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// i_id is the message key: a timestamp-derived id for pending local messages, and the
		// server id once a message is sent or received.
		db.execSQL("CREATE TABLE inbox (" +
				"i_id INTEGER PRIMARY KEY DESC, " +
				"i_date INTEGER, " +
				"i_type INTEGER, " +
				"i_author INTEGER, " +
				"s_content TEXT, " +
				"i_rating INTEGER" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Util.log("onUpgrade", oldVersion + "->" + newVersion);
		// Only an upgrade from 610 or older to 630 runs this; it relabels sent messages (i_type 1)
		// whose author is -1 as author -2, the value queryAuthors always adds to its list. A
		// failure is logged and the upgrade still completes.
		if (newVersion == 630 && oldVersion <= 610) {
			try {
				String sql = "UPDATE inbox SET i_author = -2 WHERE i_author=-1 AND i_type=1";
				Util.log("onUpgrade", sql);
				db.execSQL(sql);
			} catch (Exception ex) {
				Util.logException("onUpgrade", "", ex);
			}
		}
	}

	/**
	 * Queues a locally written message as pending (i_type 0) and then starts a sync task to send
	 * it; the rating argument is stored in the i_rating column, not used as the id.
	 */
	public static void addMessage(Context context, String message, int rating, int authorID) {
		synchronized (InboxDatabase.class) {
			insertMessage(context, message,false, 0, authorID, rating, 0);
			Util.executeTask(new InboxSyncTask(context), new Void[] {});
		}
	}

	/**
	 * Stores a message received from the server: rating is its server id and becomes i_id, i_type
	 * is 2, and i_rating is set to -1.
	 */
	public static void addRatedMessage(Context context, String message, int rating, int date, int authorID) {
		synchronized (InboxDatabase.class) {
			insertMessage(context, message, true, rating, authorID, -1, date);
		}
	}

	/**
	 * Parameter names don't match columns: rating becomes i_id, type becomes i_rating, and rated
	 * selects i_type 2 over 0. A datein of 0 means the current time in seconds.
	 */
	private static void insertMessage(Context context, String message, boolean rated, int rating, int authorID, int type, int datein) {
		synchronized (InboxDatabase.class) {
			try {
				int date = datein;
				if (date == 0)
					date = (int)(System.currentTimeMillis() / 1000);
				// A zero rating means a locally written message, so its id falls back to the
				// timestamp, e.g. a message sent at second 1700000000 gets i_id 1700000000 (or the
				// next free id above it if that one is taken) until the server replaces it.
				boolean local = rating == 0;
				if (rating == 0)
					rating = date;
				InboxDatabase dbm = InboxDatabase.getInstance(context);
				SQLiteDatabase db = dbm.getWritableDatabase();
				// Probes upward until no row holds the id, so two local messages written in the
				// same second get consecutive ids; server-supplied ids skip this loop, and a
				// duplicate then makes the INSERT fail on the primary key, which is only logged.
				while (local) {
					Cursor c = db.rawQuery("SELECT 1 FROM inbox WHERE i_id = ?", new String[] { String.valueOf(rating) });
					boolean taken = c.getCount() > 0;
					c.close();
					if (!taken)
						break;
					rating++;
				}
				// Numbers are concatenated into the SQL while the message text is bound as a
				// parameter.
				String sql = "INSERT INTO inbox ( i_date, i_id, i_type, i_author, s_content, i_rating ) VALUES ("
					+ date + ", " + rating + ", " + (rated ? 2 : 0) + ", "
					+ authorID + ", ?, " + type + ")";
				db.execSQL(sql, new Object[] { message });
				db.close();
				dbm.close();
			} catch (Exception ex) {
				Util.logException("InboxDB", "addMessage: " + rating, ex);
			}
		}
	}

	/**
	 * Returns the highest server id among received (i_type 2) messages; any failure is logged and
	 * rethrown as a generic Exception.
	 */
	public static int getLastReceivedId(Context context) throws Exception {
		synchronized (InboxDatabase.class) {
			try {
				InboxDatabase dbm = InboxDatabase.getInstance(context);
				SQLiteDatabase db = dbm.getReadableDatabase();
				int ret = 0;
				String sql = "SELECT MAX(i_id) FROM inbox WHERE i_type = 2";
				Cursor c = db.rawQuery(sql, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					ret = c.getInt(0);
				}
				db.close();
				dbm.close();
				return ret;
			} catch (Exception ex) {
				Util.logException("InboxDB", "getLastReceivedId", ex);
				throw new Exception("Can't get last received ID");
			}
		}
	}

	public static synchronized void updateSent(Context context, int oldRating, int newRating) {
		try {
			InboxDatabase dbm = InboxDatabase.getInstance(context);
			SQLiteDatabase db = dbm.getWritableDatabase();
			// Moves a pending row to sent (i_type 1) and replaces its local timestamp id with the
			// server-assigned one.
			String sql = "UPDATE inbox SET i_type = 1, i_id = " + newRating + " WHERE i_id = " + oldRating;
			db.execSQL(sql);
			Util.log("InboxDB", "updateSent: " + sql);
			db.close();
			dbm.close();
		} catch (Exception ex) {
			Util.logException("InboxDB", "updateSent: " + oldRating, ex);
		}
	}

	/**
	 * Returns the distinct nonzero author ids sorted ascending, always including -2 on success, or
	 * null if both query attempts fail.
	 */
	public static List<Integer> getAuthors(Context context) {
		synchronized (InboxDatabase.class) {
			return queryAuthors(context, true);
		}
	}

	private synchronized static List<Integer> queryAuthors(Context context, boolean retry) {
		InboxDatabase dbm = null;
		SQLiteDatabase db = null;
		Cursor c  = null;
		List<Integer> ret = null;
		try {
			dbm = InboxDatabase.getInstance(context);
			db = dbm.getReadableDatabase();
			// Distinct authors other than 0, grouped by author; the i_date ordering requested here
			// is discarded by the numeric sort below.
			c = db.query (true, "inbox", new String [] { "i_author", "i_date"},
					"i_author != ?", new String[] { "0" }, "i_author", null, "i_date", null);
			ret = new ArrayList<Integer>();
			while(c.moveToNext()) {
				ret.add(c.getInt(0));
			}
			// -2 is added even when no row has that author, so a successful query never returns an
			// empty list.
			Integer other = Integer.valueOf(-2);
			if(!ret.contains(other)) {
				ret.add(other);
			}
			Collections.sort(ret);
		} catch (Exception ex) {
			Util.logException("InboxDB", "getAuthors", ex);
		} finally {
			if (c != null)
				try {
					c.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "getAuthors, closing cursor", ex);
				}
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "getAuthors, closing db", ex);
				}
			}
			if (dbm != null) {
				try {
					dbm.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "getAuthors, closing inboxDB", ex);
				}
			}
		}
		// Retries once after 250 ms, but only when the failure happened before the list was
		// created; a failure while reading rows returns the partial list as is.
		if (ret == null && retry) {
			try {
				Thread.sleep(250);
			} catch (Exception ex) {}
			Util.log("InboxDB", "get, Retrying...");
			return queryAuthors(context, false);
		} else {
			return ret;
		}
	}

	/**
	 * 100 is the sentinel for any type, so this returns every message with this author.
	 */
	public synchronized static List<Message2> getMessagesByAuthor(Context context, int authorID) {
		return queryMessages(context, authorID, 100, true);
	}

	public synchronized static List<Message2> getMessagesByAuthorAndType(Context context, int authorID, int type) {
		return queryMessages(context, authorID, type, true);
	}

	/**
	 * typeIn 0 selects all pending messages whatever the author, 100 selects all of an author's
	 * messages, and any other value filters by both, e.g. author 5 and type 2 gives the filter
	 * i_author=5 AND i_type=2. Rows come back newest first.
	 */
	private synchronized static List<Message2> queryMessages(Context context, int authorID, int typeIn, boolean retry) {
		InboxDatabase dbm = null;
		SQLiteDatabase db = null;
		Cursor c  = null;
		List<Message2> ret  = null;

		try {
			dbm = InboxDatabase.getInstance(context);
			String where;
			if (typeIn == 0) {
				where = "i_type=" + typeIn;
			} else {
				where = "i_author=" + authorID;
				if (typeIn != 100)
					where += " AND i_type=" + typeIn;
			}
			Util.log("InboxDb", "get: " + where);
			db = dbm.getReadableDatabase();
			c = db.query ("inbox",
					new String[]{ "i_id",   "i_date",   "i_type", "i_author", "s_content", "i_rating"},
					where, null, null, null, "i_date DESC");
			ret = new ArrayList<Message2>();
			while(c.moveToNext()) {
				ret.add(new Message2(c.getInt(0),
						c.getInt(1),
						c.getInt(2),
						c.getInt(3),
						c.getString(4),
						c.getInt(5)));
			}
		} catch (Exception ex) {
			Util.logException("InboxDB", "getMessages", ex);
		} finally {
			if (c != null)
				try {
					c.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "getMessages, closing cursor", ex);
				}
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "getMessages, closing db", ex);
				}
			}
			if (dbm != null) {
				try {
					dbm.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "getMessages, closing inboxDB", ex);
				}
			}
		}
		// Same single 250 ms retry as queryAuthors, taken only when the list was never created.
		if (ret == null && retry) {
			try {
				Thread.sleep(250);
			} catch (Exception ex) {}
			Util.log("InboxDB", "get, Retrying...");
			return queryMessages(context, authorID, typeIn, false);
		} else {
			return ret;
		}
	}

	/**
	 * Removes the row with this i_id; errors while deleting or closing are only logged.
	 */
	public static void deleteMessage(Context context, int id) {
		synchronized (InboxDatabase.class) {
			InboxDatabase dbm = null;
			SQLiteDatabase db = null;
			try {
				dbm = InboxDatabase.getInstance(context);
				db = dbm.getWritableDatabase();
				db.execSQL("DELETE FROM inbox WHERE i_id = " + id);
			} catch (Exception ex) {
				Util.logException("InboxDB", "deleteMessage", ex);
			} finally {
				try {
					db.close();
					dbm.close();
				} catch (Exception ex) {
					Util.logException("InboxDB", "deleteMessage, closing", ex);
				}
			}
		}
	}

	/**
	 * One inbox row, with fields in the column order queryMessages reads them; type is 0 for
	 * pending, 1 for sent and 2 for received, as this class sets them.
	 */
	public static class Message2 {
		public int id;
		public int date;
		public int type;
		public int author;
		public String content;
		public int rating;

		public Message2(int id, int date, int type, int author, String content, int rating) {
			this.id = id;
			this.date = date;
			this.type = type;
			this.author = author;
			this.content = content;
			this.rating = rating;
		}
	}
}
