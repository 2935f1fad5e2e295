/*
 * A DataItem with Type fixed to WiFi and the WiFi given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type WiFi.
 */
public class WiFiHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "WiFi";
	@SerializedName("Data")
	private WiFi data;

	public void setData(WiFi data) {
		this.data = data;
	}
}
