/*
 * Reads and writes merchant, login and picker option rows in the SQLite database, and keeps a
 * cached count of stored logins in SharedPreferences. Methods that call open() and close()
 * themselves can be called on their own: the Managed getters, createMerchantSiteData,
 * updateLoginData, deleteLoginData and getMyProfileSites. The other methods use the database field
 * as it stands, so the caller must call open() first and close() afterwards. getMyProfileSites
 * calls getMerchantData inside its own open session. The login count changes only through
 * createLoginData and deleteLoginData, or through a recount when no cached value exists.
 */
package la.droid.qr.zapper.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.zapper.model.LoginDataModel;
import la.droid.qr.zapper.model.MerchantDataModel;
import la.droid.qr.zapper.model.PickerOptionModel;
import la.droid.qr.zapper.remote.objects.PickerOption;

/**
 * Zapper Database class (or dao), offers CRUD operation and functions
 * for database manipulation
 */
public class ZapperDataSource {

	/**
	 * Holds the cached number of login rows. When the key is absent the rows have not been counted
	 * yet, which getMyProfileSitesCount reads as -1.
	 */
	private static final String PREF_LOGINS_COUNT = "la.droid.qr.nombre_prefs.my_profile.login_count";

	private Context context;
	/**
	 * Null until open() runs, so methods that don't open the database themselves fail if called
	 * before open().
	 */
	private SQLiteDatabase database;
	private ZapperDatabaseHelper dbHelper;
	
	public ZapperDataSource(Context context) {
		dbHelper = new ZapperDatabaseHelper(context);
		this.context = context;
	}

	/**
	 * Asks the helper for a writable database; on first use the helper creates or upgrades the
	 * file through ZapperDatabaseHelper.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the database handed out by open(). Any exception is caught and
	 * dropped, so this method never throws.
	 */
	public void close() {
		try{
			dbHelper.close();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The merchant table replaces rows on a duplicate merchant and site pair, so calling this
	 * again for the same ids overwrites the name and image.
	 */
	public void createMerchantSiteData(int MerchantId, int MerchantSiteId, String MerchantSiteName, String MerchantSiteImage){
		open();
		
		ContentValues values = new ContentValues();
		values.put(MerchantDataTable.COLUMN_MERCHANT_ID, MerchantId);
		values.put(MerchantDataTable.COLUMN_MERCHANT_SITE_ID, MerchantSiteId);
		values.put(MerchantDataTable.COLUMN_MERCHANT_NAME, MerchantSiteName);
		values.put(MerchantDataTable.COLUMN_MERCHANT_IMAGE, MerchantSiteImage);
		database.insert(MerchantDataTable.TABLE_MERCHANT_DATA, null,
		        values);
		
		close();
	}
	
	/**
	 * Runs getMerchantData inside its own open and close, for callers that have no open database.
	 */
	public MerchantDataModel getMerchantDataManaged(int MerchantId, int MerchantSiteId) {
		open();
		
		MerchantDataModel mdm = getMerchantData(MerchantId, MerchantSiteId);
		
		close();
		return mdm;
	}
	
	/**
	 * Get Merchant Data, or null if there is none for the given ids.
	 */
	public MerchantDataModel getMerchantData(int MerchantId, int MerchantSiteId) {
		// Needs an open database. The unique constraint on the pair means at most one row can
		// match.
		MerchantDataModel mdm = new MerchantDataModel();
		mdm.setMerchantId(MerchantId);
		mdm.setSiteId(MerchantSiteId);
		Log.e("getMerchantData", MerchantId+"/"+MerchantSiteId);
		Cursor cursor = database.query(MerchantDataTable.TABLE_MERCHANT_DATA,
				MerchantDataTable.ALL_COLUMNS,
    		MerchantDataTable.COLUMN_MERCHANT_ID + " = ? AND " + MerchantDataTable.COLUMN_MERCHANT_SITE_ID + " = ?", 
    		new String[]{ Integer.toString(MerchantId), Integer.toString(MerchantSiteId) }, null, null, null);
		
		cursor.moveToFirst();
		Log.e("getMerchantData", "MovedToFirst");
		// On an empty result, moveToFirst fails and isAfterLast is true, so nothing is copied and
		// the name stays null.
		if (!cursor.isAfterLast()) {
			Log.e("getMerchantData", "! isAfterLast");
			//Copy values
			mdm.setName(cursor.getString(2));
			mdm.setImage(cursor.getString(3));
			Log.e("getMerchantData", "Name: "+mdm.getName());
			Log.e("getMerchantData", "Image"+mdm.getImage());
			cursor.moveToNext();
		}
		
		cursor.close();
		//If there's no result, consider the data does not exist and return null
		if(mdm.getName() == null){
			mdm = null;
		}
		return mdm;
	}
	
	/**
	 * Needs an open database and leaves it open. After the insert, adds one to the cached login
	 * count, starting from 0 when no count is cached.
	 */
	public void createLoginData(int MerchantId, int MerchantSiteId, String Password, String Username) {
		
		ContentValues values = new ContentValues();
		values.put(LoginDataTable.COLUMN_MERCHANT_ID, MerchantId);
		values.put(LoginDataTable.COLUMN_MERCHANT_SITE_ID, MerchantSiteId);
		values.put(LoginDataTable.COLUMN_PASSWORD, Password);
		values.put(LoginDataTable.COLUMN_USERNAME, Username);
		database.insert(LoginDataTable.TABLE_LOGIN_DATA, null,
		        values);
		
		//Update the number of login count
		SharedPreferences settings = getSharedPreferences();
		int logins_count = settings.getInt(PREF_LOGINS_COUNT, 0);
		settings.edit().putInt(PREF_LOGINS_COUNT, logins_count+1).commit();
	}

	/**
	 * Sets the password on every row that matches both ids. The ids are ints written into the SQL
	 * text, and the password is passed as a bound argument; nothing changes when no row matches.
	 */
	public void updateLoginData(int MerchantId, int MerchantSiteId, String Password) {
		open();
		
		String update = "UPDATE "+LoginDataTable.TABLE_LOGIN_DATA+" SET " 
				+ LoginDataTable.COLUMN_PASSWORD +" = ? WHERE "
				+ LoginDataTable.COLUMN_MERCHANT_ID + " = "+MerchantId 
				+ " AND "+ LoginDataTable.COLUMN_MERCHANT_SITE_ID + " = "+MerchantSiteId + ";";
		Log.e("SQL", update);
		database.execSQL(update, new Object[]{ Password });
		
		close();
	}

	/**
	 * Deletes every row for the pair, then lowers the cached count by one whatever number of rows
	 * was removed. The count is updated after close() because it lives in SharedPreferences, not
	 * in the database.
	 */
	public void deleteLoginData(int MerchantId, int MerchantSiteId) {
		open();
		
		
		database.delete(LoginDataTable.TABLE_LOGIN_DATA, 
			LoginDataTable.COLUMN_MERCHANT_ID + " = " + MerchantId 
			+ " AND " + LoginDataTable.COLUMN_MERCHANT_SITE_ID + " = " + MerchantSiteId 
			, null);
		
		close();
		
		//Update the number of login count
		SharedPreferences settings = getSharedPreferences();
		int logins_count = settings.getInt(PREF_LOGINS_COUNT, 0);
		settings.edit().putInt(PREF_LOGINS_COUNT, logins_count-1).commit();
	}
	
	/**
	 * Opens the app's preferences file in private mode; the cached login count is kept here.
	 */
	private SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE);
	};
	
	/**
	 * Returns the cached count when one is stored. Otherwise it counts rows with SELECT COUNT(*),
	 * caches the result and returns it. For example, with no cached value and 3 rows it returns 3
	 * and stores 3, and later calls skip the query.
	 */
	private int getMyProfileSitesCount(){
		SharedPreferences settings = getSharedPreferences();
		int count = settings.getInt(PREF_LOGINS_COUNT, -1); 
		if(count > -1){
			//If it was in the settings, take that value
			Log.e("getMyProfileSitesCount", "From Settings: "+count);
		} else {
			//If not, get the count from the database
			open();
			Cursor cur = database.rawQuery("SELECT COUNT(*) FROM "+LoginDataTable.TABLE_LOGIN_DATA, null);
			if (cur != null) {
				cur.moveToFirst();                           // always one row returned.
				count = cur.getInt (0);
				settings.edit().putInt(PREF_LOGINS_COUNT, count).commit();
				Log.e("getMyProfileSitesCount", "From DB: "+count);

			} else {
				//Cursor was null (an not in database) so rowCount is 0
				count = 0;			
			}

			close();
		}
		
		return count;
	}
	
	/**
	 * True only when the cached or counted number of logins is exactly 0.
	 */
	public boolean isMyProfileSitesEmpty(){
		return getMyProfileSitesCount() == 0;
	}
	
	/**
	 * Opens the database once and reads every login row. For each row it looks up merchant data
	 * through getMerchantData on the same open connection, and falls back to a model holding only
	 * the two ids when none is stored. Returns an empty list when the table is empty.
	 */
	public List<LoginDataModel> getMyProfileSites() {
		List<LoginDataModel> loginDatas = new ArrayList<LoginDataModel>();
		
		open();

		Cursor cursor = database.query(LoginDataTable.TABLE_LOGIN_DATA,
			LoginDataTable.ALL_COLUMNS, null, null, null, null, null);
	    // The cursor starts before the first row, so moveToNext visits every row and stops at once
	    // when the cursor is empty.
	    while (cursor.moveToNext()) {
	    	
	    	// Passes column 3 (Username) first and column 2 (Password) second, following the
	    	// ALL_COLUMNS order.
	    	LoginDataModel ldm = new LoginDataModel(
	    			cursor.getString(3),
	    			cursor.getString(2));
	    	int dbMerchantId = cursor.getInt(0);
	    	int dbMerchantSiteId = cursor.getInt(1);
	    	//Get Merchant Data
	    	MerchantDataModel mdm = this.getMerchantData(dbMerchantId,dbMerchantSiteId);
	    	if(mdm != null){
	    		ldm.setMerchant(mdm);
	    	} else {
	    		//Create an empty model (no name, no image)
	    		ldm.setMerchant(new MerchantDataModel(dbMerchantId,dbMerchantSiteId));
	    	}
	    	
	    	loginDatas.add(ldm);
	    }

		close();
		
		return loginDatas;
	}
	
	/**
	 * Runs getLoginData between its own open and close.
	 */
	public LoginDataModel getLoginDataManaged(int MerchantId, int MerchantSiteId) {
		open();
		
		LoginDataModel mdm = getLoginData(MerchantId, MerchantSiteId);
		
		close();
		return mdm;
	}
	
	/**
	 * Needs an open database. The returned model's merchant holds only the two ids, with no name
	 * or image. Only the first matching row is read, and because Username is non-null in the
	 * table, a null username means no row matched and null is returned.
	 */
	public LoginDataModel getLoginData(int MerchantId, int MerchantSiteId) {
		LoginDataModel loginData = new LoginDataModel();
		MerchantDataModel merchant = new MerchantDataModel(MerchantId, MerchantSiteId);
		loginData.setMerchant(merchant);
		Cursor cursor = database.query(LoginDataTable.TABLE_LOGIN_DATA,
				LoginDataTable.ALL_COLUMNS,
    		LoginDataTable.COLUMN_MERCHANT_ID + " = ? AND " + LoginDataTable.COLUMN_MERCHANT_SITE_ID + " = ?", 
    		new String[]{ Integer.toString(MerchantId), Integer.toString(MerchantSiteId) }, null, null, null);
		
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			//Copy values
			loginData.setPassword(cursor.getString(2));
			loginData.setUsername(cursor.getString(3));
			cursor.moveToNext();
		}
		
		cursor.close();
		//If there's no result, consider the data does not exist and return null
		if(loginData.getUsername() == null){
			loginData = null;
		}
		return loginData;
	}
	
	/**
	 * Needs an open database. Inserts one row and keeps any existing rows with the same id.
	 */
	public void createPickerOption(int id, int pickerListId, String pickerValue) {
		ContentValues values = new ContentValues();
		values.put(PickerOptionTable.COLUMN_ID, id);
		values.put(PickerOptionTable.COLUMN_PICKER_LIST_ID, pickerListId);
		values.put(PickerOptionTable.COLUMN_VALUE, pickerValue);
		database.insert(PickerOptionTable.TABLE_PICKEROPTION, null,
		        values);
	}
	
	/**
	 * Needs an open database. All inserts share one transaction: if any bind or insert throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls every row back.
	 */
	public void createPickerOptions(int pickerListId, List<PickerOption> pickerOptions) {
		database.beginTransaction();
        try {
            SQLiteStatement statement = database.compileStatement(PickerOptionTable.INSERT_SQL);
        		for(PickerOption pickerOption : pickerOptions) {
        			statement.bindLong(1, pickerOption.getId());
        			statement.bindLong(2, pickerListId);
        			// bindString throws on a null value, so one option with a null value cancels
        			// the whole batch.
        			statement.bindString(3, pickerOption.getPickerValue());
        			statement.executeInsert();
        		}
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
	}

	/**
	 * The always-true condition removes every option in every list. Needs an open database.
	 */
	public void deletePickerOptions() {
		database.delete(PickerOptionTable.TABLE_PICKEROPTION, 
				" 1 = 1 ", 
				null);
	}
	
	/**
	 * Get Picker Options for the given Picker List Id (e.g. Countries)
	 */
	public List<PickerOption> getPickerOptionList(int pickerListId) {
		
		// Needs an open database. Options come back ordered by Id, and a list id with no rows
		// gives an empty list.
		List<PickerOption> pickerOptions = new ArrayList<PickerOption>();

		Cursor cursor = database.query(PickerOptionTable.TABLE_PICKEROPTION,
			PickerOptionTable.ALL_COLUMNS,
    		PickerOptionTable.COLUMN_PICKER_LIST_ID + " = ?", 
    		new String[]{ Integer.toString(pickerListId) }, null, null, PickerOptionTable.COLUMN_ID);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PickerOption pickerOption = cursorToPickerOption(cursor);
			pickerOptions.add(pickerOption);
			cursor.moveToNext();
		}
		
		cursor.close();
		return pickerOptions;
	}

	/**
	 * Reads every option in one query ordered by list id, then id, and groups them into a
	 * SparseArray keyed by list id, so each list keeps id order. Lists with no rows get no entry
	 * and get() returns null for them. For example, rows (list 1, id 2), (list 1, id 1) and (list
	 * 3, id 1) give key 1 holding ids 1 and 2, and key 3 holding id 1.
	 */
	public SparseArray<List<PickerOption>> getAllPickerOptionLists(){
		SparseArray<List<PickerOption>> pickerOptionsHash = new SparseArray<List<PickerOption>>();
		
		Cursor cursor = database.query(PickerOptionTable.TABLE_PICKEROPTION,
			PickerOptionTable.ALL_COLUMNS,
    		null, null, null, null, PickerOptionTable.COLUMN_PICKER_LIST_ID+", "+PickerOptionTable.COLUMN_ID);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			//Get PickerOptionModel (from SQLite to In-Memory Object)
			PickerOptionModel pickerOptionModel = cursorToPickerOptionModel(cursor);
			
			//If doesnt return the ListId it must be added
			if(pickerOptionsHash.indexOfKey(pickerOptionModel.getListId())<0){
				// The first row seen for a list id creates its list, so later rows for that id are
				// added to the same list.
				pickerOptionsHash.put(pickerOptionModel.getListId(), new ArrayList<PickerOption>());
			}
			 
			//Add Option to List
			pickerOptionsHash.get(pickerOptionModel.getListId()).add(
					new PickerOption(pickerOptionModel.getId(), pickerOptionModel.getPickerValue()));
			cursor.moveToNext();
		}
		
		cursor.close();
		return pickerOptionsHash;
	}
	
	/**
	 * Reads columns by their ALL_COLUMNS position: 0 is the id, 1 the list id and 2 the value.
	 */
	private PickerOptionModel cursorToPickerOptionModel(Cursor cursor) {
		PickerOptionModel pickerOptionModel = new PickerOptionModel();
		pickerOptionModel.setId(cursor.getInt(0));
		pickerOptionModel.setListId(cursor.getInt(1));
		pickerOptionModel.setPickerValue(cursor.getString(2));
		return pickerOptionModel;
	}
	
	private PickerOption cursorToPickerOption(Cursor cursor) {
		PickerOption pickerOption = new PickerOption();
		pickerOption.setId(cursor.getInt(0));
		
		//Index 1 is cutted since is PickerList index and not needed in this method
		pickerOption.setPickerValue(cursor.getString(2));
		return pickerOption;
	}
	
}
