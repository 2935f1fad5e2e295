/*
 * Gson fills each field from the JSON key named in its annotation; any key the answer lacks leaves
 * that field null. The class is Serializable with a fixed serialVersionUID, so a stored copy stays
 * readable while the fields stay compatible.
 */
package la.droid.qr.zapper.facebook.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson-mapped Graph API "me" answer: the profile fields the forms are filled from.
 */
public class FacebookResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	@SerializedName("username")
	private String username;
	@SerializedName("birthday")
	private String birthday;
	@SerializedName("email")
	private String email;
	@SerializedName("education")
	private List<Education> education;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getUsername() {
		return username;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getEmail() {
		return email;
	}
}
