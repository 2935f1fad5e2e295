/*
 * Gson body of a named request: RequestName plus a list of RequestPair objects, each written as an
 * object with a Value field.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestBase {

	@SerializedName("RequestName")
	private String requestName;
	@SerializedName("RequestPairs")
	private List<RequestPair> requestPairs;

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public void setRequestPairs(List<RequestPair> requestPairs) {
		this.requestPairs = requestPairs;
	}
}
