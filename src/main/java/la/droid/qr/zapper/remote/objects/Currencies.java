/*
 * Gson fills the list from the "Currencies" array; it stays null if the key is absent.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The currencies the server knows.
 */
public class Currencies {

	@SerializedName("Currencies")
	private List<Currency> currencies;

	public List<Currency> getCurrencies() {
		return currencies;
	}
}
