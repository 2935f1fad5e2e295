package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A currency by id, with its ISO code.
 */
public class Currency {

	@SerializedName("Id")
	private int id;
	@SerializedName("IsoCode")
	private String isoCode;

	public int getId() {
		return id;
	}

	public String getIsoCode() {
		return isoCode;
	}
}
