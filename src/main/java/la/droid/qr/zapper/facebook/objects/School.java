/*
 * Gson fills id and name from the keys of the same names; Serializable with a fixed
 * serialVersionUID.
 */
package la.droid.qr.zapper.facebook.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped school of an education entry in a Facebook profile response.
 */
public class School implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;
}
