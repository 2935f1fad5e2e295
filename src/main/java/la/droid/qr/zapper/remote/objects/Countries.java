/*
 * Gson fills the list from the "Countries" array; it stays null if the key is absent.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The countries the server knows.
 */
public class Countries {

	@SerializedName("Countries")
	private List<Country> countries;

	public List<Country> getCountries() {
		return countries;
	}
}
