/*
 * Adds Email and EncryptionKey to BaseResponse's outcome fields; the setters let the object be
 * filled without Gson.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The encryption key kept on the server for an e-mail address.
 */
public class EncryptionKeyResponse extends BaseResponse {

	@SerializedName("Email")
	private String email;
	@SerializedName("EncryptionKey")
	private String encryptionKey;

	public String getEmail() {
		return email;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
