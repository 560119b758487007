package com.gardaza.shared;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random, hard to guess identifiers, e.g. for the OAuth state parameter.
 */
public class SessionIdentifierGenerator {
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * 130 random bits in base 32.
	 */
	public static String nextSessionId() {
		return new BigInteger(130, sRandom).toString(32);
	}
}
