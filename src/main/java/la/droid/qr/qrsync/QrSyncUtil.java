/*
 * Synchronises a QR app's local data with a remote HTTP service and also creates, updates and
 * deletes single remote codes and short links on demand. Each constructor call sets up the two
 * preference stores and starts push registration before any sync method runs. processPending is
 * the periodic entry point: it runs each send or receive step either on a full run or when that
 * step's pending flag is set. Each step clears its flag on success and sets it on failure, so the
 * next call retries it. Receive steps pass a saved date to the server and broadcast a local update
 * action once their rows are stored.
 */
package la.droid.qr.qrsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import la.droid.qr.QrdLib;
import la.droid.qr.menu.HistoryItem;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.tags.XqrDatabase;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.SyncUtil.Files;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.ByteEncoder;
import la.droid.qr.comun.HttpUtil;
import la.droid.qr.comun.SignInHelper;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.qrsync.model.BaseSync;
import la.droid.qr.qrsync.model.CreateSync;
import la.droid.qr.qrsync.model.ListDeviceHistorySync;
import la.droid.qr.qrsync.model.ListHistorySync;
import la.droid.qr.qrsync.model.ListItemHistorySync;
import la.droid.qr.qrsync.model.ListItemSync;
import la.droid.qr.qrsync.model.ListSync;
import la.droid.qr.qrsync.model.Params;
import la.droid.qr.qrsync.model.ParamsEnum;
import la.droid.qr.qrsync.model.SettingsSync;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

import org.json.JSONArray;

public class QrSyncUtil {
	
    /**
     * User-facing settings, plus the sync switches, the pending_sync_last* flags and timestamps,
     * the pending priority and stored device aliases and colours.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Private store for sync bookkeeping: the saved history, XQR and short-link dates and the
     * push-registered flag.
     */
    private SharedPreferences syncPrefs;
    private Gson gson;
    private SignInHelper tokenSource;
    private GcmUtil gcmUtil;
    /**
     * True while registerPush is in progress; the Firebase callback sets it back to false and the
     * constructor polls it.
     */
    private boolean registering=false;
    private Context context;

	public QrSyncUtil(Context context) {
		Util.log("QRsyncUtil","__create__");
		syncPrefs=context.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
		defaultPrefs=PreferenceManager.getDefaultSharedPreferences(context);
		gson=new Gson();
		this.gcmUtil=new GcmUtil(context);
		this.tokenSource=new SignInHelper(context);
		this.context=context;
		Util.log("QrSyncUtil","IS_PUSH_REGISTERED: "+syncPrefs.getBoolean("la.droid.qr.sync_util.last.registered", false));
		Util.log("QrSyncUtil","QRD_REGISTERED_ID: "+this.gcmUtil.getPushId());
		// Registration finishes asynchronously, so the loop below polls the flag for at most 250 ×
		// 50 ms = 12.5 seconds and then clears it whatever the outcome.
		registerPush();
		try {
			for (int i=0;i<250 && registering;i++) Thread.sleep(50l);//wait if registering
			registering=false;
		} catch (Exception e) {}
	}

	/**
	 * Every network method fetches its token through here, so a null token means no signed-in
	 * session and those calls either stop early or go out without TOKEN and DEVICE.
	 */
	private String getToken2() {
		String tkn=this.tokenSource.getToken();		
		Util.log("QRsyncUtil","token: "+(tkn==null?"null":"***"));
		return tkn;
	}
	
	/**
	 * A null file checks only the master switch. Otherwise both the master switch and the per-file
	 * key "pref_sync_items"+code must be true; that key defaults to true for every file except
	 * SETTINGS, so settings sync stays off until the user turns it on.
	 */
	public boolean isEnabled(Files file) {
		Util.log("QRsyncUtil","isEnabled: "+file);
		boolean enabled = defaultPrefs.getBoolean("pref_qrd_sync_enable", false);
		if (file==null) return enabled;
		return enabled && defaultPrefs.getBoolean("pref_sync_items"+file.code,!Files.SETTINGS.equals(file));//Except settings, all are enabled by default.
	}
	
	/** Process pending data **/
	public void processPending(boolean runAll) {
		// Without runAll the method is throttled. For example, a last run 2 hours ago and a last
		// full run 5 hours ago give lastTime ≥ 1 h and lastTimeAll < 24 h, so it goes on with
		// runAll false and only the flagged steps run.
		if (isEnabled(null)==false) return;
        if (runAll==false) {
        	long lastTime = System.currentTimeMillis()-defaultPrefs.getLong("la.droid.qr.pending_sync_last", 0);
        	long lastTimeAll = System.currentTimeMillis()-defaultPrefs.getLong("la.droid.qr.pending_sync_last_ALL", 0);
        	// Both limits must still be unexpired for the call to be skipped; once the 1-hour
        	// limit is past, the flagged steps run.
        	if (lastTime<(60*60*1000) && lastTimeAll<(24*60*60*1000)) {
        		Util.log("QRsyncUtil","processPending: not yet");
        		return; //Less than an hour since the last sync and less than a day since the last full sync
        	} else if (lastTimeAll>=(24*60*60*1000)) {
        		// A full run also becomes due once 24 hours have passed since the last one, even
        		// when runAll was false.
        		runAll=true;//If it's been more than 24 hours, force run all pending stuff.
        	}
        	Util.log("QRsyncUtil","runAll: "+runAll);
        }
        // Timestamps are written before any network call, so a run that fails still counts for the
        // throttle; each step relies on its own pending flag for the retry.
        Editor editor = defaultPrefs.edit();
        editor.putLong("la.droid.qr.pending_sync_last", System.currentTimeMillis());
        if (runAll==true) editor.putLong("la.droid.qr.pending_sync_last_ALL", System.currentTimeMillis()).commit();
		editor.commit();
		// A priority left pending by an earlier failed call is sent again before the data steps.
		if (defaultPrefs.getString("la.droid.qr.sync_util.pending_priority", null)!=null) setPriorityRemote();
		// Each step below runs on a full run or when its own pending flag is set. History and
		// settings are fetched before local changes are sent.
		if (runAll==true || defaultPrefs.getBoolean("la.droid.qr.pending_sync_last_HISTORY", false)) {
			Util.log("QRsyncUtil","syncHistoryGet");
			getHistory();
		}
		if (runAll==true || defaultPrefs.getBoolean("la.droid.qr.pending_sync_last_HISTORY_OUT", false)) {
			Util.log("QRsyncUtil","syncHistorySend");
			sendHistory();
		}		
		if (runAll==true || defaultPrefs.getBoolean("la.droid.qr.pending_sync_last_SETTINGS", false)) {
			Util.log("QRsyncUtil","syncSettingsGet");
			getSettings();
		}
		if (runAll==true || defaultPrefs.getBoolean("la.droid.qr.pending_sync_last_SETTINGS_OUT", false)) {
			Util.log("QRsyncUtil","syncSettingsSend");
			sendSettings();
		}		
		if (runAll==true || defaultPrefs.getBoolean("la.droid.qr.pending_sync_last_XQR", false)) {
			Util.log("QRsyncUtil","restoreXqrCodes");
			restoreXqrCodes();
		}
		if (runAll==true || defaultPrefs.getBoolean("la.droid.qr.pending_sync_last_SHORT_URL", false)) {
			Util.log("QRsyncUtil","restoreShortUrls");
			// Both short-link lists are fetched, the standard one first; the two calls share one
			// pending flag.
			restoreShortUrls(true);
			restoreShortUrls(false);
		}
	}	
	
	private String getLastHistoryDate() {
		return syncPrefs.getString("la.droid.qr.sync_util.last.history", null);
	}
	
	private String getLastXqrDate() {
		return syncPrefs.getString("la.droid.qr.sync_util.last.xqr", null);
	}

	/**
	 * The standard list stores its date under a key with an "_I" suffix, so the two short-link
	 * lists keep separate dates.
	 */
	private String getLastShortDate(boolean standard) {
		return syncPrefs.getString("la.droid.qr.sync_util.last.short"+(standard?"_I":""), null);
	}
	
	/**
	 * Returns false and leaves the saved date unchanged when the list is null or empty.
	 */
	private boolean saveLastXqrDate(List<ListItemSync> items) {
		String lastDate=findLatestXqrDate(items);
		if (lastDate==null) return false;
		return syncPrefs.edit().putString("la.droid.qr.sync_util.last.xqr", lastDate).commit();
	}
	
	private boolean saveLastHistoryDate(List<ListItemHistorySync> items) {
		String lastDate=findLatestHistoryDate(items);
		if (lastDate==null) return false;
		return syncPrefs.edit().putString("la.droid.qr.sync_util.last.history", lastDate).commit();
	}
	
	private boolean saveLastShortDate(List<ListItemSync> items, boolean standard) {
		String lastDate=findLatestXqrDate(items);
		if (lastDate==null) return false;
		return syncPrefs.edit().putString("la.droid.qr.sync_util.last.short"+(standard?"_I":""), lastDate).commit();
	}
	
	
	/**
	 * Keeps the date string that sorts lowest with compareTo, because it is replaced whenever the
	 * kept value compares greater than the item's date. For example, "2" and "1" give "1". A null
	 * item date with a non-null kept value throws from compareTo.
	 */
	private String findLatestXqrDate(List<ListItemSync> items) {
		String lastDate=null;
		if (items==null || items.size()==0) return null;
    	for (int i=0;i<items.size();i++) {
    		ListItemSync tt = items.get(i);
    		if (lastDate==null || lastDate.compareTo(tt.getDate())>0) 
    			lastDate=tt.getDate();
    	}	
    	return lastDate;
	}
	
	/**
	 * Same selection as findLatestXqrDate, for history items: the lowest-sorting date string of
	 * the batch, or null for a null or empty list.
	 */
	private String findLatestHistoryDate(List<ListItemHistorySync> items) {
		String lastDate=null;
		if (items==null || items.size()==0) return null;
    	for (int i=0;i<items.size();i++) {
    		ListItemHistorySync tt = items.get(i);
    		if (lastDate==null || lastDate.compareTo(tt.getDate())>0) 
    			lastDate=tt.getDate();
    	}	
    	return lastDate;
	}
	

	/** History: Send **/
	public void sendHistory() {
		if (isEnabled(Files.HISTORY)==false) return;
		// Deleted items go first. An entry may have the form "uid:bigData", and only the parts
		// before and after the first colon are used.
		List<String> fav = QrdLib.getDeletedHistoryToSync(context);
		if (fav!=null && fav.size()>0) {
			String bigData;
			int mistakes=0;
			for (String uid : fav) {
				Util.log("syncHistorySend","syncing deleted "+uid);
				if (uid!=null && uid.trim().length()!=0) {
					bigData=null;
					if (uid.contains(":")) {
						String[] tt = uid.split(":");
						uid=tt[0];
						bigData=tt[1];
					}
					// The server call also marks the item synced locally. On the third failure the
					// outgoing-history flag is set and the method returns, so no uploads run in
					// that pass.
					if (!deleteHistoryItem(uid, bigData)) {//Set as synced
						if (++mistakes>2) {
							defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_HISTORY_OUT", true).commit();
							return;//don't try more
						}
					}
				}
			}
		}

		// Then items not yet synced are uploaded, each with its tag names gathered into a JSON
		// array string.
		List<HistoryItem> items = QrdLib.getUnsyncedHistory(context);
		if (items!=null && items.size()>0) {
			int mistakes=0;
			SQLiteDatabase tagDb=null;
			TagDatabase td = new TagDatabase(context);
			tagDb = td.getReadableDatabase();			
			for (HistoryItem item : items) {
				JSONArray tags = new JSONArray();
				// Tags are looked up only for items that have a local bd_id; items without one are
				// sent with an empty JSON array "[]".
				if (item.notes!=null && item.notes.trim().length()>0) {
					List<TagDatabase.Tag> tags2 = TagDatabase.getTagsFromHistoryItem(context, item.notes, tagDb);
					if (tags2!=null) {
						for (TagDatabase.Tag tag2 : tags2) tags.put(tag2.name);
					}
				}
				Util.log("QRsyncUtil","sending tags "+item.notes+": "+tags.toString());
				// The second argument becomes the remote UID; when it is blank, createHistoryItem
				// creates and stores one. Three failed uploads set the pending flag and end the
				// method early.
				if (!createHistoryItem(item.timestamp, item.notes, item.data, item.content, item.format.name(), 
							item.incoming, item.comment, tags.toString(), item.tag, item.favorite))
					if (++mistakes>2) {
						defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_HISTORY_OUT", true).commit();
						return;//don't try more
					}
					
			}
			// The flag is cleared only after a non-empty upload loop has finished; with nothing to
			// upload it keeps whatever value it already had.
			if (tagDb!=null) try {tagDb.close();td.close();} catch (Exception e) {}
			defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_HISTORY_OUT", false).commit();
		}
	}
	
	/** Settings: Send **/
	public boolean sendSettings() {
		// Sends the whole preference set as JSON. The result decides the pending flag: success
		// clears it and any failure sets it.
		if (isEnabled(Files.SETTINGS)==false) return false;
		String token = getToken2();
		if (token==null || token.trim().length()==0) return false;
		boolean ok=false;
		// The skip list passed to settingsToJson. Its entries match parts of the bookkeeping keys
		// this class writes, such as pending_sync_last and pref_sync_items.
		List<String> skip = new ArrayList<String>();
		skip.add("pending_sync_last");
		skip.add("pref_sync_priority");
		skip.add("pref_qrd_sync_enable"); 
		skip.add("pref_sync_items"); 
		skip.add("pending_sync_last_");
		skip.add("DATE");
		skip.add("TYPE");
		try {
			SyncUtil syncUtil=new SyncUtil(context);
			String syncJson = syncUtil.settingsToJson(skip).toString();
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/settings/api/set.php", 
					new Params(ParamsEnum.TOKEN,token).addParam(ParamsEnum.SETTINGS,syncJson).addParam(ParamsEnum.DEVICE, this.gcmUtil.getPushId()),
					(ArrayList<File>)null).text;
			BaseSync syncR = gson.fromJson(json, BaseSync.class);
			ok=syncR.isSuccess();
		} catch (Exception e) {
			Util.logException("QRsyncUtil","syncSettingsSend",e);
		}
		defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_SETTINGS_OUT", !ok).commit();
		return ok;
	}

	/** Settings: Receive **/
	public void getSettings() {
		// Writes every received setting into the default preferences by its runtime type. A
		// failure part-way sets the pending flag and commits none of the values.
		if (isEnabled(Files.SETTINGS)==false) return;
		String token = getToken2();
		if (token==null || token.trim().length()==0) return;
		SettingsSync sync;
		Params params = new Params(ParamsEnum.TOKEN,token);
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/settings/api/get.php", params,
					(ArrayList<File>)null).text;
			sync = gson.fromJson(json, SettingsSync.class);
			// An unsuccessful or unparsable response returns without touching the pending flag, so
			// an earlier retry request stays set.
			if (sync==null || sync.isSuccess()==false) {
				Util.log("QRsyncUtil","syncSettingsGet: Can't continue");
				return;
			}
			// An empty remote settings set counts as done and clears the flag.
			if (sync.isEmpty()==true) {
				Util.log("QRsyncUtil","syncSettingsGet: it's empty");
				defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_SETTINGS", false).commit();
				return;
			}
			if (sync.getSettings()==null) {
				Util.log("QRsyncUtil","syncSettingsGet: getSettings is null!");
				return;
			}
			Editor editP = defaultPrefs.edit();
			Map<String,Object> map = sync.getSettings();
			Util.log("QRsyncUtil","syncSettingsGet: Received "+map.size()+" settings");
			String key;
			Object value;
			for (Iterator<String> it = map.keySet().iterator();it.hasNext();) {
				key = it.next();
				value=map.get(key);
				if (value instanceof String) editP.putString(key, (String)value);
				else if (value instanceof Integer) editP.putInt(key, (Integer)value);
				else if (value instanceof Float) editP.putFloat(key, (Float)value);
				else if (value instanceof Boolean) editP.putBoolean(key, (Boolean)value);
				else if (value instanceof Long) editP.putLong(key, (Long)value);
				else if (value.toString().contains("E") && value.toString().contains(".")) {
					try {
						long longV = Double.valueOf(value.toString()).longValue();
						editP.putLong(key, longV);
						Util.log("QRsyncUtil","syncSettingsGet: Fixed long "+key+"="+longV);
					} catch (Exception e) {}
				}
			}
			editP.putBoolean("la.droid.qr.pending_sync_last_SETTINGS", false).commit();
			// Blocks the calling thread for 1.5 seconds and then tells in-process listeners that
			// settings changed.
			Thread.sleep(1500);sendBroadcast2("la.droid.qr.Settings.update_action");
		} catch (Exception e) {
			Util.logException("QRsuncUtil","syncSettingsGet",e);
			defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_SETTINGS", true).commit();
		}		
	}
	
	/** History: Receive **/
	public void getHistory() {
		// Fetches at most 100 history entries dated from the saved date onward, applies deletions
		// and inserts, stores tags and device names, then saves a new date.
		if (isEnabled(Files.HISTORY)==false) return;
		String token = getToken2();
		if (token==null || token.trim().length()==0) return;
		ListHistorySync items;
		// With no saved date the DATE parameter is left out, which makes the first fetch start
		// without a date.
		String lastDate = getLastHistoryDate();
		Params params = new Params(ParamsEnum.TOKEN,token).addParam(ParamsEnum.LIMIT, 100);
		if (lastDate!=null) params.addParam(ParamsEnum.DATE, lastDate);
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/history/api/list2.php", params,
					(ArrayList<File>)null).text;
			items = gson.fromJson(json, ListHistorySync.class);
			// A null body or a missing code list returns without changing the pending flag or the
			// saved date.
			if (items==null || items.getCodes()==null) {
				if (items==null) Util.log("QRsyncUtil","syncHistoryGet: items is null!");
				else Util.log("QRsyncUtil","syncHistoryGet: items.codes is empty! Count: "+items.getCount());
				return;
			}
			SQLiteDatabase tagDb=null;
			TagDatabase td = new TagDatabase(context);
			tagDb = td.getWritableDatabase();
			Type collectionType3 = new TypeToken<List<String>>(){}.getType();
			for (ListItemHistorySync item : items.getCodes()) {
				Util.log("QRsyncUtil","syncHistoryGet: item "+item.getUid());
				// Deleted entries are removed locally by their remote UID; all other entries are
				// recorded with the server date converted to epoch seconds.
				if (item.isDeleted()) {
					QrdLib.removeHistoryByBdId(context, item.getUid());
				} else {
					int date = dateToTimestamp(item.getDate());
					QrdLib.recordHistoryInternal(context, item.getName(), item.getContent(), item.getVisible(), item.isInput(), item.getBarcode(), null, 
							date, true, date, item.getGps(), false, item.getUid(), 
							item.getUid(), item.isStarred(), false, false, item.getDevice());
					if (item.getTags()!=null && item.getTags().trim().length()>0) {
						// The tags field is a JSON array of strings, parsed with the List<String>
						// type token.
						List<String> tags = new Gson().fromJson(item.getTags(), collectionType3);;
						TagDatabase.assignTagsInDatabase(context, tags, item.getUid(), tagDb);
					}
				}
			}
			if (items.getDevices()!=null) {
				Editor editP = defaultPrefs.edit();
				// Devices with a positive id get their alias and colour stored under keys ending
				// in that id. For example, device 7 with alias "Phone" is stored under
				// "la.droid.qr.sync.alias7". Blank values are skipped.
				for (ListDeviceHistorySync device : items.getDevices()) {
					if (device.getId()>0) {
						if (device.getAlias()!=null && device.getAlias().trim().length()>0) {
							Util.log("QRsyncUtil","Storing device "+device.getId()+"'s alias: "+device.getAlias());
							editP.putString("la.droid.qr.sync.alias"+device.getId(),device.getAlias());
						}
						if (device.getColor()!=null && device.getColor().trim().length()>0) {
							Util.log("QRsyncUtil","Storing device "+device.getId()+"'s color: "+device.getColor());
							editP.putString("la.droid.qr.sync.color"+device.getId(),device.getColor());							
						}
					}
				}
				editP.commit();
			}
			if (tagDb!=null) try {tagDb.close();td.close();} catch (Exception e) {}
			
			// The new date is saved only after all rows are stored. An exception before this point
			// sets the pending flag and leaves the old date, so the same batch is fetched again.
			saveLastHistoryDate(items.getCodes());
			defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_HISTORY", false).commit();
		} catch (Exception e) {
			defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_HISTORY", true).commit();
			Util.logException("QRsyncUtil","syncHistoryGet",e);
			return;
		}
		// Only reached on success; the catch above returns, so a failed fetch sends no update
		// broadcast.
		try {Thread.sleep(1500);sendBroadcast2("la.droid.qr.History.update_action");} catch (Exception e) {}
	}

    /**
     * Sends only inside this process through LocalBroadcastManager, and any error is ignored.
     */
    private void sendBroadcast2(String action) {
    	try {
    		Util.log("QRsyncUtil","Sending Broadcast "+action);
    		Intent intent = new Intent(action);
    		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	} catch (Exception e) {}
    }

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" as UTC and returns whole seconds. For example, "1970-01-02
	 * 00:00:00" gives 86400. If parsing fails, the current time in seconds is used instead, and
	 * the int cast wraps values above Integer.MAX_VALUE to negative numbers.
	 */
	private int dateToTimestamp(String date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d = sdf.parse(date);
			Timestamp ts = new Timestamp(d.getTime());
			return (int) (ts.getTime()/1000l);
		} catch (Exception e) {
			Util.log("QRsyncUtil","stringToDate Can't parse "+date);
		}
		return (int) (System.currentTimeMillis()/1000l);
	}
	
	/**
	 * Returns true only when the server reports success, and only then is the local entry marked
	 * synced. A blank uid, a missing token or any exception gives false.
	 */
	private boolean deleteHistoryItem(String uid, String bigDataId) {
		if (uid==null || uid.trim().length()==0) return false;
		CreateSync sync;
		String token = getToken2();
		if (token==null || token.trim().length()==0) return false;
		
		Params params = new Params(ParamsEnum.TOKEN, token).addParam(ParamsEnum.UID, uid);
		if (bigDataId!=null && bigDataId.trim().length()>0) params.addParam(ParamsEnum.BIG_DATA, bigDataId);
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/history/api/delete.php", params,
					(ArrayList<File>)null).text;
			sync = gson.fromJson(json, CreateSync.class);
			if (sync.isSuccess()==true) {
				QrdLib.markHistorySynced(context, uid);
				return true;
			}		
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Requires a token and a non-zero push id, so nothing uploads before the device is registered.
	 */
	private boolean createHistoryItem(int _id, String id, String msg, String visible, String barcode, boolean isInput, String gps, String tags, String bookmarks, boolean starred) {
		CreateSync sync;
		String token = getToken2();
		if (token==null || token.trim().length()==0) return false;
		if (gcmUtil.getPushId()==0) return false;
		// A missing UID is replaced by a random one and stored against the local row first, so a
		// failed upload is retried later with the same UID.
		if (id==null || id.trim().length()==0) {
			id=UUID.randomUUID().toString();
			QrdLib.setHistoryBigDataId(context, _id, id);
		}
		Params params = new Params(ParamsEnum.CONTENT,msg).addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.BARCODE,barcode).addParam(ParamsEnum.UID, id).addParam(ParamsEnum.STARRED, starred?"1":"0").addParam(ParamsEnum.IS_INPUT, isInput?"1":"0").addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		// Optional fields are sent only when present; the bookmark field is sent as NAME and only
		// when it is not blank.
		if (bookmarks!=null && bookmarks.trim().length()>0) params.addParam(ParamsEnum.NAME, bookmarks);
		if (visible!=null) params.addParam(ParamsEnum.VISIBLE, visible);
		if (gps!=null) params.addParam(ParamsEnum.GPS, gps);
		if (tags!=null) params.addParam(ParamsEnum.TAGS, tags);
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/history/api/create.php", params,
					(ArrayList<File>)null).text;
			sync = gson.fromJson(json, CreateSync.class);
			if (sync.isSuccess()==true) {
				QrdLib.markHistorySynced(context, id);
				return true;
			}		
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Returns the parsed server reply, successful or not, or null when the code is blank or the
	 * request or parse throws. Without a token the request carries no TOKEN or DEVICE.
	 */
	public CreateSync createXqrCode(String code, String visible) {
		CreateSync sync;
		String token = getToken2();
		if (code==null || code.trim().length()==0) return null;
		String content=null;
		// Content is sent as ByteEncoder output of the UTF-8 bytes, with IS_BASE64 set. The
		// platform default charset is used only if UTF-8 encoding throws.
		try {
			content = ByteEncoder.encode(code.getBytes("UTF-8"));
		} catch (Exception e) {
			content = ByteEncoder.encode(code.getBytes());
		}
		Util.log("QRsyncUtil","createXqrCode: "+content);
		Params params = new Params(ParamsEnum.CONTENT,content).addParam(ParamsEnum.IS_BASE64, "1");
		// The visible text is compared with the encoded content, not the raw code, and is sent
		// only when it differs.
		if (visible!=null && !visible.equals(content)) {
			String visible54=null;
			try {
				visible54 = ByteEncoder.encode(visible.getBytes("UTF-8"));
			} catch (Exception e) {
				visible54 = ByteEncoder.encode(visible.getBytes());
			}
			params.addParam(ParamsEnum.VISIBLE, visible54);
		}
		if (token!=null) params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		Util.log("QRsynUtil","createXqrCode https://ssl.codesync.example/xqr/api/create.php");
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/xqr/api/create.php", params,
					(ArrayList<File>)null).text;
			sync = gson.fromJson(json, CreateSync.class);
			return sync;				
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Returns null when the request or parse throws. A token, when present, adds TOKEN and DEVICE.
	 */
	public CreateSync createShortUrl(String url) {
		String token = getToken2();
		CreateSync sync=null;
		Params params = new Params(ParamsEnum.URL,url);
		if (token!=null) params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/qr.ai/api/create.php", params,
					(ArrayList<File>)null).text;
			sync = gson.fromJson(json, CreateSync.class);
		} catch (Exception e) {}
		return sync;			
	}
	
	/**
	 * With no file the content is posted to create.php; with a file it goes to file.php with the
	 * file attached. Returns null on a null content or any exception.
	 */
	public CreateSync createQrCode(CharSequence contents, int size, boolean isJis, int color, File file) {
		if (contents==null) return null;
		String token = getToken2();
		CreateSync sync;
		try {
			Params params = new Params(ParamsEnum.CONTENT,contents.toString()).addParam(ParamsEnum.SIZE, ""+size).addParam(ParamsEnum.IS_JAPANESE, isJis?"1":"0");
			// Colour is sent only when it is not plain black, so black relies on the server's own
			// colour.
			if (color!=Color.BLACK) params.addParam(ParamsEnum.COLOR, color);
			if (token!=null) params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
			String url = "https://ssl.codesync.example/qr/api/";
			ArrayList<File> files=null;
			if (file==null) url+="create.php";
			else {
				url+="file.php";
				files = new ArrayList<File>();
				files.add(file);
			}
			String json = HttpUtil.postMultipart(url, params, files).text;
			sync = gson.fromJson(json, CreateSync.class);
			return sync;
		} catch (Exception e) {
			Util.logException("QRsyncUtil","getQrDroidUrl",e);
		}
		return null;
	}
	
	public CreateSync createQrCodeNoFile(CharSequence contents, int size, boolean isJis, int color) {
		Util.log("QRsyncUtil","getQrDroidUrl no file");
		return createQrCode(contents, size, isJis, color, null);
	}
	
	/**
	 * Sends the new content through the same encoding as createXqrCode. It is authorised by the
	 * token and device when signed in, otherwise by the password.
	 */
	public boolean updateXqrCode(String code, String content, String visible, String password) {
		String token = getToken2();
		String xqrc=null;
		try {
			xqrc = ByteEncoder.encode(content.getBytes("UTF-8"));
		} catch (Exception e) {
			xqrc = ByteEncoder.encode(content.getBytes());
		}
		Params params = new Params(ParamsEnum.CODE,code).addParam(ParamsEnum.CONTENT, xqrc).addParam(ParamsEnum.IS_BASE64, "1");
		if (visible!=null && !visible.equals(xqrc)) {
			String visible54=null;
			try {
				visible54 = ByteEncoder.encode(visible.getBytes("UTF-8"));
			} catch (Exception e) {
				visible54 = ByteEncoder.encode(visible.getBytes());
			}
			params.addParam(ParamsEnum.VISIBLE, visible54);
		}
		// The password is sent only in the anonymous case; with a token it is left out.
		if (token==null) params.addParam(ParamsEnum.PASSWORD, password);
		else params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/xqr/api/update.php", params,
					(ArrayList<File>)null).text;
			BaseSync bs = gson.fromJson(json, BaseSync.class);
			return bs.isSuccess();
		} catch (Exception e) {
			Util.logException("QRsyncUtil","updateXqrCode",e);
		}
		return false;
	}
	
	/**
	 * Authorised by the token and device when a token exists, otherwise by the password; returns
	 * the server's success flag, or false on any exception.
	 */
	public boolean updateShortUrl(String code, String url, String password) {
		String token = getToken2();
		Params params = new Params(ParamsEnum.CODE,code).addParam(ParamsEnum.URL, url);
		if (token==null) params.addParam(ParamsEnum.PASSWORD, password);
		else params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/qr.ai/api/update.php", params,
					(ArrayList<File>)null).text;
			BaseSync bs = gson.fromJson(json, BaseSync.class);
			return bs.isSuccess();
		} catch (Exception e) {
			Util.logException("QRsyncUtil","updateShortUrl",e);
		}
		return false;
	}
	
	/**
	 * Same authorisation as updateXqrCode. Any exception, including an unparsable reply, gives
	 * false.
	 */
	public boolean deleteXqrCode(String code, String password) {
		String token = getToken2();
		Params params = new Params(ParamsEnum.CODE,code);
		if (token==null) params.addParam(ParamsEnum.PASSWORD, password);
		else params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/xqr/api/delete.php", params,
					(ArrayList<File>)null).text;
			BaseSync bs = gson.fromJson(json, BaseSync.class);
			return bs.isSuccess();
		} catch (Exception e) {}
		return false;
	}
	
	public boolean deleteQrCode(String code, String password) {
		return deleteUrl(code, password, true);
	}
	
	public boolean deleteAiUrl(String code, String password) {
		return deleteUrl(code, password, false);
	}
	
	/**
	 * standard=true targets the qr endpoint and false the qr.ai endpoint; deleteQrCode and
	 * deleteAiUrl fix that choice.
	 */
	public boolean deleteUrl(String code, String password, boolean standard) {
		String token = getToken2();
		Params params = new Params(ParamsEnum.CODE,code);
		if (token==null) params.addParam(ParamsEnum.PASSWORD, password);
		else params.addParam(ParamsEnum.TOKEN, token).addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		String url = (standard?"https://ssl.codesync.example/qr/api/":"https://ssl.codesync.example/qr.ai/api/");
		try {
			String json = HttpUtil.postMultipart(url+"delete.php", params,
					(ArrayList<File>)null).text;
			BaseSync bs = gson.fromJson(json, BaseSync.class);
			return bs.isSuccess();
		} catch (Exception e) {}
		return false;
	}
	
	/** XQRs: Get 1   **/
	private List<ListItemSync> fetchXqrList() {
		// Returns the changed XQR codes since the saved date, or null when sync is off, there is
		// no token, or the call fails.
		if (isEnabled(Files.XQR)==false) return null;
		String token = getToken2();
		if (token==null) return null;
		String lastDate = getLastXqrDate();
		Params params = new Params(ParamsEnum.TOKEN,token);
		if (lastDate!=null) params.addParam(ParamsEnum.DATE, lastDate);
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/xqr/api/list2.php", params,
					(ArrayList<File>)null).text;
			
			ListSync xqrs = gson.fromJson(json, ListSync.class);
			// On success the flag is cleared and the date is saved before the list is returned. An
			// unsuccessful reply leaves the flag unchanged; only an exception sets it.
			if (xqrs!=null && xqrs.isSuccess()) {
				defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_XQR", false).commit();
				saveLastXqrDate(xqrs.getCodes());
				return xqrs.getCodes();
			}
		} catch (Exception e) {
			defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_XQR", true).commit();
		}
		return null;
	}
	
	/** XQRs: Restore 2   **/
	public void restoreXqrCodes() {
		if (isEnabled(Files.XQR)==false) return;
		String s2=null;
		XqrDatabase.XqrCode xqr2;
		// Each remote item replaces the local one with the same code. An existing row is deleted
		// first, and a new row is inserted only when the item is not marked deleted.
		List<ListItemSync> items = fetchXqrList();
		if (items==null) return;
		for (int i=0;i<items.size();i++) {
			ListItemSync item = items.get(i);

			xqr2 = XqrDatabase.getXqr(context, item.getCode());
			Util.log("restoreXqrCodes","Looking for old code "+item.getCode());
			if (xqr2!=null) {
				Util.log("restoreXqrCodes","Found "+xqr2.getPreview());
				XqrDatabase.deleteXqr(context, item.getCode(), null, false);
			}
			if (Boolean.TRUE.equals(item.getDeleted())) continue;
			// Display text comes from the server's visible text, else from the content rendered
			// through a result handler as a QR code, else from the code itself.
			if (item.getVisible()!=null && item.getVisible().trim().length()>0) s2=item.getVisible().trim();
			else {
				if (item.getContent()!=null) {
					s2=item.getContent().trim();
					ResultHandler pr = ResultHandlerFactory.makeResultHandler(context, new Result(s2, null, null, BarcodeFormat.QR_CODE));
					if (pr!=null && pr.getDisplayContents()!=null) {
						s2=pr.getDisplayContents().toString();
					}
				}
				else s2=item.getCode();
			}
			// The stored content falls back to the display text when the server sent no content.
			String content = item.getContent()==null?s2:item.getContent();
			XqrDatabase.insertXqrCode(context, new XqrDatabase.XqrCode(item.getCode(), item.getPassword(), content, s2), true);
		}
		try {Thread.sleep(1500);sendBroadcast2("la.droid.qr.XQR.update_action");} catch (Exception e) {}
	}
	
	/** ShortURL: Get 1   **/
	private List<ListItemSync> fetchShortList(boolean standard) {
		ListSync shorts;
		String token = getToken2();
		if (token==null) return null;
		String lastDate=getLastShortDate(standard);
		Params params = new Params(ParamsEnum.TOKEN,token);
		if (lastDate!=null) params.addParam(ParamsEnum.DATE, lastDate);
		String url = (standard?"https://ssl.codesync.example/qr/api/":"https://ssl.codesync.example/qr.ai/api/");
		try {
			String json = HttpUtil.postMultipart(url+"list2.php", params,
					(ArrayList<File>)null).text;
			
			shorts = gson.fromJson(json, ListSync.class);
			if (shorts!=null && shorts.isSuccess()) {
				defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_SHORT_URL", false).commit();
				saveLastShortDate(shorts.getCodes(),standard);
				return shorts.getCodes();
			}
		} catch (Exception e) {
			defaultPrefs.edit().putBoolean("la.droid.qr.pending_sync_last_SHORT_URL", true).commit();
		}
		return null;
	}
	
	/** ShortURL: Restore 2   **/
	public void restoreShortUrls(boolean standard) {
		// Applies remote short links: deletions remove the local entry, known codes are updated
		// and new codes are added.
		if (isEnabled(Files.SHORT_URL)==false) return;
		List<ListItemSync> items = fetchShortList(standard);
		if (items==null) return;
		boolean exists;
		for (int i=0;i<items.size();i++) {
			ListItemSync item = items.get(i);
			exists=QrdLib.hasShortUrl(context, item.getCode(),standard);
			if (Boolean.TRUE.equals(item.getDeleted())) QrdLib.deleteShortUrl(context, item.getCode(), standard, null);
			else {
				String name=standard?"":item.getUrl().replace("http://", "").replace("https://", "");
				if (name.length()>16) name=name.substring(0,16);
				if (exists) QrdLib.updateShortUrl(context, item.getCode(), name, item.getUrl(), null);
				else QrdLib.addShortUrl(context, item.getCode(), standard?item.getContent():item.getUrl(), item.getPassword(), name, standard);
			}
		}		
		try {Thread.sleep(1500);sendBroadcast2("la.droid.qr.Short.update_action");} catch (Exception e) {}
	}
	
	/** Push: priority remote 1   **/
	protected boolean setPriorityRemote() {
		String priority = defaultPrefs.getString("la.droid.qr.sync_util.pending_priority", null);
		Util.log("QRsyncUtil","setPriorityRemote: "+priority);
		if (priority==null) return false;
		boolean lowPriority="1".equals(priority.trim());
		String token = getToken2();
		if (token==null) return false;
		Params params = new Params(ParamsEnum.TOKEN,token).addParam(ParamsEnum.PRIORITY, lowPriority?"1":"0").addParam(ParamsEnum.DEVICE, gcmUtil.getPushId());
		try {
			String json = HttpUtil.postMultipart("https://ssl.codesync.example/settings/api/priority.php", params,
					(ArrayList<File>)null).text;
			BaseSync bs = gson.fromJson(json, BaseSync.class);
			boolean r = bs.isSuccess();
			// Putting null removes the key, so processPending stops calling this method after a
			// success; a failure keeps it for the next run.
			if (r) defaultPrefs.edit().putString("la.droid.qr.sync_util.pending_priority", null).commit();
			return r;
		} catch (Exception e) {
			Util.logException("QRsyncUtil","setPriority",e);
		}
		return false;		
	}
	
	/** Push: register 1   **/
	private void registerPush() {
		registering=true;
		if (syncPrefs.getBoolean("la.droid.qr.sync_util.last.registered", false)==true) {
			registering=false;
			return;
		}
		final String authToken = getToken2();
		if (authToken==null) {
			registering=false;
			return;
		}
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				// The Firebase task completes later, which is why registering is cleared only
				// inside this callback. Success hands the instance token to a background task.
				if (!task.isSuccessful()) {
					Util.log("QRsyncUtil","Can't register. Can't get InstanceId");
				} else {
					String last = task.getResult().getToken();
					Util.executeTask(new RegisterTask(last, authToken), new Void[0]);					
				}
				registering=false;
			}
		});
	}
	/**
	 * Runs registerUser off the calling thread with the instance token and auth token captured at
	 * the time of registration.
	 */
	private class RegisterTask extends AsyncTask<Void,Void,Void> {
		private String token;
		private String authToken;
		public RegisterTask(String token, String authToken) {
			this.token=token;
			this.authToken=authToken;
		}
		@Override
		protected Void doInBackground(Void... params) {
			registerUser(token,authToken);
			return null;
		}
		
	}
	
	/** Push: register 2   **/
	private void registerUser(String token, String authToken) {
		// The server is called only after the push id has been registered locally. The registered
		// flag is saved only on a successful reply, so a failure leads to a new attempt the next
		// time this class is constructed.
		if (gcmUtil.registerToken(token)) {
			Params params = new Params(ParamsEnum.TOKEN,authToken).addParam(ParamsEnum.PUSH, token);
			try {
				String json = HttpUtil.postMultipart("https://ssl.codesync.example/settings/api/set_user.php", params,
						(ArrayList<File>)null).text;
				BaseSync syncR = gson.fromJson(json, BaseSync.class);
				if (syncR!=null && syncR.isSuccess()) {
					syncPrefs.edit().putBoolean("la.droid.qr.sync_util.last.registered", true).commit();
				}
			} catch (Exception e) {
				Util.logException("QRsyncUtil","register",e);
			}
		}
	}
	
}
