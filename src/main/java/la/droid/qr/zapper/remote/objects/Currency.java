/*
 * Gson maps Id, IsoCode and Symbol; a missing Id reads as 0 and the missing strings as null.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A currency by id, with its ISO code and symbol.
 */
public class Currency {

	@SerializedName("Id")
	private int id;
	@SerializedName("IsoCode")
	private String isoCode;
	@SerializedName("Symbol")
	private String symbol;

	public int getId() {
		return id;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public String getSymbol() {
		return symbol;
	}
}
