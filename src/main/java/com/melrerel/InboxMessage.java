package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

import org.json.JSONException;

@SuppressLint("SetJavaScriptEnabled")
public class InboxMessage extends Activity {

	private boolean mOpenedFromNotification = false;
	private long messageId;
	private boolean hasMessage = false;
	private Message message;
	RelativeLayout errorMessage; 
	WebView webView;
	ProgressBar progressBar;
	

	protected boolean broadcastReceived = false;
	
	
	/**
	 * Fires either on a real inbox update or on the synthetic update that onResume posts after the
	 * timeout, so the activity never waits forever. A second failed open closes the screen rather
	 * than waiting again.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			broadcastReceived = true;
			// The "message == null" check means the retry happens only if the first lookup found
			// nothing. A deleted message is non-null, so it falls through to close.
			if (hasMessage && messageId != 0 && message == null) {
				// We've received an update but still haven't fetched the
				// message data
				if (!openInboxMessage(messageId)) {
					try {
						close(null);
					} catch (Exception e) {
						Utils.DebugException(e);
					}
				}
			} else {
				Utils.Debug("onReceive: message not opened because id="
						+ messageId + " hasMessage=" + hasMessage);
				
				try {
					close(null);
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			}
		}
	};

	/**
	 * Intent extras are optional. Without them messageId stays 0 and hasMessage stays false, so
	 * onResume reports a push open and closes.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle extra_data = getIntent().getExtras();
		
		if (extra_data != null) {			
			mOpenedFromNotification = extra_data.getBoolean("OPENED_FROM_NOTIFICATION");
			messageId = extra_data.getLong("messageId");
			hasMessage = extra_data.getBoolean("hasMessage");
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		LayoutInflater mInflater = getLayoutInflater();
		RelativeLayout inboxMessageLayout = (RelativeLayout) mInflater.inflate(MelrerelManager.getResourceId("inbox_message"), null);
		
		webView = (WebView) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_webview"));
		progressBar = (ProgressBar) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_progress_bar"));
		errorMessage = (RelativeLayout) inboxMessageLayout.findViewById(MelrerelManager.getResourceId("inbox_message_error_message"));	
		
		// If the layout has no WebView, setContentView is never called and the activity shows no
		// layout of its own.
		if (webView != null) {
			
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// This reloads the link inside this WebView instead of handing it to an
					// external browser.
					view.loadUrl(url);
					return false;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					// Read marking and notification cancel only run when the layout has a progress
					// bar. They run on every page finish, including redirects, but
					// markMessageAsRead updates and reports only once, while the message is
					// unread.
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);	
						
						new AsyncTask<Void, Void, Void>() {
							protected Void doInBackground(Void... params) {
								markMessageAsRead(messageId);
								
								String ns = Context.NOTIFICATION_SERVICE;
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
								// The notification is cancelled by the message id cast to int.
								// This assumes the notification was posted with the same truncated
								// id.
								mNotificationManager.cancel((int)messageId);
								return null;
							};
						}.execute();
						
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Utils.Debug("InboxMessage error, error code:" + errorCode );
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Show the error layout for any kind of error
					showErrorMessage();
				}
			});
			setContentView(inboxMessageLayout);
		}
	}

	/**
	 * unregisterReceiver throws if the receiver was never registered, which is the normal case
	 * when the first open succeeds. Catching the exception keeps that harmless.
	 */
	public void onPause() {
		super.onPause();
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
	}

	public void onResume() {
		super.onResume();				
				
		// This runs on every resume, so returning to the activity reloads the message URL.
		if (hasMessage) {			
			boolean opened = openInboxMessage(messageId);
			
			if (!opened) {					
				try {
					// There was some problem opening the registered one,
					// so perhaps it's a new message. The update can take
					// sometime so we need to wait. register for the Update
					// broadcast and then perhaps the inbox updater will
					// succeed					
					registerReceiver(broadcastReceiver, new IntentFilter("MELREREL_INBOX_UPDATE"));
					// Fallback timer: if no update arrives within the configured timeout, it
					// broadcasts an empty update ("numberOfMessage" 0). That wakes the receiver
					// above so it can retry and then close.
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() { 
							if (!broadcastReceived) {
								Intent apInboxUpdate = new Intent("MELREREL_INBOX_UPDATE");
								apInboxUpdate.putExtra("numberOfMessage", 0);
								MelrerelManager.getContext().sendBroadcast(apInboxUpdate);								
							}
						} 
					}, MelrerelManager.getAppInboxMessageTimeout());
				} catch (Exception e) {
					Utils.DebugException(e);
				}
			}							
		} else {
			// No message to show: report the push open and close
			try {
				Utils.Debug("onResume: message not opened id=" + messageId + " hasMessage=" + hasMessage);	
				// The push open is reported on a background task while close() runs at once.
				// Because close() sits in finally, the screen closes even if reporting throws.
				reportDevicePushOpen(messageId);
			} catch(Exception e) {
				Utils.DebugException(e);
			} finally {
				close(null);
			}
		}
	}
	
	/**
	 * Loads the message url into the webView
	 * @param messageId
	 * @return true if it succeeded loading
	 */
	private boolean openInboxMessage(long messageId) {
		boolean result = false;
		Utils.Debug("InboxMessage: openning using message ID " + messageId);
		try {
			// This assigns the field, not a local, so close() later sees whether the message was
			// found.
			message = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
			if (webView != null) {
				if (message != null && !message.isDeleted()) {
					String url = message.getLink();
					Utils.Debug("openInboxMessage: open url = " + url);
					// A stored message with a null or empty link counts as a failed open, which
					// leads to waiting for an update.
					if (url != null && url.length() > 0) {			
						webView.loadUrl(url);	
						result = true;
					}
				} else if (message == null) {
					Utils.Debug("openInboxMessage: message " + messageId + " not opened because it is null");					
				} else {
					Utils.Debug("openInboxMessage: message " + messageId + " not opened because it is deleted");
				}
			}
		} catch (SQLException e) {
			Utils.DebugException(e);
		}
		return result;
		
	}
	
	/**
	 * Hide all unneeded views and show the error message on screen
	 */
	private void showErrorMessage() {
		// This assumes all three views exist; any missing view id from the layout causes a
		// NullPointerException here.
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Report to the server that this message was opened from a push notification
	 * @param messageId
	 */
	private void reportDevicePushOpen(final long messageId) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					MelrerelManager.getClient().reportDevicePushOpen(messageId);					
				} catch (MelrerelClientException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				} catch (JSONException e) {
					Utils.Debug("reportDevicePushOpen: error reporting message " + messageId);
					Utils.DebugException(e);
				}
				return null;
			};
		}.execute();		
	}
	
	/**
	 * Mark the message as read and report to the server that it was opened
	 * @param messageId
	 */
	private void markMessageAsRead(long messageId) {				
		try {				
			Message message  = MelrerelManager.getHelper().getMessageDao().queryForId(messageId);
		    // Anything thrown here, including a message that no longer exists, is caught below and
		    // only logged.
		    if (!message.isRead()) {	                	    	
		    	message.setRead(true);
	        	MelrerelManager.getHelper().getMessageDao().update(message);	        	
	        	// The server is told about the open only on the first unread-to-read transition,
	        	// after the local update succeeds.
	        	MelrerelManager.getClient().reportDeviceMessageActionOpen(message.getGroupId());
		    }	        
		} catch(Exception e) {
			Utils.Debug("markMessageAsRead: problem marking message as read " + messageId);
			Utils.DebugException(e);
		}			
	}
	
	public void onBackPressed()
	{		
		try {
			close(null);
		} catch (Exception e) {
			Utils.DebugException(e);
		}
	}
	
	/**
	 * The parameter is unused; the View signature allows close to be wired to a layout click
	 * handler. The branch order matters: NoInbox settings win over the push-only check, and the
	 * Inbox is the fallback.
	 */
	public void close(View v){			
		// Here we need to decide where to go upon closing the right message window
		// If NoInbox = yes and there is a default no inbox class then we go to the default no inbox class
		// If NoInbox = yes and there is no default no inbox class - we just return back to the caller		
		// If no message, push only and there is an default activity specified - we go to the default activity
		// If no message, push only and there is no default activity specified - we go to the Inbox
		// If there is a message id then we go to the inbox
		
		if (Configuration.GetAppNoInbox() && Configuration.GetAppDefaultNoInboxActivityClass() != null) {
			Utils.Debug("InboxMessage: closing, NoInbox is true and default no inbox class exist");
			Utils.Debug("InboxMessage: openning " + Configuration.GetAppDefaultNoInboxActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this, Configuration.GetAppDefaultNoInboxActivityClass());
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			// CLEAR_TOP reuses an existing instance of the target in the task instead of stacking
			// a new one on top of this screen.
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
			finish();
		} else if (Configuration.GetAppNoInbox()) {			
			Utils.Debug("InboxMessage: closing, NoInbox is true, but no default no inbox class, so closing");
			finish();
		} else if (message == null && Configuration.GetAppDefaultActivityClass() != null) {
			Utils.Debug("InboxMessage: closing, no message means push only, default activity defined, so openning it");
			Utils.Debug("InboxMessage: Openning " + Configuration.GetAppDefaultActivityClass());
			Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
			Intent backIntent = new Intent();
			backIntent.setClassName(this, Configuration.GetAppDefaultActivityClass());
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
			finish();			
		} else {
			Utils.Debug("InboxMessage: closing, message exist, openning Inbox");
			Utils.Debug("InboxMessage: Setting openedFromNotification to  " + mOpenedFromNotification);
			Intent backIntent = new Intent(this, Inbox.class);
			backIntent.putExtra("OPENED_FROM_NOTIFICATION", mOpenedFromNotification);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
			finish();
		}	
	}
}
