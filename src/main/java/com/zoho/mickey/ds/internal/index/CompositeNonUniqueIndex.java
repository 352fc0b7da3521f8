package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.ListUtils;

/**
 * Implementation of {@link MultipleEqualsIndex} giving O(1) lookups on a fixed set of columns
 *
 * <h1>Notes</h1>
 *
 * <ol>
 * <li>Duplicates and {@code null} values are allowed.</li>
 *
 * <li>Any two records share the same key if their values for the columns against which the
 * index is built <em>are same</em> even if their values for other columns are totally different.</li>
 * </ol>
 */
public final class CompositeNonUniqueIndex extends AbstractIndex implements CompositeIndex, MultipleEqualsIndex<Object[]>
{
	public static CompositeNonUniqueIndex withColumns(String... columnNames)
	{
		IndexComputer computer = IndexComputer.withColumn(columnNames);
		return new CompositeNonUniqueIndex(computer);
	}

	public static CompositeNonUniqueIndex withColumns(int... columnIndexes)
	{
		IndexComputer computer = IndexComputer.withColumn(columnIndexes);
		return new CompositeNonUniqueIndex(computer);
	}

	private CompositeNonUniqueIndex(IndexComputer computer)
	{
		super(computer);
	}

	/**
	 * Each key maps to every record sharing its column values, kept in the order they were added.
	 */
	private final HashMap<IndexKey, ArrayList<Record>> indexedRecords = new HashMap<>();

	/**
	 * removes all records matching the input {@link Filter}.
	 *
	 * @param filter the filter used to identify records to be removed
	 */
	@Override
	public void remove(Filter filter)
	{
		Utils.remove(indexedRecords, filter);
	}

	/**
	 * Gets the first records.
	 *
	 * @return the first records or empty if index is empty
	 */
	@Override
	public Optional<Record> findFirstEquals(Object... values)
	{
		List<Record> records = getEquals(values);
		// getEquals returns an empty list, never null, for an unknown key.
		return Utils.findFirst(records);
	}

	/**
	 * Gets the last record.
	 *
	 * @return the last record or empty if index is empty
	 */
	@Override
	public Optional<Record> findLastEquals(Object... values)
	{
		List<Record> records = getEquals(values);
		return Utils.findLast(records);
	}

	/**
	 * Scans the index range and returns all records
	 *
	 * @return the records stream or an empty stream if no record matched the input criteria
	 */
	@Override
	public Stream<Record> findAllEquals(Object... values)
	{
		List<Record> records = getEquals(values);
		return records == null ? Stream.empty() : records.stream();
	}

	/**
	 * Gets the records that match the input values or empty list
	 *
	 * @param values values of the columns
	 * @return the list of records that match the input values or empty list
	 */
	@Override
	public List<Record> getEquals(Object[] values)
	{
		// The values must follow the order of columnIndexes(). An array key hashes like a
		// record-backed key only when its elements are in the same order.
		IndexKey key = IndexKey.from(values);
		ArrayList<Record> records = indexedRecords.get(key);
		return ListUtils.emptyIfNull(records);
	}

	@Override
	public Stream<Record> stream()
	{
		return Streams.stream(iterator ());
	}

	/**
	 * returns an iterator that can be used to scan all records
	 *
	 * @return an unmodifiable iterator over all records
	 */
	@Override
	public Iterator<Record> iterator()
	{
		// The order follows the HashMap's iteration, not the order in which records were added.
		Iterator<Record> iterator = Utils.iteratorFromNested(indexedRecords.values());
		return IteratorUtils.unmodifiableIterator(iterator);
	}

	/**
	 * determines the key value for this record for each columns this index is built upon, and saves
	 * the mapping of this value and this record.
	 *
	 * @param record record to add to this index
	 */
	@Override
	protected void addIntoIndex(Record record)
	{
		var indexKey = IndexKey.from(record, columnIndexes());
		// A key's list is created on its first record.
		var records = indexedRecords.computeIfAbsent(indexKey, key -> new ArrayList<>());
		records.add(record);
	}

	/**
	 * returns the number of indexed records built so far
	 *
	 * @return total number of records for this index
	 */
	@Override
	public int size()
	{
		return Utils.size(indexedRecords);
	}

	/**
	 * returns {@code true} if there is no key in this index
	 *
	 * @return {@code true} if this index holds no keys
	 */
	@Override
	public boolean isEmpty()
	{
		return indexedRecords.isEmpty();
	}

	@Override
	public void compact()
	{
		// Trims only each list's spare capacity; the map itself is not resized.
		indexedRecords.values().forEach(ArrayList::trimToSize);
	}
}
