/*
 * Holds an ordered list of JSON values, built either by appending with put or by parsing text from
 * a PIJSONTokener, and turned back into JSON text by write, which hands each element to
 * PIJSONObject.writeValue. Parsing and PIJSONTokener.nextValue call each other recursively, so
 * nested arrays and objects are read in one pass over the same tokener cursor. Typed getters go
 * through get, which throws for an index out of range, and then through the static conversion
 * helpers that PIJSONObject also uses for its named values.
 */
package com.gardaza.shared.json;

import java.util.ArrayList;

/**
 * A JSON array: an ordered list of values of the kinds PIJSONObject holds.
 */
public class PIJSONArray {
	private final ArrayList<Object> mValues = new ArrayList<Object>();

	public PIJSONArray() {
	}

	public PIJSONArray(PIJSONTokener x) throws PIJSONException {
		if (x.nextClean() != '[')
			throw x.syntaxError("A JSON array must begin with '['");
		// Right after '[', a 0 means the text ended, and ']' means an empty array; any other
		// character is pushed back so the loop can read it as the first value.
		char c = x.nextClean();
		if (c == 0)
			throw x.syntaxError("A JSON array must end with ']'");
		if (c == ']')
			return;
		x.back();
		while (true) {
			c = x.nextClean();
			// A comma where a value is expected, as in "[1,,2]", stores NULL in that slot, giving
			// three elements 1, null, 2; the comma is pushed back so the separator check below
			// still consumes it.
			if (c == ',') {
				x.back();
				mValues.add(PIJSONObject.NULL);
			} else {
				x.back();
				mValues.add(x.nextValue());
			}
			c = x.nextClean();
			if (c == ']')
				return;
			// A ';' is accepted as a separator just like ','.
			if (c != ',' && c != ';')
				throw x.syntaxError("Expected ',' or ']'");
		}
	}

	public int length() {
		return mValues.size();
	}

	public int size() {
		return mValues.size();
	}

	public PIJSONArray put(Object value) {
		// A Java null is stored as NULL, so no element is ever null and opt returning null can
		// only mean the index is out of range.
		mValues.add(value == null ? PIJSONObject.NULL : value);
		return this;
	}

	public PIJSONArray put(int value) {
		return put(Integer.valueOf(value));
	}

	public PIJSONArray put(long value) {
		return put(Long.valueOf(value));
	}

	private Object opt(int index) {
		return index < 0 || index >= mValues.size() ? null : mValues.get(index);
	}

	public Object get(int index) throws PIJSONException {
		Object value = opt(index);
		if (value == null)
			throw new PIJSONException("Index " + index + " out of range [0.." + mValues.size() + ")");
		return value;
	}

	public String getString(int index) throws PIJSONException {
		return toString(get(index), String.valueOf(index));
	}

	public int getInt(int index) throws PIJSONException {
		return toNumber(get(index), String.valueOf(index)).intValue();
	}

	public long getLong(int index) throws PIJSONException {
		return toNumber(get(index), String.valueOf(index)).longValue();
	}

	public PIJSONObject getJSONObject(int index) throws PIJSONException {
		Object value = get(index);
		if (value instanceof PIJSONObject)
			return (PIJSONObject) value;
		throw new PIJSONException("Value at " + index + " is not a JSON object");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	void write(StringBuilder sb) {
		sb.append('[');
		for (int i = 0; i < mValues.size(); i++) {
			if (i > 0)
				sb.append(',');
			PIJSONObject.writeValue(sb, mValues.get(i));
		}
		sb.append(']');
	}

	/**
	 * The name is not used here; any value becomes its toString, so a NULL element reads as the
	 * string "null".
	 */
	static String toString(Object value, String name) {
		return String.valueOf(value);
	}

	static boolean toBoolean(Object value, String name) throws PIJSONException {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String) {
			if (((String) value).equalsIgnoreCase("true"))
				return true;
			if (((String) value).equalsIgnoreCase("false"))
				return false;
		}
		throw new PIJSONException("Value of " + name + " is not a boolean");
	}

	static Number toNumber(Object value, String name) throws PIJSONException {
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof String) {
			try {
				String s = ((String) value).trim();
				// Text without '.', 'e' or 'E' becomes a Long, for example " 42 " trimmed to 42,
				// while "4.2" or "1e3" becomes a Double; text that parses as neither reaches the
				// exception below.
				if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
					return Long.valueOf(s);
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				// falls through to the error below
			}
		}
		throw new PIJSONException("Value of " + name + " is not a number");
	}
}
