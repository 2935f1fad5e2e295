/*
 * One payment's entry in a gateway reply, parsed by Gson: the numeric payment and status ids, the
 * status as text, and a secure URL.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One payment's state: its id, status and the page that secures it.
 */
public class ProcessPaymentResponseData {

	@SerializedName("PaymentId")
	private int paymentId;
	@SerializedName("PaymentStatusId")
	private int paymentStatusId;
	@SerializedName("PaymentStatus")
	private String paymentStatus;
	/**
	 * Null when the gateway sends no SecureUrl; the int fields read as 0 when they are absent.
	 */
	@SerializedName("SecureUrl")
	private String secureUrl;

	public int getPaymentId() {
		return paymentId;
	}

	public int getPaymentStatusId() {
		return paymentStatusId;
	}

	public String getPaymentStatus() {
		return paymentStatus;
	}

	public String getSecureUrl() {
		return secureUrl;
	}
}
