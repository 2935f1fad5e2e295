/*
 * Loads the feedback URL from MelrerelManager into a JavaScript-enabled web view in the SDK
 * layout; the load starts at the end of onCreate. The WebViewClient hides the progress bar when a
 * page finishes and swaps the web view for the error view when a load fails.
 */
package com.melrerel.resources;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrerel.MelrerelManager;

/**
 * The SDK's feedback page in a web view: a progress bar until it has loaded, an error message if
 * it can't.
 */
public class Feedback extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MelrerelManager.getResourceId("feedback_layout"));
		// These are final so the client's callbacks, which run after onCreate returns, can capture
		// them.
		final View progress = findViewById(MelrerelManager.getResourceId("feedback_progress_bar"));
		final View error = findViewById(MelrerelManager.getResourceId("feedback_error_message"));
		final WebView page = (WebView) findViewById(MelrerelManager.getResourceId("feedback_webview"));
		page.getSettings().setJavaScriptEnabled(true);
		page.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The web view is hidden too, so the error view takes its place instead of sitting
				// beside a broken page.
				progress.setVisibility(View.GONE);
				page.setVisibility(View.GONE);
				error.setVisibility(View.VISIBLE);
			}
		});
		page.loadUrl(MelrerelManager.getFeedbackUrl());
	}
}
