/*
 * Maps an XML encoding to a charset name and joins list items into one string with a separator
 * between them.
 */
package com.quavilio.commons.util;

import android.util.Xml;

import java.util.List;

public class StringUtils {

	/**
	 * The charset name of the encoding; UTF-8 when it is null.
	 */
	public static String encodingToString(Xml.Encoding encoding) {
		if (encoding == null) {
			return "UTF-8";
		}

		switch (encoding) {
			case US_ASCII:
				return "US-ASCII";
			case UTF_16:
				return "UTF-16";
			case ISO_8859_1:
				return "ISO-8859-1";
			default:
				return "UTF-8";
		}
	}

	public static String join(List<?> values, String separator) {
		StringBuilder joined = new StringBuilder();

		for (int i = 0; i < values.size(); i++) {
			// The separator goes only before the second and later items, so [a, b, c] with ", "
			// gives "a, b, c".
			if (i > 0) {
				joined.append(separator);
			}
			joined.append(values.get(i));
		}

		return joined.toString();
	}

}
