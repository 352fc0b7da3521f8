package com.zoho.mickey.ds;

import com.zoho.mickey.ds.internal.ArrayUtils;
import com.zoho.mickey.ds.internal.filters.Ands;

import java.util.function.Predicate;

import lombok.NonNull;

/**
 * A function that test whether or not a record meets a condition
 */
@FunctionalInterface
public interface Filter extends Predicate<Record> {

	/**
	 * Creates a filter that is a negation of the given filter
	 * 
	 * @param filter a condition
	 * @return the negation of the given filter
	 * @throws NullPointerException if filter is null
	 */
	public static Filter not(@NonNull Filter filter) {
		return filter.not();
	}

	/**
	 * Creates a filter that is a conjunction of the given filters
	 * 
	 * @param filters the conditions
	 * @return the conjunction of the given filters
	 * @throws NullPointerException if filters is null
	 */
	public static Filter and(@NonNull Filter... filters) {
		return new Ands(filters);
	}

	/**
	 * Creates a filter that is a disjunction of the given filters
	 * 
	 * @param filters the conditions
	 * @return the disjunction of the given filters
	 * @throws NullPointerException if filters is null
	 */
	public static Filter or(@NonNull Filter... filters) {
		// Short-circuits on the first filter that matches; an empty array matches no record.
		return record -> ArrayUtils.anyMatch(filters, filter -> filter.test(record));
	}

	/**
	 * Creates a filter that is a conjunction of this filter and the filter in parameter
	 * 
	 * @param filter another condition
	 * @return the conjunction of the current filter and the filter in parameter
	 * @throws NullPointerException if filter is null
	 */
	public default Filter and(@NonNull Filter filter) {
		// Wraps this and the argument into a single Ands of two filters.
		return new Ands(new Filter[]{this, filter});
	}

	/**
	 * Creates a filter that is a disjunction of this filter and the filter in parameter
	 * 
	 * @param filter another condition
	 * @return the disjunction of the current filter and the filter in parameter
	 * @throws NullPointerException if filter is null
	 */
	public default Filter or(@NonNull Filter filter) {
		// The argument is tested only when this filter rejects the record.
		return record -> this.test(record) || filter.test(record);
	}

	/**
	 * Creates a filter that is a negation of this filter
	 * 
	 * @return the negation of this filter
	 */
	public default Filter not() {
		// Each call wraps this filter again, so double negation yields a new, deeper filter, not
		// the original.
		return record -> !this.test(record);
	}

	/**
	 * Creates a filter that will test true for all records
	 * 
	 * @return a filter that will test true for all records
	 */
	public static Filter alwaysTrue() {
		return record -> true;
	}

	/**
	 * Creates a filter that will test false for all records
	 * 
	 * @return a filter that will test false for all records
	 */
	public static Filter alwaysFalse() {
		return record -> false;
	}
}
