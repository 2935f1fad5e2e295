/*
 * Handles every link the publisher's web view follows. Non-http schemes go out as ACTION_VIEW
 * intents, http and https pages load in the same view, and each page start and finish toggles the
 * publisher's progress bar through its static helpers.
 */
package com.valdedex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the offer pages in the publisher's web view, with the progress bar shown while a page
 * loads; an offer's details are noted so Back returns from them, and any other scheme (a store
 * link) opens outside.
 */
class PublisherWebViewClient extends WebViewClient {

	private final Publisher publisher;

	PublisherWebViewClient(Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The prefix test lets both http and https through; returning true stops the web view from
		// trying other schemes itself.
		if (!url.startsWith("http")) {
			try {
				publisher.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// no installed app handles this scheme; stay on the current page
			}
			return true;
		}
		if (url.contains("network-node/offer-details")) {
			Publisher.setOfferDetailShown(publisher);
		}
		// Loading the page here and returning true keeps it in this view instead of an outside
		// browser.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Publisher.showProgressBar(publisher);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Publisher.hideProgressBar(publisher);
	}
}
