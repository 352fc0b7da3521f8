/*
 * Builds Comparators that order Records either by each record's position in a caller-given list of
 * values, or column by column, using Utils.getValueAsComparable for each column in turn.
 */
package com.zoho.mickey.ds;

import com.zoho.mickey.ds.internal.Utils;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.BiFunction;

import lombok.NonNull;

/**
 * Allows to compare records.
 * @see Comparator
 * @see Comparable
 */


public final class RecordComparators
{
	public static <T> Comparator<Record> orderBasedComparator(String columnName, @NonNull Iterable<T> values)
	{
		// The column is read with the class that Utils.getBaseClass takes from the values list.
		return new OrderBasedComparator<>(values, (record, tClass) -> record.getObject(columnName, tClass));
	}

	public static <T> Comparator<Record> orderBasedComparator(int columnIndex, @NonNull Iterable<T> values)
	{
		return new OrderBasedComparator<>(values, (record, tClass) -> record.getObject(columnIndex, tClass));
	}

	public static Comparator<Record> orderByColumns(@NonNull int... columnIndexes)
	{
		// The first column is read lazily, so an empty array only fails when the first comparison
		// runs; later columns only break ties.
		Comparator<Record> comparator = Comparator.comparing(record -> Utils.getValueAsComparable(record, columnIndexes[0]));
		for (int i = 1; i < columnIndexes.length; i++)
		{
			// The loop index is copied because the lambda can only capture an effectively final
			// variable.
			int finalI = i;
			comparator = comparator.thenComparing(record -> Utils.getValueAsComparable(record, columnIndexes[finalI]));
		}
		return comparator;
	}

	public static Comparator<Record> orderByColumns(@NonNull String... columnNames)
	{
		Comparator<Record> comparator = Comparator.comparing(record -> Utils.getValueAsComparable(record, columnNames[0]));
		for (int i = 1; i < columnNames.length; i++)
		{
			int finalI = i;
			comparator = comparator.thenComparing(record -> Utils.getValueAsComparable(record, columnNames[finalI]));
		}
		return comparator;
	}

	/**
	 * Orders records by the position of their value in the given values; values not present sort last.
	 */

	private static class OrderBasedComparator<T> implements Comparator<Record>
	{
		private final Iterable<T> values;
		private final Class<T> clazz;
		private final BiFunction<Record, Class<T>, T> function;

		@SuppressWarnings("unchecked")
		OrderBasedComparator(Iterable<T> values, BiFunction<Record, Class<T>, T> function)
		{
			this.values = values;
			// The values list must yield a non-null base class, or construction fails with this
			// message.
			this.clazz = Objects.requireNonNull(Utils.getBaseClass(values), "All values provided cannot be null. Use Comparator.nullsFirst()");
			this.function = function;
		}

		@Override
		public int compare(Record record1, Record record2)
		{
			final T v1 = this.function.apply(record1, clazz);
			final T v2 = this.function.apply(record2, clazz);
			// Both indexes lie between 0 and Integer.MAX_VALUE, so the subtraction cannot
			// overflow. For values [A,B,C], C against B gives 2-1=1, so C sorts after B. A missing
			// value gets MAX_VALUE and sorts last, and two missing values compare equal.
			return indexOf(v1) - indexOf(v2);
		}

		private int indexOf(T value)
		{
			// Each comparison searches the values list again.
			final int index = Utils.indexOf(this.values, value);
			return index == -1 ? Integer.MAX_VALUE : index;
		}
	}

	private RecordComparators()
	{
		super();
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
