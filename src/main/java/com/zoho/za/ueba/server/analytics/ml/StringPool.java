package com.zoho.za.ueba.server.analytics.ml;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each distinct string a small integer id, in order of first use: 0, 1, 2 and so on. Used
 * to group events by entity name within one pass. Not synchronized; each pass makes its own.
 */
public class StringPool {
	private final Map<String, Integer> pool = new HashMap<>();

	/**
	 * Returns the string's id, assigning the next free one on first sight. The match is exact,
	 * so callers lower-case names first when case should not matter. A null string has an id too.
	 */
	public Integer get(String value) {
		// HashMap accepts a null key, which is why null also gets an id.
		Integer id = pool.get(value);
		if (id == null) {
			// Ids are never removed, so the size before the put is the next free id, and ids stay
			// dense: the third distinct string gets 2.
			id = pool.size();
			pool.put(value, id);
		}
		return id;
	}
}
