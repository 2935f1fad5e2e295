/*
 * Shows the stored inbox as a list. onCreate builds the views and an ArrayAdapter over the
 * messages list, and refresh refills that list from the message DAO and notifies the adapter. A
 * receiver, registered only between onResume and onPause, calls refresh whenever the INBOX_UPDATED
 * broadcast arrives. A tap passes the tapped message's id to InboxMessage. onCreate must run
 * before refresh, because refresh uses the adapter it creates.
 */
package com.melrerel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's inbox: its title over the stored messages, newest first, unread ones in the unread
 * colours. A message opens in InboxMessage; the list follows inbox updates while shown.
 */
public class Inbox extends Activity {

	/**
	 * The adapter is built over this same list, so refresh changes it in place rather than
	 * replacing it; a new list would leave the adapter showing the old rows.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private ArrayAdapter<Message> adapter;

	/**
	 * A receiver registered this way runs on the main thread, so refresh may touch the adapter
	 * directly.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MelrerelManager.getResourceId("inbox_layout"));
		((TextView) findViewById(MelrerelManager.getResourceId("inbox_title"))).setText(MelrerelManager.getInboxTitle());
		ListView list = (ListView) findViewById(MelrerelManager.getResourceId("inbox_list"));
		list.setEmptyView(findViewById(MelrerelManager.getResourceId("empty_inbox")));
		adapter = new ArrayAdapter<Message>(this, 0, messages) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates the item layout only
				// for new rows; every field is set below, so no value from an earlier message is
				// left over.
				if (view == null) {
					view = getLayoutInflater().inflate(MelrerelManager.getInboxListItemView(), parent, false);
				}
				Message message = getItem(position);
				// state is built into resource names, so an unread message takes its title colour
				// from inbox_message_unread_color and a read one from inbox_message_read_color.
				String state = message.isRead() ? "read" : "unread";
				view.findViewById(MelrerelManager.getResourceId("inbox_message_layout")).setBackgroundColor(
						getResources().getColor(MelrerelManager.getResourceId("inbox_message_" + state + "_backgound_color")));
				TextView title = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
				title.setText(message.getTitle());
				title.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_" + state + "_color")));
				TextView description = (TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
				description.setText(message.getDescription());
				description.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_" + state + "_color")));
				((TextView) view.findViewById(MelrerelManager.getResourceId("inbox_message_date"))).setText(message.getDate());
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent open = new Intent(Inbox.this, InboxMessage.class);
				// position indexes messages directly, which holds because the adapter shows that
				// same list in the same order.
				open.putExtra("messageId", messages.get(position).getId());
				open.putExtra("hasMessage", true);
				startActivity(open);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Follows updates only while the screen is visible; the refresh that follows picks up any
		// changes made while it was hidden.
		registerReceiver(updateReceiver, new IntentFilter(MelrerelManager.INBOX_UPDATED));
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(updateReceiver);
	}

	/** Reloads the messages that aren't deleted, newest first. */
	private void refresh() {
		// If the query fails, the list stays empty after this clear and the empty view shows.
		messages.clear();
		try {
			// Sorts the date column descending and leaves out rows marked deleted.
			messages.addAll(MelrerelManager.getHelper().getMessageDao().queryBuilder().orderBy("date", false)
					.where().eq("deleted", false).query());
		} catch (SQLException e) {
			Utils.DebugException(e);
		}
		adapter.notifyDataSetChanged();
	}
}
