/*
 * Holds a fixed table of shop links per country and picks the country code the table is looked up
 * by. getCountryCodeStore tries each source in turn, moving on only while the result is null or
 * empty. It then upper-cases the result, because the codes in STORES are upper case.
 */
package la.droid.qr.store;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

import la.droid.qr.R;

/**
 * The shops of each country, and the country whose shops are offered.
 */
public class StoreCatalog {

	/**
	 * One icon shared by every entry; the links differ only in their name and search-link strings.
	 */
	private static final int ICON = R.drawable.ic_store;

	/**
	 * Codes are upper case to match getCountryCodeStore's result; several countries share the same
	 * search-link string for their last entry.
	 */
	public static final CountryStores[] STORES = {
			new CountryStores("US",
					new StoreLink(ICON, R.string.store_amazon, R.string.store_url_amazon_us),
					new StoreLink(ICON, R.string.store_ebay, R.string.store_url_ebay_us),
					new StoreLink(ICON, R.string.store_walmart, R.string.store_url_walmart_us),
					new StoreLink(ICON, R.string.store_target, R.string.store_url_target_us),
					new StoreLink(ICON, R.string.store_bestbuy, R.string.store_url_bestbuy_us),
					new StoreLink(ICON, R.string.store_google_shopping, R.string.store_url_google_shopping)),
			new CountryStores("GB",
					new StoreLink(ICON, R.string.store_amazon, R.string.store_url_amazon_uk),
					new StoreLink(ICON, R.string.store_ebay, R.string.store_url_ebay_uk),
					new StoreLink(ICON, R.string.store_google_shopping, R.string.store_url_google_shopping)),
			new CountryStores("DE",
					new StoreLink(ICON, R.string.store_amazon, R.string.store_url_amazon_de),
					new StoreLink(ICON, R.string.store_ebay, R.string.store_url_ebay_de),
					new StoreLink(ICON, R.string.store_google_shopping, R.string.store_url_google_shopping)),
			new CountryStores("ES",
					new StoreLink(ICON, R.string.store_amazon, R.string.store_url_amazon_es),
					new StoreLink(ICON, R.string.store_ebay, R.string.store_url_ebay_es),
					new StoreLink(ICON, R.string.store_google_shopping, R.string.store_url_google_shopping)),
	};

	/**
	 * The country asked for, else the one chosen in the settings (pref_stores_country), else the
	 * mobile network's, else the language's; null when none is known.
	 */
	public static String getCountryCodeStore(Context context, String country) {
		if (country == null || country.length() == 0) {
			// A country saved in the settings overrides both the network and the language.
			country = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_stores_country", null);
		}
		if (country == null || country.length() == 0) {
			// The null check covers a missing telephony service; an empty ISO, as with no network,
			// falls through to the locale.
			TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			country = phone == null ? null : phone.getNetworkCountryIso();
		}
		if (country == null || country.length() == 0) {
			// A locale with a language but no country gives "", which ends as null below.
			country = Locale.getDefault().getCountry();
		}
		// Locale.ENGLISH keeps the upper-casing free of the device language, so "gb" becomes "GB"
		// even under a locale with special casing rules such as Turkish.
		return country == null || country.length() == 0 ? null : country.toUpperCase(Locale.ENGLISH);
	}
}
