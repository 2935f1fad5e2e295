/*
 * Type is fixed to Waze, and the payload goes out under Data even though its field and setter are
 * named waze.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item carrying a created Waze link.
 */
public class WazeHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Waze";
	@SerializedName("Data")
	private Waze waze;

	public void setWaze(Waze waze) {
		this.waze = waze;
	}
}
