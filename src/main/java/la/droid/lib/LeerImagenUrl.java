/*
 * Collects the URL of an image holding a code and forwards it to LeerQr for decoding. onCreate
 * fills the URL field from a VIEW intent, an EXTRA_TEXT extra or the clipboard, and for recognised
 * VIEW links calls onClick at once. onClick checks the URL and starts LeerQr with the URL, the
 * auto-decode flag, directScan and source 3.
 */
package la.droid.lib;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;

import la.droid.lib.comun.AppUtil;

public class LeerImagenUrl extends QrdLib implements View.OnClickListener {

	private EditText urlEdit;
	private ImageView scanButton;
	/**
	 * Set only when the VIEW link carries auto=true, and then passed on to LeerQr as
	 * autoDecodeKey.
	 */
	private boolean autoScan = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.trackScreen("DecodeFromURL");
		setContentView(LayoutIds.read_image_url);
		((TextView) findViewById(ViewIds.title_text)).setText(StringIds.decode_from_url);
		setTitle(StringIds.decode_from_url);
		QrdLib.initApp(this);
		this.urlEdit = (EditText) findViewById(ViewIds.url_edit);
		scanButton = (ImageView) findViewById(ViewIds.scan_button);
		scanButton.setFocusable(true);
		
		boolean scanNow = false;

		Intent i = getIntent();
		
		if (Intent.ACTION_VIEW.equals(i.getAction())) {
			Uri uri = i.getData();
			if (uri != null) {
				String data = uri.toString().toLowerCase();
				// Links on the short-link and app hosts are used whole as the image URL and
				// scanned immediately.
				if (data.startsWith("http://short.example/q") || data.startsWith("http://www.short.example/q")
						 || data.startsWith("http://app.example/q") || data.startsWith("http://www.app.example/q")) {
					scanNow = true;
					i.putExtra(Intent.EXTRA_TEXT, uri.toString());
				} else if (uri.toString().toLowerCase().startsWith("http://chart.apis.google.com/chart") || uri.toString().toLowerCase().startsWith("https://chart.googleapis.com/chart")) {
					// A chart URL without cht=qr is not a QR chart, so the user is told and the
					// link goes to the stock browser activity if one exists, skipping the rest of
					// setup.
					if(!uri.toString().toLowerCase().contains("cht=qr")){
						AppUtil.showToast(this, StringIds.not_qr_chart, Toast.LENGTH_LONG);
						try {
							i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
							startActivity(i);
						} catch (Exception ignored) {

						}
						return;
					}
					scanNow = true;
					i.putExtra(Intent.EXTRA_TEXT, uri.toString());
				} else {
					// For other links the image address comes from the q parameter, which must be
					// longer than two characters.
					String url = uri.getQueryParameter("q");					
					
					if (url != null && url.length() > 2) {
						scanNow = true;
						if (url.startsWith("q") && !url.contains(".") && !url.contains("-") && url.length() < 10 + 1) {
							// short link code
							url = "http://short.example/" + url;
						} else if (!url.startsWith("https://") && !url.startsWith("http://")) {
							url = "http://" + url;
						}
						i.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(url));						
						String auto = uri.getQueryParameter("auto");
						if (auto != null && "true".equals(auto.trim().toLowerCase())) {
							this.autoScan = true;
						}						
					}
				}
			}

		}
		
		if (i != null && i.getExtras() != null && i.getExtras().getString(Intent.EXTRA_TEXT) != null) {
			this.urlEdit.setText(i.getExtras().getString(Intent.EXTRA_TEXT));
			((TextView) findViewById(ViewIds.url_notice)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(ViewIds.url_notice)).setVisibility(View.GONE);
			
			ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			CharSequence pasteData = clipboard.getText();
			
			if (isUrl(pasteData)) {
				this.urlEdit.setText(pasteData);
			} else {
				this.urlEdit.setText("http://");
				AppUtil.showToast(this, getString(StringIds.paste_url_hint), Toast.LENGTH_LONG);
			}
		}
		
		scanButton.setOnClickListener(this);
		
		// Runs after the listener is attached, so an auto-filled link goes straight to LeerQr.
		if (scanNow) {
			this.onClick(this.scanButton);
		}
	}

	@Override
	public void onClick(View v) {
		if (this.urlEdit.getText().toString().length() < 10 || !isUrl(this.urlEdit.getText())) {
			AppUtil.showToast(this, getString(StringIds.invalid_url), Toast.LENGTH_LONG);
			return;
		}

		Intent intent = QrdLib.createIntent(this, LeerQr.class);
		// Pipe characters are replaced with their URL-encoded form %7C before the URL is passed
		// on.
		intent.putExtra(LeerQr.imageUrlKey, this.urlEdit.getText().toString().replace("|", URLEncoder.encode("|")));
		if (this.autoScan) {
			intent.putExtra(LeerQr.autoDecodeKey, true);
		}
		intent.putExtra(ZXingScan.directScan, true);
		intent.putExtra(LeerQr.sourceKey, 3);
		startActivity(intent);
	}

	private boolean isUrl(CharSequence seq) {
		// Only the presence of "://" is checked, so any scheme passes.
		return seq != null && -1 != seq.toString().trim().indexOf("://");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtil.activityStopped(this);
	}
}
