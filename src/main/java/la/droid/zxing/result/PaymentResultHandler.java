/*
 * Shows a scanned payment with a title, no action buttons, and a color taken from the payment's
 * status. getPaymentParsedResult gives callers the typed payment back.
 */
package la.droid.zxing.result;

import android.content.Context;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;
import la.droid.qr.zxing.result.ResultHandler;

public class PaymentResultHandler extends ResultHandler {
	
	private ParsedResult parsedResult;

	public PaymentResultHandler(Context context,
			ParsedResult parsedResult) {
		super(context, parsedResult);
		this.parsedResult = parsedResult;
	}

	@Override
	public int getButtonCount() {
		return 0;
	}

	@Override
	public int getButtonText(int index) {
		return R.string.blank;
	}

	@Override
	public int getButtonResource(int index) {
		return R.drawable.blank;
	}

	@Override
	public void handleButtonPress(int index, View view) {
		
	}

	@Override
	public int getDisplayTitle() {
		return R.string.payment;
	}
	
	@Override
	public int getDefaultColor() {
		// The cast assumes a PaymentParsedResult, which is the only result the factory builds this
		// handler for. A null status would throw here.
		PaymentParsedResult payment = (PaymentParsedResult) parsedResult;
		return payment.getStatus().getColor();
	}
	
	public PaymentParsedResult getPaymentParsedResult() {
		return (PaymentParsedResult) parsedResult;
	}
}
