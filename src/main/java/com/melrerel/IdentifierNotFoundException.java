/*
 * Exception for a missing resource, whose type and name stay readable as public fields.
 */
package com.melrerel;

/**
 * A resource the SDK looks up by name is missing from the app: its type (layout, id, color...)
 * and name.
 */
public class IdentifierNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public final String type;
	public final String id;

	public IdentifierNotFoundException(String message, String type, String id) {
		// With message "Missing", type "layout" and id "inbox_layout", getMessage() gives
		// "Missing: layout/inbox_layout".
		super(message + ": " + type + "/" + id);
		this.type = type;
		this.id = id;
	}
}
