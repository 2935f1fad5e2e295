/*
 * Builds a Wi-Fi network QR code from an SSID, a security type chosen in a spinner and a password.
 * typeToIndex and indexToType convert between the spinner position and the type string; the nopass
 * type hides the password field and drops the password from the data. On the generate tap, onClick
 * checks the fields, builds a WIFI: string, saves the chosen tags under sessionId and opens
 * MostrarQr with that same id. Fields can be prefilled from intent extras.
 */
package la.droid.qr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.UUID;

import la.droid.qr.comun.Util;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.zxing.EscapeUtil;

public class WiFi extends QrdLib implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	public static final String EXTRA_SSID = QrdLib.getPackagePrefix() + ".param_ssid";
	public static final String EXTRA_TYPE = QrdLib.getPackagePrefix() + ".param_type";
	public static final String EXTRA_PASSWORD = QrdLib.getPackagePrefix() + ".param_password";

	private EditText ssidView;
	private EditText passwordView;
	private Spinner typeView;
	private EditTagCreate tagView;

	private FirebaseAnalytics analytics;
	
	/**
	 * Generated once per screen instance and passed both to the tag save and to MostrarQr, which
	 * links the two.
	 */
	private String sessionId = UUID.randomUUID().toString();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		QrDroidApplication app = (QrDroidApplication) getApplication();
		analytics = FirebaseAnalytics.getInstance(this);

		Util.trackScreen("WiFi");
		
		setContentView(R.layout.wifi);
        QrdLib.onActivityReady(this);
		
		setTitle(R.string.wifi_network);
		
		ssidView = (EditText) findViewById(R.id.txt_ssid);
		ssidView.setHint(getString(R.string.wifi_ssid).replace(":", ""));
		passwordView = (EditText) findViewById(R.id.txt_password);
		passwordView.setHint(getString(R.string.password).replace(":", ""));
		typeView = (Spinner) findViewById(R.id.spin_type);
		typeView.setOnItemSelectedListener(this);
		findViewById(R.id.btn_generar).setOnClickListener(this);
		
		// The false argument selects without animation; the extras below may then move the
		// selection to the passed type.
		typeView.setSelection(0, false);

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			ssidView.setText(extras.getString(EXTRA_SSID));
			passwordView.setText(extras.getString(EXTRA_PASSWORD));
			// A missing or unknown type in the extras maps to index 2, the nopass type.
			typeView.setSelection(typeToIndex(extras.getString(EXTRA_TYPE)), false);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(
				"1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right
						: R.drawable.ic_arrow_white_left);
		
		tagView = (EditTagCreate) findViewById(R.id.edit_tag_view);
		List<TagDatabase.Tag> tags = TagDatabase.getAllTags(this);
		if (tags != null && tags.size() > 0) {
			int i = 0;
			String[] opciones = new String[tags.size()];
			for (TagDatabase.Tag tag : tags) {
				opciones[i++] = tag.name;
			}
			tagView.setAllTags(opciones);
		}
		tagView.addTag(TagDatabase.getTagKey(this, R.string.wifi_network), true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "Create~WiFi", null);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		final String ssid = ssidView.getText().toString().trim();
		final String type = indexToType(typeView.getSelectedItemPosition());
		final String password;
		// With nopass, any text left in the hidden password field is ignored.
		if ("nopass".equals(type)) {
			password = "";
		}
		else {
			password = passwordView.getText().toString().trim();
		}
		
		// Fails when the SSID is empty, or when a type other than nopass has an empty password.
		// For example, WEP with no password shows the toast, while nopass with no password passes.
		if (ssid.length() == 0 || (!("nopass".equals(type) || password.length() != 0))) {
			Util.showToast(this, R.string.geo_error_campos, Toast.LENGTH_SHORT);
			return;
		}
		
		// For WPA the result is WIFI:S:, the escaped SSID and ;T:WPA;, then P:, the escaped
		// password and ;, and a final ;, so the string ends in two semicolons. Nopass has no P:
		// part.
		final StringBuilder dato = new StringBuilder("WIFI:S:").append(EscapeUtil.escape(ssid))
				.append(";T:").append(type).append(";");
		
		if (password.length() > 0) {
			dato.append("P:").append(EscapeUtil.escape(password)).append(";");
		}
		
		dato.append(";");
		
		saveTags();

		final Intent qr = QrdLib.createIntentForClass(this, MostrarQr.class);
		qr.putExtra(MostrarQr.EXTRA_DATA, dato.toString());
		qr.putExtra(MostrarQr.EXTRA_TAG_SESSION, sessionId);
		qr.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
		startActivity(qr);
	}
	
	private void saveTags() {
		if (tagView != null) {
			// fuerza que se procese lo que el usuario haya escrito pero no pulsado enter
			tagView.finishEditing(false);
			
			TagDatabase.assignTags(this, tagView.getTagList(), sessionId);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext(this);
	}
	
	/**
	 * Inverse of indexToType: WPA gives 0, WEP gives 1, and any other value, null included, gives
	 * 2.
	 */
	private int typeToIndex(final String tipo) {
		
		if ("WPA".equals(tipo)) {
			return 0;
		}
		else if ("WEP".equals(tipo)) {
			return 1;
		}
		return 2;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Hides the password field when the selected position maps to nopass, and shows it again
		// for WPA or WEP.
		if ("nopass".equals(indexToType(position))) {
			passwordView.setVisibility(View.GONE);
		}
		else {
			passwordView.setVisibility(View.VISIBLE);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Commits any half-typed tag when the screen is paused.
		tagView.finishEditing(false);
	}

	private String indexToType(final int tipo) {
		String enc = null;

		switch (tipo) {
		case 0:
			enc = "WPA";
			break;
		case 1:
			enc = "WEP";
			break;
		// Every position other than 0 and 1 maps to nopass.
		default:
			enc = "nopass";
		}

		return enc;
	}
}
