/*
 * Lists the authors that have stored inbox entries and lets the user pick one. onCreate wires the
 * header and back button. onStart runs NewMessageTask and registers a local receiver for this
 * screen's own update action. onResume clears the inbox notification and reloads the author list
 * through updateList and updateUI. onStop unregisters the receiver, so updates arrive only while
 * the screen is started.
 */
package la.droid.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import la.droid.lib.comun.AppUtil;
import la.droid.lib.gcm.GcmUtil;

public class InboxAuthors extends QrDroidLista {

	protected List<Integer> authors;
	/**
	 * Static and separate from Inbox's flag, so it guards only reloads of the author list.
	 */
	private static boolean loading = false;
	public LayoutInflater inflater;
	GcmUtil gcmUtil;
	private RelativeLayout rootLayout;
	private SimpleDateFormat dateFormat;
	private SharedPreferences prefs;
	private BroadcastReceiver updateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.inbox);
		inflater = LayoutInflater.from(this);
		QrdLib.initApp(this);
		gcmUtil = new GcmUtil(this);
		rootLayout= (RelativeLayout) findViewById(ViewIds.inbox_root);
		((TextView) findViewById(ViewIds.title_text)).setText(StringIds.inbox_title);
		setTitle(StringIds.inbox_title);
		findViewById(ViewIds.header_button).setOnClickListener(new AuthorsBackClickListener(this));
		prefs =PreferenceManager.getDefaultSharedPreferences(this);
		updateReceiver = new AuthorsUpdateReceiver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.activityStarted(this);
		new NewMessageTask(this).execute();
		// This action differs from Inbox's, so Inbox.sendUpdateBroadcast does not reach this
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("la.droid.qr.Inbox_Authors.update_action"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Inbox.cancelNotification(this);
		// Reloading in onResume refreshes the list each time the screen returns to the foreground,
		// not only when it is restarted.
		updateList();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}

	@SuppressLint("NewApi")
	final synchronized void updateList() {
		AppUtil.logDebug("InboxAuthors", "updateList");

		// Calls made while a load is running return at once without reloading.
		if (loading) {
			AppUtil.logDebug("InboxAuthors", "updateList-loading, return");
			return;
		}

		String s = prefs.getString("pref_date_format", "MMM d, h:mma");
		dateFormat = new SimpleDateFormat(s);
		loading = true;
		authors = EntryStore.loadAuthors(this);
		updateUI();
		loading = false;
	}
	
	public void updateUI() {
		AppUtil.logDebug("Inbox", "updateUI");

		boolean isEmpty = (authors == null || authors.size() == 0);
		ListView listview = getListView();

		if (isEmpty) {
			setEmptyState(true);
		} else {
			setEmptyState(false);
			setListAdapter(new AuthorAdapter(this));
			listview.setOnItemClickListener(new AuthorItemClickListener(this));
			listview.setFastScrollEnabled(true);
		}
		rootLayout.invalidate();		
	}
	
	private void setEmptyState(boolean empty) {
		findViewById(android.R.id.list).setVisibility(empty? View.GONE : View.VISIBLE);
		findViewById(ViewIds.empty_text).setVisibility(empty? View.VISIBLE : View.GONE);
		// Unlike Inbox, the hint is shown whenever the list is empty, since this screen has no
		// author filter.
		findViewById(ViewIds.empty_hint).setVisibility(!empty? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
