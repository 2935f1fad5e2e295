/*
 * A BaseResponse that tells whether a profile exists and whether a one-time password was
 * generated; each flag reads as false when the reply leaves it out.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a profile exists for a phone number, and whether a one-time password was sent.
 */
public class UserProfileExist extends BaseResponse {

	@SerializedName("ProfileExist")
	private boolean profileExist;
	@SerializedName("OtpGenerated")
	private boolean otpGenerated;

	public boolean isProfileExist() {
		return profileExist;
	}

	public boolean isOtpGenerated() {
		return otpGenerated;
	}
}
