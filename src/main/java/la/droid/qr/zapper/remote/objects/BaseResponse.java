/*
 * Gson reads Success and ErrorMessage; a missing Success reads as false. The string field is
 * transient, so Gson neither fills nor writes it, and setString keeps the raw text. Subclasses add
 * their own fields.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * An answer of the payment and profile server: its outcome and error message, with the raw text it came as.
 */
public class BaseResponse {

	@SerializedName("Success")
	private boolean success;
	@SerializedName("ErrorMessage")
	private String errorMessage;
	private transient String string;

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** The answer's text as it came. */
	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}
}
