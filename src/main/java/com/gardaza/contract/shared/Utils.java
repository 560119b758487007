/*
 * Small helpers: a platform API-level check, conversions between long collections and
 * comma-separated strings, and turning text that may hold HTML into a displayable CharSequence.
 */
package com.gardaza.contract.shared;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;

public class Utils {

    /**
     * True when the running SDK level is at least the given one, e.g. isAPI(21) on level 23 is
     * true.
     */
    public static boolean isAPI(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /**
     * An empty iterable gives null, not "", because first stays true. For example, [3,7] gives
     * "3,7".
     */
    public static String longArrayToString(Iterable<Long> list) {
        StringBuffer result = new StringBuffer();
        boolean first = true;
        for (long value : list) {
            if (!first)
                result.append(",");
            result.append(value);
            first = false;
        }
        return first ? null : result.toString();
    }

    /**
     * A null or empty array returns null, matching the Iterable overload's empty result.
     */
    public static String longArrayToString(final long[] array) {
        if (array == null || array.length == 0)
            return null;
        StringBuffer result = new StringBuffer();
        boolean first = true;
        for (long value : array) {
            if (!first)
                result.append(",");
            result.append(value);
            first = false;
        }
        return result.toString();
    }

    /**
     * The inverse of the join helpers: "3,7" gives {3,7}, and a null or empty string gives null. A
     * part that is not a number makes Long.parseLong throw NumberFormatException.
     */
    public static long[] stringToArray(String value) {
        if (!TextUtils.isEmpty(value)) {
            String[] tmp = value.split(",");
            long[] array = new long[tmp.length];
            for (int i = 0; i < tmp.length; i++) {
                array[i] = Long.parseLong(tmp[i]);
            }
            return array;
        }
        return null;
    }

    public static String listToString(ArrayList<Long> list) {
        if (list == null || list.size() == 0)
            return null;
        StringBuilder builder = new StringBuilder();
        for (Long val : list) {
            // A non-empty builder means a value was already written, so a comma is needed first.
            if (builder.length() != 0)
                builder.append(",");
            builder.append(val);
        }
        return builder.toString();
    }

    public static long[] toArrayLong(ArrayList<Long> list) {
        long[] ret = new long[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }

    public static CharSequence formatCS(String text) {
        if (text == null) {
            return "";
        } else if (text.contains("<br>") || text.contains("<p>") || text.contains("<div>") || (text.matches("[\\s\\S]*<[a-z][\\s\\S]*>[\\s\\S]*") && !text.contains("<http"))) {
            // Text that already has block or break tags is parsed as is. Otherwise newlines become
            // <br> first, because fromHtml would treat them as plain whitespace.
            if (text.contains("<br>") || text.contains("<p>") || text.contains("<div>"))
                return Html.fromHtml(text);
            else
                return Html.fromHtml(text.replace("\n", "<br>"));
        } else {
            // Text with no HTML is returned unchanged, keeping its newlines.
            return text;
        }
    }
}
