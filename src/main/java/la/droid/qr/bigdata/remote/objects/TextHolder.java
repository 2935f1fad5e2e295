/*
 * A DataItem with Type fixed to Text and the Text given to setData under Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Text.
 */
public class TextHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Text";
	@SerializedName("Data")
	private Text data;

	public void setData(Text data) {
		this.data = data;
	}
}
