/*
 * Request body filled through setters and written by Gson under the SerializedName keys. items
 * holds each item already turned into JSON text, so they go out as a list of strings, not nested
 * objects.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The payload of a request: who sends (DataValue, the device suffix), and the items as JSON.
 */
public class DataString {

	@SerializedName("DataValue")
	private String dataValue;
	@SerializedName("Origin")
	private String origin;
	@SerializedName("Subject")
	private String subject;
	@SerializedName("SourceName")
	private String sourceName;
	@SerializedName("Items")
	private List<String> items;

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setItems(List<String> items) {
		this.items = items;
	}
}
