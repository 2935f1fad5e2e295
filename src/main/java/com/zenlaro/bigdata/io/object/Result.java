/*
 * Gson fills these fields from the code and message keys; there are no setters.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer for one item.
 */
public class Result {

	@SerializedName("code")
	private String code;
	@SerializedName("message")
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
