/*
 * Holds the single string read from the JSON key "Result" by Gson; the results array and error
 * message are transient, so they are set only in code and are skipped by serialization.
 */
package com.zenlaro.bigdata.io.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Response implements Serializable {

	@SerializedName("Result")
		private String result;
	private transient Result[] results;
	private transient String error;

  public Result[] getResults() {
    return results;
  }

  public void setResults(Result[] results) {
    this.results = results;
  }

  public String getResult() {
		return this.result;
	}

  public void setError(String error) {
    this.error = error;
  }
}
