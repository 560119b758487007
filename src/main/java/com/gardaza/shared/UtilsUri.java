/*
 * Percent-encodes a string. ASCII letters, digits, the characters _-!.~'()* and any char above 255
 * pass through unchanged. Each run of other chars is converted to UTF-8, and every byte is written
 * as '%' plus two uppercase hex digits. Null input gives null, and a string that needs no escaping
 * is returned as the same instance.
 */
package com.gardaza.shared;

import java.io.UnsupportedEncodingException;

/**
* Percent-encodes strings for use in URIs.
*/
public class UtilsUri {
    
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    
    public static String encode(String string) {
        if (string == null) {
            return null;
        }
        
        StringBuilder escaped = null;
        int end = string.length();
        
        // Each pass copies one run of allowed chars, then encodes the run of disallowed chars
        // after it. "a b" becomes "a%20b", and 'é' (233, not above 255) becomes "%C3%A9".
        for (int i = 0; i < end;) {
            int nextEscape = i;
            for (; nextEscape < end; nextEscape++) {
                if (!isAllowed(string.charAt(nextEscape))) {
                    break;
                }
            }
            
            if (nextEscape == end) {
                // With i still 0, nothing has been escaped and escaped is still null, so the input
                // is returned. Otherwise an earlier pass has created escaped.
                return i == 0 ? string : escaped.append(string, i, end).toString();
            }
            
            if (escaped == null) {
                escaped = new StringBuilder();
            }
            
            if (nextEscape > i) {
                escaped.append(string, i, nextEscape);
            }
            
            i = nextEscape + 1;
            for (; i < end; i++) {
                if (isAllowed(string.charAt(i))) {
                    break;
                }
            }
                
            String toEscape = string.substring(nextEscape, i);
            
            try {
                byte[] bytes = toEscape.getBytes("UTF-8");
                for (byte b : bytes) {
                    escaped.append('%');
                    // Masking with 0xf0 drops the sign extension of negative bytes, so the shift
                    // gives an index from 0 to 15.
                    escaped.append(HEX_DIGITS[(b & 0xf0) >> 4]);
                    escaped.append(HEX_DIGITS[b & 0xf]);
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch marks a case that cannot
                // occur.
                throw new AssertionError(e);
            }
        }
        
        return escaped != null ? escaped.toString() : string;
    }
    
    private static boolean isAllowed(char c) {
        // safe;
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9')) ||
                // extra
                ("_-!.~'()*".indexOf(c) != -1) ||
                // characters beyond Latin-1 are kept as they are
                ((c > 255));
    }
}
