/*
 * Each kind carries a fixed numeric code from 1 to 4 and a flush flag; only PROFILE and SETTINGS
 * set the flag.
 */
package com.zenlaro.bigdata;

/**
 * Kinds of data sent. Scans and creations are events, each one kept until sent; profile and
 * settings are states, so a new one replaces those still queued.
 */
public enum BigDataType {
	CREATE(1, false), SCAN(2, false), PROFILE(3, true), SETTINGS(4, true);

	private final int code;
	private final boolean flushQueue;

	BigDataType(int code, boolean flushQueue) {
		this.code = code;
		this.flushQueue = flushQueue;
	}

	public int getCode() {
		return code;
	}

	public boolean shouldFlushQueue() {
		return flushQueue;
	}
}
