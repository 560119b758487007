/*
 * Stand-in for the Play licensing library's util.Base64, which no registry serves. It encodes in
 * standard Base64 with padding and no line breaks, through java.util.Base64.
 */
package com.google.android.vending.licensing.util;

public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
