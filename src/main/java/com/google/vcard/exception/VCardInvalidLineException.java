package com.google.vcard.exception;

/**
 * Thrown when we encounter a line in the VCard that doesn't fit the needed
 * pattern.
 */
public class VCardInvalidLineException extends VCardException {

	public VCardInvalidLineException() {
	}

	public VCardInvalidLineException(String msg) {
		super(msg);
	}

}
