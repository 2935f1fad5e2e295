/*
 * Maps the T: value of a WIFI: code to one of three security kinds, throwing on any other value.
 */
package la.droid.qr.wifi.connect;

/**
 * Security of a Wi-Fi network, from the T: field of a WIFI: code.
 */
enum NetworkType {

	WEP, WPA, NO_PASSWORD;

	/**
	 * "WEP" and "WPA" (WPA2 too) name their types; an empty value or "nopass" is an open network.
	 */
	static NetworkType fromEncryption(String encryption) {
		// Matching ignores case, so "NOPASS" and "wpa2" work too; a null value also counts as
		// open.
		if (encryption == null || encryption.length() == 0 || "nopass".equalsIgnoreCase(encryption)) {
			return NO_PASSWORD;
		}
		if ("WEP".equalsIgnoreCase(encryption)) {
			return WEP;
		}
		if ("WPA".equalsIgnoreCase(encryption) || "WPA2".equalsIgnoreCase(encryption)) {
			return WPA;
		}
		// An unknown value such as "WPA3" throws IllegalArgumentException, which callers must
		// handle.
		throw new IllegalArgumentException(encryption);
	}
}
