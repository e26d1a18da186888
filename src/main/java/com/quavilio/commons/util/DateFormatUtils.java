package com.quavilio.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

	/**
	 * Null when the text is null or does not match the pattern.
	 */
	public static Date stringToDate(String date, String pattern) {
		if (date == null) {
			return null;
		}

		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

}
