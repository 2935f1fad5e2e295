/*
 * The gateway's reply as Gson parses it: a numeric status, a message and a list of per-payment
 * entries.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The gateway's answer to a payment or a status request.
 */
public class ProcessPaymentResponse {

	@SerializedName("StatusId")
	private int statusId;
	@SerializedName("Message")
	private String message;
	/**
	 * Null when the reply has no Data key; otherwise it holds one entry per payment.
	 */
	@SerializedName("Data")
	private List<ProcessPaymentResponseData> data;

	public int getStatusId() {
		return statusId;
	}

	public String getMessage() {
		return message;
	}

	public List<ProcessPaymentResponseData> getData() {
		return data;
	}
}
