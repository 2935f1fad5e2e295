/*
 * A DataItem with Type fixed to Url and the Url given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Url.
 */
public class UrlHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Url";
	@SerializedName("Data")
	private Url data;

	public void setData(Url data) {
		this.data = data;
	}
}
