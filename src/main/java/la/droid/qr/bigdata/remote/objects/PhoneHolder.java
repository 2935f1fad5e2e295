/*
 * A DataItem with Type fixed to Phone and the Phone given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Phone.
 */
public class PhoneHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Phone";
	@SerializedName("Data")
	private Phone data;

	public void setData(Phone data) {
		this.data = data;
	}
}
