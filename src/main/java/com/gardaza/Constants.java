/*
 * Compile-time flags switching demo, beta, paid weather, Play licensing and Play reference
 * behaviour.
 */
package com.gardaza;

public class Constants {
	
	public static final boolean DEMO = false;
	
	public static final boolean BETA = false;

	
	/*
		App Settings:
	*/

	public static final boolean PAID_WEATHER = true;

	public static final boolean PLAY_LICENSING = true;

	public static final boolean GOOGLE_PLAY_REFERENCES = true;

}
