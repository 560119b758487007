package com.google.vcard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the properties that {@link VCardParser_V30} reads into one {@link VCardEntry} per
 * BEGIN:VCARD ... END:VCARD block and hands each to the registered handlers.
 */
public class VCardEntryConstructor {
	private final ArrayList<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();
	private VCardEntry mCurrent;

	public void addEntryHandler(VCardEntryHandler handler) {
		mHandlers.add(handler);
	}

	void start() {
		for (VCardEntryHandler handler : mHandlers)
			handler.onStart();
	}

	void startEntry() {
		mCurrent = new VCardEntry();
	}

	void addProperty(String name, Map<String, List<String>> params, List<String> values) {
		if (mCurrent != null)
			mCurrent.addProperty(name, params, values);
	}

	void endEntry() {
		VCardEntry entry = mCurrent;
		mCurrent = null;
		if (entry == null)
			return;
		for (VCardEntryHandler handler : mHandlers)
			handler.onEntryCreated(entry);
	}

	void end() {
		for (VCardEntryHandler handler : mHandlers)
			handler.onEnd();
	}
}
