/*
 * Stand-in for the Helpshift SDK's exception of that name (see Helpshift.java in this folder).
 */
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedOSVersionException(String message) {
		super(message);
	}
}
