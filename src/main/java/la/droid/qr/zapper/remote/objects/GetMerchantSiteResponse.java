/*
 * Gson fills the site from the "Site" object alongside the outcome fields.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A merchant site, as the server describes it.
 */
public class GetMerchantSiteResponse extends BaseResponse {

	@SerializedName("Site")
	private MerchantSite site;

	public MerchantSite getSite() {
		return site;
	}
}
