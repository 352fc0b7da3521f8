/*
 * Composite index that allows several records with equal column values. Equal records sit in one
 * contiguous run of indexedRecords, in the order they were added. Lookups find any member of the
 * run with indexOf and then widen to the run's start or end.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class ArrayedCompositeNonUniqueIndex extends ArrayedCompositeIndex implements MultipleEqualsIndex<Object[]> {

	public static ArrayedCompositeNonUniqueIndex withColumns(int... columnIndexes) {
		return new ArrayedCompositeNonUniqueIndex(IndexComputer.withColumn(columnIndexes));
	}

	public static ArrayedCompositeNonUniqueIndex withColumns(String... columnNames) {
		return new ArrayedCompositeNonUniqueIndex(IndexComputer.withColumn(columnNames));
	}

	protected ArrayedCompositeNonUniqueIndex(IndexComputer computer) {
		super(computer);
	}

	@Override
	protected void addIntoIndex(Record record) {
		ValueComparator valueComparator = valueComparatorFromCompositeValues(record);
		int index = indexOf(valueComparator);

		// A negative indexOf result encodes the insertion point as -index-1, so -3 puts the record
		// at position 2. A hit instead places the record just after the end of the run: a run at
		// 4..6 sends it to 7, which keeps equal records in the order they were added.
		index = (index < 0) ? (-index - 1) : (endPosition(valueComparator, index) + 1);

		indexedRecords.add(index, record);
	}

	@Override
	public Optional<Record> findFirstEquals(Object... values) {
		ValueComparator valueComparator = valueComparatorFromCompositeValues(values);
		int index = indexOf(valueComparator);
		if (index < 0) {
			return Optional.empty();
		}
		return Optional.of(startRecord(valueComparator, index));
	}

	@Override
	public Optional<Record> findLastEquals(Object... values) {
		ValueComparator valueComparator = valueComparatorFromCompositeValues(values);
		int index = indexOf(valueComparator);
		if (index < 0) {
			return Optional.empty();
		}
		return Optional.of(endRecord(valueComparator, index));
	}

	@Override
	public List<Record> getEquals(Object[] values) {
		ValueComparator valueComparator = valueComparatorFromCompositeValues(values);
		int index = indexOf(valueComparator);
		if (index < 0) {
			return Collections.emptyList();
		}
		int startPosition = startPosition(valueComparator, index);
		int endPosition = endPosition(valueComparator, index);
		// Both ends are inclusive, so a run at 4..6 yields three records.
		return inclusiveSubList(startPosition, endPosition);
	}

	@Override
	public Stream<Record> findAllEquals(Object... values) {
		return getEquals(values).stream();
	}
}
