/*
 * Shows the message thread for one author, or the customer support thread when no author extra is
 * given, and lets the user add outgoing messages or a GPS location to it. refreshList loads the
 * author's messages from InboxDatabase into the messages list, and showList binds them through
 * MessageAdapter; tapping a row opens showMessageDialog. Text is stored ByteEncoder-encoded from
 * UTF-8 bytes and decoded the same way for display. onStart refreshes, optionally opens the first
 * message and registers a local receiver for the update action, which calls refreshList. onStop
 * unregisters it, so sendUpdateBroadcast only reaches an Inbox between those two calls.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import la.droid.qr.comun.Base58;
import la.droid.qr.comun.ByteEncoder;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.gps.Gps;
import la.droid.qr.view.TextView;

/**
 * Bandeja de entrada/salida
 */
public class Inbox extends QrdLib {

	/**
	 * Current thread as returned by InboxDatabase; replaced on each refreshList and read by
	 * position in MessageAdapter.
	 */
	protected List<InboxDatabase.Message2> messages;

	private ListView listView;
	private EditText messageInput;
	private BroadcastReceiver updateReceiver;
	
	private GcmUtil gcm;

	private PermissionManager permissionManager;
	
	/**
	 * Static, so shared by every Inbox instance; while it is true, refreshList returns without
	 * loading.
	 */
	private static boolean loading = false;
	private MenuItem blockItem;
	public LayoutInflater inflater;
	private SimpleDateFormat dateFormat;
	private SharedPreferences prefs2;
	private RelativeLayout root;
	/**
	 * Set from an intent extra; onStart consumes it once to open the first message of the list.
	 */
	private boolean openLast = false;
	
	/**
	 * -2 means no author extra: support mode, with no compose field, no options menu, and a
	 * new-message button that opens InboxRate. Any other value is a user id, shown Base58-encoded
	 * in the title.
	 */
	private int author = -2;

	private FirebaseAnalytics analytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.inbox);
		listView = (ListView) findViewById(android.R.id.list);
		
		final View footer = getLayoutInflater().inflate(R.layout.list_view_foot,
				null);
		// The no-op listener makes the footer handle its own taps, so they do not reach the list's
		// item click handler.
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		listView.addFooterView(footer);
		inflater = LayoutInflater.from(this);
		
		permissionManager = new PermissionManager(this);
		
		/* referencia a los elementos UI principales */
		QrdLib.onActivityReady(this);
		messageInput = (EditText) findViewById(R.id.txt_message);
		root = (RelativeLayout) findViewById(R.id.inbox);

		prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		gcm = new GcmUtil(this);
		
		String title;
		if (null != getIntent() && getIntent().getExtras() != null){
			openLast = getIntent().getExtras().getBoolean("la.droid.qr.Inbox.open_last", false);
			author = getIntent().getExtras().getInt("la.droid.qr.Inbox.author", -2);
		}
		
		if (author != -2){
			title = getString(R.string.user_x, Base58.encodeInt(author));
			setComposeMode(true);
		} else {
			title = getString(R.string.customer_support);
			setComposeMode(false);
		}
		setTitle(title);
		
		findViewById(R.id.btn_new_message).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNewMessageClick();
			}
		});
		
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};
		
	    // set back navigation
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The back arrow points right when the is_rtl string is "1".
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "Inbox~MessageList", null);
	}

	/**
	 * Al hacer click en el botón de nuevo mensaje
	 */
	private void onNewMessageClick() {
		// In support mode the button opens InboxRate with destination -2; in compose mode it sends
		// the typed text.
		if (author == -2){
			Intent intent = QrdLib.createIntentForClass(this, InboxRate.class); 
			intent.putExtra("la.droid.qr.InboxRate.destination", author);
			startActivity(intent);
			
		} else {
			sendMessage();
		}
	}

	/**
	 * Guarda el mensaje escrito como mensaje saliente
	 */
	private void sendMessage(){
		if (null == messageInput) return;
		
		// Input made only of whitespace counts as empty.
		String message = messageInput.getText().toString().trim();
		if (message.length() == 0){
			Util.showToast(this, R.string.contact_enter_message, Toast.LENGTH_LONG);
			return;
		}
		
		// UTF-8 is tried first and the platform default charset is the fallback, matching the
		// decode order in showMessageDialog and the adapter.
		try {
			message = ByteEncoder.encode(message.getBytes("UTF-8"));
		} catch (Exception ex){
			message = ByteEncoder.encode(message.getBytes());
		}
		
		// Stored with -1 as the second number and the thread's author, then the list is reloaded
		// so the new message appears.
		InboxDatabase.addMessage(this, message, -1, author);
		Util.showToast(this, R.string.message_sent, Toast.LENGTH_LONG);
		messageInput.setText("");
		refreshList();
	}
	
	private void setComposeMode(Boolean onOff){
		// Off hides the input and its separator; on only swaps the button icon to send, leaving
		// the input visible.
		if (!onOff){
			findViewById(R.id.txt_message).setVisibility(View.GONE);
			findViewById(R.id.txt_message_sep).setVisibility(View.GONE);
			
		} else {
			((FloatingActionButton) findViewById(R.id.btn_new_message)).setImageResource(R.drawable.ic_vector_send_fab);
		}
	}
	

    @Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
    	// The menu exists only in compose mode; otherwise blockItem stays null, which makes
    	// onMenuOpened return false.
    	if (author != -2){
			getMenuInflater().inflate(R.menu.inbox, menu);
			blockItem = menu.findItem(R.id.action_block);
	        
    	}
		return true;
	}

    @Override
    public boolean onMenuOpened(int featureId, android.view.Menu menu) {
    	if (blockItem == null) return false;
    	
    	// Re-read on each opening so the title matches the current lock state.
    	if (gcm.getUserLock(author)){
    		blockItem.setTitle(R.string.unblock_user);
    	} else {
    		blockItem.setTitle(R.string.block_user);
    	}
    	
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_gps:
			final AlertDialog.Builder alert = 
				Util.createAlertBuilder(this)
				.setTitle(R.string.share_location)
				.setMessage(R.string.share_location_message)
				.setNegativeButton(R.string.cancelar, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onShareLocationClick();
					}
				});
			alert.show();
			return true;

		case R.id.action_block:
			toggleBlock();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Lanza la aplicación GPS para obtener una ubicación 
	 */
	private void onShareLocationClick() {
		// Without the location permission this only asks for it; this method does not launch the
		// GPS screen afterwards.
		if (permissionManager.hasPermission(PermissionManager.Permissions.LOCATION))
			actionGps();
		else
			permissionManager.requestPermission(PermissionManager.Permissions.LOCATION, false);
	}

	protected void actionGps() {
		try {
			Intent intent = new Intent(this, Gps.class);
			intent.putExtra("la.droid.gps.UI", true);
			intent.putExtra("la.droid.gps.MAX_TIME", 20);
			// Request code 2 is the one onActivityResult matches.
			startActivityForResult(intent, 2);
			
		} catch (ActivityNotFoundException anf) {
			Util.logException("Geo", "actionGps anf", anf);

		} catch (Exception ex) {
			Util.logException("Geo", "actionGps", ex);
		}
	}

	/**
	 * Bloquea o desbloquea al usuario actual.
	 */
	private void toggleBlock() {
		// Unblocking happens at once. Blocking needs confirmation, then closes this thread before
		// the toast, hence Inbox.this as the toast context.
		if (gcm.getUserLock(author)){
			gcm.setUserLock(author, false);
			Util.showToast(this, getString(
				R.string.user_is_unblocked,
				Base58.encodeInt(author)), Toast.LENGTH_SHORT);
			
		} else {
			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(getString(R.string.user_x, Base58.encodeInt(author)));
			builder.setMessage(getString(R.string.block_confirm, getString(R.string.user_x, Base58.encodeInt(author))));
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					gcm.setUserLock(author, true);
					finish();
					Util.showToast(Inbox.this, getString(
							R.string.user_is_blocked,
							Base58.encodeInt(author)), Toast.LENGTH_SHORT);
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (2 == requestCode) {
			boolean gpsError = true;

			if (resultCode == RESULT_OK) {
				// An OK result with no data returns silently. Every other failure shows the
				// enable_gps message instead.
				if (data == null || data.getExtras() == null)  return;
				
				double latitude = data.getDoubleExtra("la.droid.gps.lat", 0d);
				double longitude = data.getDoubleExtra("la.droid.gps.long", 0d);
				String provider = data.getStringExtra("la.droid.gps.provider").toUpperCase();

				// A fix is accepted only when the coordinates are not both 0 and the provider is
				// neither blank nor "auth" in any letter case.
				if ((0d != latitude || 0d != longitude) && provider.trim().length() > 0 && !"auth".equalsIgnoreCase(provider)){
					gpsError = false;
					Util.showToast(
							this,
							provider + ":\n" 
									+ getString(R.string.geo_latitud) + " " + latitude + "\n" 
									+ getString(R.string.geo_longitud) + " " + longitude,
							Toast.LENGTH_LONG);

					// Saved as text such as "GPS: 12.5 : -3.25", which showMessageDialog splits on
					// colons into three parts to open the map.
					String msgGps = "GPS: " + latitude + " : " + longitude;

					try {
						msgGps = ByteEncoder.encode(msgGps.getBytes("UTF-8"));
					} catch (Exception ex){
						msgGps = ByteEncoder.encode(msgGps.getBytes());
					}
					InboxDatabase.addMessage(this, msgGps, -1, author);
					refreshList();
				}
			}

			if (gpsError == true) {
				Util.showMessage(this, getString(R.string.enable_gps));
			}

		}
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
		updateHistoryWidget(this);
		refreshList();
		// Cleared before use so the dialog opens only once, even though onStart runs again each
		// time this screen returns.
		if (openLast){
			openLast = false;
			if (messages != null && messages.size() > 0) 
				showMessageDialog(messages.get(0));
		}
		new InboxSyncTask(this).syncIfStale();
		
		// register broadcast receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, 
				new IntentFilter("la.droid.qr.Inbox.update_action"));
	}

	public static void updateHistoryWidget(Context context) {
		NotificationManager mNM = 
			(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(198409);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// unregister broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}
	
	public static void sendUpdateBroadcast(Context context){
		// Any failure while sending is swallowed, so callers never get an exception from this
		// method.
		try {
		    Intent intent = new Intent("la.droid.qr.Inbox.update_action");
	        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		catch (Exception ex){
			
		}
	}

	@SuppressLint("NewApi")
	private void refreshList(){
		synchronized (this) {
			Util.log("Inbox", "updateList");
			
			// Guards against re-entry, because the flag stays set for the whole load and show.
			if (loading){
				Util.log("Inbox", "updateList-loading, return");
				return;
			}
			
			// The date pattern comes from preferences, with "MMM d, h:mma" as the default. It is
			// rebuilt on each refresh so a changed preference applies, and getView uses it to
			// format each row.
			final String formatString = prefs2.getString("pref_date_format", "MMM d, h:mma");

			dateFormat = new SimpleDateFormat(formatString);
			loading = true;
			messages = InboxDatabase.getMessagesByAuthor(this, author);
			
			showList();
			loading = false;
		}
	}
	
	@SuppressLint("NewApi")
	private void showMessageDialog(InboxDatabase.Message2 message){
		if (message == null) return;
		
		int nIcon = R.drawable.ic_vector_sent, iTitle = R.string.sent;
		
		// Type 2 is shown as received with a reply button; every other type is shown as sent.
		boolean isLicenseTransfer = message.type == 2;
		
		if (isLicenseTransfer){
			nIcon = R.drawable.ic_vector_received;
			iTitle = R.string.received;
		}
		
		final AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setIcon(nIcon);
		builder.setTitle(iTitle);

		String content = message.content;
		
		// Decoding tries UTF-8, then the default charset; if both fail, the stored encoded text is
		// shown as it is.
		try {
			content = new String(ByteEncoder.decode(content), "UTF-8");
		} catch (Exception ex){
			try {
				content = new String(ByteEncoder.decode(content));
			} catch (Exception ex2){}
		}
		
		if (content.trim().startsWith("GPS:")){
			final String[] gpsLocation = content.split(":");
			// Only exactly three colon-separated parts count as a location, for example "GPS: 12.5
			// : -3.25"; anything else falls through to the text dialog. The coordinates go to Mapa
			// as trimmed strings, in read-only mode.
			if (gpsLocation.length == 3){
				try {
					Intent intent = QrdLib.createIntentForClass(this, Mapa.class);
					intent.putExtra(Geo.EXTRA_LATITUDE, gpsLocation[1].trim());
					intent.putExtra(Geo.EXTRA_LONGITUDE, gpsLocation[2].trim());
					intent.putExtra(Mapa.extraReadOnly, true);
					startActivity(intent);
					
				} catch (Exception e){
					Util.createAlertBuilder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.msg_intent_failed)
						.setPositiveButton(R.string.ok, null)
						.show();
				}
				
				return;
			}
		}
		
		final View view = inflater.inflate(R.layout.inbox_dialog,
				null);
		TextView textView = ((TextView) view.findViewById(R.id.txt_link));

		textView.setText(content);
		if (Util.supportsTextSelection()){
			textView.setTextIsSelectable(true);
		}
		builder.setView(view);
		builder.setNegativeButton(R.string.cerrar, null);
		
		final boolean defaultLicenseIn = isLicenseTransfer;
		if (defaultLicenseIn){
			builder.setPositiveButton(R.string.reply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = QrdLib.createIntentForClass(Inbox.this, InboxRate.class); 
					intent.putExtra("la.droid.qr.InboxRate.destination", author);
					startActivity(intent);
				}
			});
		}
		
		builder.show();
	}

	public void showList() {
		Util.log("Inbox", "updateUI");

		// A null or empty list shows the empty message instead of the list.
		if (messages == null || messages.size() == 0){
			setEmptyState(true);
		} else {
			setEmptyState(false);
			// A new adapter is set on every refresh so the list reflects the reloaded messages.
			listView.setAdapter(new MessageAdapter());

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The clicked row's message comes from its ViewHolder tag; a view without
						// that tag throws, and the click is ignored.
						final InboxDatabase.Message2 message = ((MessageAdapter.ViewHolder) view.getTag()).message;
						showMessageDialog(message);
					} catch (Exception ex){
						
					}
				}
			});

	        listView.setFastScrollEnabled(true);
		}
		
		root.invalidate();
	}
	
	private void setEmptyState(boolean empty){
		findViewById(android.R.id.list).setVisibility(empty ? View.GONE : View.VISIBLE);
		View emptyMessage = findViewById(R.id.txt_no_messages);
		emptyMessage.setVisibility(empty ? View.VISIBLE : View.GONE);

		RelativeLayout.LayoutParams paramLL = ((RelativeLayout.LayoutParams)emptyMessage.getLayoutParams());
		paramLL.topMargin = paramLL.topMargin / 3;

		emptyMessage.setLayoutParams(paramLL);
		
		// In compose mode, a thread that is not empty takes focus off the input and hides the
		// keyboard; any failure here is ignored.
		if (!empty && author != -2){
			try {
				messageInput.clearFocus();
				Util.hideKeyboard(messageInput);
			} catch (Exception ex){
				
			}
		}
	}
	
	
	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the message; each row carries its message through
			// ViewHolder.message instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            
            // Recycled rows reuse their ViewHolder, so every field below must be set again for
            // each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.inbox_item, parent, false);
                
                holder = new ViewHolder();
                holder.titleView = ((android.widget.TextView) convertView.findViewById(R.id.txt_context));
                holder.dateView = ((android.widget.TextView) convertView.findViewById(R.id.txt_date));
                holder.iconView = ((ImageView) convertView.findViewById(R.id.img_icon));
                
                convertView.setTag(holder);
				
            } else {
                holder = (ViewHolder) convertView.getTag();
				
            }

            holder.message = messages.get(position);
            if (holder.message.type == 2){
            	holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_vector_sent);
            }
            
            String content = holder.message.content;
            try{
                content = new String(ByteEncoder.decode(content), "UTF-8");
                
            } catch (Exception ex){
                try {
                    content = new String(ByteEncoder.decode(content));
                    
                } catch (Exception ex2){}
            }
            holder.titleView.setText(content);
            // Dates are stored in seconds. Casting to long before multiplying by 1000 keeps values
            // above 2,147,483 seconds from overflowing an int.
            holder.dateView.setText(dateFormat.format(new Date(((long)holder.message.date) * 1000l)));

            return convertView;
        }

        /**
         * Holds the row's views and its bound message; the list's item click reads the message
         * from here.
         */
        public class ViewHolder {
            public android.widget.TextView titleView;
            public android.widget.TextView dateView;
            public ImageView iconView;
            
            public InboxDatabase.Message2 message; 
        }
    } 
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    

}
