/*
 * Request methods, each holding the exact method name to send.
 */
package com.zenlaro.bigdata.constant;

public enum HttpVerb {
	GET("GET"), POST("POST");

	private final String value;

	HttpVerb(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
