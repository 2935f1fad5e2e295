/*
 * One history entry as Gson reads it from JSON: an identifier, the owning device number, name,
 * date and content strings, input and starred flags, and barcode, GPS and tag data kept as the
 * server's raw strings. It extends the shared response base, so each entry also carries ok and
 * error fields.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

public class ListItemHistorySync extends BaseSync {

	@SerializedName("uid")
	private String uid;
	@SerializedName("device")
	private int device;
	@SerializedName("name")
	private String name;
	@SerializedName("date")
	private String date;
	@SerializedName("content")
	private String content;
	/**
	 * Visible is a string here, not a flag, unlike input and starred.
	 */
	@SerializedName("visible")
	private String visible;
	@SerializedName("input")
	private boolean input;
	@SerializedName("starred")
	private boolean starred;
	@SerializedName("barcode")
	private String barcode;
	@SerializedName("gps")
	private String gps;
	@SerializedName("tags")
	private String tags;

	/**
	 * Starts false, so an entry with no "deleted" key reads as not deleted.
	 */
	@SerializedName("deleted")
	private boolean deleted = false;

	public String getUid() {
		return uid;
	}

	public int getDevice() {
		return device;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}
	public boolean isDeleted() {
		return deleted;
	}

	public String getContent() {
		return content;
	}
	public String getVisible() {
		return visible;
	}
	public boolean isInput() {
		return input;
	}
	public boolean isStarred() {
		return starred;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getGps() {
		return gps;
	}

	public String getTags() {
		return tags;
	}
}
