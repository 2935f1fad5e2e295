/*
 * A DataItem whose Type is always Calendar and whose Data is the Calendar given to setData, null
 * until then.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Calendar.
 */
public class CalendarHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Calendar";
	@SerializedName("Data")
	private Calendar data;

	public void setData(Calendar data) {
		this.data = data;
	}
}
