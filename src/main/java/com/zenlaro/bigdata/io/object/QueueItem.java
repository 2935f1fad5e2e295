/*
 * Plain holder whose status stays null until setStatus fills it; the id and content are likewise
 * set only through setters.
 */
package com.zenlaro.bigdata.io.object;

/**
 * A queued item: its row id, its JSON content and the status code the server gave it.
 */
public class QueueItem {

	private int id;
	private String content;
	private String status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
