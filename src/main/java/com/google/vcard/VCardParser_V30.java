/*
 * Reads vCard text and feeds each card's properties to every registered interpreter in a fixed
 * order: start, then startEntry, addProperty and endEntry for each card, then end. The whole
 * stream is read and decoded as UTF-8, folded lines are joined, and each content line is split at
 * its first unquoted colon. The name loses any group prefix. BEGIN, END and VERSION lines are
 * handled here, while other lines inside a card get their parameters and values parsed and
 * forwarded. An unreadable line, a nested card, an unsupported version or text with no card
 * throws.
 */
package com.google.vcard;

import com.google.vcard.exception.VCardException;
import com.google.vcard.exception.VCardInvalidLineException;
import com.google.vcard.exception.VCardNestedException;
import com.google.vcard.exception.VCardVersionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads vCard 3.0 text (RFC 2425/2426): unfolds lines, splits each content line into name,
 * parameters and (for structured properties) components, and feeds the interpreters. Bare
 * parameters of the older 2.1 form ("TEL;HOME:") are read as TYPE values.
 */
public class VCardParser_V30 {
	/**
	 * Interpreters are called in the order they were added.
	 */
	private final ArrayList<VCardEntryConstructor> mInterpreters = new ArrayList<VCardEntryConstructor>();

	public void addInterpreter(VCardEntryConstructor interpreter) {
		mInterpreters.add(interpreter);
	}

	public void parse(InputStream is) throws IOException, VCardException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The whole stream is buffered in memory before decoding, so folding and splitting work on
		// the complete text.
		for (int n; (n = is.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		// Unfold: a line break followed by a space or tab continues the previous line.
		String text = bytes.toString("UTF-8").replaceAll("\r?\n[ \t]", "");

		for (VCardEntryConstructor i : mInterpreters)
			i.start();
		// depth is 1 inside a card and 0 outside; properties are forwarded only while it is above
		// 0.
		int depth = 0;
		boolean found = false;
		for (String line : text.split("\r?\n")) {
			// Blank lines are skipped, so a trailing newline does not count as an invalid line.
			if (line.trim().length() == 0)
				continue;
			int colon = findColon(line);
			if (colon < 0)
				throw new VCardInvalidLineException("Invalid line: " + line);
			String[] head = line.substring(0, colon).split(";");
			// A group prefix is removed: "item1.TEL" gives "TEL". Without a dot, indexOf returns
			// -1 and the substring starts at 0.
			String name = head[0].substring(head[0].indexOf('.') + 1).trim().toUpperCase(Locale.US);
			String value = line.substring(colon + 1);

			if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
				if (depth > 0)
					throw new VCardNestedException("Nested vCard");
				depth++;
				found = true;
				for (VCardEntryConstructor i : mInterpreters)
					i.startEntry();
			} else if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
				depth--;
				for (VCardEntryConstructor i : mInterpreters)
					i.endEntry();
			} else if (name.equals("VERSION")) {
				// Only 3.0 and 2.1 are accepted. The check runs wherever a VERSION line appears.
				if (!value.trim().equals("3.0") && !value.trim().equals("2.1"))
					throw new VCardVersionException("Unsupported version: " + value);
			} else if (depth > 0) {
				Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
				for (int k = 1; k < head.length; k++) {
					int eq = head[k].indexOf('=');
					// A parameter without "=" counts as a TYPE value, so "TEL;HOME;VOICE:" gives
					// TYPE=[HOME, VOICE].
					String key = eq < 0 ? "TYPE" : head[k].substring(0, eq).trim().toUpperCase(Locale.US);
					String vals = eq < 0 ? head[k] : head[k].substring(eq + 1);
					List<String> list = params.get(key);
					if (list == null)
						params.put(key, list = new ArrayList<String>());
					// Quotes are removed and values are split on commas. X- values get the prefix
					// normalised but keep the rest as written ("x-Boat" gives "X-Boat"); all other
					// values are upper-cased.
					for (String v : vals.replace("\"", "").split(","))
						list.add(v.trim().regionMatches(true, 0, "X-", 0, 2) ? "X-" + v.trim().substring(2) : v.trim().toUpperCase(Locale.US));
				}
				// Only N, ADR and ORG are split into components. Other values are unescaped whole,
				// so "a\,b" gives "a,b".
				boolean structured = name.equals("N") || name.equals("ADR") || name.equals("ORG");
				List<String> values = structured ? splitUnescaped(value, ';') : new ArrayList<String>();
				if (!structured)
					values.add(unescape(value));
				for (VCardEntryConstructor i : mInterpreters)
					i.addProperty(name, params, values);
			}
		}
		// start has already been called by this point, but end is reached only when at least one
		// BEGIN:VCARD was seen and no exception was thrown.
		if (!found)
			throw new VCardException("No vCard found");
		for (VCardEntryConstructor i : mInterpreters)
			i.end();
	}

	// The first colon outside a quoted parameter value ends the name part.
	private static int findColon(String line) {
		// A colon inside a quoted parameter value, such as a URL in quotes, does not end the name
		// part.
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ':' && !quoted)
				return i;
		}
		return -1;
	}

	private static List<String> splitUnescaped(String value, char separator) {
		List<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash skips the next character, so "\;" is not a separator. For example,
			// "Lee;Ann\;B" gives ["Lee", "Ann;B"], and "a;" gives ["a", ""].
			if (c == '\\')
				i++;
			else if (c == separator) {
				out.add(unescape(value.substring(start, i)));
				start = i + 1;
			}
		}
		out.add(unescape(value.substring(start)));
		return out;
	}

	static String unescape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// \n or \N becomes a newline, and any other escaped character is kept as is ("\;"
			// gives ";"). A backslash at the very end stays as it is.
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				sb.append(n == 'n' || n == 'N' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
