/*
 * Carries a user's e-mail, first name, last name and country, set once through the constructor,
 * for Gson to serialise under capitalised keys. It has no setters or getters, so the values cannot
 * change after construction.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A user's contact details sent to the server.
 */
public class RegisterUserDetailsRequest {

	@SerializedName("Email")
	private String email;
	@SerializedName("FirstName")
	private String firstName;
	@SerializedName("LastName")
	private String lastName;
	@SerializedName("Country")
	private String country;

	public RegisterUserDetailsRequest(String email, String firstName, String lastName, String country) {
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.country = country;
	}
}
