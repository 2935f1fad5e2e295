/*
 * Pairs a country code with its shop links. The constructor copies the varargs into its own
 * ArrayList, and getLinks returns that list itself, so a caller can change this country's links.
 */
package la.droid.qr.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shops offered in one country (ISO 3166 code, upper case).
 */
public class CountryStores {

	private final String countryCode;
	private final List<StoreLink> links;

	public CountryStores(String countryCode, StoreLink... links) {
		this.countryCode = countryCode;
		this.links = new ArrayList<StoreLink>(Arrays.asList(links));
	}

	public String getCountryCode() {
		return countryCode;
	}

	public List<StoreLink> getLinks() {
		return links;
	}
}
