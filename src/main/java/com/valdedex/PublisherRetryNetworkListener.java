/*
 * Dialog button listener that checks the network again on each click. It loads the impression URL
 * into the publisher's web view, or else shows the managed dialog with id 1 again.
 */
package com.valdedex;

import android.content.DialogInterface;

/** "Try again" on the no-network dialog: loads the offers when the network is back, else asks again. */
class PublisherRetryNetworkListener implements DialogInterface.OnClickListener {

	private final Publisher publisher;

	PublisherRetryNetworkListener(Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (publisher.isNetworkAvailable()) {
			publisher.webView.loadUrl(Publisher.buildImpressionUrl());
		} else {
			publisher.showDialog(1);
		}
	}
}
