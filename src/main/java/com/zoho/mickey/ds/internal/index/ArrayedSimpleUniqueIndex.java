package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.UnmodifiableCollection;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;

/**
 * <h1>Overview</h1>
 *
 *  Implementation of {@link SingleEqualsIndex} backed by an ArrayList.
 *  Searching is done using a binary search algorithm.
 *
 * <h2>General notes</h2>
 *
 * <ol>
 * <li>Only one record with a {@code null} in the indexed column is allowed. It is kept apart
 * from the other indexed records.</li>
 *
 * <li>The record with a {@code null} value shows up as the first element in the iteration.</li>
 * </ol>
 *
 *  @param <K> key type used for storing records
 */
public final class ArrayedSimpleUniqueIndex<K extends Comparable<? super K>> extends ArrayedSimpleIndex<K> implements SingleEqualsIndex<K>
{
	/**
	 * The single record whose indexed column is null. It is kept out of indexedRecords so the
	 * binary search only ever compares non-null keys.
	 */
	private Record nullValueRecord;

	/**
	 * creates an {@link ArrayedSimpleUniqueIndex} whose indexed column is the specified {@code columnIndex}.
	 *
	 * @param columnIndex specifies column whose values are indexed
	 * @return an instance of {@link ArrayedSimpleUniqueIndex}
	 */
	public static <K extends Comparable<? super K>> ArrayedSimpleUniqueIndex <K> withColumn (int columnIndex)
	{
		return new ArrayedSimpleUniqueIndex<K> (IndexComputer.withColumn(columnIndex));
	}

	/**
	 * creates an {@link ArrayedSimpleUniqueIndex} whose indexed column is the specified {@code columnName}.
	 *
	 * @param columnName specifies column whose values are indexed
	 * @return an instance of {@link ArrayedSimpleUniqueIndex}
	 */
	public static <K extends Comparable<? super K>> ArrayedSimpleUniqueIndex <K> withColumn (String columnName)
	{
		return new ArrayedSimpleUniqueIndex<K> (IndexComputer.withColumn(columnName));
	}

	/**
	 * private constructor to restrict instantiation; use {@link ArrayedSimpleUniqueIndex#withColumn(int)} or {@link ArrayedSimpleUniqueIndex#withColumn(String)}
	 * to create an instance of this class.
	 *
	 * @param indexComputer
	 */
	private ArrayedSimpleUniqueIndex(IndexComputer indexComputer)
	{
		super (indexComputer);
	}

	/**
	 * adds the specified record to this index; throws when there is a unique violation
	 *
	 * @param record record to add to this index
	 */
	@Override
	protected void addIntoIndex(Record record)
	{
		K columnValue = Utils.get (record, columnIndex());
		if (columnValue == null)
		{
			if (nullValueRecord == null)
			{
				nullValueRecord = record;
				return;
			}
		}
		else
		{
			ArrayedIndex.ValueComparator comparator = valueComparatorFromSingleValue(columnValue);
			// A non-negative result means the value is already indexed, so control falls through
			// to the unique violation below.
			int index = indexOf (comparator);
			if (index < 0)
			{
				index = -index - 1; // insertion point when value is not found. See java.util.Collections.binarySearch
				indexedRecords.add (index, record);
				return;
			}
		}

		// Reached for a second null-valued record or for a non-null value that is already present.
		throw Utils.uniqueViolation(record, columnIndexes(), getClass());
	}

	/**
	 * returns the first record for this index
	 */
	@Override
	public Record first ()
	{
		// The null-valued record heads the iteration order, so it is the first record whenever it
		// exists. Otherwise the smallest sorted key is first.
		return nullValueRecord == null ? Utils.getFirstOrThrow(indexedRecords) : nullValueRecord;
	}

	/**
	 * returns the last record for this index
	 */
	@Override
	public Record last ()
	{
		return Utils.last(nullValueRecord, indexedRecords);
	}

	/**
	 * removes all records matching the filter. Does nothing if no matching records are found.
	 */
	@Override
	public void remove (Filter filter)
	{
		// indexedRecords never holds the null-valued record, so removeIf below cannot reach it; it
		// has to be tested separately.
		if (nullValueRecord != null && filter.test (nullValueRecord))
		{
			nullValueRecord = null;
		}

		indexedRecords.removeIf (filter);
	}

	/**
	 * returns total number of records for this index
	 */
	@Override
	public int size ()
	{
		return indexedRecords.size() + (nullValueRecord == null ? 0 : 1);
	}

	@Override
	public Iterator<Record> iterator()
	{
		// The null-valued record is chained ahead of the sorted records, matching the order used
		// by first().
		return IteratorUtils.unmodifiableIterator(
				IteratorUtils.chainedIterator(
						nullValueRecord == null ? IteratorUtils.<Record>emptyIterator() : IteratorUtils.singletonIterator (nullValueRecord),
						indexedRecords.iterator()));
	}

	@Override
	public Stream<Record> stream()
	{
		return Streams.merge (nullValueRecord, indexedRecords);
	}

	@Override
	public Collection<Record> records()
	{
		return UnmodifiableCollection.asUnmodifiableCollection(nullValueRecord, indexedRecords);
	}

	@Override
	public void compact()
	{
		indexedRecords.trimToSize();
	}

	@Override
	public Optional<Record> findFirstNull()
	{
		return Optional.ofNullable (nullValueRecord);
	}


	@Override
	public Record getEquals (K value)
	{
		return findRecordWithSingleValue(value);
	}

	@Override
	public Optional<Record> findFirstEquals (K value)
	{
		return Optional.ofNullable(getEquals(value));
	}

	@Override
	public Optional<Record> findFirstIn (Collection<K> values)
	{
		return findFirstInAny (values.iterator());
	}

	private Optional<Record> findFirstInAny (Iterator<K> itr)
	{
		while (itr.hasNext ())
		{
			K value = itr.next ();
			// A null key maps straight to the null-valued record, because getEquals only searches
			// the sorted non-null records.
			Record record = value == null ? nullValueRecord : getEquals (value);
			if (record != null)
			{
				return Optional.of (record);
			}
		}

		return Optional.empty ();
	}

	@Override
	public Optional<Record> findLastNull ()
	{
		// Keys are unique, so the first and last match are the same record.
		return findFirstNull();
	}

	@Override
	public Optional<Record> findLastEquals (K value)
	{
		return findFirstEquals(value);
	}

	@Override
	public Optional<Record> findLastIn (Collection<K> values)
	{
		// The values are walked in reverse, so the match for the last matching value in the
		// collection's order is returned.
		return findFirstInAny (Utils.reverseIterator(values));
	}

	@Override
	public Stream<Record> findAllNull ()
	{
		return Streams.stream(nullValueRecord);
	}

	@Override
	public Stream<Record> findAllEquals (K value)
	{
		Record record = getEquals(value);
		return Streams.stream(record);
	}

	@Override
	public Stream<Record> findAllIn (Collection<K> values)
	{
		// Results follow the order of the input values; values with no record are dropped, and
		// repeated values yield the record again.
		return values.stream().map(value -> value == null ? nullValueRecord : getEquals(value)).filter(Objects::nonNull);
	}

	/**
	 * finds the index of the first record >= the value specified.
	 * Returns a negative number when insertion point can be used to signal that key was not found.
	 */
	@Override
	protected int startIndex (K min, boolean minInclusive)
	{
		int startIndex = indexOfSingleValue(min);
		// A negative insertion point is passed through unchanged so the caller can decode it.
		if (startIndex < 0)
			return startIndex;
		if (minInclusive)
			return startIndex;
		// For an exclusive min equal to the last key, nothing lies after it. Integer.MIN_VALUE,
		// being negative, reports an empty range. Example: with keys [1,3,5] and min 5 exclusive,
		// index 2 is the last index.
		if (startIndex == lastElementIndex())
			return Integer.MIN_VALUE;
		return startIndex + 1;
	}

	/**
	 * finds the index of the last record <= the value specified.
	 * Returns a negative number when insertion point can be used to signal that key was not found.
	 */
	@Override
	protected int endIndex (K max, boolean maxInclusive)
	{
		int endIndex = indexOfSingleValue(max);
		if (endIndex < 0)
			return endIndex;
		if (maxInclusive)
			return endIndex;
		// For an exclusive max equal to the first key, nothing lies before it.
		if (endIndex == 0)
			return Integer.MIN_VALUE;
		return endIndex - 1;
	}
}
