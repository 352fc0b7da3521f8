/*
 * Composite index that allows at most one record per combination of column values, each inserted
 * at the position indexOf reports. Adding a combination that is already stored throws instead of
 * inserting. Each lookup therefore finds zero or one record, and the first, last and all forms all
 * answer from getEquals.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Optional;
import java.util.stream.Stream;

public final class ArrayedCompositeUniqueIndex extends ArrayedCompositeIndex implements SingleEqualsIndex<Object[]> {

	public static ArrayedCompositeUniqueIndex withColumns(int... columnIndexes) {
		return new ArrayedCompositeUniqueIndex(IndexComputer.withColumn(columnIndexes));
	}

	public static ArrayedCompositeUniqueIndex withColumns(String... columnNames) {
		return new ArrayedCompositeUniqueIndex(IndexComputer.withColumn(columnNames));
	}
	
	private ArrayedCompositeUniqueIndex(IndexComputer computer) {
		super(computer);
	}

	@Override
	protected void addIntoIndex(Record record) {
		int index = indexOf(valueComparatorFromCompositeValues(record));
		// A non-negative result means an equal combination is already stored; the list is left
		// unchanged and the exception is thrown. Otherwise -index-1 gives the insertion point, so
		// -1 inserts at 0.
		if (index >= 0) {
			throw Utils.uniqueViolation(record, columnIndexes(), getClass());
		} else {
			index = -index - 1;
			indexedRecords.add(index, record);
		}
	}

	@Override
	public Optional<Record> findFirstEquals(Object... values) {
		// First and last are the same because at most one record can match; a null from getEquals
		// gives an empty Optional.
		return Optional.ofNullable(getEquals(values));
	}

	@Override
	public Optional<Record> findLastEquals(Object... values) {
		return Optional.ofNullable(getEquals(values));
	}

	@Override
	public Stream<Record> findAllEquals(Object... values) {
		return Streams.stream(getEquals(values));
	}

	@Override
	public Record getEquals(Object[] values) {
		return findRecord(valueComparatorFromCompositeValues(values));
	}
}
