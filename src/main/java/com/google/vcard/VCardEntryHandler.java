package com.google.vcard;

/**
 * Receives the contacts that {@link VCardEntryConstructor} builds from a parsed vCard text.
 */
public interface VCardEntryHandler {

	void onStart();

	void onEntryCreated(VCardEntry entry);

	void onEnd();
}
