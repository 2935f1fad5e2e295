/*
 * Gson writes Username and Password from the constructor's values; there are no getters.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A stored login sent, encrypted, to a merchant's session.
 */
public class LoginRequest {

	@SerializedName("Username")
	private String username;
	@SerializedName("Password")
	private String password;

	public LoginRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
