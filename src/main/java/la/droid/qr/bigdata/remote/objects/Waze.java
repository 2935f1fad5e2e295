/*
 * Coordinates as strings plus the created link, under Latitude, Longitude and Url; the coordinate
 * keys match those of Geo.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A created Waze link, as the statistics server receives it.
 */
public class Waze implements Serializable {

	@SerializedName("Latitude")
	private String latitude;

	@SerializedName("Longitude")
	private String longitude;

	@SerializedName("Url")
	private String url;

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
