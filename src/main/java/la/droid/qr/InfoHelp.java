package la.droid.qr;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import la.droid.qr.comun.HtmlEscaper;
import la.droid.qr.comun.Util;

/**
 * Activities displaying help for any particular element.
 */
public class InfoHelp extends Activity {

	/**
	 * Extra with the content to display.
	 * <p>
	 * Content is either an URL starting with http:// or https://, or HTML.
	 */
	public static final String HELP_EXTRA = QrdLib.nameKey + ".info_help.help";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_help);

		String data = null;

		if (this.getIntent() != null && this.getIntent().getExtras() != null
				&& this.getIntent().getExtras().getString(HELP_EXTRA) != null
				&& this.getIntent().getExtras().getString(HELP_EXTRA).length() > 0) {
			data = this.getIntent().getExtras().getString(HELP_EXTRA);
		} else {
			StringBuilder sb = new StringBuilder(500);
			// Each resource string goes through HtmlEscaper before being wrapped in li tags, so
			// characters in the translations cannot break the surrounding markup.
			sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title></title></head><body><div style=\"text-align:justify; margin-right:10%; margin-top: 5%;\"><ul>")
					.append("<li>" + HtmlEscaper.escape(getString(R.string.zl_password_help_1)) + "</li>")
					.append("<li>" + HtmlEscaper.escape(getString(R.string.zl_password_help_2)) + "</li>")
					.append("<li>" + HtmlEscaper.escape(getString(R.string.zl_password_help_3)) + "</li>")
					.append("<li>" + HtmlEscaper.escape(getString(R.string.zl_password_help_4)) + "</li>")
					.append("</ul></div></body></html>");
			data = sb.toString();
		}

		Util.log("InfoHelp", data);

		final WebView wv = (WebView) findViewById(R.id.wv_help);
		final ImageView iv = (ImageView) findViewById(R.id.img_loading);
		iv.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.progress_medium));
		wv.setWebViewClient(new WebViewClient() {
			// Set by onReceivedError, so that a later onPageFinished call for the failed load does
			// not reveal the WebView.
			private boolean error = false;

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!this.error) {
					iv.setVisibility(View.GONE);
					iv.clearAnimation();
					wv.setVisibility(View.VISIBLE);
					expandWindow();
				} else {
					Util.log("InfoHelp", "onPageFinished ERROR!");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				this.error = true;
				Util.showToast(InfoHelp.this, getString(R.string.remover_error));
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links are not followed
				return true;
			}
		});
		wv.setVerticalScrollBarEnabled(false);
		// Only the prefix decides: the fallback HTML and any extra not starting with one of these
		// schemes are loaded as data.
		if (data.startsWith("http://") || data.startsWith("https://")) {
			wv.loadUrl(data);
			Util.log("InfoHelp", "loading URL");
		} else {
			wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			Util.log("InfoHelp", "loading hard code");
		}
	}

	/**
	 * Sizing the window to match the parent in both directions only after the page finishes keeps
	 * the window at its layout size while the spinner shows.
	 */
	private void expandWindow() {
		LayoutParams attr = getWindow().getAttributes();
		attr.height = LayoutParams.MATCH_PARENT;
		attr.width = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(attr);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
