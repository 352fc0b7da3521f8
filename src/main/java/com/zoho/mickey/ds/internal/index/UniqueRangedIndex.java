/*
 * Keeps a unique index that maps one key per record, taken from a single column, to that record,
 * in a TreeMap sorted by a given comparator. At most one record with a null key is kept aside in
 * its own field, since the sorted map holds only non-null keys. addIntoIndex rejects a second
 * record with an equal key. Whole-index views put the null-key record ahead of the sorted records.
 * Range lookups read TreeMap sub-views and so never see the null-key record.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.UnmodifiableCollection;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;

/**
 * Each key maps to at most one record, so the first and last lookups for a single key or for null
 * return the same record.
 */
public final class UniqueRangedIndex<K> extends AbstractIndex implements CollectionBackedIndex, SimpleRangedIndex<K> {

	/**
	 * Column-based factories pair a key extractor with an IndexComputer over the same column; the
	 * numeric variants order keys with Numbers.naturalOrdering instead of Comparable.
	 */
	public static <K extends Comparable<K>> UniqueRangedIndex<K> withColumn(int columnIndex) {
		return new UniqueRangedIndex<K>(record -> Utils.get(record, columnIndex), Comparator.naturalOrder(), IndexComputer.withColumn(columnIndex));
	}

	public static <K extends Comparable<K>> UniqueRangedIndex<K> withColumn(String columnName) {
		return new UniqueRangedIndex<K>(record -> Utils.get(record, columnName), Comparator.naturalOrder(), IndexComputer.withColumn(columnName));
	}

	public static <K extends Number> UniqueRangedIndex<K> withNumericColumn(int columnIndex) {
		return new UniqueRangedIndex<K>(record -> Utils.get(record, columnIndex), Numbers.naturalOrdering(), IndexComputer.withColumn(columnIndex));
	}

	public static <K extends Number> UniqueRangedIndex<K> withNumericColumn(String columnName) {
		return new UniqueRangedIndex<K>(record -> Utils.get(record, columnName), Numbers.naturalOrdering(), IndexComputer.withColumn(columnName));
	}

	/**
	 * Derives a record's key; a null result routes the record to nullValueRecord instead of the
	 * map.
	 */
	private final Function<Record, K> keyFunction;
	/**
	 * Keys that the comparator treats as equal share one entry, so uniqueness follows the
	 * comparator, not equals.
	 */
	private final TreeMap<K, Record> indexedRecords;

	/**
	 * The single record whose key is null, or null when there is none.
	 */
	private Record nullValueRecord;

	private UniqueRangedIndex(Function<Record, K> keyFunction, Comparator<? super K> comparable, IndexComputer computer) {

		super(computer);
		this.keyFunction = keyFunction;

		this.indexedRecords = new TreeMap<>(comparable);
	}

	@Override
	protected void addIntoIndex(Record record) {

		// The key is checked for a clash before anything is stored, so a thrown violation leaves
		// the index unchanged.
		K key = keyFunction.apply(record);

		if(key == null) {

			if(nullValueRecord != null) {
				throw Utils.uniqueViolation(record, columnIndexes(), this.getClass());
			}

			nullValueRecord = record;
		}

		else {

			// get, then put, rather than putIfAbsent, so a clash is thrown instead of being
			// silently skipped.
			Record r = indexedRecords.get(key);

			if(r != null) {
				throw Utils.uniqueViolation(record, columnIndexes(), this.getClass());
			}

			else {
				indexedRecords.put(key, record);
			}
		}
	}

	@Override
	public Collection<Record> records() {
		return UnmodifiableCollection.asUnmodifiableCollection(nullValueRecord, indexedRecords.values());
	}

	@Override
	public void remove(Filter filter) {

		// The null-key record is tested on its own because removeIf below only walks the map's
		// values.
		if(nullValueRecord != null && filter.test(nullValueRecord)) {
			nullValueRecord = null;
		}

		// Removing through the values view also deletes the matching map entries.
		indexedRecords.values().removeIf(filter);
	}

	@Override
	public Iterator<Record> iterator() {

		// The null-key record comes first, matching first(). Both parts are wrapped as
		// unmodifiable, so a caller cannot remove through this iterator.
		Iterator<Record> nullIterator = nullValueRecord == null ? IteratorUtils.emptyIterator() : IteratorUtils.unmodifiableIterator(IteratorUtils.singletonIterator(nullValueRecord));
		Iterator<Record> otherIterator = IteratorUtils.unmodifiableIterator(indexedRecords.values().iterator());

		return IteratorUtils.chainedIterator(nullIterator, otherIterator);
	}

	@Override
	public Stream<Record> stream() {
		return Streams.merge(nullValueRecord, indexedRecords.values());
	}

	@Override
	public int size() {
		// For example, three keyed records plus a null-key record give 4.
		return indexedRecords.size() + (nullValueRecord == null ? 0 : 1);
	}

	@Override
	public boolean isEmpty() {
		return indexedRecords.isEmpty() && nullValueRecord == null;
	}

	@Override
	public void compact() {
		// no need to have compact as of now since values doesn't
		// accumulate within map.
	}

	@Override
	public Optional<Record> findFirstNull() {
		return Optional.ofNullable(nullValueRecord);
	}

	@Override
	public Optional<Record> findFirstEquals(K value) {
		Record record = indexedRecords.get(value);
		return Optional.ofNullable(record);
	}

	@Override
	public Optional<Record> findFirstIn(Collection<K> values) {
		return findFirstIn(values.iterator());
	}

	/**
	 * Candidates are checked in the iterator's order, not key order. For values [a, b] with both
	 * present, this returns a's record.
	 */
	private Optional<Record> findFirstIn(Iterator<K> values) {

		while(values.hasNext()) {

			K value = values.next();
			// A null candidate matches the null-key record rather than being looked up in the map.
			Record record = value == null ? nullValueRecord : indexedRecords.get(value);

			if(record != null) {
				return Optional.of(record);
			}
		}

		return Optional.empty();
	}

	@Override
	public Optional<Record> findLastNull() {
		return findFirstNull();
	}

	@Override
	public Optional<Record> findLastEquals(K value) {
		return findFirstEquals(value);
	}

	@Override
	public Optional<Record> findLastIn(Collection<K> values) {
		// Walking the candidates backwards makes the last matching value in the given order win.
		// For [a, b] with both present, b's record is returned.
		return findFirstIn(Utils.reverseIterator(values));
	}

	@Override
	public Stream<Record> findAllNull() {
		return Streams.stream(nullValueRecord);
	}

	@Override
	public Stream<Record> findAllEquals(K value) {

		Record record = indexedRecords.get(value);
		return Streams.stream(record);
	}

	@Override
	public Stream<Record> findAllIn(Collection<K> values) {

		// As in findFirstIn, a null value here maps to the record with a null key.
		return values.stream()
			.map(value -> value == null ? nullValueRecord : indexedRecords.get(value))
			.filter(Objects::nonNull);
	}

	@Override
	public Optional<Record> findFirstBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		// The null-key record is never part of a range result.
		return findFirst(indexedRecords.subMap(min, minInclusive, max, maxInclusive));
	}

	@Override
	public Optional<Record> findFirstBetween(K min, K max) {
		return findFirstBetween(min, true, max, true);
	}

	@Override
	public Optional<Record> findFirstNotBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {

		// Keys below the range are checked first because they sort before keys above it. For keys
		// 1, 3, 5, 7 with min 3 and max 5, exclusive, headMap gives {1}, so 1's record is
		// returned.
		Optional<Record> first = findFirst(indexedRecords.headMap(min, minInclusive));

		return first.isPresent() ? first : findFirst(indexedRecords.tailMap(max, maxInclusive));
	}

	@Override
	public Optional<Record> findFirstNotBetween(K min, K max) {
		// The bounds are exclusive here, so min and max themselves count as between, matching the
		// inclusive findFirstBetween(min, max).
		return findFirstNotBetween(min, false, max, false);
	}

	@Override
	public Optional<Record> findFirstGreaterThanEqual(K min) {
		return findFirst(indexedRecords.tailMap(min, true));
	}

	@Override
	public Optional<Record> findFirstGreaterThan(K min) {
		return findFirst(indexedRecords.tailMap(min, false));
	}

	@Override
	public Optional<Record> findFirstLessThanEqual(K max) {
		return findFirst(indexedRecords.headMap(max, true));
	}

	@Override
	public Optional<Record> findFirstLessThan(K max) {
		return findFirst(indexedRecords.headMap(max, false));
	}

	@Override
	public Optional<Record> findLastBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		return findLast(indexedRecords.subMap(min, minInclusive, max, maxInclusive));
	}

	@Override
	public Optional<Record> findLastBetween(K min, K max) {
		return findLastBetween(min, true, max, true);
	}

	@Override
	public Optional<Record> findLastNotBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {

		// This mirrors findFirstNotBetween, looking at keys above max first. With keys 1, 3, 5, 7
		// and the range 3 to 5, tailMap gives {7}; only if that is empty does it fall back to keys
		// below min.
		Optional<Record> first = findLast(indexedRecords.tailMap(max, maxInclusive));

		return first.isPresent() ? first : findLast(indexedRecords.headMap(min, minInclusive));
	}

	@Override
	public Optional<Record> findLastNotBetween(K min, K max) {
		return findLastNotBetween(min, false, max, false);
	}

	@Override
	public Optional<Record> findLastGreaterThanEqual(K min) {
		return findLast(indexedRecords.tailMap(min, true));
	}

	@Override
	public Optional<Record> findLastGreaterThan(K min) {
		return findLast(indexedRecords.tailMap(min, false));
	}

	@Override
	public Optional<Record> findLastLessThanEqual(K max) {
		return findLast(indexedRecords.headMap(max, true));
	}

	@Override
	public Optional<Record> findLastLessThan(K max) {
		return findLast(indexedRecords.headMap(max, false));
	}

	@Override
	public Stream<Record> findAllBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		return stream(indexedRecords.subMap(min, minInclusive, max, maxInclusive));
	}

	@Override
	public Stream<Record> findAllBetween(K min, K max) {
		return findAllBetween(min, true, max, true);
	}

	@Override
	public Stream<Record> findAllNotBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		// The low part is streamed before the high part, so records come out in ascending key
		// order.
		return Stream.concat(stream(indexedRecords.headMap(min, minInclusive)), stream(indexedRecords.tailMap(max, maxInclusive)));
	}

	@Override
	public Stream<Record> findAllNotBetween(K min, K max) {
		return findAllNotBetween(min, false, max, false);
	}

	@Override
	public Stream<Record> findAllGreaterThanEqual(K min) {
		return stream(indexedRecords.tailMap(min, true));
	}

	@Override
	public Stream<Record> findAllGreaterThan(K min) {
		return stream(indexedRecords.tailMap(min, false));
	}

	@Override
	public Stream<Record> findAllLessThanEqual(K max) {
		return stream(indexedRecords.headMap(max, true));
	}

	@Override
	public Stream<Record> findAllLessThan(K max) {
		return stream(indexedRecords.headMap(max, false));
	}

	@Override
	public Record first() {
		// A null-key record counts as the smallest entry. Otherwise the lowest-keyed record is
		// taken from the map.
		return nullValueRecord == null ? Utils.getFirstOrThrow(indexedRecords.values()) : nullValueRecord;
	}

	@Override
	public Record last() {
		return Utils.last(nullValueRecord, indexedRecords.values());
	}

	/**
	 * Streams the records of a sorted map view in ascending key order.
	 */
	private Stream<Record> stream(NavigableMap<K, Record> recordCollection) {
		return recordCollection.values().stream();
	}

	/**
	 * Returns the record with the highest key in the view, or empty for an empty view.
	 */
	private Optional<Record> findLast(NavigableMap<K, Record> recordCollection) {
		return recordCollection.isEmpty() ? Optional.empty() : Optional.of(recordCollection.lastEntry().getValue());
	}

	/**
	 * Returns the record with the lowest key in the view, or empty for an empty view.
	 */
	private Optional<Record> findFirst(NavigableMap<K, Record> recordCollection) {
		return recordCollection.isEmpty() ? Optional.empty() : Optional.of(recordCollection.firstEntry().getValue());
	}

}
