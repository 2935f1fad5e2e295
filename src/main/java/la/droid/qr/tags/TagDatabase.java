/*
 * Keeps user tags, and the links between tags and history items, in a local SQLite database with
 * two tables: tag (one row per lowercase name) and taghistory (tag id and history item id pairs).
 * Each static helper opens its own TagDatabase connection and closes it afterwards when no
 * SQLiteDatabase is passed in. When the caller passes one, the helper uses it and leaves it open.
 * System tags are stored under prefixed keys, mapped to string resources, and translated back to
 * localized text for display. Every method that reads or writes the database runs while holding
 * the TagDatabase class lock.
 */
package la.droid.qr.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;

public class TagDatabase extends SQLiteOpenHelper {

	
	/**
	 * One row of the tag table; id stays 0 until an insert assigns the row id, and date holds
	 * seconds since the epoch.
	 */
	public static class Tag
	{
		public int id;
		public int date;
		public String name;
		
		public Tag(String name)
		{
			this(0, 0, name);
		}
		
		public Tag(int id, int date, String name)
		{
			this.id = id;
			this.date = date;
			this.name = name;
		}
	}
	
	/**
	 * One row of the taghistory table, pairing a tag row id with a history item id string.
	 */
	public static class TagHistoryEntry
	{
		public int tagId;
		public String historyItemId;
		
		public TagHistoryEntry(int id, String historyItemId)
		{
			tagId = id;
			this.historyItemId = historyItemId;
		}
	}
	
	public TagDatabase(Context context)
	{
		// onUpgrade only logs, so raising this version number leaves existing tables and rows as
		// they are.
		super(context, "TagsDB", null, 690);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	    
		// The UNIQUE name constraint makes a second insert of an existing name fail with -1, which
		// findTagWithDb treats as a signal to look the tag up again.
		database.execSQL("CREATE TABLE tag (id INTEGER PRIMARY KEY, date INTEGER, name TEXT, CONSTRAINT unique_name UNIQUE (name));");
		// The unique pair stops the same tag being linked twice to one history item.
		database.execSQL("CREATE TABLE taghistory (tag_id INTEGER, history_item_id TEXT, CONSTRAINT unique_tag_item UNIQUE (tag_id, history_item_id));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		Util.log("onUpgradeTagsDB", oldVersion + "->" + newVersion);
	}
	
	//system tags are stored under these keys and shown with the mapped string resource
	private static SparseArray<String> systemTagKeys = new SparseArray<String>();
	static
	{
		systemTagKeys.put(R.string.history_column_scanned, "d4g8il0fscan");
		systemTagKeys.put(R.string.menu_mail, "d4g8il0femail");
		systemTagKeys.put(R.string.waze_title, "d4g8il0fwaze");
		systemTagKeys.put(R.string.menu_geo, "d4g8il0fgeo");
		systemTagKeys.put(R.string.menu_image, "d4g8il0fimg");
		systemTagKeys.put(R.string.menu_sms, "d4g8il0fsms");
		systemTagKeys.put(R.string.wifi_network, "d4g8il0fwifi");
		systemTagKeys.put(R.string.menu_calendario, "d4g8il0fcal");
		systemTagKeys.put(R.string.menu_aplicacion, "d4g8il0fapp");
		systemTagKeys.put(R.string.menu_texto, "d4g8il0ftxt");
		systemTagKeys.put(R.string.menu_url, "d4g8il0furl");
		systemTagKeys.put(R.string.menu_numero, "d4g8il0fphone");
		systemTagKeys.put(R.string.in_case_emergency, "d4g8il0fice");
		systemTagKeys.put(R.string.propio_perfil_menu, "d4g8il0fbiz");
		systemTagKeys.put(R.string.menu_contacto, "d4g8il0fcontact");
		systemTagKeys.put(R.string.result_isbn, "d4g8il0fbook");
		systemTagKeys.put(R.string.result_product, "d4g8il0fprod");
	};
	
	/**
	 * Scans the system entries linearly; a known resource id such as R.string.menu_url returns its
	 * stored key, and any other id falls back to the localized string, which is then used as an
	 * ordinary tag name.
	 */
	public static String getTagKey(Context context, int stringId){
		for(int i = 0; i < systemTagKeys.size(); i++){
			if(stringId == systemTagKeys.keyAt(i)){
				return systemTagKeys.valueAt(i);
			}
		}
		return context.getString(stringId);
	}
	
	/**
	 * Reverse of getTagKey: only names starting with the system prefix are searched, and unknown
	 * prefixed names or ordinary names come back unchanged.
	 */
	public static String getLocalizedTagName(Context context, String tagName){
		if(tagName.startsWith("d4g8il0f")){
			for(int i = 0; i < systemTagKeys.size(); i++){
				if(systemTagKeys.valueAt(i).equals(tagName)){
					return context.getString(systemTagKeys.keyAt(i));
				}
			}
		}
		return tagName;
	}
	
	/**
	 * Passes a null database so assignTagsInDatabase opens, and later closes, its own connection.
	 */
	public static void assignTags(Context context, List<String> tags, String qrItem)
	{
		synchronized(TagDatabase.class){
			assignTagsInDatabase(context, tags, qrItem, null);
		}
	}
	
	/**
	 * Replaces the item's whole tag set by deleting its links and then inserting one link per
	 * name. An empty tag list returns before the delete, so existing links are kept. Errors are
	 * logged and swallowed.
	 */
	public synchronized static void assignTagsInDatabase(Context context, List<String> tags, String qrItem, SQLiteDatabase database)
	{
		try{
			if(context == null || qrItem == null || qrItem.trim().length() == 0 || tags.size() == 0){
				return;
			}
			Util.log("assignTags", qrItem + ": " + tags.size());
			TagDatabase tdb = null;
			if(database == null){		
				tdb = new TagDatabase(context);
				database = tdb.getWritableDatabase();
			}
			//delete all tag associations for this history item
			database.delete("taghistory", "history_item_id=?", new String[]{qrItem});
			
			// history_item_id stays in the values for every row; tag_id is put before each insert
			// and removed after it.
			ContentValues cv = new ContentValues();
			cv.put("history_item_id", qrItem);
			for(String s: tags){
				// findTagWithDb creates tags that do not exist yet, so any new name in the list is
				// added to the tag table here.
				Tag tag = findTagWithDb(database, s, 0);
				if(tag == null){
					// Blank names, and names whose insert kept failing, are skipped without
					// affecting the other links.
					continue;
				}
				cv.put("tag_id", tag.id);
				long result = database.insert("taghistory", null, cv);
				Util.log("TagsDB", "Inserting tag " + s + "/" + tag.id + ": " + result);
				cv.remove("tag_id");
			}
			// tdb is only set when this method opened the connection, so a caller-supplied
			// database stays open, and the item is marked unsynced only on this path.
			if(database != null && tdb != null){
				database.close();
				tdb.close();
				QrdLib.setHistorySynced(context, qrItem, false);
			}
		}catch(Exception e){
			Util.logException("assignTags", "", e);
		}
	}
	
	/**
	 * Returns an empty list for non-positive ids and null when the query yields no cursor. After
	 * an exception it returns whatever ids were collected before the failure.
	 */
	public static List<String> getHistoryIdsWithTag(Context context, int tagId){
		synchronized(TagDatabase.class){
			List<String> tags = new ArrayList<String>();
			if(tagId <= 0){
				return tags;
			}
			SQLiteDatabase database = null;
			TagDatabase tdb = null;
			try{
		   		tdb = new TagDatabase(context);
				database = tdb.getReadableDatabase();		
				// tagId is an int, so concatenating it into the selection cannot alter the
				// clause's shape.
				Cursor cursor = database.query("taghistory", new String[]{"history_item_id"}, "tag_id = " + tagId, null, null, null, null);
				if(cursor != null){
					while(cursor.moveToNext()){
						Util.log("TagsDB", "getHistoryIdsWithTag: Found, grabbing");
						tags.add(cursor.getString(0));
					}
				}else{
					Util.log("TagsDB", "getHistoryIdsWithTag: cursor is null!");
					try{
						database.close();
						tdb.close();
					}catch(Exception e){}
					return null;
				}
				try{
					database.close();
					tdb.close();
					cursor.close();
				}catch(Exception e){}
			}catch(Exception e){
				Util.logException("getHistoryIdsWithTag", "getTags", e);
			}
			Util.log("TagsDb", "getHistoryIdsWithTag: " + tags.size());
			return tags;
		}
	}
	
	public static List<Tag> getTagsForHistoryItem(Context context, String historyItem)
	{
		synchronized(TagDatabase.class){
			return getTagsFromHistoryItem(context, historyItem, null);
		}
	}
	
	/**
	 * Joins tag to taghistory on the tag id to list the tags linked to one history item. Returns
	 * an empty list for a blank id, null when the query yields no cursor, and the rows read so far
	 * after an exception.
	 */
	public synchronized static List<Tag> getTagsFromHistoryItem(Context context, String historyItem, SQLiteDatabase database)
	{
		List<Tag> tags = new ArrayList<Tag>();
		if(historyItem == null || historyItem.trim().length() == 0){
			return tags;
		}
		Util.log("getTagsFromHistoryItem", historyItem);
		
		// The history id is bound as a plain "=" argument exactly as assignTagsInDatabase stored
		// it.
		String qrItem = historyItem;
		try{
			// A non-null tdb marks a connection this method owns and must close; a passed-in
			// database is left open.
			TagDatabase tdb = null;
			if(database == null){		
				tdb = new TagDatabase(context);
				database = tdb.getReadableDatabase();
			}
			
			String sql = "SELECT id, name, date FROM tag, taghistory WHERE id = tag_id AND history_item_id = ?";
			String[] whereArgs = new String[]{qrItem};
			Cursor cursor = database.rawQuery(sql, whereArgs);
			if(cursor != null){
				while(cursor.moveToNext()){
					// The query selects id, name, date while the constructor takes id, date, name,
					// hence the column order 0, 2, 1.
					tags.add(new Tag(cursor.getInt(0), cursor.getInt(2), cursor.getString(1)));
				}
			}else{
				Util.log("TagsDB", "getTagsFromHistoryItem: cursor is null!");
				if(database != null && tdb != null){
					try{
						database.close();
						tdb.close();
					}catch(Exception e){}
				}
				return null;
			}
			
			try{
				if(database != null && tdb != null){
					database.close();
					tdb.close();
				}
				cursor.close();
			}catch(Exception e){}
		}catch(Exception e){
			Util.logException("getTagsFromHistoryItem", "getTags", e);
		}
		Util.log("TagsDB", "getTagsFromHistoryItem: " + tags.size());
		return tags;
	}

	/**
	 * Looks the tag up, waits 100 ms and looks again, then inserts the trimmed lowercase name. If
	 * that insert fails, the -1 it returns becomes the tag's id.
	 */
	public static synchronized Tag addOrGetTag(Context context, String tagName, SQLiteDatabase database)
	{
		if(tagName == null || tagName.trim().length() == 0){
			Util.log("addTag", "NULL");
			return null;
		}
		Util.log("addTag", tagName);
		
		//if the tag is missing, look again after 100 millis in case another thread is creating it.
		Tag tag = getTag(context, tagName, database);
		if(tag != null){
			return tag;
		}
		try{
			// If the sleep is interrupted, the exception is swallowed and the code falls through
			// to the insert without the second lookup.
			Thread.sleep(100);
			tag = getTag(context, tagName, database);
			
			if(tag != null){
				return tag;
			}
		}catch(Exception e){}
		
		tag = new Tag(tagName.trim().toLowerCase(Locale.US));
		// Milliseconds are divided down to seconds so the value fits an int; 1,700,000,000,123 ms
		// becomes 1,700,000,000.
		tag.date = (int) (System.currentTimeMillis() / 1000);
		try{
			TagDatabase tdb = null;
			if(database == null){
				tdb = new TagDatabase(context);
				database = tdb.getWritableDatabase();
			}
			ContentValues cv = new ContentValues();
			cv.put("date", tag.date);
			cv.put("name", tag.name);

			long result = database.insert("tag", null, cv);
			
			if(tdb != null && database != null){
				database.close();
				tdb.close();
			}
			tag.id = (int) result;
		}catch(Exception e){
			Util.logException("addOrGetTag", "", e);
			return null;
		}
		return tag;
	}
	
	/**
	 * Finds or creates a tag on an already open database. A failed insert, for example when the
	 * name was added meanwhile, waits 100 ms and recurses with retries + 1. Starting from 0, a
	 * seventh failed insert (retries 6) returns null.
	 */
	private static Tag findTagWithDb(SQLiteDatabase database, String tagName, int retries)
	{
		if(tagName == null || tagName.trim().length() == 0){
			return null;
		}
		Tag tag;
		String tagNameLower = tagName.trim().toLowerCase();
		
		Cursor cursor = database.query("tag", new String[]{"id", "name", "date"}, 
									   "name = ?", new String[]{tagNameLower}, null, null, null);
		if(cursor != null && cursor.moveToFirst()){
			Util.log("TagsDB", "findTagWithDB: Found, grabbing");
			tag = new Tag(cursor.getInt(0), cursor.getInt(2), cursor.getString(1));
			cursor.close();
			return tag;
		}
		if(cursor != null){
			cursor.close();
		}
		tag = new Tag(tagNameLower);
		tag.date = (int) (System.currentTimeMillis() / 1000);
		try{
			ContentValues cv = new ContentValues();
			cv.put("date", tag.date);
			cv.put("name", tag.name);
			long result = database.insert("tag", null, cv);
			if(-1 == result){
				if(retries > 5){
					Util.log("findTagWithDB", "Too many tries, null");
					return null;
				}
				Util.log("findTagWithDB", "Retrying: " + tagNameLower);
				//insert failed, look the tag up again after a short pause
				try{
					Thread.sleep(100);
				}catch(Exception e){}
				return findTagWithDb(database, tagName, retries + 1);
			}
			tag.id = (int) result;
		}catch(Exception e){
			Util.logException("findTagWithDB", "", e);
			return null;
		}
		return tag;
	}
	
	/**
	 * Lookup only: never inserts, and returns null when the name is missing or blank.
	 */
	public synchronized static Tag getTag(Context context, String tagName, SQLiteDatabase database){
		if(tagName == null || tagName.trim().length() == 0){
			return null;
		}
		Tag tag = null;
		SQLiteDatabase db = null;
		TagDatabase tdb = null;
		try{
			if(database == null){
		   		tdb = new TagDatabase(context);
				db = tdb.getReadableDatabase();
				database = db;
			}
			
			// Both insert paths store trimmed lowercase names, so lowercasing the input here
			// matches them whatever case the caller uses.
			String tagNameLower = tagName.trim().toLowerCase(Locale.US);
			
			Cursor cursor = database.query("tag", new String[]{"id", "name", "date"}, 
													   "name = ?", new String[]{tagNameLower}, null, null, null);
			
			if(cursor != null){
				if(cursor.moveToFirst()){
					Util.log("TagsDB", "getTag: Found, grabbing");
					tag = new Tag(cursor.getInt(0), cursor.getInt(2), cursor.getString(1));
				}
			}else{
				Util.log("TagsDB", "getTag: cursor is null!");
				try{
					database.close();
					tdb.close();
				}catch(Exception e){}
				return null;
			}
			try{
				cursor.close();
				// db is non-null only when this method opened the connection, so a caller-supplied
				// database is not closed.
				if(db != null && tdb != null){
					db.close();
					tdb.close();
				}
			}catch(Exception e){}
		}catch(Exception e){
			Util.logException("TagsDB", "getTag", e);
		}
		return tag;
	}
	
	/**
	 * The sentinel value makes getTagsByPrefix return every tag that is not a system tag.
	 */
	public static List<Tag> getAllTags(Context context)
	{
		synchronized(TagDatabase.class){
			return getTagsByPrefix(context, "--al1-ta6s--");
		}
	}
	
	/**
	 * Prefix search with LIKE, for example "ca" matches "cat" and "car". Returns an empty list for
	 * a blank prefix, null when the query yields no cursor, and the rows read so far after an
	 * exception.
	 */
	public static List<Tag> getTagsByPrefix(Context context, String tagName){
		synchronized(TagDatabase.class){
			List<Tag> tags = new ArrayList<Tag>();
			if(tagName == null || tagName.trim().length() == 0){
				return tags;
			}
			SQLiteDatabase db = null;
			TagDatabase tdb = null;
			try{
		   		tdb = new TagDatabase(context);
				db = tdb.getReadableDatabase();

				// Single quotes are doubled because the prefix is placed inside a quoted SQL
				// literal rather than bound as an argument.
				String sql_tagname = tagName.trim().toLowerCase().replace("_", "\\_").replace("%", "\\%").replace("'", "''");
				String whereClause;
				//the sentinel value lists every tag that is not a system tag
				if("--al1-ta6s--".equals(sql_tagname)){
					// System tags all start with the same key prefix, so excluding that prefix
					// leaves only user-created tags.
					whereClause = "name NOT LIKE 'd4g8il0f%'";
				}else{
					whereClause = "name LIKE '" + sql_tagname + "%'";
				}
				Cursor cursor = db.query("tag", new String[]{"id", "name", "date"}, 
										   whereClause, null, null, null, null);
			
				if(cursor != null){
					while(cursor.moveToNext()){
						Util.log("TagsDB", "getTags: Found, grabbing");
						tags.add(new Tag(cursor.getInt(0), cursor.getInt(2), cursor.getString(1)));
					}
				}else{
					Util.log("TagsDB", "getTags: cursor is null!");
					try{
						db.close();
						tdb.close();
					}catch(Exception e){}
					return null;
				}
				try{
					db.close();
					tdb.close();
					cursor.close();
				}catch(Exception e){}
			}catch(Exception e){
				Util.logException("TagsDB", "getTags", e);
			}
			return tags;
		}
	}
	
	/**
	 * Reads every link row using its own connection. Returns null when the query yields no cursor
	 * and the rows read so far after an exception.
	 */
	public synchronized static List<TagHistoryEntry> getAllTagHistory(Context context){
		List<TagHistoryEntry> tags = new ArrayList<TagHistoryEntry>();
		SQLiteDatabase db = null;
		TagDatabase tdb = null;
		try{
	   		tdb = new TagDatabase(context);
			db = tdb.getReadableDatabase();
			
			Cursor cursor = db.query("taghistory", new String[]{"tag_id", "history_item_id"}, 
									   null, null, null, null, null);
		
			if(cursor != null){
				while(cursor.moveToNext()){
					Util.log("TagsDB", "getTags: Found, grabbing");
					tags.add(new TagHistoryEntry(cursor.getInt(0), cursor.getString(1)));
				}
			}else{
				Util.log("TagsDB", "getAllTagHistory: cursor is null!");
				try{
					db.close();
					tdb.close();
				}catch(Exception ignored){}
				return null;
			}
			try{
				db.close();
				tdb.close();
				cursor.close();
			}catch(Exception ignored){}
		}catch(Exception e){
			Util.logException("TagsDB", "getAllTagHistory", e);
		}
		return tags;
	}
}
