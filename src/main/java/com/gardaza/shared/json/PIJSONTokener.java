/*
 * Walks one string with a single cursor, mPos, which every read advances and back() steps back by
 * one. The PIJSONObject and PIJSONArray constructors share this cursor with nextValue, so nested
 * structures are read in one left-to-right pass. nextValue dispatches on the first non-space
 * character: '{' and '[' are pushed back and handed to the object or array parser, a quote starts
 * a string, and anything else is read as an unquoted literal. Syntax errors report the cursor
 * position.
 */
package com.gardaza.shared.json;

/**
 * Reads JSON values from a text: objects become PIJSONObject, arrays PIJSONArray, numbers
 * Integer, Long or Double, and null PIJSONObject.NULL.
 */
public class PIJSONTokener {
	private final String mText;
	private int mPos;

	public PIJSONTokener(String text) {
		// A null text is treated as empty, so the first nextValue call throws "End of input".
		mText = text == null ? "" : text;
	}

	/**
	 * The next character that is not white space, or 0 at the end of the text.
	 */
	char nextClean() {
		while (mPos < mText.length()) {
			char c = mText.charAt(mPos++);
			if (!Character.isWhitespace(c))
				return c;
		}
		// Callers treat 0 as the end of input.
		return 0;
	}

	void back() {
		// The guard keeps the cursor from going below zero; back only undoes the single character
		// read last.
		if (mPos > 0)
			mPos--;
	}

	PIJSONException syntaxError(String message) {
		return new PIJSONException(message + " at character " + mPos);
	}

	public Object nextValue() throws PIJSONException {
		char c = nextClean();
		switch (c) {
			case 0:
				throw syntaxError("End of input");
			case '{':
				back();
				return new PIJSONObject(this);
			case '[':
				back();
				return new PIJSONArray(this);
			case '"':
			// Single quotes delimit strings too, and the string ends only at the same quote
			// character that opened it.
			case '\'':
				return nextString(c);
			default:
				back();
				return readLiteral();
		}
	}

	String nextString(char quote) throws PIJSONException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (mPos >= mText.length())
				throw syntaxError("Unterminated string");
			char c = mText.charAt(mPos++);
			if (c == quote)
				return sb.toString();
			if (c == '\\') {
				if (mPos >= mText.length())
					throw syntaxError("Unterminated escape");
				char e = mText.charAt(mPos++);
				switch (e) {
					case 'b': sb.append('\b'); break;
					case 't': sb.append('\t'); break;
					case 'n': sb.append('\n'); break;
					case 'f': sb.append('\f'); break;
					case 'r': sb.append('\r'); break;
					case 'u':
						if (mPos + 4 > mText.length())
							throw syntaxError("Bad unicode escape");
						try {
							sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
						} catch (NumberFormatException ex) {
							throw syntaxError("Bad unicode escape");
						}
						mPos += 4;
						break;
					default:
						// Any other escaped character is kept as is, so \" gives ", \\ gives \ and
						// \/ gives /.
						sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private Object readLiteral() throws PIJSONException {
		int start = mPos;
		while (mPos < mText.length()) {
			char c = mText.charAt(mPos);
			// A literal stops at white space or a structural character, and the cursor is left on
			// that character so the caller's next nextClean reads it.
			if (Character.isWhitespace(c) || ",:]}/\\\"[{;=#".indexOf(c) >= 0)
				break;
			mPos++;
		}
		String s = mText.substring(start, mPos);
		if (s.length() == 0)
			throw syntaxError("Missing value");
		if (s.equalsIgnoreCase("null"))
			return PIJSONObject.NULL;
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		char first = s.charAt(0);
		// Text with no '.', 'e' or 'E' becomes an Integer when it fits and otherwise a Long, so
		// "42" is an Integer and "3000000000" a Long, while "1.5" becomes a Double; text like "-"
		// or "1e" fails to parse and is kept as a string.
		if ((first >= '0' && first <= '9') || first == '-' || first == '.') {
			try {
				if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
					long l = Long.parseLong(s);
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
						return Integer.valueOf((int) l);
					return Long.valueOf(l);
				}
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				// not a number: kept as a string below
			}
		}
		// Unrecognized literals come back as strings, so the unquoted abc yields "abc".
		return s;
	}

	@Override
	public String toString() {
		return " at character " + mPos + " of " + mText;
	}
}
