/*
 * A single string, serialized by Gson under Code, that ProductHolder and BookHolder both carry as
 * their Data.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product or book code, as the statistics server receives it.
 */
public class BarCode implements Serializable {

	@SerializedName("Code")
	private String code;

	public void setCode(String code) {
		this.code = code;
	}
}
