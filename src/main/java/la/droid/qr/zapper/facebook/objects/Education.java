/*
 * Gson maps the JSON keys school, type and year onto the private fields of this Facebook education
 * entry, which is Serializable with a fixed version id.
 */
package la.droid.qr.zapper.facebook.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Education implements Serializable {

	private static final long serialVersionUID = 5101785192263924961L;

	@SerializedName("school")
	private School school;
	
	@SerializedName("type")
	private String type;
	
	@SerializedName("year")
	private Year year;
	
}
