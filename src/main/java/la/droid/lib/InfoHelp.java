package la.droid.lib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import la.droid.lib.comun.HtmlUtil;

/**
 * Ayuda de QR droid
 */
public class InfoHelp extends SherlockActivity {

	/**
	 * The key is built from QrdLib.packageName, so callers must use this constant to pass their
	 * own help content.
	 */
	public static final String helpExtraKey = QrdLib.packageName + ".info_help" + ".help";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.info_help);

		String html;
		
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString(helpExtraKey) != null && getIntent().getExtras().getString(helpExtraKey).length() > 0) {
			html = getIntent().getExtras().getString(helpExtraKey);
		} else {
			// Each help string is HTML-escaped before it is wrapped in a list item, so markup
			// characters in the text appear literally.
			html = 
			"<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title></title></head>" +
					"<body><div style=\"text-align:justify;\"><ul>" +
					"<li>" + HtmlUtil.escape(getString(StringIds.help_1)) + "</li>" +
					"<li>" + HtmlUtil.escape(getString(StringIds.help_2)) + "</li>" +
					"<li>" + HtmlUtil.escape(getString(StringIds.help_3)) + "</li>" +
					"<li>" + HtmlUtil.escape(getString(StringIds.help_4)) + "</li>" +
					"</ul></div></body></html>";
		}
				
		WebView wv = (WebView) findViewById(ViewIds.web_view);
		ImageView abloader = (ImageView) findViewById(ViewIds.loader);
		abloader.startAnimation(AnimationUtils.loadAnimation(this, AnimIds.loading));
		wv.setWebViewClient(new InfoWebViewClient(this, abloader, wv));
		wv.setVerticalScrollBarEnabled(false);
		if (html.startsWith("http://") || html.startsWith("https://")) {
			wv.loadUrl(html);
		} else {
			// Content that is not a URL is loaded as inline HTML decoded as UTF-8.
			wv.loadDataWithBaseURL(" ", html, "text/html", "UTF-8", null);
		}
	}
	
	/**
	 * Stretches the window to fill its parent in both width and height.
	 */
	final void setFullScreen() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.height = WindowManager.LayoutParams.FILL_PARENT;
		attrs.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(attrs);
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
