/*
 * A place under Latitude and Longitude, plus a search query under Query. The coordinates are
 * strings, not numbers, so they reach the server as text.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned place, as the statistics server receives it.
 */
public class Geo implements Serializable {

	@SerializedName("Latitude")
	private String latitude;

	@SerializedName("Longitude")
	private String longitude;

	@SerializedName("Query")
	private String query;

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
