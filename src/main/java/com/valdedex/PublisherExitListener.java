/*
 * Dialog button listener that holds the Publisher it was made for; any click finishes that
 * activity, whichever button was pressed.
 */
package com.valdedex;

import android.content.DialogInterface;

/** "Cancel" on the no-network dialog: closes the offers screen. */
class PublisherExitListener implements DialogInterface.OnClickListener {

	private final Publisher publisher;

	PublisherExitListener(Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		publisher.finish();
	}
}
