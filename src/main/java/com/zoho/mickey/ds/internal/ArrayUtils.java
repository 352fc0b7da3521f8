package com.zoho.mickey.ds.internal;

import java.util.function.Predicate;

public final class ArrayUtils {

	/**
	 * @param values
	 * @param predicate
	 * @return true if any of the values satisfy the predicate
	 */
	public static <T> boolean anyMatch(T[] values, Predicate<T> predicate) {
		// An empty array has no element to match, so this returns false.
		for(T ele:values) {
			if(predicate.test(ele)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param values
	 * @param predicate
	 * @return true if every of the values satisfy the given predicate
	 */
	public static <T> boolean allMatch(T[] values, Predicate<T> predicate) {
		// An empty array returns true, because no element fails the predicate.
		for(T ele:values) {
			if(!predicate.test(ele)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 
	 * @param values
	 * @param predicate
	 * @return true if no Element satisfies the predicate
	 */
	public static <T> boolean noneMatch(T[] values, Predicate<T> predicate) {
		// An empty array returns true.
		for(T ele:values) {
			if(predicate.test(ele)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param values
	 * @param predicate
	 * @return index of the element which satisfies the given predicate
	 * Or -1 if no element satisfies the predicate
	 */
	public static <T> int indexOf(T[] values, Predicate<T> predicate) {
		// Counts elements alongside the for-each loop, so the first match wins and later matches
		// are ignored.
		int i=0;
		for(T ele:values) {
			if(predicate.test(ele)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * 
	 * @param values
	 * @param predicate
	 * @return true if any of the element in values satisfies the predicate
	 */
	public static <T> boolean contains(T[] values, Predicate<T> predicate) {
		return indexOf(values, predicate) != -1;
	}
	
	private ArrayUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
