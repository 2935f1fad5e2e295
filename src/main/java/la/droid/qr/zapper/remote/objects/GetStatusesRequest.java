/*
 * The constructor keeps the list it is given, not a copy, and Gson writes it under "PaymentIds".
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The payments whose statuses are asked for.
 */
public class GetStatusesRequest {

	@SerializedName("PaymentIds")
	private List<String> paymentIds;

	public GetStatusesRequest(List<String> paymentIds) {
		this.paymentIds = paymentIds;
	}
}
