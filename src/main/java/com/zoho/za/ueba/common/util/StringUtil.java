package com.zoho.za.ueba.common.util;

import java.util.List;

/**
 * Small string helpers. Never instantiated.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Keeps visibleChars characters at each end and replaces the rest by "*", so "AKIAABCDEFGH"
	 * with 3 gives "AKI******FGH". A value too short to hide anything is masked completely.
	 */
	public static String maskString(String value, int visibleChars) {
		if (value == null) {
			return null;
		}
		int length = value.length();
		// When the value is too short to hide anything, it is masked in full: length 6 with 3
		// visible gives "******". With 0 visible, every value is fully masked.
		if (length <= 2 * visibleChars) {
			return repeat('*', length);
		}
		// The middle gets length - 2 * visibleChars stars, so "AKIAABCDEFGH" (12 characters) with
		// 3 visible gets 12 - 6 = 6 stars.
		return value.substring(0, visibleChars) + repeat('*', length - 2 * visibleChars) + value.substring(length - visibleChars);
	}

	private static String repeat(char c, int count) {
		StringBuilder builder = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * The elements joined by "," (the form the DC lists are stored and split in); null for a null
	 * list.
	 */
	public static String listToString(List<?> list) {
		if (list == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (Object element : list) {
			// The comma goes between elements only, so there is no trailing comma. An empty list
			// gives "", and a null element gives "null".
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(element);
		}
		return builder.toString();
	}
}
