/*
 * A DataItem with Type fixed to Sms and the Sms given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Sms.
 */
public class SmsHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Sms";
	@SerializedName("Data")
	private Sms data;

	public void setData(Sms data) {
		this.data = data;
	}
}
