/*
 * Keeps the device's push registration and inbox messaging in step with a remote message server,
 * using blocking multipart HTTP posts. Registration obtains a Firebase token and posts device
 * details with it. It stores the server's "id|salt" reply in the package-named preferences. That
 * stored id and salt then identify the device and sign later requests through computeHash.
 * Messages are sent one at a time and fetched in batches after the highest id seen. Per-author
 * lock flags and destination keys live in the same preferences.
 */
package la.droid.qr.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import la.droid.qr.InboxDatabase;
import la.droid.qr.QrDroidApplication;
import la.droid.qr.R;
import la.droid.qr.comun.HttpUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.installation.DeviceSuffix;
import la.droid.qr.zapper.model.InboxMessage;

public class GcmUtil {
	
	private static final String baseUrl = "https://ssl.vendor.example/";
	private static final String apiUrl = baseUrl + "xqr/api/";
	private static final String messageUrl = baseUrl + "message/";
	/**
	 * Per instance only: each new GcmUtil starts at false, so this guards repeated calls on the
	 * same object, not across objects.
	 */
	private boolean registerInProgress = false;
	
	private static final String registerScript = "register-fb.php";
	private static final String newMessageScript = "new_message2.php";
	private static final String getMessagesScript = "get_messages.php";
	private static final String setSyncAliasScript = "set_sync_alias.php";

	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences defaultPrefs;
	
	/**
	 * Form field names for the register and alias posts; sendMessage also reuses LANGUAGE,
	 * APP_VERSION and OS_VERSION. For example, OS_VERSION is sent as "android" and carries the SDK
	 * number.
	 */
	public enum API_REGISTER_FIELD {
		PUSH("push"),
		MANUFACTURER("manufacturer"),
		MODEL("model"),
		DEVICE("device"),
		OS_VERSION("android"),
		APP_VERSION("app"),
		LANGUAGE("lang"),
		G_TOKEN("gtoken"),
		INSTALL("install"),
		QRD_ID("qrdid"),
		HASH("hash"),
		SYNC_ALIAS("alias"),
		SYNC_COLOR("color");
		
		public String key;
		
		API_REGISTER_FIELD(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Form field names for a new-message post; DESTINATION_KEY carries the key stored for the
	 * recipient author.
	 */
	private enum API_NEW_MESSAGE_FIELD {
		DEVICE("device"),
		MESSAGE_64("message"),
		RATING("rating"),
		HASH("hash"),
		DESTINATION("destination"),
		DESTINATION_KEY("destination_key");
		
		public String key;
		
		API_NEW_MESSAGE_FIELD(String key) {
			this.key = key;
		}
	}

	/**
	 * Form field names for a fetch; TIME and HASH go together because the hash is computed over
	 * the time value.
	 */
	private enum API_GET_MESSAGES_FIELD {
		DEVICE("device"),
		LAST_ID("last_id"),
		TIME("time"),
		HASH("hash");
		
		public String key;
		
		API_GET_MESSAGES_FIELD(String key) {
			this.key = key;
		}
	}
	
	/**
	 * prefs, named after the package, holds the push id, salt, cached token, locks, keys and last
	 * inbox id; defaultPrefs holds only the sync alias, color and pending flag.
	 */
	public GcmUtil(Context context) {
		super();
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}
	
	/**
	 * Becomes true only once registerOnQrd has parsed a server reply; the false default means not
	 * yet registered.
	 */
	public boolean isPushFirebase() {
		return prefs.getBoolean("la.droid.qr.push_firebase", false);
	}
	
	/**
	 * The server-assigned device id; 0 means none has been stored, and registerWithFirebase and
	 * registerOnQrd treat that as unregistered.
	 */
	public int getPushId() {
		return prefs.getInt("la.droid.qr.push_id", 0);
	}
	
	/**
	 * Returns the cached token, falling back to Firebase when the cache is null or blank and
	 * QrDroidApplication.isApiSupported is true; any exception yields null.
	 */
	@Deprecated
	public String getRegistrationToken() {
		try {
			String token = prefs.getString("registration_values_pt", null);
			if (token == null || token.trim().length() == 0) {
				if (QrDroidApplication.isApiSupported()) {
					token = FirebaseInstanceId.getInstance().getToken();
				}
			}
			return token;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Drops only the cached token; the push id, salt and Firebase flag remain.
	 */
	public void clearRegistrationId() {
		prefs.edit().remove("registration_values_pt").commit();
	}

	/**
	 * Runs only without a push id or without the Firebase flag. The token arrives asynchronously,
	 * and the post is handed to a RegisterTokenTask to keep it off the main thread, where Task
	 * listeners run by default.
	 */
	public void registerWithFirebase() {
		if (getPushId() == 0 || !prefs.getBoolean("la.droid.qr.push_firebase", false)) {
			try {
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						try {
							if (task.isSuccessful()) {
								Util.executeTask(new RegisterTokenTask(task.getResult().getToken()), new Void[0]);
							} else {
								Util.log("registerOnQRD", "Can't get InstanceId");
							}
						} catch(Throwable t) {}
					}
				});


			} catch(Throwable t) {}
		}
	}
	
	/**
	 * Registers a device for receiving push notifications.
	 * Returns true if no error occurred or a registration is already running.
	 */
	public boolean registerToken(String token) {
		// skip if a registration is already running
		if (registerInProgress) {
			return true;
		}
		registerInProgress = true;
		if (token == null) {
			return false;
		}
		// Caching the token before the post lets getRegistrationToken return it even if the post
		// fails.
		prefs.edit().putString("registration_values_pt", token).commit();
		try {
			registerOnQrd(token);
			registerInProgress = false;
			return true;
		} catch(Exception e) {
			// On failure the same post is retried once in the background, whose errors are
			// discarded; this call still returns false.
			Util.executeTask(new RegisterTokenTask(token), new Void[0]);
		}
		registerInProgress = false;
		return false;
	}
	
	private class RegisterTokenTask extends AsyncTask<Void, Void, Void> {
		private String token;
		public RegisterTokenTask(String token) {
			super();
			this.token = token;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				registerOnQrd(token);
			} catch (Exception e) {}
			return null;
		}
	}
	
	/**
	 * Builds the registration form from the device's build data, language resource and app
	 * version.
	 */
	private void registerOnQrd(String token) {
		Hashtable<String, String> params = new Hashtable<>();
		params.put(API_REGISTER_FIELD.APP_VERSION.key, QrDroidApplication
				.getVersionName(context));
		params.put(API_REGISTER_FIELD.DEVICE.key, Build.DEVICE);
		params.put(API_REGISTER_FIELD.LANGUAGE.key, context
				.getString(R.string.idioma));
		params.put(API_REGISTER_FIELD.MANUFACTURER.key,
				Build.MANUFACTURER);
		params.put(API_REGISTER_FIELD.MODEL.key, Build.MODEL);
		params.put(API_REGISTER_FIELD.OS_VERSION.key, "" + Build.VERSION.SDK_INT);
		params.put(API_REGISTER_FIELD.PUSH.key, token);
        // On Android O and later, with an existing push id, the install id and push id are added,
        // signed over "installId-qrdId"; for example install "abc" and id 42 hash "abc-42".
        if (getPushId() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String installId = DeviceSuffix.getInstallationId(context);
            String qrdId = String.valueOf(getPushId());
            params.put(API_REGISTER_FIELD.INSTALL.key, installId);
            params.put(API_REGISTER_FIELD.QRD_ID.key, qrdId);
            params.put(API_REGISTER_FIELD.HASH.key, computeHash(installId + "-" + qrdId));
        }
		ArrayList<File> files = new ArrayList<File>();
		String resultado = HttpUtil.postMultipart(baseUrl + "message/" + registerScript,
				params, files).text.trim();
		// A reply like "42|s1" stores push id 42 and salt "s1" and sets the Firebase flag. A reply
		// without "|" changes nothing, and a non-numeric first part throws to registerToken's
		// catch.
		if (resultado.length() > 0 && resultado.contains("|")) {
			String[] parts = resultado.split("\\|");
			prefs.edit().putInt("la.droid.qr.push_id", Integer.valueOf(parts[0]))
					.putString("la.droid.qr.push_salt", parts[1])
					.putBoolean("la.droid.qr.push_firebase", true)
					.commit();
		}
		Util.log("GcmUtil", "registerOnQRD: response length " + resultado.length());
	}

	/**
	 * Re-sends only while the pending flag is set and both alias and color are stored;
	 * uploadAliasAndColor clears the flag on success.
	 */
	public void uploadPendingAlias() {
		if (defaultPrefs.getBoolean("la.droid.qr.sync.alias.pending", false)) {
			Util.log("GcmUtil", "uploadAliasAndColorIfRequired");
			String alias = defaultPrefs.getString("la.droid.qr.sync.alias", null);
			String color = defaultPrefs.getString("la.droid.qr.sync.color", null);
			if (alias != null && color != null) {
				uploadAliasAndColor(alias, color);
			}
		} else {
			Util.log("GcmUtil", "uploadAliasAndColorIfRequired FALSE");
		}
	}
	
	public void uploadAliasAndColor(String alias, String color) {
		Hashtable<String, String> params = new Hashtable<>();
        String qrdId = String.valueOf(getPushId());
		params.put(API_REGISTER_FIELD.QRD_ID.key, qrdId);
		params.put(API_REGISTER_FIELD.SYNC_ALIAS.key, alias);
		params.put(API_REGISTER_FIELD.SYNC_COLOR.key, color);
		// Signed over "qrdId-alias-color"; id 42, alias "home" and color "red" hash "42-home-red".
		params.put(API_REGISTER_FIELD.HASH.key, computeHash(qrdId + "-" + alias + "-" + color));
		ArrayList<File> files = new ArrayList<File>();
		String r = HttpUtil.postMultipart(baseUrl + "message/" + setSyncAliasScript,
				params, files).text.trim();
		// Only an exact reply of "1" clears the pending flag; anything else leaves it for the next
		// uploadPendingAlias.
		if ("1".equals(r)) {
			Util.log("GcmUtil", "setAliasAndColor: r: " + r);
            this.defaultPrefs.edit()
					.putBoolean("la.droid.qr.sync.alias.pending", false)
					.commit();
        }
	}
	
	/**
	 * Locks are keyed by author id; getMessages drops messages from locked authors.
	 */
	public void setUserLock(int userId, boolean lock) {
		Util.log("setUserLock", userId + ": " + lock);
		prefs.edit().putBoolean("la.droid.qr.Inbox.lock_user_" + userId, lock).commit();
	}
	
	public boolean getUserLock(int userId) {
		boolean r = prefs.getBoolean("la.droid.qr.Inbox.lock_user_" + userId, false);
		Util.log("getUserLock", userId + ": " + r);
		return r;
	}
	
	/**
	 * The key is stored per author and sent back as DESTINATION_KEY when messaging that author.
	 */
	public void setUserKey(int userId, String key) {
		Util.log("GcmUtil", "setUserKey: " + userId);
		prefs.edit().putString("la.droid.qr.Inbox.key_user_" + userId, key).commit();
	}

	private String getUserKey(int userId) {
		return prefs.getString("la.droid.qr.Inbox.key_user_" + userId, "");
	}
	
	/**
	 * Send a new message. Returns 0 if any error occurred or the assigned message
	 * number if successful.
	 * @return Destination message number, or 0 if an error occurred
	 */
	public int sendMessage(InboxDatabase.Message2 msg) {
		try {
			Hashtable<String, String> params = new Hashtable<>();
			// The sender is the stored push id, or "0" when unregistered.
			params.put(API_NEW_MESSAGE_FIELD.DEVICE.key, "" + prefs.getInt("la.droid.qr.push_id", 0));
			params.put(API_NEW_MESSAGE_FIELD.MESSAGE_64.key, msg.content);
			params.put(API_NEW_MESSAGE_FIELD.RATING.key, "" + msg.rating);
			// The signature covers the content only, not the destination or rating.
			params.put(API_NEW_MESSAGE_FIELD.HASH.key, computeHash(msg.content));
			params.put(API_NEW_MESSAGE_FIELD.DESTINATION.key, "" + msg.author);
			params.put(API_NEW_MESSAGE_FIELD.DESTINATION_KEY.key, getUserKey(msg.author));
			params.put(API_REGISTER_FIELD.LANGUAGE.key, context.getString(R.string.idioma));
			params.put(API_REGISTER_FIELD.APP_VERSION.key, QrDroidApplication.getVersionName(context));
			params.put(API_REGISTER_FIELD.OS_VERSION.key, "" + Build.VERSION.SDK_INT);
			ArrayList<File> files = new ArrayList<File>();
			String resultado = HttpUtil.postMultipart(messageUrl + newMessageScript, params,
					files).text.trim();
			// The message number is the second part of the reply, so "1|57" returns 57. A reply
			// without "|", a short reply or any exception yields 0.
			if (resultado.length() > 0 && resultado.contains("|")) {
				String[] parts = resultado.split("\\|");
				int messageId = Integer.valueOf(parts[1]);
				return messageId;
			}
		} catch(Exception e) {
			Util.logException("GcmUtil", "sendMessage", e);
		}
		return 0;
	}
	
	/**
	 * Only moves forward: with 10 stored, 8 is ignored and 12 is saved; a lookup may fill the
	 * stored value from the database first.
	 */
	private void saveLastId(int lastId) {
		if (lastId > 0 && lastId > getLastId()) {
			prefs.edit().putInt("la.droid.qr.Inbox.last_id", lastId).commit();
		}
	}
	
	private int getLastId() {
		int lastId = prefs.getInt("la.droid.qr.Inbox.last_id", 0);
		// A stored 0 falls back to the database's last received id and caches it when positive; if
		// the lookup fails, 0 is sent.
		if (lastId == 0) {
			try {
				// Obtener desde la BD la última id
				lastId = InboxDatabase.getLastReceivedId(context);
			} catch(Exception e) {}
			if (lastId > 0) {
				try {
					// Salvar en preferencias
					prefs.edit().putInt("la.droid.qr.Inbox.last_id", lastId).commit();
				} catch(Exception e) {}
			}
		}
		return lastId;
	}

	/**
	 * Fetches new inbox messages, skipping those from locked users
	 * @return received messages
	 */
	public List<InboxMessage> getMessages() {
		Util.log("GcmUtil", "getMessages");
		// maxId covers every received message, including ones from locked authors, so those are
		// still marked as seen.
		int maxId = 0;
		List<InboxMessage> messages = new ArrayList<InboxMessage>();
		List<InboxMessage> pushTokens = new ArrayList<InboxMessage>();
		try {
			Hashtable<String, String> params = new Hashtable<>();
			params.put(API_GET_MESSAGES_FIELD.DEVICE.key, "" + prefs.getInt("la.droid.qr.push_id", 0));
			// Seconds since the epoch, signed as "T" plus the value; time 1700 hashes "T1700".
			int time = (int)(System.currentTimeMillis() / 1000);
			params.put(API_GET_MESSAGES_FIELD.LAST_ID.key, "" + getLastId());
			params.put(API_GET_MESSAGES_FIELD.TIME.key, "" + time);
			params.put(API_GET_MESSAGES_FIELD.HASH.key, computeHash("T" + time));
			ArrayList<File> files = new ArrayList<File>();
			Util.log("GcmUtil", "getMessages. Posting...");
			String resultado = HttpUtil.postMultipart(messageUrl + getMessagesScript,
					params, files).text.trim();
			// Replies of two characters or fewer, such as "[]", are only logged, and the last id
			// stays unchanged.
			if (resultado.length() > 2) {
				Gson gson = new Gson();
				java.lang.reflect.Type listType = new TypeToken<ArrayList<InboxMessage>>() {}.getType();
				List<InboxMessage> r = gson.fromJson(resultado, listType);
				Util.log("GcmUtil", "Received " + r.size() + " items");
				// Recorrer leidos
				for (InboxMessage message : r) {
					if (message != null) {
						if (message.getId() > maxId) {
							maxId = message.getId();
						}
						if (!getUserLock(message.getAuthor())) {
							messages.add(message);
							// Each accepted message carrying a key refreshes the key stored for
							// its author.
							if (message.getDestinationKey() != null) {
								setUserKey(message.getAuthor(), message.getDestinationKey());
                            }
                        }
				    }
				}
				// saveLastId ignores 0, so a batch with only null entries changes nothing.
				saveLastId(maxId);
			} else {
				Util.log("GcmUtil", "getMessages API error: " + resultado);
			}
		} catch (Exception e) {
			// On an exception the messages collected so far are still returned, and the last id is
			// not saved.
			Util.logException("GcmUtil", "sendMessage", e);
		}
		return messages;
	}
	
	private String computeHash(String chain) {
		// Double MD5: md5(md5(chain) + salt), so every signature changes once the server issues a
		// new salt.
		return Util.md5(Util.md5(chain) + prefs.getString("la.droid.qr.push_salt", ""));
	}
	
	public String getPushCredential() {
		// Built as the push id, "-", and an MD5 over a fixed prefix plus the stored salt.
		return getPushId() + "-" + Util.md5("PUSH_CREDENTIAL_SALT" + prefs.getString("la.droid.qr.push_salt", ""));
	}


}
