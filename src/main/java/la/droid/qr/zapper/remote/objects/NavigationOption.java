/*
 * Holds one navigation choice parsed by Gson from a merchant's JSON: the text to show and a value.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A place a merchant offers to go next.
 */
public class NavigationOption {

	@SerializedName("Text")
	private String text;
	@SerializedName("Value")
	private String value;

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}
}
