/*
 * Lets the user write a message to customer support (destination -2, with a star rating) or to
 * another author. The message is stored through InboxDatabase.addMessage as ByteEncoder-encoded
 * UTF-8 text. The destination comes from the launching intent and decides the title and whether
 * the rating bar shows. The rating bar feeds setRating, which keeps the zero-based rating stored
 * with each message. A menu action asks for confirmation and location permission, then starts the
 * Gps activity for a result, and a usable fix is stored as a separate "GPS: lat : lon" message.
 */
package la.droid.qr;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import la.droid.qr.comun.ByteEncoder;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.gps.Gps;

/**
 * Screen to send a message, with an optional rating, to customer support or to an author.
 */
public class InboxRate extends QrdLib implements
		View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	private static final int GPS_REQUEST = 2;

	/**
	 * Zero-based star count: -1 means no stars chosen, and 0 to 4 mean one to five stars.
	 */
	protected int rating = -1;
	/**
	 * -2 addresses customer support; any other value is the author id passed in by the caller.
	 */
	protected int destination = -2;
	private RatingBar ratingBar;
	private final int[] starLabels = { R.string.rate_1_star,
			R.string.rate_2_star, R.string.rate_3_star, R.string.rate_4_star,
			R.string.rate_5_star };
	private TextView ratingText;
	private EditText messageText;
	private TextView rateUsText;
	private PermissionManager permissions;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.trackScreen("InboxRate");
		setContentView(R.layout.inbox_rate);
		QrdLib.onActivityReady(this);

		analytics = FirebaseAnalytics.getInstance(this);

		permissions = new PermissionManager(this);

		ratingBar = (RatingBar) findViewById(R.id.rate_bar);
		ratingText = (TextView) findViewById(R.id.txt_rate);
		messageText = (EditText) findViewById(R.id.txt_message);
		rateUsText = (TextView) findViewById(R.id.txt_rate_us);

		if (getIntent() != null && getIntent().getExtras() != null) {
			// getInt yields 0 when extras exist but lack this key, so the destination then becomes
			// 0, not the -2 default.
			destination = getIntent().getExtras().getInt("la.droid.qr.InboxRate.destination");
		}

		int title = 0;
		// -2 is the customer support destination
		if (destination == -2) {
			title = R.string.contact_us;
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setOnRatingBarChangeListener(this);
		} else {
			title = R.string.new_message_title;
			ratingBar.setVisibility(View.GONE);
			findViewById(R.id.txt_rate).setVisibility(View.GONE);
			rateUsText.setText(R.string.contact_author_full);
		}
		setTitle(title);
		findViewById(R.id.btn_send).setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(
				"1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right
						: R.drawable.ic_arrow_white_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "Inbox~Rate", null);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_geo_only, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_gps:
			// The GPS flow starts only after the user confirms sharing location in this dialog.
			Util.createAlertBuilder((Context) this)
					.setTitle(R.string.share_location)
					.setMessage(R.string.share_location_message)
					.setNegativeButton(R.string.cancelar, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startGpsWithPermission();
								}
							}).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// The float star value is rounded and shifted to zero-based: 3.0 stars gives 2, 5.0 gives
		// 4, and 0 gives -1.
		setRating((int) java.lang.Math.round(rating) - 1);
	}

	@Override
	public void onClick(View view) {
		if (R.id.btn_send == view.getId()) {
			sendMessage();
		}
	}

	private void startGpsWithPermission() {
		// Without the location permission a request is made instead, and
		// onRequestPermissionsResult starts the GPS screen once it is granted.
		if (permissions.hasPermission(PermissionManager.Permissions.LOCATION)) {
			this.actionGps();
		} else {
			permissions.requestPermission(
					PermissionManager.Permissions.LOCATION, false);
		}
	}

	protected void actionGps() {
		try {
			// The result arrives in onActivityResult under GPS_REQUEST; both catch branches only
			// log, so a failed start leaves the screen as it is.
			Intent i = new Intent(this, Gps.class);
			i.putExtra("la.droid.gps.UI", true);
			i.putExtra("la.droid.gps.MAX_TIME", 20);
			startActivityForResult(i, InboxRate.GPS_REQUEST);
		} catch (ActivityNotFoundException e) {
			Util.logException("Geo", "actionGps anf", e);
		} catch (Exception e) {
			Util.logException("Geo", "actionGps", e);
		}
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		this.permissions.handlePermissionResult(requestCode, permissions,
				grantResults);
		// A null result leaves things as they are; a denial shows the permission dialog, and a
		// grant starts the GPS screen.
		Boolean result = PermissionManager.getGrantResult(
				PermissionManager.Permissions.LOCATION, permissions,
				grantResults);
		if (result != null) {
			if (!result) {
				this.permissions
						.showPermissionDialog(
								PermissionManager.Permissions.LOCATION, false);
			} else {
				this.actionGps();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (GPS_REQUEST == requestCode) {
			// Stays true unless a usable fix is stored, so a cancelled result or an unusable fix
			// ends in the enable-GPS toast. An OK result with no extras returns without any toast.
			boolean enableGps = true;
			if (resultCode == RESULT_OK) {
				if (intent == null || intent.getExtras() == null) {
					return;
				}
				double lat = intent.getDoubleExtra("la.droid.gps.lat", 0);
				double lon = intent.getDoubleExtra("la.droid.gps.long", 0);
				String prov = intent.getStringExtra("la.droid.gps.provider").toUpperCase();
				// A fix counts only when latitude and longitude are not both 0, and the provider
				// name is neither blank nor "auth".
				if ((0 != lat || 0 != lon) && prov.trim().length() > 0
						&& !"auth".equalsIgnoreCase(prov)) {
					Util.showToast(this, prov + ":\n" + getString(R.string.geo_latitud)
							+ " " + lat + "\n" + getString(R.string.geo_longitud)
							+ " " + lon, Toast.LENGTH_LONG);

					enableGps = false;
					String text = "GPS: " + lat + " : " + lon;
					String encoded;
					// If UTF-8 encoding throws, the platform default charset is used instead.
					try {
						encoded = ByteEncoder.encode(text.getBytes("UTF-8"));
					} catch (Exception e) {
						encoded = ByteEncoder.encode(text.getBytes());
					}
					// The location is stored as its own message, carrying the current rating and
					// destination.
					InboxDatabase.addMessage(this, encoded, rating,
							destination);
				}
			}
			if (enableGps) {
				Util.showToast(this, getString(R.string.enable_gps));
			}
		}
	}

	private void sendMessage() {
		// The text is trimmed first, so text of only whitespace counts as empty and nothing is
		// stored.
		String unencoded = messageText.getText().toString().trim();
		if (unencoded.length() == 0) {
			Util.showToast(this, R.string.contact_enter_message, Toast.LENGTH_LONG);
			return;
		}

		String encoded;
		try {
			encoded = ByteEncoder.encode(unencoded.getBytes("UTF-8"));
		} catch (Exception e) {
			encoded = ByteEncoder.encode(unencoded.getBytes());
		}

		InboxDatabase.addMessage(this, encoded, rating, destination);

		// A five-star rating for customer support offers, only once, to rate the app on the store
		if (destination == -2 && rating == 4
				&& !prefs.getBoolean("inbox_rate.google_play", false)) {
			prefs.edit().putBoolean("inbox_rate.google_play", true).commit();
			AlertDialog.Builder alert = Util.createAlertBuilder((Context) this);
			alert.setTitle(R.string.rate_qrd);
			alert.setMessage(R.string.thank_you_rate);
			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alert.setPositiveButton(R.string.si,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The market: URI is tried first; if starting it throws, the web store
							// page is tried, and a failure there is ignored. Both dialog buttons
							// finish the screen.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ QrDroidApplication
														.getBasePackage()));
								startActivity(intent);
							} catch (Exception ex) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id="
													+ QrDroidApplication
															.getBasePackage()));
									startActivity(intent);
								} catch (Exception e) {
								}
							}
							finish();
						}
					});
			alert.show();
		} else {
			Util.showToast(this, R.string.message_sent, Toast.LENGTH_LONG);
			finish();
		}

	}

	private void setRating(int value) {
		if (this.rating == value) {
			return;
		}
		this.rating = value;
		// Clamping keeps the label index within 0 to 4, so a rating of -1 shows the one-star
		// label.
		ratingText.setText(starLabels[Math.min(Math.max(0, this.rating), 4)]);
	}

}
