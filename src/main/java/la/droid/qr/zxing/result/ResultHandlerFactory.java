/*
 * Turns a decoded barcode into the handler that displays and acts on it. parseResult first tries
 * the payment parser and falls back to the ZXing parsers. makeResultHandler then picks a handler
 * class from the parsed result, checking for a payment result before looking at its type, and
 * attaches the raw result to the handler it returns. Any failure along the way yields a null
 * handler instead of an exception.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.util.Log;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

import la.droid.zxing.result.PaymentParsedResult;
import la.droid.zxing.result.PaymentResultHandler;
import la.droid.zxing.result.PaymentResultParser;

public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	public static ResultHandler makeResultHandler(Context activity, Result rawResult) {
		ParsedResult result;
		ResultHandler resultHandler;
		ParsedResultType type;

		try {
			// If parsing fails this is null, so the getType call below throws and the catch turns
			// that into a null handler.
			result = parseResult(rawResult);
			type = result.getType();

			// This must come before the TEXT branch, because payment results report type TEXT and
			// would otherwise get a plain text handler.
			if (result instanceof PaymentParsedResult) {
				resultHandler = new PaymentResultHandler(activity, result);
			} else if (type.equals(ParsedResultType.ADDRESSBOOK)) {
				resultHandler = new AddressBookResult(activity, result);
			} else if (type.equals(ParsedResultType.EMAIL_ADDRESS)) {
				resultHandler = new EmailResult(activity, result);
			} else if (type.equals(ParsedResultType.PRODUCT)) {
				resultHandler = new ProductResultHandler(activity, result, rawResult);
			} else if (type.equals(ParsedResultType.URI)) {
				resultHandler = new ResultFormatter(activity, result);
			} else if (type.equals(ParsedResultType.WIFI)) {
				resultHandler = new WifiResult(activity, result);
			} else if (type.equals(ParsedResultType.TEXT)) {
				resultHandler = new TextResultHandler(activity, result, rawResult);
			} else if (type.equals(ParsedResultType.GEO)) {
				resultHandler = new GeoResult(activity, result);
			} else if (type.equals(ParsedResultType.TEL)) {
				resultHandler = new TelResultHandler(activity, result);
			} else if (type.equals(ParsedResultType.SMS)) {
				resultHandler = new SmsResult(activity, result);
			} else if (type.equals(ParsedResultType.CALENDAR)) {
				resultHandler = new CalendarResultHandler(activity, result);
			} else if (type.equals(ParsedResultType.ISBN)) {
				resultHandler = new ISBNResultHandler(activity, result, rawResult);
			} else {
				resultHandler = new TextResultHandler(activity, result, rawResult);
			}
			
			resultHandler.rawResult = rawResult;
		} catch (Exception e) {
			resultHandler = null;
		}

		return resultHandler;
	}

	private static ParsedResult parseResult(Result rawResult) {
		Log.e("ResultHandlerFactory", rawResult.getText());
		try {
			ResultParser parser = new PaymentResultParser();
			ParsedResult result = parser.parse(rawResult);
			// Null means the text is not a payment code, so the standard ZXing parsers decide its
			// type.
			if (result == null) {
				return ResultParser.parseResult(rawResult);
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
