/*
 * Null-aware comparison helpers for Comparable values. Each ordering predicate fails when the
 * value is null, and the range checks are built from those predicates. isOrdered and
 * validateBetween reject a min that sorts after max, sending number pairs to Numbers first.
 */
package com.zoho.mickey.ds.internal;

import java.util.Comparator;

public final class Comparables {
	
	/**
	 * One shared comparator puts null before any non-null value and orders the rest by compareTo;
	 * nullsFirstNaturalOrder casts it to the caller's type rather than building a new one.
	 */
	private static final Comparator<Comparable<Object>> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

	@SuppressWarnings("unchecked")
	public static <T extends Comparable<? super T>> Comparator<T> nullsFirstNaturalOrder() {
		return (Comparator<T>) NULLS_FIRST;
	}

	public static <T extends Comparable<T>> boolean lessThan(T value, T max) {
		// A null value yields false here and in the other three predicates; only value is checked
		// for null, not the bound.
		return value != null && value.compareTo(max) < 0;
	}

	public static <T extends Comparable<T>> boolean lessThanEqual(T value, T max) {
		return value != null && value.compareTo(max) <= 0;
	}

	public static <T extends Comparable<T>> boolean greaterThan(T value, T min) {
		return value != null && value.compareTo(min) > 0;
	}

	public static <T extends Comparable<T>> boolean greaterThanEqual(T value, T min) {
		return value != null && value.compareTo(min) >= 0;
	}

	public static <T extends Comparable<T>> boolean between(T value, T min, T max) {
		return greaterThanEqual(value, min) && lessThanEqual(value, max);
	}

	public static <T extends Comparable<T>> boolean notBetween(T value, T min, T max) {
		// Because every predicate fails on null, a null value is neither between nor notBetween,
		// and both return false.
		return lessThan(value, min) || greaterThan(value, max);
	}
	
	/**
	 * With min 1 and max 5, value 5 passes when maxInclusive is true and fails when it is false.
	 */
	public static <T extends Comparable<T>> boolean between(T value, T min, boolean minInclusive, T max, boolean maxInclusive) {
		boolean check = minInclusive ? 
				greaterThanEqual(value, min) : 
				greaterThan(value, min);
		check = check && (maxInclusive ? 
				lessThanEqual(value, max) :
				lessThan(value, max));
		return check;
	}
	
	public static <T extends Comparable<T>> boolean notBetween(T value, T min, boolean minInclusive, T max, boolean maxInclusive) {
		boolean check = minInclusive ? 
				lessThanEqual(value, min) :
				lessThan(value, min);
		check = check || (maxInclusive ? 
				greaterThanEqual(value, max) : 
				greaterThan(value, max));
		return check;
	}

	public static <T extends Comparable<T>> boolean equal(T value1, T value2) {
		// Two nulls are equal; a non-null value1 is compared to value2 with compareTo, so equality
		// follows the ordering, not equals.
		return value1 == null ? value2 == null : value1.compareTo(value2) == 0;
	}

	public static <T extends Comparable<T>> boolean notEqual(T value1, T value2) {
		return value1 == null ? value2 != null : value1.compareTo(value2) != 0;
	}
	
	/**
	 * 
	 * @param min
	 * @param max
	 * @return true if min is greater than max
	 */
	public static <T extends Comparable<T>> boolean isOrdered(T min, T max) {
		if (Numbers.isComparable(min) && Numbers.isComparable(max)) {
			return Numbers.greaterThan((Number & Comparable<Number>) (Comparable<?>) min, (Number & Comparable<Number>) (Comparable<?>) max);
		} else {
			return greaterThan(min, max);
		}
	}

	public static <T extends Comparable<T>> void validateBetween(T min, T max) {
		if (isOrdered(min, max)) {
			throw new IllegalArgumentException("Provided value min [" + min + "] should be less than that value max [" + max + "]");
		}
	}

	private Comparables() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
