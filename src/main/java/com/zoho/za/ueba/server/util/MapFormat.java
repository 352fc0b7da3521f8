package com.zoho.za.ueba.server.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills {KEY} placeholders in a text from a map, e.g. "{UEBA_ENTITY_NAME} logged on" with
 * UEBA_ENTITY_NAME=alice gives "alice logged on".
 */
public class MapFormat {

	/**
	 * A placeholder is a name in braces with no brace, quote or white space inside; keys such as
	 * "ueba.alert.severity.critical" qualify.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}\\s'\"]+)\\}");

	private MapFormat() {
	}

	/**
	 * Replaces every placeholder whose key is in the map with the value's string form (a null value
	 * gives ""). Placeholders with no entry, such as MessageFormat's {0}, are left as they are. A
	 * null text gives null.
	 */
	public static String format(String text, Map<String, ?> values) {
		// With nothing to fill, the text is returned as is without being scanned.
		if (text == null || values == null || values.isEmpty()) {
			return text;
		}
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String key = matcher.group(1);
			String replacement;
			if (values.containsKey(key)) {
				Object value = values.get(key);
				replacement = value == null ? "" : value.toString();
			} else {
				replacement = matcher.group();
			}
			// quoteReplacement keeps a $ or backslash in a value literal. A value "$5" is written
			// as "$5" rather than being read as group 5 and failing.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
