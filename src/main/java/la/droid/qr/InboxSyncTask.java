/*
 * Runs one inbox sync on a background thread: it sends every pending message through GcmUtil,
 * marks each accepted one as sent under the id the server returns, then fetches new messages and
 * stores them as received. The outcome is saved in shared preferences as the last check time,
 * which syncIfStale reads to decide whether another run is due. When messages arrived, the
 * UI-thread completion shows a notification and sends an inbox update broadcast, and it releases
 * the wake lock taken before the run when one was requested.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.util.Iterator;
import java.util.List;

import la.droid.qr.InboxDatabase.Message2;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.gcm.MessagingService;
import la.droid.qr.zapper.model.InboxMessage;

public class InboxSyncTask extends AsyncTask<Void, Void, Void> {

	private static boolean running = false;
	private boolean wakeLockEnabled = false;
	private Context context;
	private GcmUtil gcm;
	private SharedPreferences prefs;
	private int receivedCount = 0;
	private PowerManager.WakeLock wakeLock = null;

	public InboxSyncTask(Context context) {
		this(context, false);
	}

	public InboxSyncTask(Context context, boolean withWakeLock) {
		this.context = context;
		this.wakeLockEnabled = withWakeLock;
		this.gcm = new GcmUtil(context);
		this.prefs = context.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Starts this task only if more than two hours (7,200,000 ms) have passed since the stored
	 * check time; a stored 0, written after a failed run or present before any run, makes it due
	 * at once.
	 */
	public void syncIfStale() {
		long elapsed2hours = 2 * 60 * 60 * 1000;
		long elapsedSinceLastCheck = (System.currentTimeMillis() - prefs.getLong("la.droid.qr.Inbox.last_check", 0));
		boolean elapsed2hoursSinceLastCheck = elapsedSinceLastCheck > elapsed2hours;
		if (elapsed2hoursSinceLastCheck) {
			Util.log("Inbox", "We haven't checked the inbox in 2 hours. Do it now...");
			Util.executeTask(this, new Void[] {});
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Util.log("InboxProcess", "onPreExecute");
		try {
			if (wakeLockEnabled) {
				PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InboxProcess");
				Util.log("InboxProcess", "Acquiring lock");
				wakeLock.acquire();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected Void doInBackground(Void...params) {
		// The lock is on the class, so separate task instances are serialized by it; a run that
		// finds the static running flag set exits without syncing.
		synchronized (InboxSyncTask.class) {
			if (running) {
				Util.log("InboxProcess", "Already running. Exit!");
				return null;
			}
			boolean error = false;
			running = true;
			Util.log("InboxProcess", "doInBackground");
			// The author argument is ignored here, since type 0 selects all pending messages.
			List<Message2> msgs = InboxDatabase.getMessagesByAuthorAndType(context, 0, 0);
			// Send pending messages
			if (msgs != null) {
				Util.log("InboxProcess", "Sending " + msgs.size() + " messages");
				Iterator<Message2> i = msgs.iterator();
				while (i.hasNext()) {
					Message2 m = i.next();
					int messageID = gcm.sendMessage(m);
					// A non-positive id leaves the row pending, so it is sent again on the next
					// run.
					if (messageID > 0) {
						Util.log("InboxProcess", "Sent message " + m.id);
						InboxDatabase.updateSent(context, m.id, messageID);
					}
				}
			} else {
				Util.log("InboxProcess", "Error sending. Retry next time");
				error = true;
			}

			// Get new messages
			List<InboxMessage> list = gcm.getMessages();
			if (list != null) {
				Util.log("InboxProcess", "Receiving " + list.size() + " messages");
				if (list.size() > 0) {
					for (InboxMessage m : list) {
						// The server id is passed as the rating argument, which becomes the row's
						// i_id.
						InboxDatabase.addRatedMessage(context, m.getContent(), m.getId(), m.getTime(), m.getAuthor());
					}
					receivedCount = list.size();
				}
			} else {
				Util.log("InboxProcess", "Error receiving. Retry next time");
				error = true;
			}
			// Storing 0 after any error makes the next syncIfStale call run a sync immediately.
			saveLastCheck(error ? 0 : System.currentTimeMillis());
			running = false;
		}

		return null;
	}

	private void saveLastCheck(long time) {
		prefs.edit().putLong("la.droid.qr.Inbox.last_check", time).commit();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Util.log("InboxProcess", "onPostExecute");
		try {
			// receivedCount was set on the background thread and is read here on the UI thread
			// after the run finishes.
			if (receivedCount > 0) {
				Intent in = QrdLib.createIntentForClass(context, InboxAuthors.class);
				in.putExtra("la.droid.qr.Inbox.open_last", true);
				MessagingService.showNotification(context.getString(R.string.message_received), receivedCount, in, context, 198409);
				try {
					Inbox.sendUpdateBroadcast(context);
				} catch (Exception ex) {
				}
			}
			if (wakeLock != null) {
				wakeLock.release();
				Util.log("InboxProcess", "Releasing lock");
			}
		} catch (Exception ex) {
		}
	}

}
