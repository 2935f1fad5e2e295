/*
 * A thin wrapper over AesCipher, built from one key string. The two-argument constructor derives
 * that key from a user name and a merchant id.
 */
package la.droid.qr.comun;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Encrypts the profile's secrets with a key (the user's PIN or the key the server keeps for the
 * user's e-mail), or, for a stored merchant login, with a key made of its username and merchant.
 * The same key and text always give the same cipher text, so an encrypted check value can be
 * compared.
 */
public class Crypt {

	private final AesCipher cipher;

	public Crypt(String key) {
		cipher = new AesCipher(key);
	}

	public Crypt(String user, int merchantId) {
		// The key is the user and the merchant id joined by a hyphen, e.g. user u1 with merchant 7
		// gives u1-7.
		this(user + "-" + merchantId);
	}

	public String encrypt(String text) throws UnsupportedEncodingException {
		return cipher.encrypt(text);
	}

	public String decrypt(String text) throws IOException {
		return cipher.decrypt(text);
	}
}
