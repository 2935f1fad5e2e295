/*
 * Shows a full-screen WebView page whose address is built from static app and device details, and
 * can also report a single impression over plain HTTP. onCreate reads a stored session id and a
 * boolean flag. Without both, it opens an external page, stores a deadline two hours ahead and
 * finishes. Otherwise it fills the static fields through loadAppInfo, sets trackId to the session
 * id, and loads buildImpressionUrl in the WebView, or shows the retry dialog when offline. The
 * static fields are shared by every instance and every call, so sendImpression clears trackId
 * before building its own URL.
 */
package com.valdedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Publisher extends Activity {
	/**
	 * loadAppInfo fills this from sessionId only while it is null, so it keeps the first session
	 * id it was given.
	 */
	private static String userId;
	private static String sessionId;
	/**
	 * Starts empty so that the length check in loadAppInfo measures the screen on the first call;
	 * after that it keeps the first "WIDTHxHEIGHT" text, such as "480x800".
	 */
	private static String screenResolution = "";
	private static String countryCode;
	private static final String SDK_VERSION = "1.2";
	private static String appId;
	/**
	 * Appended to the URL only when it is non-null; onCreate sets it to the session id and
	 * sendImpression resets it to null.
	 */
	private static String trackId;
	ProgressBar progressBar;
	WebView webView;
	/**
	 * Set through setOfferDetailShown and cleared by onKeyDown after it has stepped back once from
	 * an offer-details page.
	 */
	boolean offerDetailShown;
	Handler handler;
	/**
	 * onCreate reads the session string and the boolean flag from this preference file, and writes
	 * its deadline into it.
	 */
	private static final String PREFERENCES = "la.droid.qr.nombre_prefs";
	private static final String PREFERENCE_SESSION = "la.droid.qr.nombre_prefs.sesion";
	private static final String PREFERENCE_RADIUM = "la.droid.qr.nombre_prefs.radium";
	public Publisher() {
		this.handler = new Handler();
	}

	static void setOfferDetailShown(Publisher publisher) {
		publisher.offerDetailShown = true;
	}
	
	/**
	 * Fills the query from the static fields in order; a field that loadAppInfo has not set yet is
	 * formatted as the text "null", e.g. "appId=null".
	 */
	static String buildImpressionUrl() {
		String str = String.format("http://panel.gwallet.com/network-node/impression?appId=%s&userId=%s&panelId=10&countryCode=%s&sdk=%s&deviceName=%s&osName=%s&osVersion=%s&screenDensity=%s",
				new Object[] { appId, userId, countryCode, SDK_VERSION, Build.DEVICE, "Android", Build.VERSION.SDK_INT, screenResolution });
		// With trackId "abc" the URL ends in "&trackId=abc"; with null nothing is added.
		return str + (trackId == null ? "" : new StringBuilder("&trackId=")
				.append(trackId).toString());
	}

	/**
	 * Any exception, or an empty APPLICATION_ID, returns early and leaves userId, screenResolution
	 * and countryCode untouched; a missing metaData bundle does not stop the method.
	 */
	private static void loadAppInfo(Context paramContext) {
		PackageManager localPackageManager = paramContext.getPackageManager();
		try {
			ApplicationInfo localApplicationInfo = localPackageManager
					.getApplicationInfo(paramContext.getPackageName(),
							PackageManager.GET_META_DATA);
			if (localApplicationInfo != null) {
				Bundle localBundle = localApplicationInfo.metaData;
				if (localBundle != null) {
					String metaAppId = localBundle.getString("APPLICATION_ID");
					// A value of "  " is not equal to "" and passes this check, so trim turns
					// appId into an empty string.
					if ((metaAppId == null) || (metaAppId.equals("")))
						return;
					appId = metaAppId.trim();
				}
			}
		} catch (Exception localException) {
			return;
		}
		if (userId == null)
			userId = sessionId;
		// A length under 3 counts as not measured yet; even the smallest result, "1x1", has three
		// characters, so the measurement runs only once per process.
		if (screenResolution.length() < 3) {
			WindowManager localWindowManager = (WindowManager) paramContext
					.getSystemService("window");
			if (localWindowManager != null) {
				DisplayMetrics localDisplayMetrics = new DisplayMetrics();
				localWindowManager.getDefaultDisplay().getMetrics(
						localDisplayMetrics);
				screenResolution = localDisplayMetrics.widthPixels
						+ "x"
						+ localDisplayMetrics.heightPixels;
			}
		}
		// Read again on every call, so it follows locale changes; it is empty when the default
		// locale has no country.
		countryCode = Locale.getDefault().getCountry();
	}

	static void hideProgressBar(Publisher publisher) {
		if (publisher.progressBar != null) {
			publisher.progressBar.setVisibility(8);
		}
	}

	/**
	 * True only when an active network exists and reports itself both available and connected; no
	 * active network gives false.
	 */
	final boolean isNetworkAvailable() {
		NetworkInfo localNetworkInfo = ((ConnectivityManager) getSystemService("connectivity"))
				.getActiveNetworkInfo();
		return (localNetworkInfo != null)
				&& (localNetworkInfo.isAvailable())
				&& (localNetworkInfo.isConnected());
	}

	static void showProgressBar(Publisher publisher) {
		if (publisher.progressBar != null) {
			publisher.progressBar.setVisibility(0);
		}
	}

	/**
	 * Makes at most three GET attempts with 10-second connect and read timeouts. Response 200
	 * returns true and 206 returns false at once; any other code or an exception moves on to the
	 * next attempt, and after the third attempt the result is false.
	 */
	public static boolean sendImpression(Context paramContext) {
		// Cleared first so the reported URL never carries the session id that onCreate stored.
		trackId = null;
		loadAppInfo(paramContext);
		for (int i = 0;; i++) {
			if (i >= 3)
				return false;
			HttpURLConnection localHttpURLConnection = null;
			try {
				URL localURL = new URL(buildImpressionUrl());
				localHttpURLConnection = (HttpURLConnection) localURL
						.openConnection();
				localHttpURLConnection.setConnectTimeout(10000);
				localHttpURLConnection.setReadTimeout(10000);
				localHttpURLConnection.setRequestMethod("GET");
				int j = localHttpURLConnection.getResponseCode();
				if (j == 200) {
					return true;
				}
				if (j == 206) {
					return false;
				}
			} catch (Exception localException) {
				// se reintenta
			} finally {
				// Runs on every path, including the early returns on 200 and 206.
				if (localHttpURLConnection != null)
					localHttpURLConnection.disconnect();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, 0);
		sessionId = prefs.getString(PREFERENCE_SESSION, null);
		boolean opcRadium = prefs.getBoolean(PREFERENCE_RADIUM, false);		
		// A null, empty or whitespace-only session, or the flag being false, all take this branch.
		if(sessionId == null || "".equals(sessionId.trim()) || !opcRadium){
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://disclaimer.example")));
			SharedPreferences.Editor editor = prefs.edit();
			// Stores a time in seconds two hours from now, e.g. 1,000,000 becomes 1,007,200.
			// commit writes it synchronously, before finish ends the activity.
			editor.putLong(PREFERENCES + "lookout_verifica", (System.currentTimeMillis() / 1000l) + 2 * 3600);					
			editor.commit();
			finish();
		}else{			
			loadAppInfo(getApplicationContext());
			// Set before buildImpressionUrl runs below, so the page URL carries the session id as
			// trackId.
			trackId = sessionId;
			// Must be called before setContentView, which comes later, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			RelativeLayout localRelativeLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
					-1, -1);
			this.webView = new WebView(this);
			this.webView.setWebViewClient(new PublisherWebViewClient(this));
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setUseWideViewPort(true);
			this.webView.setScrollBarStyle(33554432);
			localRelativeLayout.addView(this.webView, localLayoutParams1);
			RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
					-2, -2);
			localLayoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.progressBar = new ProgressBar(this);
			// Added after the WebView, so the centred progress bar is drawn on top of it.
			localRelativeLayout.addView(this.progressBar, localLayoutParams2);
			setContentView(localRelativeLayout);
			if (isNetworkAvailable()) {
				this.webView.loadUrl(buildImpressionUrl());
			}else {	
				// Id 1 is the only id onCreateDialog builds a dialog for.
				showDialog(1);
			}
		}		
	}

	/**
	 * Any other id returns null. The dialog cannot be cancelled, so the user must pick the retry
	 * or the exit listener.
	 */
	protected Dialog onCreateDialog(int paramInt) {
		AlertDialog localAlertDialog = null;
		if (paramInt == 1) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
			localBuilder
					.setMessage("Service unavailable. Try again?")
					.setCancelable(false)
					.setPositiveButton(17039379,
							new PublisherRetryNetworkListener(this))
					.setNegativeButton(17039369,
							new PublisherExitListener(this));
			localAlertDialog = localBuilder.create();
		}
		return localAlertDialog;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that hideProgressBar, showProgressBar and onKeyDown, which check for null, do
		// nothing after destroy.
		this.webView = null;
		this.progressBar = null;
	}

	/**
	 * Consumes key code 4 only when the page can go back, the flag is set and the current URL is
	 * an offer-details page. It steps back once and clears the flag, so the next press falls
	 * through to the default handling.
	 */
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		if ((paramInt == 4) && (this.webView != null)
				&& (this.webView.canGoBack())) {
			String str = this.webView.getUrl();
			if ((this.offerDetailShown) && (str != null)
					&& (str.contains("network-node/offer-details"))) {
				this.offerDetailShown = false;
				this.webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

}
