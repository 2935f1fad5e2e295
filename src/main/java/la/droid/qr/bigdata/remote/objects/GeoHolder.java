/*
 * A DataItem with Type fixed to Geo and the Geo given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Geo.
 */
public class GeoHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Geo";
	@SerializedName("Data")
	private Geo data;

	public void setData(Geo data) {
		this.data = data;
	}
}
