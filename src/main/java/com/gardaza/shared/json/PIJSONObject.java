/*
 * Holds named JSON values in a LinkedHashMap, so toString writes keys in the order they were first
 * put. Parsing from a tokener repeats key, separator, value, with PIJSONTokener.nextValue
 * recursing into this class and PIJSONArray for nested values. The static writeValue and quote are
 * shared with PIJSONArray.write, so both types produce the same text for numbers, strings and
 * NULL. Typed getters all pass through get, which throws for a missing name, then through
 * PIJSONArray's conversion helpers.
 */
package com.gardaza.shared.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: named values that are Boolean, Number, String, PIJSONObject, PIJSONArray or NULL.
 */
public class PIJSONObject {

	/**
	 * Stands for a JSON null value.
	 */
	public static final Object NULL = new Object() {
		@Override
		public boolean equals(Object o) {
			// NULL compares equal to a Java null as well as to itself, so NULL.equals(x) treats
			// both as JSON null; hashCode returns a constant to stay consistent with that
			// equality.
			return o == this || o == null;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public String toString() {
			return "null";
		}
	};

	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

	public PIJSONObject() {
	}

	public PIJSONObject(PIJSONTokener x) throws PIJSONException {
		if (x.nextClean() != '{')
			throw x.syntaxError("A JSON object must begin with '{'");
		char c = x.nextClean();
		if (c == 0)
			throw x.syntaxError("A JSON object text must end with '}'");
		if (c == '}')
			return;
		x.back();
		while (true) {
			// Keys are read with nextValue, so an unquoted key as in {a:1} arrives as a literal
			// string and {1:2} stores the key "1" via toString; only NULL, objects and arrays are
			// refused.
			Object key = x.nextValue();
			if (key == NULL || key instanceof PIJSONObject || key instanceof PIJSONArray)
				throw x.syntaxError("Bad key");
			c = x.nextClean();
			// An '=' is accepted in place of ':'.
			if (c != ':' && c != '=')
				throw x.syntaxError("Expected ':' after a key");
			// A repeated key replaces the earlier value, and the map keeps that key at the
			// position of its first insertion.
			mValues.put(key.toString(), x.nextValue());
			c = x.nextClean();
			if (c == '}')
				return;
			if (c != ',' && c != ';')
				throw x.syntaxError("Expected ',' or '}'");
		}
	}

	public PIJSONObject(String source) throws PIJSONException {
		this(new PIJSONTokener(source));
	}

	public int length() {
		return mValues.size();
	}

	public boolean has(String name) {
		return mValues.containsKey(name);
	}

	/**
	 * Puts the value, or removes the name when the value is null.
	 */
	public PIJSONObject put(String name, Object value) throws PIJSONException {
		if (name == null)
			throw new PIJSONException("Null key");
		if (value == null) {
			mValues.remove(name);
			return this;
		}
		// A Double that is NaN or infinite is refused because JSON text has no form for it.
		if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
			throw new PIJSONException("Non finite number: " + value);
		mValues.put(name, value);
		return this;
	}

	public PIJSONObject put(String name, boolean value) throws PIJSONException {
		return put(name, Boolean.valueOf(value));
	}

	public PIJSONObject put(String name, int value) throws PIJSONException {
		return put(name, Integer.valueOf(value));
	}

	public PIJSONObject put(String name, long value) throws PIJSONException {
		return put(name, Long.valueOf(value));
	}

	public PIJSONObject put(String name, double value) throws PIJSONException {
		return put(name, Double.valueOf(value));
	}

	public Object get(String name) throws PIJSONException {
		Object value = mValues.get(name);
		// Stored values are never null, since put removes the name instead, so a null here means
		// the name is absent; a stored NULL is returned without throwing.
		if (value == null)
			throw new PIJSONException("No value for " + name);
		return value;
	}

	public String getString(String name) throws PIJSONException {
		return PIJSONArray.toString(get(name), name);
	}

	public boolean getBoolean(String name) throws PIJSONException {
		return PIJSONArray.toBoolean(get(name), name);
	}

	public double getDouble(String name) throws PIJSONException {
		return PIJSONArray.toNumber(get(name), name).doubleValue();
	}

	public int getInt(String name) throws PIJSONException {
		return PIJSONArray.toNumber(get(name), name).intValue();
	}

	/**
	 * Returns the fallback when the name is missing or the value is not a number, for example
	 * "abc"; "3.9" gives 3 because intValue truncates.
	 */
	public int optInt(String name, int fallback) {
		try {
			return getInt(name);
		} catch (PIJSONException e) {
			return fallback;
		}
	}

	public long getLong(String name) throws PIJSONException {
		return PIJSONArray.toNumber(get(name), name).longValue();
	}

	public PIJSONObject getJSONObject(String name) throws PIJSONException {
		Object value = get(name);
		if (value instanceof PIJSONObject)
			return (PIJSONObject) value;
		throw new PIJSONException("Value of " + name + " is not a JSON object");
	}

	public PIJSONArray getJSONArray(String name) throws PIJSONException {
		Object value = get(name);
		if (value instanceof PIJSONArray)
			return (PIJSONArray) value;
		throw new PIJSONException("Value of " + name + " is not a JSON array");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	void write(StringBuilder sb) {
		sb.append('{');
		// The flag puts a comma only between entries, never before the first.
		boolean first = true;
		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			quote(sb, entry.getKey());
			sb.append(':');
			writeValue(sb, entry.getValue());
		}
		sb.append('}');
	}

	static void writeValue(StringBuilder sb, Object value) {
		if (value == null || value == NULL) {
			sb.append("null");
		} else if (value instanceof PIJSONObject) {
			((PIJSONObject) value).write(sb);
		} else if (value instanceof PIJSONArray) {
			((PIJSONArray) value).write(sb);
		} else if (value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// A whole-valued Double or Float under 1e15 in magnitude is written without a
			// fraction, so 3.0 becomes "3" while 2.5 stays "2.5"; Integer and Long always use
			// their own toString.
			if ((value instanceof Double || value instanceof Float) && d == Math.rint(d) && Math.abs(d) < 1e15)
				sb.append((long) d);
			else
				sb.append(value.toString());
		} else {
			// Every other type, including String, is written as a quoted string of its toString.
			quote(sb, value.toString());
		}
	}

	static void quote(StringBuilder sb, String text) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				// The escaped slash reads back as a plain '/', because PIJSONTokener.nextString
				// keeps any unknown escaped character as it is.
				case '/': sb.append("\\/"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
