/*
 * Checked exception with no message or fields; its type alone tells the caller what went wrong.
 */
package com.melrerel.connection;

/**
 * A server call that this client does not offer.
 */
public class ServiceNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
