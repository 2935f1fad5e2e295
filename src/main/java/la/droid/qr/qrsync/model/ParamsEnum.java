/*
 * Maps each request parameter to the short key sent to the server, e.g. IS_JAPANESE to "j" and
 * BIG_DATA to "bdata"; Params uses getValue as its table key.
 */
package la.droid.qr.qrsync.model;

public enum ParamsEnum {
	CODE			("code"),
	NAME			("name"),
	CONTENT			("content"),
	VISIBLE			("visible"),
	URL				("url"),
	SIZE			("size"),
	IS_JAPANESE		("j"),
	PASSWORD		("password"),
	COLOR			("color"),
	BARCODE			("barcode"),
	UID				("uid"),
	IS_INPUT		("input"),
	STARRED			("starred"),
	GPS				("gps"),
	TAGS			("tags"),
	TOKEN			("token"),
	DEVICE			("device"),
	LIMIT			("limit"),
	PRIORITY		("priority"),
	SETTINGS		("settings"),
	DATE			("date"),
	PUSH			("push"),
	IS_BASE64		("base64"),
	BIG_DATA		("bdata");

	/**
	 * Public and not final, so getValue returns whatever this currently holds.
	 */
	public String value;

	ParamsEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
