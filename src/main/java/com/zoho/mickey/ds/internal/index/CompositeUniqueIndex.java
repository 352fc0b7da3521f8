package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;

/**
 * Uses a {@link HashMap} to map keys calculated from the indexed columns to the corresponding {@link Record}.
 *
 * <h1>Overview</h1>
 *
 * <h2>General notes</h2>
 *
 * <ol>
 * <li>Only one record is allowed per calculated index key. If a violation is detected, an exception is thrown.</li>
 *
 * <li>Two records are considered duplicates when their calculated index keys (not the records) match.</li>
 * </ol>
 */
public final class CompositeUniqueIndex extends AbstractIndex implements CollectionBackedIndex, CompositeIndex, SingleEqualsIndex<Object[]>
{
	public static CompositeUniqueIndex withColumns(String... columnNames)
	{
		IndexComputer indexComputer = IndexComputer.withColumn(columnNames);
		return new CompositeUniqueIndex(indexComputer);
	}

	public static CompositeUniqueIndex withColumns(int... columnIndexes)
	{
		IndexComputer indexComputer = IndexComputer.withColumn(columnIndexes);
		return new CompositeUniqueIndex(indexComputer);
	}

	/**
	 * private constructor to restrict instantiation; use {@link CompositeUniqueIndex#withColumns(int...)} or
	 * {@link CompositeUniqueIndex#withColumns(String...)} to create an instance of this class.
	 *
	 * @param indexComputer
	 */
	private CompositeUniqueIndex(IndexComputer indexComputer)
	{
		super(indexComputer);
	}

	/**
	 * map of calculated index key against each record
	 */
	private final HashMap<IndexKey, Record> indexedRecords = new HashMap<>();

	/**
	 * Adds this record into this unique index. A key is computed based on the indexed columns and compared to the set of existing keys. If it is already present,
	 * a unique violation is thrown.
	 */
	@Override
	protected void addIntoIndex(Record record)
	{
		IndexKey indexKey = IndexKey.from(record, columnIndexes());
		// Keys compare column values only, so a record whose indexed values match an existing one
		// is rejected even if its other columns differ. The check runs before put, so the existing
		// mapping is never replaced.
		if(indexedRecords.containsKey(indexKey))
		{
			throw Utils.uniqueViolation(record, columnIndexes(), getClass());
		}
		indexedRecords.put(indexKey, record);
	}

	/**
	 * Gets the first record or throws if empty
	 */
	@Override
	public Record first()
	{
		// first and last follow the HashMap's iteration order, not insertion or key order.
		return Utils.getFirstOrThrow(indexedRecords.values());
	}

	/**
	 * Gets the last record or throws if empty
	 */
	@Override
	public Record last()
	{
		return Utils.getLastOrThrow(indexedRecords.values());
	}

	@Override
	public Collection<Record> records()
	{
		// A read-only view backed by the map, so it reflects later adds and removes.
		return Collections.unmodifiableCollection(indexedRecords.values());
	}

	/**
	 * returns a stream of the indexed records
	 */
	@Override
	public Stream<Record> stream()
	{
		return indexedRecords.values().stream();
	}

	/**
	 * returns an iterator that can be used to scan records
	 */
	@Override
	public Iterator<Record> iterator()
	{
		return IteratorUtils.unmodifiableIterator(indexedRecords.values().iterator());
	}

	/**
	 * Gets the number of index records
	 */
	@Override
	public int size()
	{
		return indexedRecords.size();
	}

	/**
	 * returns {@code true} if there is no record in this index
	 */
	@Override
	public boolean isEmpty()
	{
		return indexedRecords.isEmpty();
	}

	@Override
	public void compact()
	{
		// nothing to compact
	}

	/**
	 * removes all records matching the input {@link Filter}.
	 */
	@Override
	public void remove(Filter filter)
	{
		// Removing through the values view also removes the matching map entries.
		indexedRecords.values().removeIf(filter);
	}

	/**
	 * Gets the first records.
	 */
	@Override
	public Optional<Record> findFirstEquals(Object... elements)
	{
		return Optional.ofNullable(getEquals(elements));
	}

	/**
	 * Gets the last record.
	 */
	@Override
	public Optional<Record> findLastEquals(Object... elements)
	{
		// Keys are unique, so the last match is the same record as the first.
		return Optional.ofNullable(getEquals(elements));
	}

	/**
	 * Scans the index range and returns all records
	 */
	@Override
	public Stream<Record> findAllEquals(Object... elements)
	{
		return Streams.stream(getEquals(elements));
	}

	/**
	 * Gets the record that matches the input values or {@code null}
	 */
	@Override
	public Record getEquals(Object[] elements)
	{
		// The elements must be in the sorted column order set by IndexComputer, or the key will
		// not match.
		return indexedRecords.get(IndexKey.from(elements));
	}
}
