/*
 * Collects the address of an image, hands it to QrDroidActivity for decoding, then closes. The
 * address comes from a viewed link, a text extra, or the clipboard when its text contains "://".
 * Otherwise a tip toast is shown and the user types the address, helped by http and https
 * shortcuts that fill in the scheme. Links in the recognised short-link forms, chart links
 * containing cht=qr, or links with a usable q query parameter are decoded at once by calling
 * onClick from onCreate.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;

import la.droid.qr.comun.Util;

/**
 * Asks for an image URL and opens QrDroidActivity to decode the image.
 */
public class LeerImagenUrl extends QrdLib implements View.OnClickListener {
	
	private EditText urlField;
	/**
	 * Set when the viewed link carries auto=true; onClick then adds KEY_AUTO_OPEN to the decode
	 * intent.
	 */
	private boolean autoDecode = false;
	private View decodeButton;
	private View protocolLabel;
	private View httpView;
	private View httpsView;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.trackScreen("DecodeFromURL");
		setContentView(R.layout.imagen_url);
		analytics = FirebaseAnalytics.getInstance(this);
		setTitle(R.string.menu_simple_decode_url);
		QrdLib.onActivityReady(this);

		urlField = (EditText) findViewById(R.id.txt_url_imagen);
		urlField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The protocol hint shows only while the field is empty.
				protocolLabel.setVisibility( urlField.length() == 0 ? View.VISIBLE : View.INVISIBLE );
			}
		});
		decodeButton = findViewById(R.id.btn_decodificar);
		decodeButton.setFocusable(true);

		protocolLabel = findViewById(R.id.txt_protocol);

		httpView = findViewById(R.id.txt_http);
		httpsView = findViewById(R.id.txt_https);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either shortcut replaces the whole field with the scheme and moves the cursor to
				// its end.
				String value = (v.getId() == R.id.txt_http) ? "http" : "https";
				urlField.setText( value + "://" );
				protocolLabel.setVisibility( View.INVISIBLE );
				urlField.setSelection( urlField.length() );
			}
		};

		httpView.setOnClickListener(onClickListener);
		httpsView.setOnClickListener(onClickListener);

		Intent intent = this.getIntent();
		boolean autoOpen = false;

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();

			// These prefixes are compared against the lower-cased link, and a match passes the
			// whole link on as EXTRA_TEXT.
			if (uri != null && 
					( uri.toString().toLowerCase().startsWith("http://qr.ai/q")
							|| uri.toString().toLowerCase().startsWith("http://www.qr.ai/q")
							|| uri.toString().toLowerCase().startsWith("http://qrdroid.com/q")
							|| uri.toString().toLowerCase().startsWith("http://www.qrdroid.com/q") ) ) {
					intent.putExtra(Intent.EXTRA_TEXT,
							uri.toString());
					autoOpen = true;
			} else if (uri != null && 
					(uri.toString().toLowerCase().startsWith("http://chart.apis.google.com/chart") 
					|| uri.toString().toLowerCase().startsWith("https://chart.googleapis.com/chart"))) {
				// Only chart links containing cht=qr are decoded. Others get an error toast and
				// are handed to the stock browser activity if present, and onCreate returns before
				// the decode button gets its listener.
				if (uri.toString().toLowerCase().contains("cht=qr")) {
					intent.putExtra(Intent.EXTRA_TEXT,
							uri.toString());
					autoOpen = true;
				} else {
					Util.showToast(this, R.string.error_gchart_no_qr, Toast.LENGTH_LONG);
					try {
						intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
						startActivity(intent);
					} catch (Exception ex) {
						
					}
					return;
				}
			} else if (uri != null) {
				String qr_url = uri.getQueryParameter("q");
				if (qr_url != null && qr_url.length() > 2) {
					// Short code
					if (qr_url.startsWith("q") && ! qr_url.contains(".") && ! qr_url.contains("-")
							&& qr_url.length() < 11) {
						qr_url = "http://qr.ai/" + qr_url;
					} else if (!qr_url.startsWith("https://")
							&& !qr_url.startsWith("http://")) {
						qr_url = "http://" + qr_url;
					}
					// The q parameter, already decoded by getQueryParameter, is passed on after the scheme is added.
					intent.putExtra(Intent.EXTRA_TEXT,
							qr_url);
					String autoOpenS = uri.getQueryParameter("auto");
					if (autoOpenS != null && "true".equals(autoOpenS.trim().toLowerCase())) {
						autoDecode = true;
					}
					autoOpen = true;
				}
			}
		}

		// With no text extra, the clipboard is checked, and its text is pasted only when it
		// contains "://".
		if (intent == null || intent.getExtras() == null || intent.getExtras().getString(Intent.EXTRA_TEXT) == null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			CharSequence text = clipboard.getText();

			if (isUrl(text)) {
				urlField.setText(text);
			protocolLabel.setVisibility( View.INVISIBLE );
			urlField.setSelection(urlField.length());
			} else {
				Util.showToast(this, getString(R.string.url_imagen_tip),
						Toast.LENGTH_LONG);
			}
		} else {
			urlField.setText(intent.getExtras().getString(Intent.EXTRA_TEXT));
		}

		decodeButton.setOnClickListener(this);

		if (autoOpen) {
			// Decodes at once for the recognised link forms, using the text set just above.
			onClick(decodeButton);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "DecodeURL", null);

	}

	@Override
	public void onClick(View v) {
		if (urlField.getText().toString().length() >= 10
				&& isUrl(urlField.getText())) {

			Intent qr = createIntentForClass(this, QrDroidActivity.class);
			// Each "|" becomes its URL-encoded form %7C before the address is passed on.
			qr.putExtra(LeerQr.KEY_IMAGE, urlField.getText().toString().replace("|", URLEncoder.encode("|")));
			if (autoDecode) {
				qr.putExtra(LeerQr.KEY_AUTO_OPEN, true);
			}
			qr.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			qr.putExtra(LeerQr.KEY_BUTTON_SCAN, 3);
			qr.putExtra("la.droid.qr.send.leer_qr", true);
			startActivity(qr);
			
			// Finishing here means going back from the decode screen does not return to this form.
			this.finish();
		} else {
			Util.showToast(this, this.getString(R.string.url_imagen_ingresar), Toast.LENGTH_LONG);
		}
	}

	private boolean isUrl(CharSequence text) {
		// Text counts as a URL when "://" appears anywhere in it after trimming; nothing else is
		// checked.
		return text != null && -1 != text.toString().trim().indexOf("://");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext((Context) this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext((Context) this);
	}
}
