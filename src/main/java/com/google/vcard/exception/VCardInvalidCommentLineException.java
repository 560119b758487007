package com.google.vcard.exception;

/**
 * Thrown when we encounter a comment line in the vCard, which we don't allow.
 */
public class VCardInvalidCommentLineException extends
		VCardInvalidLineException {

	public VCardInvalidCommentLineException() {
	}

	public VCardInvalidCommentLineException(String msg) {
		super(msg);
	}

}
