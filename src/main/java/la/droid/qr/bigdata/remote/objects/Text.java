/*
 * Plain text under the key Text, stored as given with no trimming.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Scanned plain text, as the statistics server receives it.
 */
public class Text implements Serializable {

	@SerializedName("Text")
	private String text;

	public void setText(String text) {
		this.text = text;
	}
}
