/*
 * A Gson payload for one business card; each setter stores its argument as given, arrays by
 * reference. The SerializedName annotations fix the JSON keys, so renaming a field leaves the
 * output unchanged, but editing an annotation changes what the server receives.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One of the user's business cards, as the statistics server receives it.
 */
public class BizCard implements Serializable {

	@SerializedName("Name")
	private String name;

	@SerializedName("Addresses")
	private String[] addresses;

	@SerializedName("Emails")
	private String[] emails;

	@SerializedName("Organizations")
	private String[] organizations;

	@SerializedName("Phones")
	private String[] phones;

	@SerializedName("Urls")
	private String[] urls;

	@SerializedName("Note")
	private String note;

	/**
	 * An int, so it always has a value, 0 when never set.
	 */
	@SerializedName("Page")
	private int page;

	public void setName(String name) {
		this.name = name;
	}

	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}

	public void setEmails(String[] emails) {
		this.emails = emails;
	}

	public void setOrganizations(String[] organizations) {
		this.organizations = organizations;
	}

	public void setPhones(String[] phones) {
		this.phones = phones;
	}

	public void setUrls(String[] urls) {
		this.urls = urls;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
