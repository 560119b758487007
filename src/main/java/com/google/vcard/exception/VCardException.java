package com.google.vcard.exception;

/**
 * VCardException is a check exception that may be thrown when parsing an
 * invalid vCard.
 */
public class VCardException extends Exception {

	public VCardException() {
	}

	public VCardException(String msg) {
		super(msg);
	}

}
