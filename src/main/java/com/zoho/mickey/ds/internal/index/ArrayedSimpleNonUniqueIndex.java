/*
 * Keeps records sorted by one column so that equal values sit side by side, and holds records
 * whose column is null apart in nullValueRecords. addIntoIndex places each record by binary search
 * through indexOf. The equality, membership and range lookups then find a run of duplicates with
 * indexOf followed by startPosition and endPosition. iterator(), first() and last() treat null
 * records as coming before the sorted ones, and size() counts both lists.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.UnmodifiableCollection;
import com.zoho.mickey.ds.internal.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;

/**
 * @param <K> Native Type of the search column
 */
public final class ArrayedSimpleNonUniqueIndex<K extends Comparable<? super K>> extends ArrayedSimpleIndex<K> implements MultipleEqualsIndex<K>
{
	public static<K extends Comparable<? super K>> ArrayedSimpleNonUniqueIndex<K> withColumn(int columnIndex) {
		return new ArrayedSimpleNonUniqueIndex<>(IndexComputer.withColumn(new int[] { columnIndex }));
	}
	
	public static<K extends Comparable<? super K>> ArrayedSimpleNonUniqueIndex<K> withColumn(String columnName) {
		return new ArrayedSimpleNonUniqueIndex<>(IndexComputer.withColumn(new String[] { columnName }));
	}
	
	private ArrayedSimpleNonUniqueIndex(IndexComputer computer) {
		super(computer);
	}

	/**
	 * Records whose column value is null, kept in arrival order; keeping them out of
	 * indexedRecords keeps null away from the comparators used by every binary search.
	 */
	private final ArrayList<Record> nullValueRecords = new ArrayList<>(1);
	
	@Override
	protected void addIntoIndex(Record record) {
		@SuppressWarnings("unchecked")
        K value = (K) Utils.get(record, columnIndex());
		
		if(value == null) {
			nullValueRecords.add(record);
		} else {
			final ValueComparator valueComparator = valueComparatorFromSingleValue(record);
			int midIndex = indexOf(valueComparator);
			// A miss gives the insertion point (-midIndex - 1), and a hit goes one past the last
			// duplicate, so equal values keep their insertion order. E.g. with values [1,2,2,3],
			// adding 2 finds mid 1, its run ends at 2, and the record goes to 3; adding 5 gets -5
			// from indexOf and lands at 4, the end.
			final int index = midIndex < 0 ? -midIndex - 1 : endPosition(valueComparator, midIndex) + 1;
			indexedRecords.add(index, record);		// adding records right after their last occurrence
		}
	}
	
	@Override
	public void remove(Filter filter) {
		// Both lists are filtered, so a matching record leaves whichever list holds it.
		nullValueRecords.removeIf(filter);
		indexedRecords.removeIf(filter);
	}

	@Override
	public int size() {
		return indexedRecords.size() + nullValueRecords.size();
	}
	
	@Override
	public void compact() {
		indexedRecords.trimToSize();
		nullValueRecords.trimToSize();
	}

	@Override
	public Iterator<Record> iterator() {
		// The null records are chained ahead of the sorted ones, and the wrapper refuses remove()
		// through the iterator.
		return IteratorUtils.unmodifiableIterator(IteratorUtils.chainedIterator(nullValueRecords.iterator(), indexedRecords.iterator()));	//null first
	}
	
	@Override
	public Stream<Record> stream() {
		return Streams.merge(nullValueRecords, indexedRecords);
	}
	
	@Override
	public Collection<Record> records() {
		return UnmodifiableCollection.asUnmodifiableCollection(nullValueRecords, indexedRecords);
	}

	/**
	 * first() takes a null record when any exist, and last() takes a sorted record when any exist,
	 * matching the null-first order of iterator(); with both lists empty the outcome is whatever
	 * Utils.getFirstOrThrow or getLastOrThrow does.
	 */
	@Override
	public Record first() {
		return Utils.getFirstOrThrow(nullValueRecords.isEmpty() ? indexedRecords : nullValueRecords);
	}
	
	@Override
	public Record last() {
		return Utils.getLastOrThrow(indexedRecords.isEmpty() ? nullValueRecords : indexedRecords);
	}

	@Override
	public Optional<Record> findFirstNull() {
		return nullValueRecords.isEmpty() ? Optional.empty() : Optional.of(nullValueRecords.get(0));
	}

	@Override
	public Optional<Record> findFirstEquals(K value) {
		// startPosition walks back from the binary-search hit to the first duplicate, which is the
		// earliest inserted equal record.
		int startIndex = startPosition(value);
		return startIndex >= 0 ? Optional.of(indexedRecords.get(startIndex)) : Optional.empty();
	}

	@Override
	public Optional<Record> findFirstIn(Collection<K> values) {
		// Values are tried in the collection's iteration order and the first value with any match
		// wins, so the result is not necessarily the smallest matching value; a null value checks
		// nullValueRecords instead of searching.
		for(K value : values) {
			if(value == null) {
				if(!nullValueRecords.isEmpty()) {
					return Optional.of(nullValueRecords.get(0));
				}
				
				continue;
			}
			int startIndex = startPosition(value);
			if(startIndex >= 0) {
				return Optional.of(indexedRecords.get(startIndex));
			}
		}
		
		return Optional.empty();
	}

	@Override
	public Optional<Record> findLastNull() {
		return nullValueRecords.isEmpty() ? Optional.empty() : Optional.of(nullValueRecords.get(nullValueRecords.size() - 1));
	}

	@Override
	public Optional<Record> findLastEquals(K value) {
		int endIndex = endPosition(value);
		return endIndex >= 0 ? Optional.of(indexedRecords.get(endIndex)) : Optional.empty();
	}

	@Override
	public Optional<Record> findLastIn(Collection<K> values) {
		// Walks values from the end through Utils.reverseIterator, so the latest value in the
		// collection that has a match decides, and its last duplicate is returned.
		Iterator<K> iterator = Utils.reverseIterator(values);
		while(iterator.hasNext()) {
			K value = iterator.next();
			
			if(value == null) {
				if(!nullValueRecords.isEmpty()) {
					return Optional.of(nullValueRecords.get(nullValueRecords.size() - 1));
				}
				
				continue;
			}
			int endIndex = endPosition(value);
			if(endIndex >= 0) {
				return Optional.of(indexedRecords.get(endIndex));
			}
		}
		
		return Optional.empty();
	}

	@Override
	public Stream<Record> findAllNull() {
		return nullValueRecords.stream();
	}

	@Override
	public List<Record> getEquals(K value) {
		ValueComparator comparator = valueComparatorFromSingleValue(value);
		int mid = indexOf(comparator);
		if(mid < 0) {
			return Collections.emptyList();
		}

		int startIndex = startPosition(comparator, mid);
		int endIndex = endPosition(comparator, mid);
		// The result is an ArrayList.subList view of indexedRecords, not a copy, so an add or
		// remove on the index makes later use of it throw ConcurrentModificationException.
		return inclusiveSubList(startIndex, endIndex);
	}

	@Override
	public Stream<Record> findAllEquals(K value) {
		return getEquals(value).stream();
	}

	@Override
	public Stream<Record> findAllIn(Collection<K> values) {
		// Each value is looked up on its own and the streams are concatenated, so a value listed
		// twice yields its records twice.
		return values.stream().flatMap(value -> value == null ? findAllNull() : findAllEquals(value));
	}

	@Override
	protected int startIndex(K min, boolean minInclusive) {
		ValueComparator comparator = valueComparatorFromSingleValue(min);
		int mid = indexOf(comparator);
		if(mid < 0) {
			return mid;
		}
		
		if(minInclusive) {
			return startPosition(comparator, mid);
		}
		
		// An exclusive lower bound moves past the whole run of equal values. E.g. with values
		// [1,2,2,3], min 2 finds mid 1, the run ends at 2 and the result is 3; with min 3 the run
		// ends at the last index, so Integer.MIN_VALUE signals that nothing is greater.
		int end = endPosition(comparator, mid);
		if(end == lastElementIndex()) {
			return Integer.MIN_VALUE;
		}
		
		return end + 1;	//next position
	}

	@Override
	protected int endIndex(K max, boolean maxInclusive) {
		ValueComparator comparator = valueComparatorFromSingleValue(max);
		int mid = indexOf(comparator);
		if(mid < 0) {
			return mid;
		}
		
		if(maxInclusive) {
			return endPosition(comparator, mid);
		}

		// An exclusive upper bound gives the position just before the run of equal values; with
		// [1,2,2,3] and max 2 that is 0. A hit at position 0 has nothing before it, so
		// Integer.MIN_VALUE is returned without scanning.
		if(mid == 0) {
			return Integer.MIN_VALUE;
		}

		return startPosition(comparator, mid) - 1;	//back one position
	}
}
