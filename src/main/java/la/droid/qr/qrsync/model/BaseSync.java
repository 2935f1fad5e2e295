/*
 * Base for the Gson-mapped sync server responses: an "ok" success flag that stays false unless the
 * JSON sets it, and an error text.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseSync implements Serializable {

	@SerializedName("ok")
	private boolean success = false;

	@SerializedName("error")
	private String error = null;

	public boolean isSuccess() {
		return success;
	}

}
