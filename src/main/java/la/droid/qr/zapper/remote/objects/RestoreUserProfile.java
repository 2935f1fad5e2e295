/*
 * A profile kept on the server, parsed by Gson on top of BaseResponse. It holds its Guid, the
 * stored logins, and the answers nested as groups, then subgroups, then questions.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A profile kept on the server: its id, stored logins and answers.
 */
public class RestoreUserProfile extends BaseResponse {

	@SerializedName("Guid")
	private String guid;
	@SerializedName("Logins")
	private List<ProfileLogin> logins;
	@SerializedName("UserProfile")
	private List<UserProfileGroup> userProfile;

	public String getGuid() {
		return guid;
	}

	public List<ProfileLogin> getLogins() {
		return logins;
	}

	public List<UserProfileGroup> getUserProfile() {
		return userProfile;
	}
}
