package com.google.vcard.exception;

/**
 * This exception is thrown when an "AGENT" property is encountered in vCard
 * input.
 */
public class VCardAgentNotSupportedException extends
		VCardNotSupportedException {

	public VCardAgentNotSupportedException() {
	}

	public VCardAgentNotSupportedException(String msg) {
		super(msg);
	}

}
