/*
 * Checked exception with a fixed message and no cause, for calls made before the client exists.
 */
package com.melrerel;

/**
 * Thrown when the SDK is used before Setup has made its server client.
 */
public class MelrerelClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public MelrerelClientException() {
		super("Melrerel client is not set up");
	}
}
