/*
 * Handles Firebase Cloud Messaging events: new tokens are registered through GcmUtil in a
 * background task. Data messages are routed by whichever key they carry. A QR Droid "message"
 * payload dispatches on its action type to inbox sync, message deletion or widget refresh, or a
 * QRsyncService file sync. A Zapper payload becomes a notification opening OpenZapper, subject to
 * a preference. Anything else is only logged. Static showNotification helpers build
 * auto-cancelling notifications with default sound, vibration and lights.
 */
package la.droid.qr.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import la.droid.qr.Inbox;
import la.droid.qr.InboxDatabase;
import la.droid.qr.InboxSyncTask;
import la.droid.qr.R;
import la.droid.qr.beacon.OpenZapper;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.constant.ParametersEnum;
import la.droid.qr.qrsync.QRsyncService;

public class MessagingService extends FirebaseMessagingService {
	
	private SharedPreferences prefs;
	
	/**
	 * Called when the message service is created
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
		// Default preferences, read only for the beacon notification switch; onCreate runs before
		// any message callback, so they are set in time.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Called when a new Firebase token is issued; registers it in the background.
	 */
	@Override
	public void onNewToken(String token) {
		Util.log("MessagingService", "Refreshed token received");
		// registerToken performs a blocking HTTP post, so it runs in TokenRefreshTask instead of
		// the calling thread.
		Util.executeTask(new TokenRefreshTask(token), new Void[0]);
	}
	
	private class TokenRefreshTask extends AsyncTask<Void, Void, Void> {
		private String token;
		public TokenRefreshTask(String token) {
			super();
			this.token = token;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// A fresh GcmUtil per refresh, so its in-progress flag never carries over between
			// tasks.
			GcmUtil gcmUtil = new GcmUtil(MessagingService.this);
			gcmUtil.registerToken(token);
			return null;
		}
	}
	
	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();
		Util.log("Push", "onMessageReceived, from: " + from);

		if (data != null) {
			for (String key : data.keySet()) {
				Util.log("Push", "Received parameter [" + key + "] with value\n" + data.get(key));
			}
			
			String type = data.get(ParametersEnum.QRDROID.getValue());
			String type2 = data.get(ParametersEnum.ZAPPER.getValue());
			
			// The QR Droid key is checked first, so a payload carrying both keys is handled only
			// as QR Droid.
			if (type != null) {
				Util.log("Push", "Retrieving a QR Droid parameter [" + type + "]");
				if ("message".equals(type)) {
					Util.log("Push", "This is a message notification");
					if ("new_message".equals(data.get(ParametersEnum.ACTION_TYPE.getValue()))) {
						Util.log("Push", "This is a new message notification");
						InboxSyncTask inboxSyncTask = new InboxSyncTask(this, true);
						Util.executeTask(inboxSyncTask, new Void[0]);
						try {
							Thread.sleep(100);
						} catch (Exception e) {}
					} else if ("delete".equals(data.get(ParametersEnum.ACTION_TYPE.getValue()))) {
						// ACTION_DATA must parse as an integer, or NumberFormatException leaves
						// the method. A value of -1 only refreshes the history widget; any other
						// value deletes that message id and broadcasts an inbox update.
						int mid = Integer.valueOf(data.get(ParametersEnum.ACTION_DATA.getValue()));
						if (-1 == mid) {
							Util.log("Push", "This is a clear notification request");
							Inbox.updateHistoryWidget(this);
						} else {
							Util.log("Push", "This is a delete message " + mid + " notification");
							InboxDatabase.deleteMessage(this, mid);
							Inbox.sendUpdateBroadcast(this);
						}
					} else if ("update_short".equals(data.get(ParametersEnum.ACTION_TYPE.getValue()))) {
						// Each of the four update actions syncs one file kind, passing true.
						QRsyncService.syncFiles(getApplicationContext(), SyncUtil.Files.SHORT_URL, true);
					} else if ("update_xqr".equals(data.get(ParametersEnum.ACTION_TYPE.getValue()))) {
						QRsyncService.syncFiles(getApplicationContext(), SyncUtil.Files.XQR, true);
					} else if ("update_history".equals(data.get(ParametersEnum.ACTION_TYPE.getValue()))) {
						QRsyncService.syncFiles(getApplicationContext(), SyncUtil.Files.HISTORY, true);
					} else if ("update_settings".equals(data.get(ParametersEnum.ACTION_TYPE.getValue()))) {
						QRsyncService.syncFiles(getApplicationContext(), SyncUtil.Files.SETTINGS, true);
					}
				}
			} else if (type2 != null) {
				Util.log("Push", "Retrieving a Zapper parameter [" + type2 + "]");
				String notification = data.get(ParametersEnum.ALERT.getValue());
				String title = data.get(ParametersEnum.TITLE.getValue());
				String image = data.get(ParametersEnum.IMAGE.getValue());
				String badge = data.get(ParametersEnum.BADGE.getValue());
				
				// Beacon notifications are on by default; a payload needs both alert text and
				// title, while image and badge are optional.
				if (prefs.getBoolean("pref_beacon_notify", true)) {
					if (notification != null && title != null) {
						Util.executeTask(new BeaconNotificationTask(this, notification, title, image, badge), new Void[0]);
					}
				}
			} else {
				Util.log("Push", "Got a NON-QRD, EXTERNAL push notification");
				// Print here for debug purposes
				for (String key : data.keySet()) {
					Util.log("Push", "\t" + key);
				}
			}
		}
	}

	/**
	 * Show a simple notification
	 * @param message Text to show in the notification as content text
	 * @param mID Number shown on the notification
	 * @param  openOnActivity If provided, activity to open if the user presses on the notification
	 * @param number Request code for the pending intent; 0 picks one from the clock
	 */
	public static void showNotification(String message, int mID, Intent openOnActivity, Context context, int number) {
		showNotification(null, message, mID, openOnActivity, context, number);
	}

	/**
	 * Show a simple notification
	 * @param title Notification title
	 * @param message Text to show in the notification as content text
	 * @param number Number shown on the notification
	 * @param  openOnActivity If provided, activity to open if the user presses on the notification
	 * @param requestCode Request code for the pending intent; 0 picks one from the clock
	 */
	public static void showNotification(String title, String message, int number, Intent openOnActivity, Context context, int requestCode) {
		// A null intent becomes an empty Intent so PendingIntent.getActivity always receives one.
		if (openOnActivity == null) {
			openOnActivity = new Intent();
		}
		if (title == null || title.trim().length() == 0) {
			title = context.getString(R.string.app_name);
		}
		// A clock-based code in the range 0 to 999; at 1234567 ms the code is 567.
		if (requestCode == 0) {
			// Autonumeric
			requestCode = (int) (System.currentTimeMillis() % 1000);
		}
		PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), requestCode, openOnActivity, 0);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, null)
			    .setDefaults(Notification.DEFAULT_ALL)
		        .setAutoCancel(true)
			    .setSmallIcon(R.drawable.melrerel_custom_icon)
			    .setContentTitle(title)
			    .setContentText(message)
			    .setContentIntent(pIntent)
			    .setNumber(number);
		Util.showNotification(nBuilder, context);
	}
	
	/**
	 * Loads the optional image in doInBackground, then builds and shows the notification in
	 * onPostExecute on the main thread.
	 */
	private class BeaconNotificationTask extends AsyncTask<Void, Void, Void> {

		private Context context;
		private String text;
		private String title;
		int notificationId;
		Bitmap icon;
		private String imageUrl;
		int badgeCount;
		
		public BeaconNotificationTask(Context context, String text, String title, String imageUrl, String badge) {
			super();
			this.context = context;
			this.text = text;
			this.title = title;
			this.imageUrl = imageUrl;
			// A missing or non-numeric badge stays 0, and 0 means no number is set on the
			// notification.
			this.badgeCount = 0;
			if (badge != null) {
				try {
					this.badgeCount = Integer.valueOf(badge);
				} catch(Exception e) {}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (imageUrl != null) {
		    	icon = Util.loadQrCode(imageUrl, context);
			}
	    	// Milliseconds minus a fixed offset, cast to int; the value serves as the
	    	// PendingIntent request code, so later notifications get distinct codes.
	    	notificationId = (int) (System.currentTimeMillis() - 1490000000000L);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showBeaconNotification(result);
		}
			
		/**
		 * Called only from onPostExecute, so the fields written in doInBackground are already set.
		 */
		protected void showBeaconNotification(Void result) {
			super.onPostExecute(result);
			Intent openOnActivity = new Intent(context, OpenZapper.class);
			PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, openOnActivity, 0);
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, null)
				    .setDefaults(Notification.DEFAULT_ALL)
			        .setAutoCancel(true)
				    .setSmallIcon(R.drawable.melrerel_custom_icon)
				    .setContentTitle(title)
				    .setContentText(text)
				    .setContentIntent(pIntent);
			if (badgeCount > 0) {
				nBuilder.setNumber(badgeCount);
			}
			// The large icon is set only when the image loaded; otherwise only the small app icon
			// shows.
			if (icon != null) {
				nBuilder.setLargeIcon(icon);
			}
			Util.showNotification(nBuilder, context);
		}
	}
}
