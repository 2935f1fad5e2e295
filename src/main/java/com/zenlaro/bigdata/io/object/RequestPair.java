/*
 * One request value, written by Gson under the key Value.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

public class RequestPair {

	@SerializedName("Value")
	private String value;

	public void setValue(String value) {
		this.value = value;
	}
}
