/*
 * Gson-mapped create response that adds a code and password pair, plus stats and user fields, to
 * the shared success flag.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

public class CreateSync extends BaseSync {

	@SerializedName("code")
	private String code;
	@SerializedName("password")
	private String password;

	@SerializedName("stats")
	private String stats = null;
	@SerializedName("user")
	private Integer user = null;

	public String getCode() {
		return code;
	}
	public String getPassword() {
		return password;
	}

}
