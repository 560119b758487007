package com.gardaza.shared.json;

/**
 * Thrown when JSON text can't be parsed or a value is missing or of the wrong type.
 */
public class PIJSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public PIJSONException(String message) {
		super(message);
	}
}
