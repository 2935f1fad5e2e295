/*
 * Gson fills the id, alias and color of one device from the JSON keys of the same names; with
 * getters only, the values come solely from deserialization.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

/**
 * One device of the history listing: its id, alias and color.
 */
public class ListDeviceHistorySync extends BaseSync {

	@SerializedName("id")
	private int id;
	@SerializedName("alias")
	private String alias;
	@SerializedName("color")
	private String color;

	public int getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public String getColor() {
		return color;
	}

}
