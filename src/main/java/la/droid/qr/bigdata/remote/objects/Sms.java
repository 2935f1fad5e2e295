/*
 * A number and message text under Number and Body; the key Number is the same one Phone uses.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned text message, as the statistics server receives it.
 */
public class Sms implements Serializable {

	@SerializedName("Number")
	private String number;

	@SerializedName("Body")
	private String body;

	public void setNumber(String number) {
		this.number = number;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
