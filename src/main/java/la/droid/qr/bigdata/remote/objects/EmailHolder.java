/*
 * A DataItem with Type fixed to Email and the Email given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Email.
 */
public class EmailHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Email";
	@SerializedName("Data")
	private Email data;

	public void setData(Email data) {
		this.data = data;
	}
}
