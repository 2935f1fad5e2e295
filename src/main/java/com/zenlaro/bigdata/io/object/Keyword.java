/*
 * One keyword, written by Gson as an object with a single Keyword field.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Keyword implements Serializable {

	@SerializedName("Keyword")
	private String keyword;

	public Keyword(String keyword) {
		this.keyword = keyword;
	}
}
