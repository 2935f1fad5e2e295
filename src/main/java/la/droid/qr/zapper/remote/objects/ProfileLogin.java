/*
 * A stored merchant login parsed by Gson: the merchant and site ids as ints, plus the username and
 * password as plain strings.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A stored login at a merchant site.
 */
public class ProfileLogin {

	/**
	 * Both ids read as 0 when the JSON leaves them out.
	 */
	@SerializedName("MerchantId")
	private int merchantId;
	@SerializedName("SiteId")
	private int siteId;
	@SerializedName("Username")
	private String username;
	@SerializedName("Password")
	private String password;

	public int getMerchantId() {
		return merchantId;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
