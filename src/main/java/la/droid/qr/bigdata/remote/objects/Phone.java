/*
 * One phone number under Number, kept as the string given, with no normalizing.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned phone number, as the statistics server receives it.
 */
public class Phone implements Serializable {

	@SerializedName("Number")
	private String number;

	public void setNumber(String number) {
		this.number = number;
	}
}
