/*
 * Two parallel arrays, indexed alike, pair each menu label with the content type its editor makes.
 * Index 8, for example, holds the wifi_network label and the WIFI type. Both arrays must keep the
 * same length and order.
 */
package la.droid.qr.comun;

import com.google.zxing.client.result.ParsedResultType;

import la.droid.qr.R;

/**
 * The kinds of content a code can be made of, as offered when choosing one: each label with the
 * type of content its editor makes.
 */
public class ActionLabels {

	public static final int[] labelIds = {R.string.menu_texto, R.string.menu_url, R.string.menu_contacto,
			R.string.menu_mail, R.string.menu_sms, R.string.menu_numero, R.string.menu_geo,
			R.string.menu_calendario, R.string.wifi_network};

	public static final ParsedResultType[] types = {ParsedResultType.TEXT, ParsedResultType.URI,
			ParsedResultType.ADDRESSBOOK, ParsedResultType.EMAIL_ADDRESS, ParsedResultType.SMS, ParsedResultType.TEL,
			ParsedResultType.GEO, ParsedResultType.CALENDAR, ParsedResultType.WIFI};

	/** Codes already encrypted or made an xQR link, which can't be converted or encrypted again. */
	public static boolean isSpecialCode(String code) {
		// Null is never special; otherwise an ENC; prefix or an xQR link is enough.
		return code != null && (code.startsWith("ENC;") || XqrUtil.isXqrUrl(code));
	}
}
