/*
 * Shows help text and links to the privacy policy and terms, and reports to the caller whether the
 * user accepted. Acceptance also stores an agreement flag in shared preferences; every other way
 * out returns RESULT_CANCELED.
 */
package la.droid.qr;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import org.apache.commons.text.StringEscapeUtils;

public class ZlTerms extends AppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom_login_tc);
		
		TextView txtPrivacy = ((TextView) findViewById(R.id.txt_privacy));
		txtPrivacy.setTextColor(txtPrivacy.getLinkTextColors());
		// The text gets the link color and an HTML underline so it looks like a link, though
		// clicks go to onClick.
		txtPrivacy.setText(Html.fromHtml("<u>" + getString(R.string.privacy_policy) + "</u>"));
		txtPrivacy.setOnClickListener(this);
		TextView txtTerm = ((TextView) findViewById(R.id.txt_tos));
		txtTerm.setTextColor(txtTerm.getLinkTextColors());
		txtTerm.setText(Html.fromHtml("<u>" + getString(R.string.terms_of_use) + "</u>"));
		txtTerm.setOnClickListener(this);
		WebView wView = ((WebView) findViewById(R.id.wv_text));
		wView.setVerticalScrollBarEnabled(false);
		// Each help string is HTML-escaped so characters such as < or & in translations show as
		// text instead of markup.
		wView.loadDataWithBaseURL(
				" ",
				"<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title></title></head><body><div style=\"text-align:left;\"><ul><li><b>"
						+ StringEscapeUtils.escapeHtml4(getString(R.string.importante))
						+ ":</b> "
						+ StringEscapeUtils.escapeHtml4(getString(R.string.zl_help_lost))
						+ "<br/></li><li>"
						+ StringEscapeUtils.escapeHtml4(getString(R.string.zl_help_1))
						+ "</li><li>"
						+ StringEscapeUtils.escapeHtml4(getString(R.string.zl_help_2))
						+ "</li><li>"
						+ StringEscapeUtils.escapeHtml4(getString(R.string.zl_help_3))
						+ "</li><li>"
						+ StringEscapeUtils.escapeHtml4(getString(R.string.zl_help_4))
						+ "</li></ul></div></body></html>", "text/html", "UTF-8", null);
		
		findViewById(R.id.btn_accept).setOnClickListener(this);
		findViewById(R.id.btn_decline).setOnClickListener(this);
		// The result defaults to cancelled, so leaving by any path other than Accept reports a
		// refusal.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.txt_privacy:
			// Do browse to privacy policy
			Intent page = new Intent(this, InfoHelp.class);
			// Both links open InfoHelp with the page's URL resource under the same extra key.
			page.putExtra("la.droid.qr.nombre.info_help.help", getString(R.string.privacy_policy_url));
			startActivity(page);
			break;
		
		case R.id.txt_tos:
			// Do browse to terms
			Intent page2 = new Intent(this, InfoHelp.class);
			page2.putExtra("la.droid.qr.nombre.info_help.help", getString(R.string.terms_of_use_url));
			startActivity(page2);
			break;
		
		case R.id.btn_accept:
			// The agreement flag is committed synchronously before the result is set and the
			// screen closes.
			getSharedPreferences("la.droid.qr.nombre_prefs", 0).edit()
					.putBoolean("la.droid.qr.nombre_prefs.my_profile.tc_agreed", true).commit();
			setResult(RESULT_OK);
			finish();
			break;
		
		case R.id.btn_decline:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The cancelled result is set again before super finishes the activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
