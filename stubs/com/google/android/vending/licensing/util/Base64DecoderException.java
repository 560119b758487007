/*
 * Stand-in for the Play licensing library's exception of that name (see Base64.java here).
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
