/*
 * Builds each 16-character string by drawing every character separately from 62 letters and
 * digits, using one shared SecureRandom.
 */
package com.melrerel.utils;

import java.security.SecureRandom;

/**
 * The random part of each request's signature: 16 letters and digits.
 */
public class RandomString {

	private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String getString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// nextInt(62) returns 0 to 61, so every index into SYMBOLS is valid.
			text.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
		}
		return text.toString();
	}
}
