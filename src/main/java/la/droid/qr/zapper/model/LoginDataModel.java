/*
 * A plain holder with getters and setters. The two-argument constructor leaves merchant null until
 * setMerchant; the empty one leaves all three fields null.
 */
package la.droid.qr.zapper.model;

/**
 * A login stored for a merchant site: username, password and the merchant it belongs to.
 */
public class LoginDataModel {

	private String username;
	private String password;
	/**
	 * The merchant site this login belongs to.
	 */
	private MerchantDataModel merchant;

	public LoginDataModel() {
	}

	public LoginDataModel(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public MerchantDataModel getMerchant() {
		return merchant;
	}

	public void setMerchant(MerchantDataModel merchant) {
		this.merchant = merchant;
	}
}
