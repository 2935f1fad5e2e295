/*
 * Gson maps each field from the key named in its annotation, and missing keys leave null strings,
 * a 0 currency id and a null currency. setCurrency is the only setter: it lets a Currency be
 * attached after Gson has filled the rest, while currencyId keeps the value read.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A merchant site: its name and image, currency, and where its payments and registrations go.
 */
public class MerchantSite {

	@SerializedName("SiteName")
	private String siteName;
	@SerializedName("SiteImage")
	private String siteImage;
	/**
	 * The id of the site's currency, comparable with the Id of a Currency from the Currencies
	 * list.
	 */
	@SerializedName("CurrencyId")
	private int currencyId;
	/**
	 * Either filled from the answer's Currency object or set afterwards through setCurrency.
	 */
	@SerializedName("Currency")
	private Currency currency;
	@SerializedName("ExternalMerchantId")
	private String externalMerchantId;
	@SerializedName("ExternalMerchantToken")
	private String externalMerchantToken;
	@SerializedName("PaymentGatewayUrl")
	private String paymentGatewayUrl;
	@SerializedName("SiteZapperTechUrl")
	private String siteZapperTechUrl;

	public String getSiteName() {
		return siteName;
	}

	public String getSiteImage() {
		return siteImage;
	}

	public int getCurrencyId() {
		return currencyId;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getExternalMerchantId() {
		return externalMerchantId;
	}

	public String getExternalMerchantToken() {
		return externalMerchantToken;
	}

	public String getPaymentGatewayUrl() {
		return paymentGatewayUrl;
	}

	public String getSiteZapperTechUrl() {
		return siteZapperTechUrl;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
}
