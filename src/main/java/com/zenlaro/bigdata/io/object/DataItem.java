/*
 * Serializable base for statistics items; Gson writes its fields under the capitalised
 * SerializedName keys. Only id and key can be read back, and the other fields are set-only in this
 * class.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * One statistics item: whether it was scanned or created, the length of its text, the keywords
 * found in it and where it happened. Subclasses add the typed data.
 */
public class DataItem implements Serializable {

	@SerializedName("Id")
	private int id;
	@SerializedName("Key")
	private String key;
	@SerializedName("Scan")
	private boolean scan;
	@SerializedName("TextLength")
	private int textLength;
	@SerializedName("Keywords")
	private List<Keyword> keywords;
	@SerializedName("Location")
	private String location;

	public int getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Each call replaces the key with a new random 36-character UUID string, so calling it twice
	 * changes the key.
	 */
	public void generateKey() {
		key = UUID.randomUUID().toString();
	}

	public void setScan(boolean scan) {
		this.scan = scan;
	}

	public void setTextLength(int textLength) {
		this.textLength = textLength;
	}

	public void setKeywords(List<Keyword> keywords) {
		this.keywords = keywords;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
