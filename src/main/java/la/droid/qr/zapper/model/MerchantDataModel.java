/*
 * A plain holder. The two-id constructor leaves name and image null, and the empty one also leaves
 * both ids at 0.
 */
package la.droid.qr.zapper.model;

/**
 * A merchant site as stored here: its ids, name and image.
 */
public class MerchantDataModel {

	private int merchantId;
	private int siteId;
	private String name;
	private String image;

	public MerchantDataModel() {
	}

	public MerchantDataModel(int merchantId, int siteId) {
		this.merchantId = merchantId;
		this.siteId = siteId;
	}

	public int getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
