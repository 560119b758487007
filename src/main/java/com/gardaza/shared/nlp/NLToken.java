/*
 * Holds one recognized piece of parsed text: a type code, an optional value, and the start and end
 * offsets of the piece within the full input string. A token can be widened to reach a later
 * token. A token whose value is a Date can report whether the text gave a time of day.
 */
package com.gardaza.shared.nlp;

import android.text.format.Time;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NLToken {

    public int type;
    public Object value;
    /**
     * rangeFrom and rangeTo are offsets into string, end exclusive as substring uses them; string
     * keeps the whole input, not just this token's text.
     */
    public int rangeFrom;
    public int rangeTo;
    public String string;

    public static NLToken tokenWithString(String _string, int _rangeFrom, int _rangeTo,
            int _type, Object _value) {
        return new NLToken(_string, _rangeFrom, _rangeTo, _type, _value);
    }

    public static NLToken tokenWithString(String _string, int _rangeFrom, int _rangeTo, int _type) {
        return new NLToken(_string, _rangeFrom, _rangeTo, _type);
    }

    public NLToken(String _string, int _rangeFrom, int _rangeTo, int _type,
            Object _value) {
        init(_string, _rangeFrom, _rangeTo, _type, _value);
    }

    public NLToken(String _string, int _rangeFrom, int _rangeTo, int _type) {
        init(_string, _rangeFrom, _rangeTo, _type, null);
    }

    private void init(String _string, int _rangeFrom, int _rangeTo, int _type,
            Object _value) {
        string = _string;
        rangeFrom = _rangeFrom;
        rangeTo = _rangeTo;
        type = _type;
        value = _value;
    }

    /**
     * Keeps this token's start, type and value and takes the other token's end, so the range also
     * covers any text in between; pass a token that lies after this one.
     */
    public NLToken append(NLToken token) {
        rangeTo = token.rangeTo;
        return this;
    }

    /**
     * A Date not at midnight always counts as having a time. Midnight counts only if "12" occurs
     * as a time, not as part of a date or a number, in this token's range of string.
     */
    public boolean hasTime() {
        if (!(value instanceof Date))
            return false;

        Time time = new Time();
        time.set(((Date) value).getTime());
        if ((time.hour != 0) || (time.minute != 0)) {
            return true;
        }

        // check if this is noon
        Pattern noonPattern = Pattern.compile("(?<![\\d/-])12(:00)?( *)(pm|noon)?(?![\\d/-])",
                Pattern.CASE_INSENSITIVE);
        Matcher m = noonPattern.matcher(string.substring(rangeFrom, rangeTo));
        return m.find();
    }

    @Override
    public String toString() {
        // substring throws when the range falls outside string; the whole string is returned
        // instead.
        try {
            return String.format("%s (tokenType=%d, tokenObject=%s)",
                    string.substring(rangeFrom, rangeTo), type, value);
        }
        catch (Exception e) {
            return string;
        }
    }
}
