/*
 * Wraps a chosen navigation value so that Gson serialises it under the JSON key "Value".
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The navigation option chosen, sent, encrypted, to a merchant's session.
 */
public class NavigationRequest {

	@SerializedName("Value")
	private String value;

	public NavigationRequest(String value) {
		this.value = value;
	}
}
