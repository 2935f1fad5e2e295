package com.melrerel.inbox;

import android.content.Intent;
import android.os.AsyncTask;

import com.melrerel.MelrerelClientException;
import com.melrerel.MelrerelManager;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Handles the entire in Melrerel update process by automatically quering the melrerel client 
 * for the inbox messages and parsing the data.
 * 
 */
public class Update extends AsyncTask<String,Void,Integer>{
	
	/**
	 * Fetches new inbox messages from the server and stores them.
	 * @param params the update type as first element
	 * @return number of messages 
	 */
	protected Integer doInBackground(String params []) {
		int numberOfMessage = 0;
		
		try {
			// params must hold at least one element, or this throws outside the caught exceptions.
			String updateType = params[0];
			String fromdate = null;
			
			// Get the latest message date
			fromdate = MelrerelManager.getSharedPreferences().getString("latestMessageDate" , null);
			if(fromdate == null) {
				// On the first sync the server's current time is the starting point, so older
				// messages are not fetched.
				fromdate = MelrerelManager.getClient().getServerTime();
			}
			
			// Check if melrerel client response 
			if(fromdate != null) {
				// Take the server time before fetching, so nothing arriving during the fetch is skipped
				String syncdate = MelrerelManager.getClient().getServerTime();
				// Get the messages
				HashMap<Long,Message> newMessages = MelrerelManager.getClient().getDeviceMessages(fromdate, updateType);
			
				// Check the exsisting messges 
				if(newMessages!=null && newMessages.size()>0) {
					// Iterating over the new messages data 
					for(Message l : newMessages.values()) {
						// A failed insert is logged and skipped, but the message still counts in
						// the total and in the broadcast.
						try {
							MelrerelManager.getHelper().getMessageDao().create(l);
						} catch (SQLException e) {
							Utils.Debug("Failed to create new message in the SQL server. ID=" + l.getId());
							Utils.DebugException(e);
						}
					}
					
					// This is the number received, not the number stored.
					numberOfMessage = newMessages.size();

					// Send broadcast receiver
					Intent updateIntent = new Intent("MELREREL_INBOX_UPDATE");
					updateIntent.putExtra("numberOfMessage", newMessages.size());
					MelrerelManager.getContext().sendBroadcast(updateIntent);
	
					//set a mark so we won't make this first sync again in the app (because we got messages)
					MelrerelManager.setConfiguration("FirstTimeExecution", false);
				}
				
				// Save the sever time in the shared preference 
				MelrerelManager.setConfiguration("latestMessageDate", syncdate);
			}
		} catch (MelrerelClientException e) {
			// On a client or JSON error, latestMessageDate is not advanced, so the next run
			// retries from the same date.
			Utils.DebugException(e);
		} catch (JSONException e) {
			Utils.DebugException(e);
		}
		
		// Return to onPostExecute 
		return numberOfMessage;
	}
}
