/*
 * A registration message for Gson to serialise: a session id, a password and a Data string, each
 * set through its own setter.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A registration at a merchant: the session, a password and the answers.
 */
public class RegisterUserRequest {

	@SerializedName("SessionId")
	private String sessionId;
	@SerializedName("Password")
	private String password;
	/**
	 * Data is a single string, so the caller must serialise the answers into it before setting it.
	 */
	@SerializedName("Data")
	private String data;

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setData(String data) {
		this.data = data;
	}
}
