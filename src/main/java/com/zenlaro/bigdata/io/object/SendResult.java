/*
 * Holds the two item lists of one send as they were passed in, not copied; only the successes can
 * be read back.
 */
package com.zenlaro.bigdata.io.object;

import java.util.List;

/**
 * The items of a batch the server took, and those it refused.
 */
public class SendResult {

	private final List<QueueItem> successes;
	private final List<QueueItem> errors;

	public SendResult(List<QueueItem> successes, List<QueueItem> errors) {
		this.successes = successes;
		this.errors = errors;
	}

	public List<QueueItem> getSuccesses() {
		return successes;
	}
}
