/*
 * Declares two fixed authority strings as public compile-time constants for shared use.
 */
package net.ixsaza.pi3contract;

/**
 * Commonly used values.
 */
public class Constants {
	public static final String AUTHORITY_INFORMANT = "com.gardaza.data";
	public static final String AUTHORITY_CALENDAR = "com.gardaza.provider.calendar";
}
