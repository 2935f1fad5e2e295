/*
 * A contact's fields for Gson, with the multi-valued ones as arrays stored by reference. Unlike
 * BizCard, the organization key is singular and there is no Page.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A scanned contact, as the statistics server receives it.
 */
public class Contact implements Serializable {

	@SerializedName("Name")
	private String name;

	@SerializedName("Addresses")
	private String[] addresses;

	@SerializedName("Emails")
	private String[] emails;

	/**
	 * The key is the singular Organization although the field holds an array; changing it changes
	 * what the server receives.
	 */
	@SerializedName("Organization")
	private String[] organization;

	@SerializedName("Phones")
	private String[] phones;

	@SerializedName("Urls")
	private String[] urls;

	@SerializedName("Note")
	private String note;

	public void setName(String name) {
		this.name = name;
	}

	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}

	public void setEmails(String[] emails) {
		this.emails = emails;
	}

	public void setOrganization(String[] organization) {
		this.organization = organization;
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
}
