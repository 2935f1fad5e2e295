/*
 * Keeps push-messaging state in the app's SharedPreferences and exchanges form-encoded POSTs with
 * a message server. The registration id is cached in preferences and falls back to GCMRegistrar.
 * registerOnServer posts device details once and stores the numeric push id and salt the server
 * returns. sendMessage and getMessages send that push id and sign their data with computeHash,
 * which mixes in the salt; before registration they send id 0 and hash with an empty salt.
 * getMessages fetches messages newer than a stored last id, drops those from locked users, stores
 * sender keys and advances the last id.
 */
package la.droid.lib.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import la.droid.lib.EntryStore;
import la.droid.lib.OutgoingMessage;
import la.droid.lib.QrdLibApplication;
import la.droid.lib.StringIds;
import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.HttpPoster;
import la.droid.lib.zapper.model.InboxMessage;

public class GcmUtil {
	
	/**
	 * Each endpoint URL is this base plus one of the path constants below.
	 */
	private final String baseUrl = "https://ssl.scanner-app.example/message/";
	private final String registerPath = "register.php";
	private final String newMessagePath = "new_message2.php";
	private final String getMessagesPath = "get_messages.php";
	
	private Context context;
	
	private SharedPreferences prefs;
	
	public GcmUtil(Context ctx) {
		// Preferences file is named after the package; mode 0 is MODE_PRIVATE.
		this.prefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
		this.context = ctx;
	}
	
	public void saveRegistrationId(final String newId) {
		// commit() writes synchronously; getRegistrationId and clearRegistrationId use the same
		// key.
		prefs.edit().putString("registration_values_pt", newId).commit();
	}
	
	public boolean hasRegistrationId() {
		String registrationId = getRegistrationId();
		// A blank or whitespace-only id counts as absent.
		return registrationId != null && registrationId.trim().length() > 0;
	}
	
	public int getPushId() {
		return prefs.getInt("la.droid.qr.push_id", 0);
	}
	
	public String getRegistrationId() {
		String ret = prefs.getString("registration_values_pt", null);
		// A missing or blank cached id triggers a GCMRegistrar lookup; any non-null result is
		// cached, even a blank one, so a later call will ask again.
		if (ret == null || ret.trim().length() == 0) {
			ret = GCMRegistrar.getRegistrationId(context);
			if (ret != null) {
				prefs.edit().putString("registration_values_pt", ret).commit();
			}
		}
		return ret;
	}
	
	public void clearRegistrationId() {
		prefs.edit().remove("registration_values_pt").commit();
	}
	
	public boolean registerOnServer() {
		boolean ret = true;
		// Once a push id is stored, no request is made and the method reports success.
		if (getPushId() == 0) {
			try {
				Hashtable<String,String> p = new Hashtable<String, String>();
				String url = baseUrl + registerPath;
				p.put(API_REGISTER_FIELD.APP_VERSION.key, QrdLibApplication.getVersionName(context));
				p.put(API_REGISTER_FIELD.DEVICE.key, android.os.Build.DEVICE);
				p.put(API_REGISTER_FIELD.LANGUAGE.key, context.getString(StringIds.language));
				p.put(API_REGISTER_FIELD.MANUFACTURER.key, android.os.Build.MANUFACTURER);
				p.put(API_REGISTER_FIELD.MODEL.key, android.os.Build.MODEL);
				p.put(API_REGISTER_FIELD.OS_VERSION.key, ""+android.os.Build.VERSION.SDK_INT);
				p.put(API_REGISTER_FIELD.PUSH.key, getRegistrationId());
				String response = HttpPoster.post(url, p, new ArrayList<File>()).body.trim();
				// The expected reply is "id|salt", e.g. "42|abc" stores push id 42 and salt "abc".
				// A non-numeric id or a missing second field throws before commit(), so nothing is
				// saved and false is returned.
				if (response.length() > 0 && response.contains("|")) {
					String []s = response.split("\\|");
					prefs.edit().putInt("la.droid.qr.push_id", Integer.valueOf(s[0]))
						.putString("la.droid.qr.push_salt", s[1]).commit();
				} else {
					ret = false;
				}
			} catch (Exception e) {
				ret = false;
				AppUtil.logError("GcmUtil", "registerOnQRD", e);
			} 
		}
		
		return ret;
	}
	
	public void setUserLock(int userId, boolean lock) {
		AppUtil.log("setUserLock", ""+userId+": "+lock);
		// Lock flags and keys are stored per user id by suffixing the key, e.g. "...lock_user_7".
		prefs.edit().putBoolean("la.droid.qr.Inbox.lock_user_" + userId, lock).commit();
	}
	
	public boolean getUserLock(int userId) {
		boolean ret = prefs.getBoolean("la.droid.qr.Inbox.lock_user_" + userId, false);
		AppUtil.log("getUserLock", ""+userId+": "+ret);
		return ret;
	}
	
	public void setUserKey(int userId, String key) {
		AppUtil.log("GcmUtil", "setUserKey: " + userId);
		prefs.edit().putString("la.droid.qr.Inbox.key_user_" + userId, key).commit();
	}
	private String getUserKey(int userId) {
		// Returns the empty string when no key was ever stored for this user.
		return prefs.getString("la.droid.qr.Inbox.key_user_" + userId, "");
	}
	
	public int sendMessage(OutgoingMessage message) {
		// Stays 0 on any exception or on a reply without "|".
		int lastId = 0;
		try {
			Hashtable<String,String> p = new Hashtable<String, String>();
			String url = baseUrl + newMessagePath;
			p.put(API_NEW_MESSAGE_FIELD.DEVICE.key, "" + prefs.getInt("la.droid.qr.push_id", 0));
			p.put(API_NEW_MESSAGE_FIELD.MESSAGE_64.key, message.text);
			p.put(API_NEW_MESSAGE_FIELD.RATING.key, ""+message.rating);
			// The message text is signed with the salted double hash from computeHash.
			p.put(API_NEW_MESSAGE_FIELD.HASH.key, computeHash(message.text));
			p.put(API_NEW_MESSAGE_FIELD.DESTINATION.key, "" +message.destination);
			p.put(API_NEW_MESSAGE_FIELD.DESTINATION_KEY.key, getUserKey(message.destination));
			p.put(API_REGISTER_FIELD.LANGUAGE.key, context.getString(StringIds.language));
			p.put(API_REGISTER_FIELD.APP_VERSION.key , QrdLibApplication.getVersionName(context));
			p.put(API_REGISTER_FIELD.OS_VERSION.key , ""+android.os.Build.VERSION.SDK_INT);
			String response = HttpPoster.post(url, p, new ArrayList<File>()).body.trim();
			if (response.length() > 0 && response.contains("|")) {
				// Only the second "|"-separated field is used, e.g. "x|17" returns 17; the first
				// field is ignored.
				String []s = response.split("\\|");
				lastId = Integer.valueOf(s[1]);
			}
		} catch (Exception e) {
			AppUtil.logError("GcmUtil", "sendMessage", e);
		} 
		
		return lastId;
	}
	
	private void saveLastId(int newId) {
		// The stored id only moves forward: with 10 stored, saveLastId(8) and saveLastId(0) change
		// nothing.
		if (newId > 0 && newId > getLastId()) {
			prefs.edit().putInt("la.droid.qr.Inbox.last_id", newId).commit();
		}
	}
	
	private int getLastId() {
		int ret = prefs.getInt("la.droid.qr.Inbox.last_id", 0);
		// A stored 0 is treated as unset.
		if (ret == 0) {
			// Nothing stored yet: fall back to the highest id in the local store.
			try {
				ret = EntryStore.getLastMessageId(context); 
				if (ret > 0) {
					prefs.edit().putInt("la.droid.qr.Inbox.last_id", ret).commit();
				}
			} catch (Exception e) {
				
			}
		}
		return ret;
	}
	
	public List<InboxMessage> getMessages() {
		// If no message arrives, lastId stays 0 and saveLastId ignores it.
		int lastId = 0;
		AppUtil.log("GcmUtil", "getMessages");
		List<File> bgs = new ArrayList<File>();
		List<InboxMessage> ret = new ArrayList<InboxMessage>();
		try {
			Hashtable<String,String> p = new Hashtable<String, String>();
			String url = baseUrl + getMessagesPath;
			p.put(API_GET_MESSAGES_FIELD.DEVICE.key, "" + prefs.getInt("la.droid.qr.push_id", 0));
			// Unix time in seconds; the hash covers "T" plus that value, e.g. time 1000 hashes
			// "T1000".
			final int time = (int)(System.currentTimeMillis() / 1000);
			p.put(API_GET_MESSAGES_FIELD.LAST_ID.key, "" + getLastId());
			p.put(API_GET_MESSAGES_FIELD.TIME.key, "" + time);
			p.put(API_GET_MESSAGES_FIELD.HASH.key, computeHash("T" + time));
			AppUtil.log("GcmUtil", "getMessages. Posting...");
			String response = HttpPoster.post(url, p, bgs).body.trim();
			// Replies of two characters or fewer, such as "[]", are logged and give an empty list.
			if (response.length() > 2) {
				Gson gson = new Gson();
				// Gson needs the generic List<InboxMessage> type, which a class literal cannot
				// express because of erasure.
				Type listType = new InboxMessageListType(this).getType();
				List<InboxMessage> inboxResponse = gson.fromJson(response, listType);
				AppUtil.log("GcmUtil", "Received " + inboxResponse.size() + " items");
				for (InboxMessage mRaw : inboxResponse) {
					if (mRaw != null) {
						// The highest id is tracked over all messages, including those from locked
						// users, so those are not fetched again.
						if (mRaw.getId() > lastId) {
							lastId = mRaw.getId();
						}
						// Messages from locked users are dropped and their keys are not updated.
						if (!getUserLock(mRaw.getUserId())) {
							ret.add(mRaw);
							if (mRaw.getUserKey() != null) setUserKey(mRaw.getUserId(), mRaw.getUserKey());
						}
					}
				}
				saveLastId(lastId);
					
			} else {
				AppUtil.log("GcmUtil", "getMessages API error: " + response);
			}
		} catch (Exception e) {
			AppUtil.logError("GcmUtil", "sendMessage", e);
		}
		
		return ret;
	}
	
	private String computeHash(String val) {
		String s = AppUtil.hash(val);
		String salt = prefs.getString("la.droid.qr.push_salt", "");
		// Result is hash(hash(val) + salt); the salt is empty until registerOnServer succeeds.
		return AppUtil.hash(s + salt);
	}

	public String getPushKey() {
		// Yields "<pushId>-<hash>", e.g. "42-..." after registration, or "0-..." before.
		return "" + getPushId() + "-" + AppUtil.hash("_UeXAOxeyx4Ggyl5D0elo_" + prefs.getString("la.droid.qr.push_salt", ""));
	}

}
