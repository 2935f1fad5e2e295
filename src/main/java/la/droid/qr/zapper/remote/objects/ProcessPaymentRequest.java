/*
 * Collects the fields of a card payment, each set one at a time through its setter, for Gson to
 * write under the capitalised keys the annotations give. Every value except the debug flag is a
 * string, so amounts, expiry parts and ids travel as text exactly as the caller set them. The
 * class has no getters, so its values are read only through serialisation or reflection.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A payment sent to the merchant's payment gateway.
 */
public class ProcessPaymentRequest {

	/**
	 * Sent as text, so its format, such as the decimal separator or the number of digits, is
	 * whatever the caller sets; nothing here checks it.
	 */
	@SerializedName("Amount")
	private String amount;
	@SerializedName("CardCvv")
	private String cardCvv;
	@SerializedName("CardHolderName")
	private String cardHolderName;
	@SerializedName("CardNumber")
	private String cardNumber;
	@SerializedName("CardType")
	private String cardType;
	/**
	 * The currency and country ISO codes are passed on as given and are not checked here.
	 */
	@SerializedName("CurrencyISOCode")
	private String currencyISOCode;
	@SerializedName("CustomerCountryISOCode")
	private String customerCountryISOCode;
	@SerializedName("CustomerEmailAddress")
	private String customerEmailAddress;
	@SerializedName("CustomerFirstName")
	private String customerFirstName;
	@SerializedName("CustomerLastName")
	private String customerLastName;
	@SerializedName("CustomerPhoneNumber")
	private String customerPhoneNumber;
	@SerializedName("Description")
	private String description;
	/**
	 * Month and year are separate strings, and their width, two digits or four, is up to the
	 * caller.
	 */
	@SerializedName("ExpiryMonth")
	private String expiryMonth;
	@SerializedName("ExpiryYear")
	private String expiryYear;
	/**
	 * MerchantId, MerchantSecurityToken and SiteId are strings here, unlike the int ids that
	 * ProfileLogin reads.
	 */
	@SerializedName("MerchantId")
	private String merchantId;
	@SerializedName("MerchantSecurityToken")
	private String merchantSecurityToken;
	@SerializedName("Reference")
	private String reference;
	@SerializedName("SiteId")
	private String siteId;
	/**
	 * DynamicFields is a single string, so any structure inside it must already be serialised by
	 * the caller.
	 */
	@SerializedName("DynamicFields")
	private String dynamicFields;
	/**
	 * With Gson's default settings, string fields left unset are omitted, but this primitive is
	 * always written, as false unless setDebug(true) was called.
	 */
	@SerializedName("Debug")
	private boolean debug;

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCardCvv(String cardCvv) {
		this.cardCvv = cardCvv;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setCurrencyISOCode(String currencyISOCode) {
		this.currencyISOCode = currencyISOCode;
	}

	public void setCustomerCountryISOCode(String customerCountryISOCode) {
		this.customerCountryISOCode = customerCountryISOCode;
	}

	public void setCustomerEmailAddress(String customerEmailAddress) {
		this.customerEmailAddress = customerEmailAddress;
	}

	public void setCustomerFirstName(String customerFirstName) {
		this.customerFirstName = customerFirstName;
	}

	public void setCustomerLastName(String customerLastName) {
		this.customerLastName = customerLastName;
	}

	public void setCustomerPhoneNumber(String customerPhoneNumber) {
		this.customerPhoneNumber = customerPhoneNumber;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setMerchantSecurityToken(String merchantSecurityToken) {
		this.merchantSecurityToken = merchantSecurityToken;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setDynamicFields(String dynamicFields) {
		this.dynamicFields = dynamicFields;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
