/*
 * Pairs a BarCode under Data with the fixed Type Book; ProductHolder carries the same payload
 * under another Type.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Book.
 */
public class BookHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Book";
	@SerializedName("Data")
	private BarCode data;

	public void setData(BarCode data) {
		this.data = data;
	}
}
