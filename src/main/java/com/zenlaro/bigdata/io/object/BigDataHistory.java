/*
 * Plain holder of an item id and a status string, set and read through its accessors.
 */
package com.zenlaro.bigdata.io.object;

/**
 * An item sent: its id and the status code the server gave it.
 */
public class BigDataHistory {

	private int id;
	private String status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
