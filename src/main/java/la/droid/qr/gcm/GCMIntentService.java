/*
 * Handles GCM library callbacks for the app. On registration it passes the new id to GcmUtil, and
 * on unregistration it clears the stored id. onMessage acts only when the "QrDroid" extra is
 * "message". Action "new_message" starts an asynchronous inbox sync. Action "delete" reads a
 * message id from the action data: -1 refreshes the history widget, and any other id deletes that
 * message from the inbox database and broadcasts an inbox update.
 */
package la.droid.qr.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;

import la.droid.qr.Inbox;
import la.droid.qr.InboxDatabase;
import la.droid.qr.InboxSyncTask;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.constant.ParametersEnum;

public class GCMIntentService extends GCMBaseIntentService {
 
    protected String[] getSenderIds(Context context) {
        // Sender ids that this service registers for with GCM.
        return new String[]{"YOUR_GCM_SENDER_ID"};
    }
 
    /**
     * Android creates services by reflection, so a public no-argument constructor is required.
     */
    public GCMIntentService() {
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	 
	@Override
	public void onRegistered(Context context, String registrationId) {
		Util.log("GCMIntentService", "onRegistered: "+ registrationId);
		GcmUtil gcmUtil = new GcmUtil(context);
		gcmUtil.registerToken(registrationId);
	}
	 
	@Override
	public void onUnregistered(Context context, String registrationId) {
		Util.log("GCMIntentService", "onUnregistered: " + registrationId);
		GcmUtil gcmUtil = new GcmUtil(context);
		gcmUtil.clearRegistrationId();
	}
	 
	@Override
	public void onError(Context context, String errorId) {
		// Errors are only logged; nothing here retries registration.
		Util.log("GCMIntentService", "onError: " + errorId);
	}

    /**
     * Method called on receiving a new message
     */
    @Override
    public void onMessage(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();
		if (extras != null) {
			Set<String> bundleKeys = extras.keySet();
			// Every extra is logged; getString returns null for values that are not strings.
			for (String key : bundleKeys) {
				Util.log("Push", "Received parameter [" + key + "] with value" + "\n" + extras.getString(key));
			}
			String qrdroid = extras.getString(ParametersEnum.QRDROID.getValue());
			if (qrdroid != null) {
				Util.log("Push", "Retrieving a QR Droid parameter ["+qrdroid+"]");
				if ("message".equals(qrdroid)) {
					Util.log("Push", "This is a message notification");
					if ("new_message".equals(extras.getString(ParametersEnum.ACTION_TYPE.getValue()))) {
						Util.log("Push", "This is a new message notification");
						// The sync task runs asynchronously; the 100 ms sleep that follows ignores
						// interruption.
						Util.executeTask(new InboxSyncTask(context, true), new Void[0]);
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					} else if ("delete".equals(extras.getString(ParametersEnum.ACTION_TYPE.getValue()))) {
						// A missing or non-numeric action data value throws NumberFormatException,
						// which nothing in this method catches.
						final int messageId = Integer.valueOf(extras.getString(ParametersEnum.ACTION_DATA.getValue()));
						// -1 only refreshes the history widget and deletes no database row.
						if (-1 == messageId) {
							Util.log("Push", "This is a clear notification request");
							Inbox.updateHistoryWidget(context);
						} else {
							Util.log("Push", "This is a delete message "+messageId+" notification");
							InboxDatabase.deleteMessage(context, messageId);
							Inbox.sendUpdateBroadcast(context);
						}
					}
				}
			}
		}
    }
    
	/**
	 * Static pass-through, so callers can show a notification without referencing
	 * MessagingService.
	 */
	public static void showNotification(String msg, int notificationCounter, Intent analyzeIntent, Context context, int id) {
		MessagingService.showNotification(msg, notificationCounter, analyzeIntent, context, id);
	}
}
