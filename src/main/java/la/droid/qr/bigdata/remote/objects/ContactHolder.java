/*
 * A DataItem whose Type is always Contact and whose Data is the Contact given to setData, null
 * until then.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

/**
 * A statistics item of type Contact.
 */
public class ContactHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "Contact";
	@SerializedName("Data")
	private Contact data;

	public void setData(Contact data) {
		this.data = data;
	}
}
