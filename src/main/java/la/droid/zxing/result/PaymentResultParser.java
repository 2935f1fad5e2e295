/*
 * Recognizes payment codes by their prefix and parses them into a PaymentParsedResult. Any other
 * text returns null, so the caller can fall back to the standard ZXing parsers.
 */
package la.droid.zxing.result;

import android.util.Log;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class PaymentResultParser extends ResultParser {

	public static final String PREFIX = "ZT:PAY:";
	public static final String SEPARATOR = ";P;";
	public static final String SEPARATOR_ESCAPED = ";q;";

	@Override
	public ParsedResult parse(Result result) {
		String rawText = result.getText();
		Log.e("PaymentResultParser", rawText);
		PaymentParsedResult payment = null;
		if (!rawText.startsWith(PREFIX)) {
			Log.e("PaymentResultParser", "NO START");
			return null;
		}
		try {
			payment = new PaymentParsedResult(rawText);
		} catch (NumberFormatException e) {
			return null;
		}
		// Fewer than five fields, or an unknown status, leave no status: not a payment code.
		return payment.getStatus() == null ? null : payment;
	}
}
