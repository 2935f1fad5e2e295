/*
 * Lists the people the user has inbox messages from, with the customer support destination (id -2)
 * pinned at the top. Tapping an entry opens Inbox for that author, and the new-message button
 * opens InboxRate aimed at support. onStart asks InboxSyncTask to sync if stale and registers a
 * local receiver for the inbox update action. Both onResume and each such broadcast call
 * updateList, which reloads author ids from InboxDatabase and rebuilds the list adapter through
 * updateUI. onStop unregisters the receiver, so broadcasts refresh the list only between onStart
 * and onStop.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.List;

import la.droid.qr.comun.Base58;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.GcmUtil;

/**
 * Showing the list of authors you have received messages from.
 */
public class InboxAuthors extends QrdLib {

	/**
	 * Static, so one flag is shared by every instance of this screen; while it is true updateList
	 * returns without reloading.
	 */
	private static boolean loading = false;
	private BroadcastReceiver updateReceiver;
	public LayoutInflater inflater;
	/**
	 * Author ids in display order, replaced on each updateList; AuthorAdapter reads this field
	 * directly, so the adapter shows the list most recently loaded.
	 */
	protected List<Integer> authorIds;
	@SuppressWarnings("unused")
	private SimpleDateFormat dateFormat;
	private ListView listView;
	private RelativeLayout inboxLayout;
	private SharedPreferences prefs3;
	private GcmUtil gcmUtil;
	private FirebaseAnalytics analytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.inbox);
		findViewById(R.id.txt_message).setVisibility(View.GONE);
		findViewById(R.id.txt_message_sep).setVisibility(View.GONE);

		listView = (ListView) findViewById(android.R.id.list);
		inflater = LayoutInflater.from(this);
		QrdLib.onActivityReady(this);

		gcmUtil = new GcmUtil(this);

		inboxLayout = (RelativeLayout) findViewById(R.id.inbox);

		setTitle(R.string.zapper_inbox);
		findViewById(R.id.btn_new_message).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = createIntentForClass(InboxAuthors.this,
								InboxRate.class);
						// -2 is the customer support destination
						i.putExtra("la.droid.qr.InboxRate.destination", -2);
						startActivity(i);
					}
				});

		prefs3 = PreferenceManager.getDefaultSharedPreferences(this);

		// Any broadcast delivered to this receiver just reloads the list; registration happens in
		// onStart, not here.
		this.updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateList();
			}
		};
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The is_rtl resource being "1" picks the right-pointing arrow, so the up indicator faces
		// the start edge in right-to-left layouts.
		getSupportActionBar().setHomeAsUpIndicator(
				"1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right
						: R.drawable.ic_arrow_white_left);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext(this);

		InboxSyncTask syncTask = new InboxSyncTask(this);
		syncTask.syncIfStale();

		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateReceiver,
				new IntentFilter(
						"la.droid.qr.Inbox.update_action"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Inbox.updateHistoryWidget(this);
		analytics.setCurrentScreen(this, "Inbox~AuthorList", null);
		updateList();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(this.updateReceiver);
	}

	@SuppressLint("NewApi")
	private void updateList() {
		// The isFinishing check stops a screen that is closing from reloading; the loading flag is
		// set and cleared inside the same synchronized block.
		synchronized (this) {
			if (isFinishing()) {
				return;
			}

			Util.log("InboxAuthors", "updateList");
			if (loading) {
				Util.log("InboxAuthors", "updateList-loading, return");
				return;
			}

			String friendlyDateFormat = prefs3.getString("pref_date_format",
					"MMM d, h:mma");
			dateFormat = new SimpleDateFormat(friendlyDateFormat);

			loading = true;
			authorIds = InboxDatabase.getAuthors(this);
			
			// Customer support is always listed first
			if (!authorIds.contains(-2)) {
				// Inserting at index 0 needs the list returned by getAuthors to be mutable.
				authorIds.add(0, -2);
			}

			this.updateUI();

			loading = false;
		}
	}

	public void updateUI() {
		Util.log("Inbox", "updateUI");
		// Because && binds tighter than ||, the empty text shows when authorIds is null, or when
		// the list holds at most one entry and support has no messages. For example, a list of
		// just [-2] with no support messages shows the empty text while the support row is still
		// listed.
		if (authorIds == null
				|| authorIds.size() <= 1
				&& InboxDatabase.getMessagesByAuthor(this,
						-2).size() == 0) {
			setEmptyState(true);
		} else {
			setEmptyState(false);
		}
		// A fresh adapter and click listener are installed on every refresh instead of notifying
		// the old adapter.
		AuthorAdapter adapter2 = new AuthorAdapter();
		listView.setAdapter(adapter2);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag is the AuthorViewHolder set in getView, and its authorId comes from the
				// latest bind, so recycled rows still open the author they currently show.
				AuthorAdapter.AuthorViewHolder holder = (AuthorAdapter.AuthorViewHolder) view.getTag();
				Integer authorId = holder.authorId;

				Intent i = createIntentForClass(InboxAuthors.this, Inbox.class);
				i.putExtra("la.droid.qr.Inbox.author", authorId);
				startActivity(i);
			}
		});
		listView.setFastScrollEnabled(true);
		inboxLayout.invalidate();
	}

	private void setEmptyState(boolean isEmpty) {
		findViewById(R.id.txt_no_messages).setVisibility(
				(isEmpty) ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class AuthorAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return authorIds.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row gets a holder stored as its tag, a reused row takes its
			// holder back, and bind runs either way to overwrite the previous author.
			AuthorViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.inbox_author,
						parent, false);
				TextView nameView = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder = new AuthorViewHolder(nameView);
				convertView.setTag(holder);
			} else {
				holder = (AuthorViewHolder) convertView.getTag();
			}

			holder.bind(authorIds.get(position));

			return convertView;
		}

		public class AuthorViewHolder {
			public TextView nameView;
			private Integer authorId;

			public AuthorViewHolder(TextView nameView) {
				this.nameView = nameView;

			}

			public void bind(Integer user) {
				this.authorId = user;
				nameView.setText(getDisplayName());
				// Authors for whom gcmUtil reports a lock are drawn in grey, all others in black.
				if (gcmUtil.getUserLock(user)) {
					nameView.setTextColor(getResources().getColor(
							R.color.grey05));
				} else {
					nameView.setTextColor(getResources().getColor(
							android.R.color.black));
				}
			}

			/**
			 * -2 shows the support label, 0 shows an empty name, and any other id is
			 * Base58-encoded into the user_x string.
			 */
			public String getDisplayName() {
				if (authorId == -2) {
					return getString(R.string.customer_support);
				}

				if (authorId == 0) {
					return "";
				}

				return getString(R.string.user_x, Base58.encodeInt(authorId));
			}

		}
	}

}
