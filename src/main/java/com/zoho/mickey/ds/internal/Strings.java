/*
 * Null-tolerant string helpers for length, conversion and case-insensitive matching.
 */
package com.zoho.mickey.ds.internal;

import java.util.List;

public final class Strings {

    /**
     * Counts code points, so a character outside the Basic Multilingual Plane, stored as two
     * chars, counts as one.
     */
    public static int codePointLength(final String value) {
        // a null value is written as "null"
        return value == null ? 4 : value.codePointCount(0, value.length());
    }

    public static String toStringOrNull(final Object value) {
        return toStringOrDefault(value, null);
    }

    /**
     * Lowercasing uses String.toLowerCase() and so the default locale.
     */
    public static String toStringOrNull(final Object value, final boolean caseSensitive) {
        return value == null ? null : caseSensitive ? value.toString() : value.toString().toLowerCase();
    }

    public static String toStringOrDefault(final Object value, final String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Arrays of different length are unequal; otherwise entries match pairwise, with two null
     * entries counting as equal.
     */
    public static boolean equalsIgnoreCase(final String[] values1, final String[] values2) {
        if (values1.length != values2.length) {
            return false;
        }

        for (int i = 0; i < values1.length; i++) {
            if (!equalsIgnoreCase(values1[i], values2[i])) {
                return false;
            }
        }

        return true;
    }

    public static boolean equalsIgnoreCase(final String value1, final String value2) {
        return value1 == null ? value2 == null : value1.equalsIgnoreCase(value2);
    }

    /**
     * A null value finds the first null entry; otherwise null entries never match, and -1 means no
     * entry matched ignoring case.
     */
    public static int indexOfIgnoreCase(final List<String> values, final String value) {
        if (value == null) {
            return values.indexOf(null);
        }

        final int size = values.size();
        for (int i = 0; i < size; i++) {
            if (value.equalsIgnoreCase(values.get(i))) {
                return i;
            }
        }

        return -1;
    }

    private Strings() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
