package com.melrerel.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

/**
 * Service handles the entire Melrerel IN GCM process by automatically listening to push notifications. 
 */

public class GCMIntentService extends GCMBaseIntentService{
	
	/**
	 * Calls super class with default constructor passing senderId
	 */
	public GCMIntentService() {
		// The sender id is read once, when the system creates the service, so MelrerelManager must
		// already hold it by then.
		super(MelrerelManager.getSenderId());
	}
	
	@Override
	public void onCreate(){	
		super.onCreate();
	}

	/**
	 * Implement 'onRegister' current device with google and melrerel server 
	 * @param context of application 
	 * @param registrationId assigned by Google
	 */
	@Override
	public void onRegistered(Context context, String registrationId) {
		Utils.Debug("Setup DEBUG: 3/5 - registered in GCM, got id " + registrationId);
		try {
			// A failed server registration is only logged, so REGISTERED_ON_MELREREL stays unset
			// and nothing retries here.
			registerOnSite(registrationId);
		} catch (MelrerelClientException e) {
			Utils.DebugException(e);
		}
	}
	
	/**
	 * Register current device on melrerel server 
	 * @param registrationId assigned by Google
	 * @throws MelrerelClientException 
	 */
	private void registerOnSite(String registrationId) throws MelrerelClientException {
		Utils.Debug("Setup DEBUG: 4/5 - register on melrerel server");
		boolean result = MelrerelManager.getClient().registerDevice(registrationId);
		Utils.Debug("Setup DEBUG: 5/5 - registered on melrerel server, result=" + result);
		// The flag is set only on a true result, so a false reply leaves the device treated as
		// unregistered.
		if (result){
			MelrerelManager.setConfiguration("REGISTERED_ON_MELREREL", true);
		}
	}
	
	/**
	 * Unregister 
	 */
	@Override
	public void onUnregistered(Context context, String registrationId) {
	}

	/**
	 * On error, asks the UI to update
	 */
	@Override
	public void onError(Context context, String errorId) {
		 // Any GCM error ends in this broadcast and the error id is dropped, so receivers learn
		 // only that the UI should refresh.
		 Intent intent = new Intent("com.mobile4social.commons.UPDATE_UI");
		 context.sendBroadcast(intent);
	}
	
	/**
	 * implement receiving a new push message 
	 */
	@Override 
	public void onMessage(Context context, Intent gcm_intent) {
		// get data
		Bundle extras = gcm_intent.getExtras();
		// A push with no extras shows no notification at all.
		if(extras == null) {
		    return;
		}
		
		boolean hasMessage = false;
		long messageId = 0;
		String message_body = extras.getString("alert");
		String message_sound = extras.getString("sound");
		
		// Check if we have intent data
		String text = null;
		// The apbcd key wins over p. Only apbcd marks the push as holding an inbox message, which
		// later triggers the inbox update.
		if(extras.containsKey("apbcd")) {
			hasMessage = true;
			try {
				text = extras.getString("apbcd");
				// If parsing fails, messageId stays 0 and the random fallback below applies, but
				// hasMessage is still true.
				messageId = Long.parseLong(text);
			} catch (NumberFormatException e) {
				Utils.Debug("onMessage error: cannot parse message apbcd=" + text);
				Utils.DebugException(e);
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		} else if(extras.containsKey("p")) {
			try {
				text = extras.getString("p");
				messageId = Long.parseLong(text);
			} catch (NumberFormatException e) {
				Utils.Debug("onMessage error: cannot parse message p= " + text);
				Utils.DebugException(e);
			} catch (Exception e) {
				Utils.DebugException(e);
			}
		}
		
		// No id in the push, use a random one
		if(messageId == 0){
			// nextInt may be negative or even 0, so messageId is not guaranteed positive or
			// unique.
			messageId = new Random().nextInt();
		}
		
		String push_description = null;
		// Get push description
		if(extras.containsKey("push_description")) {
			push_description = extras.getString("push_description");
		}
		
		// Get notification title
		String title = MelrerelManager.getAppName();
		// A push_title key that is present but null replaces the app name with null.
		if(extras.containsKey("push_title")) {
			title = extras.getString("push_title");
		}
		
		String notificationIntentClassName = "com.melrerel.InboxMessage";
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context, notificationIntentClassName);
		notificationIntent.putExtra("messageId", messageId); 
		notificationIntent.putExtra("hasMessage", hasMessage);
		
		// Logs
		Utils.Debug("GCM: got new message:" + messageId + ", message=" + message_body);
		Utils.Debug("GCM: notification class name:" + notificationIntentClassName);
		Utils.Debug("GCM: has message ? " + hasMessage);
    	
        // Send the notifications with messageId, message, intent , sound
        MelrerelManager.SendNotification(messageId, title, push_description, message_body, message_sound, notificationIntent);
        // The inbox sync runs only for apbcd pushes, after the notification is posted.
        if(hasMessage) {
        	// Update the inbox
        	new Update().execute(new String[]{"Regular"});
        }
	}
}
