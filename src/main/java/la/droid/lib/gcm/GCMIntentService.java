package la.droid.lib.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;

import la.droid.lib.EntryStore;
import la.droid.lib.Inbox;
import la.droid.lib.NewMessageTask;
import la.droid.lib.DrawableIds;
import la.droid.lib.StringIds;
import la.droid.lib.comun.AppUtil;
import la.droid.lib.gcm.constant.ParametersEnum;

/**
 * Handles GCM registration callbacks and incoming pushes; only "QrDroid" pushes with type
 * "message" are acted on.
 */
public class GCMIntentService extends GCMBaseIntentService {
 
    protected String[] getSenderIds(Context context) {
        return new String[]{"YOUR_GCM_SENDER_ID"};
    }
 
    public GCMIntentService() {
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	 
	@Override
	public void onRegistered(Context context, String registrationId) {
		AppUtil.log("GCMIntentService", "onRegistered: "+ registrationId);
		GcmUtil gcmUtil = new GcmUtil(context);
		gcmUtil.saveRegistrationId(registrationId);
	}
	 
	@Override
	public void onUnregistered(Context context, String registrationId) {
		AppUtil.log("GCMIntentService", "onUnregistered: " + registrationId);
		GcmUtil gcmUtil = new GcmUtil(context);
		gcmUtil.clearRegistrationId();
	}
	 
	@Override
	public void onError(Context context, String errorId) {
		AppUtil.log("GCMIntentService", "onError: " + errorId);
	}

    /**
     * Method called on receiving a new message
     */
    @Override
    public void onMessage(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();
		if (extras != null) {
			Set<String> bundleKeys = extras.keySet();
			for (String key : bundleKeys) {
				// Logs every extra as a string; values that are not strings are logged as null.
				AppUtil.log("Push", "Received parameter [" + key + "] with value" + "\n" + extras.getString(key));
			}
			String qrdroid = extras.getString(ParametersEnum.QRDROID.getValue());
			if (qrdroid != null) {
				AppUtil.log("Push", "Retrieving a QR Droid parameter ["+qrdroid+"]");
				if ("message".equals(qrdroid)) {
					AppUtil.log("Push", "This is a message notification");
					if ("new_message".equals(extras.getString(ParametersEnum.ACTION_TYPE.getValue()))) {
						AppUtil.log("Push", "This is a new message notification");
						// The task runs asynchronously; the short sleep keeps this service alive
						// briefly so the task can start before the service finishes.
						AppUtil.execute(new NewMessageTask(context, true), new Void[0]);
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					} else if ("delete".equals(extras.getString(ParametersEnum.ACTION_TYPE.getValue()))) {
						// Throws NumberFormatException when ActionData is missing or not a number;
						// -1 means clear the notification rather than delete a message.
						final int messageId = Integer.valueOf(extras.getString(ParametersEnum.ACTION_DATA.getValue()));
						if (-1 == messageId) {
							AppUtil.log("Push", "This is a clear notification request");
							Inbox.cancelNotification(context);
						} else {
							AppUtil.log("Push", "This is a delete message "+messageId+" notification");
							EntryStore.deleteMessage(context, messageId);
							Inbox.sendUpdateBroadcast(context);
						}
					}
				}
			}
		}
    }
    
	/**
	 * An analyzeIntent of null is replaced by an empty intent so a pending intent can always be
	 * built.
	 */
	public static void showNotification(String msg, int notificationCounter, Intent analyzeIntent, Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (analyzeIntent == null) {
			analyzeIntent = new Intent();
		}

		if (id == 0) {
			// A zero id gets a time-based id in 0..999, so two notifications can still collide and
			// replace each other.
			id = (int)(System.currentTimeMillis() % 1000);
		}

		// The id also serves as the request code, so different ids keep their pending intents
		// apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), id, analyzeIntent, 0);
		CharSequence tickerText = context.getString(StringIds.notification_title);
		CharSequence contentTitle = tickerText;
		CharSequence contentText = msg;
		Notification notification = new Notification(DrawableIds.notification_icon,tickerText,System.currentTimeMillis());
		notification.setLatestEventInfo(context.getApplicationContext(),contentTitle,contentText, contentIntent);
		// -1 turns on every default: sound, vibration and lights.
		notification.defaults = -1;
		notification.number = notificationCounter;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(id, notification);
	}
}
