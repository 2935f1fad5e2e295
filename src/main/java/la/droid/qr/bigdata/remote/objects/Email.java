/*
 * The three parts of a scanned e-mail, under Address, Subject and Body, each a plain string stored
 * as given.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned e-mail, as the statistics server receives it.
 */
public class Email implements Serializable {

	@SerializedName("Address")
	private String address;

	@SerializedName("Subject")
	private String subject;

	@SerializedName("Body")
	private String body;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
