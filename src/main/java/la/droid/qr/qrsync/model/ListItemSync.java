/*
 * One entry of a sync code listing as Gson reads it: code, password and date, plus content,
 * visible text and URL that stay null when their keys are missing.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ListItemSync implements Serializable {

	@SerializedName("code")
	private String code;
	@SerializedName("password")
	private String password;
	@SerializedName("date")
	private String date;

	@SerializedName("content")
	private String content = null;
	@SerializedName("visible")
	private String visible = null;
	@SerializedName("url")
	private String url = null;

	/**
	 * A boxed Boolean that starts false; a JSON null for this key sets it to null, so getDeleted
	 * can return null.
	 */
	@SerializedName("deleted")
	private Boolean deleted = false;

	public String getCode() {
		return code;
	}
	public String getPassword() {
		return password;
	}

	public String getContent() {
		return content;
	}
	public String getUrl() {
		return url;
	}

	public String getDate() {
		return date;
	}
	public Boolean getDeleted() {
		return deleted;
	}
	public String getVisible() {
		return visible;
	}
}
