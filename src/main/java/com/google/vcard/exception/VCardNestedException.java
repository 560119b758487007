package com.google.vcard.exception;

/**
 * Thrown when we encounter an open brace ({) in the vCard, signifying that we
 * are beginning a nested vCard.
 */
public class VCardNestedException extends VCardNotSupportedException {

	public VCardNestedException() {
	}

	public VCardNestedException(String msg) {
		super(msg);
	}

}
