/*
 * Shows the stored inbox messages as a list, either all of them or only one author's when an
 * author id other than -2 arrives in the intent. onCreate reads the extras and builds the header.
 * onStart reloads entries through updateList and updateUI, can open the first entry in a dialog,
 * and registers a local broadcast receiver that onStop removes. Other code can call
 * sendUpdateBroadcast to reach that receiver while the screen is started, and cancelNotification
 * to clear the inbox notification. Message text is Base64-decoded when an entry is opened.
 */
package la.droid.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.Base64Codec;
import la.droid.lib.comun.ResourceUtil;
import la.droid.lib.gcm.GcmUtil;

public class Inbox extends QrDroidLista {

	/**
	 * -2 stands for no author filter; any other value restricts the list and switches the header
	 * to that author's title, icon and lock button.
	 */
	int author = -2;
	protected List<OutgoingMessage> entries;
	private boolean openLast = false;
	/**
	 * Static, so the guard is shared by every Inbox instance, not only this one.
	 */
	private static boolean loading = false;
	public LayoutInflater inflater;
	private RelativeLayout rootLayout;
	SimpleDateFormat dateFormat;
	private SharedPreferences prefs;
	private BroadcastReceiver updateReceiver;
	GcmUtil gcmUtil;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.inbox);
		inflater = LayoutInflater.from(this);
		QrdLib.initApp(this);
		rootLayout= (RelativeLayout) findViewById(ViewIds.inbox_root);
		prefs =PreferenceManager.getDefaultSharedPreferences(this);
		gcmUtil = new GcmUtil(this);

		String title = "";
		if (getIntent() != null && getIntent().getExtras() != null) {
			// With open_last set, onStart opens the first loaded entry once.
			openLast = getIntent().getExtras().getBoolean("la.droid.qr.Inbox.open_last", false);
			author = getIntent().getExtras().getInt("la.droid.qr.Inbox.author", -2);
		}

		if (author != -2) {
			title = getString(StringIds.author_title, ResourceUtil.authorName(author));
			ImageView authorIcon = (ImageView) findViewById(ViewIds.header_icon);
			authorIcon.setImageResource(DrawableIds.ic_author);
			((TextView) findViewById(ViewIds.subtitle_text)).setText(StringIds.author_action);
			ImageView imageButton = (ImageView) findViewById(ViewIds.lock_button);
			imageButton.setVisibility(View.VISIBLE);
			// The lock button shows the locked image only when gcmUtil reports a lock for this
			// author; otherwise it keeps its layout image.
			if(gcmUtil.getUserLock(author)){
				imageButton.setImageResource(DrawableIds.ic_locked);
			}
			imageButton.setOnClickListener(new AuthorViewClickListener(this, imageButton));
		} else {
			title = getString(StringIds.inbox_title);
		}

		((TextView) findViewById(ViewIds.title_text)).setText(title);
		setTitle(title);

		ButtonClickListener buttonClickListener = new ButtonClickListener(this);
		findViewById(ViewIds.header_icon).setOnClickListener(buttonClickListener);
		findViewById(ViewIds.subtitle_text).setOnClickListener(buttonClickListener);
		updateReceiver = new EntriesUpdateReceiver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.activityStarted(this);
		cancelNotification(this);
		// The list must be loaded before the open_last check, since that check reads entries.
		updateList();
		if (openLast) {
			// Cleared first so later restarts of the screen do not reopen the entry.
			openLast = false;
			if (entries != null && entries.size() > 0) {
				showEntryDialog(entries.get(0));
			}
		}
		new NewMessageTask(this).execute();
		// Registered here and unregistered in onStop, so broadcasts from sendUpdateBroadcast are
		// received only while the screen is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("la.droid.qr.Inbox.update_action"));
	}

	public static void cancelNotification(Context ctx) {
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(19840904);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}

	/**
	 * Uses the same action string as the filter registered in onStart, and the broadcast stays
	 * local to this app.
	 */
	public static void sendUpdateBroadcast(Context ctx) {
		Intent intent = new Intent("la.droid.qr.Inbox.update_action");
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	@SuppressLint("NewApi")
	final synchronized void updateList() {
		AppUtil.logDebug("Inbox", "updateList");

		// A refresh already in progress makes this call return at once instead of loading twice.
		if (loading) {
			AppUtil.logDebug("Inbox", "updateList-loading, return");
			return;
		}

		// The format is rebuilt from the preference on each refresh, so a changed setting shows on
		// the next reload; the default "MMM d, h:mma" gives text like "Mar 5, 3:07PM".
		String s = prefs.getString("pref_date_format", "MMM d, h:mma");
		dateFormat = new SimpleDateFormat(s);
		loading = true;
		entries = EntryStore.loadEntries(this, author);
		updateUI();
		loading = false;
	}

	@SuppressLint("NewApi")
	private void showEntryDialog(OutgoingMessage message) {
		if (message == null) {
			return;
		}

		boolean showDetails = true;
		int icon = 0;
		int title = 0;
		
		// Type 2 messages get the details icon, title and a Details button; every other type gets
		// a plain dialog with only Close.
		if (message.type == 2) {
			icon = DrawableIds.ic_message_details;
			title = StringIds.detailed_message_title;
			showDetails = true;
		} else {
			icon = DrawableIds.ic_message;
			title = StringIds.message_title;
			showDetails = false;
		}

		AlertDialog.Builder builder = AppUtil.dialogBuilder(this);
		builder.setIcon(icon);
		builder.setTitle(title);
		
		String text = message.content;
		
		// Content is expected as Base64. It is decoded as UTF-8 first, then with the platform
		// default charset, and if both fail the raw content is shown unchanged.
		try {
			text = new String(Base64Codec.decode(text), "UTF-8");
		} catch (Exception e) {
			try {
				text = new String(Base64Codec.decode(text));
			} catch (Exception e1) {
				
			}
		}

		View layout = inflater.inflate(LayoutIds.inbox_message, null);
		la.droid.lib.view.TextView textView = (la.droid.lib.view.TextView) layout.findViewById(ViewIds.message_text);
		textView.setText(text);
		// Text selection is turned on only when AppUtil.isSelectionEnabled returns true.
		if (AppUtil.isSelectionEnabled()) {
			textView.setTextIsSelectable(true);
		}
		builder.setView(layout);

		builder.setNegativeButton(StringIds.close, null);

		if (showDetails) {
			builder.setPositiveButton(StringIds.details, new ShowDetailsClickListener(this));
		}

		builder.show();
	}

	public void updateUI() {
		AppUtil.logDebug("Inbox", "updateUI");

		boolean isEmpty = (entries == null || entries.size() == 0);
		ListView listview = getListView();

		if (isEmpty) {
			setEmptyState(true);
		} else {
			setEmptyState(false);
			// A fresh adapter and item click listener are attached on every non-empty refresh.
			setListAdapter(new EntryAdapter(this));
			listview.setOnItemClickListener(new EntryItemClickListener(this));
			listview.setFastScrollEnabled(true);
		}
		rootLayout.invalidate();		
	}
	
	private void setEmptyState(boolean empty) {
		findViewById(android.R.id.list).setVisibility(empty? View.GONE : View.VISIBLE);
		findViewById(ViewIds.empty_text).setVisibility(empty? View.VISIBLE : View.GONE);
		// The hint under the empty text appears only for the unfiltered inbox; an empty author
		// view shows just the empty text.
		findViewById(ViewIds.empty_hint).setVisibility(!empty || author != -2? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
