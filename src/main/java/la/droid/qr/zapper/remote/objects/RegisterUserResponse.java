/*
 * Adds to BaseResponse the username and password a merchant created, which Gson parses from the
 * Username and Password keys.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The login a merchant made for the user.
 */
public class RegisterUserResponse extends BaseResponse {

	/**
	 * Both are null when the reply leaves them out; the setters let code fill or replace them.
	 */
	@SerializedName("Username")
	private String username;
	@SerializedName("Password")
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
