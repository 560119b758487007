package com.gardaza.shared;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML from styled text, bullet paragraphs included (as UtilsText.formatCS reads them back).
 */
public class UtilsHtml {

	public static String toHtml(Spanned text) {
		return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
	}
}
