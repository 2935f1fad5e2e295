/*
 * One link under the key Url, stored as given with no validation.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned link, as the statistics server receives it.
 */
public class Url implements Serializable {

	@SerializedName("Url")
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}
}
