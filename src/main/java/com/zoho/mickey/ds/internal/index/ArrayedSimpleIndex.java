/*
 * Answers range queries (between, not between, greater than and less than, each in first, last and
 * all forms) over a single column whose records are held sorted in indexedRecords. Every query
 * reduces to two abstract bounds. startIndex gives the position where records at or above (or
 * strictly above) a lower value begin, and endIndex gives the position where records at or below
 * (or strictly below) an upper value end; each returns a negative number when there is no such
 * position. The first and last forms then read one record at a bound or at either end of the list,
 * and the all forms stream a subList view of it.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Numbers;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

/**Index for a single column only*/
abstract class ArrayedSimpleIndex<K extends Comparable<? super K>> extends ArrayedIndex implements SimpleRangedIndex<K> 
{
	protected ArrayedSimpleIndex(IndexComputer computer) {
		super(computer);
	}
	
	/**
	 * Number values get Numbers.naturalOrdering rather than their own compareTo, and any other
	 * value uses its natural order; the choice is made from the search value alone, on each call.
	 */
	@Override
	protected<T extends Comparable<? super T>> Comparator<T> getComparator(T value) {
		return value instanceof Number ? Numbers.naturalOrdering() : Comparator.naturalOrder();
	}

	/**
	 * A negative startIndex is settled by endIndex alone: with a found end, the first record of
	 * the whole list is returned, otherwise nothing. With a found start, the start record is
	 * returned only when endIndex is at or past it; e.g. start 3 and end 2 means the bounds
	 * crossed and the result is empty.
	 */
	@Override
	public Optional<Record> findFirstBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		int startIndex = startIndex(min, minInclusive);
		int endIndex = endIndex(max, maxInclusive);
		
		if(startIndex < 0) {	//rec. to binary search rules
			return endIndex < 0 ? Optional.empty() : Optional.of(indexedRecords.get(0));
		} else {
			return endIndex >= startIndex ? Optional.of(indexedRecords.get(startIndex)) : Optional.empty();
		}
	}
	
	@Override
	public Optional<Record> findFirstBetween(K min, K max) {
		return findFirstBetween(min, true, max, true);	//inclusive by default
	}
	
	/**
	 * The flags describe the outside part. endIndex(min, minInclusive) finds the last record below
	 * min, and any such record means the list's first record, at or before it, lies outside the
	 * range too. Only when nothing sits below min is the upper side checked, where the first
	 * record past max is the answer.
	 */
	@Override
	public Optional<Record> findFirstNotBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		int endIndex = endIndex(min, minInclusive);
		if(endIndex >= 0) {
			return Optional.of(indexedRecords.get(0));
		}
		
		int startIndex = startIndex(max, maxInclusive);
		return startIndex >= 0 ? Optional.of(indexedRecords.get(startIndex)) : Optional.empty();
	}
	
	@Override
	public Optional<Record> findFirstNotBetween(K min, K max) {
		return findFirstNotBetween(min, false, max, false);	//exclusive by default
	}

	@Override
	public Optional<Record> findFirstGreaterThanEqual(K min) {
		return findFirstGreaterThan(min, true);	//inclusive
	}

	@Override
	public Optional<Record> findFirstGreaterThan(K min) {
		return findFirstGreaterThan(min, false);	//exclusive
	}
	
	/**
	 * Every record from startIndex onward meets the bound, so the record at startIndex itself is
	 * the first match.
	 */
	private Optional<Record> findFirstGreaterThan(K min, boolean minInclusive) {
		int startIndex = startIndex(min, minInclusive);
		return startIndex >= 0 ? Optional.of(indexedRecords.get(startIndex)) : Optional.empty();
	}

	@Override
	public Optional<Record> findFirstLessThanEqual(K max) {
		return findFirstLessThan(max, true);	//inclusive
	}
	
	@Override
	public Optional<Record> findFirstLessThan(K max) {
		return findFirstLessThan(max, false);	//exclusive
	}
	
	/**
	 * Any non-negative endIndex means at least the record at position 0 sits within max, so that
	 * first record is returned rather than the one at endIndex.
	 */
	private Optional<Record> findFirstLessThan(K max, boolean maxInclusive) {
		int endIndex = endIndex(max, maxInclusive);
		return endIndex >= 0 ? Optional.of(indexedRecords.get(0)) : Optional.empty();
	}

	/**
	 * Mirrors findFirstBetween but returns the record at endIndex, the highest position still
	 * inside the upper bound; with a negative startIndex a found end alone decides the result.
	 */
	@Override
	public Optional<Record> findLastBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		int startIndex = startIndex(min, minInclusive);
		int endIndex = endIndex(max, maxInclusive);
		
		if(startIndex < 0) {	//rec. to binary search rules
			return endIndex < 0 ? Optional.empty() : Optional.of(indexedRecords.get(endIndex));
		} else {
			return endIndex >= startIndex ? Optional.of(indexedRecords.get(endIndex)) : Optional.empty();
		}
	}
	
	@Override
	public Optional<Record> findLastBetween(K min, K max) {
		return findLastBetween(min, true, max, true);	//inclusive by default
	}

	@Override
	public Optional<Record> findLastNotBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		int endIndex = endIndex(min, minInclusive);
		if(endIndex >= 0) {
			return Optional.of(indexedRecords.get(endIndex));
		}
		
		// Reached only when nothing lies below min; a found start means every record from there to
		// the end is past max, so the final record of the list is returned.
		int startIndex = startIndex(max, maxInclusive);
		return startIndex >= 0 ? Optional.of(indexedRecords.get(lastElementIndex())) : Optional.empty();
	}
	
	@Override
	public Optional<Record> findLastNotBetween(K min, K max) {
		return findLastNotBetween(min, false, max, false);	//exclusive by default
	}

	@Override
	public Optional<Record> findLastGreaterThanEqual(K min) {
		return findLastGreaterThan(min, true);	//inclusive
	}

	@Override
	public Optional<Record> findLastGreaterThan(K min) {
		return findLastGreaterThan(min, false);	//exclusive
	}
	
	/**
	 * A found start means the whole tail from startIndex to the end meets the bound, so its final
	 * element is the last match.
	 */
	private Optional<Record> findLastGreaterThan(K min, boolean minInclusive) {
		int startIndex = startIndex(min, minInclusive);
		return startIndex >= 0 ? Optional.of(indexedRecords.get(lastElementIndex())) : Optional.empty();
	}
	
	@Override
	public Optional<Record> findLastLessThanEqual(K max) {
		return findLastLessThan(max, true);	//inclusive
	}
	
	@Override
	public Optional<Record> findLastLessThan(K max) {
		return findLastLessThan(max, false);	//exclusive
	}
	
	private Optional<Record> findLastLessThan(K max, boolean maxInclusive) {
		int endIndex = endIndex(max, maxInclusive);
		return endIndex >= 0 ? Optional.of(indexedRecords.get(endIndex)) : Optional.empty();
	}

	@Override
	public Stream<Record> findAllBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		int startIndex = startIndex(min, minInclusive);
		int endIndex = endIndex(max, maxInclusive);
		
		if(startIndex < 0) {	//rec. to binary search rules
			return endIndex < 0 ? Stream.empty() : subListTill(endIndex).stream();
		} else {
			// When the bounds cross, the range is empty and so is the stream.
			return endIndex >= startIndex ? inclusiveSubList(startIndex, endIndex).stream() : Stream.empty();
		}
	}
	
	@Override
	public Stream<Record> findAllBetween(K min, K max) {
		return findAllBetween(min, true, max, true);	//inclusive by default
	}

	/**
	 * The result joins the head of the list up to the last record below min with the tail from the
	 * first record past max, and either side is empty when its bound finds no position. The flags
	 * pass straight to endIndex and startIndex, so true brings records equal to min or max into
	 * the result.
	 */
	@Override
	public Stream<Record> findAllNotBetween(K min, boolean minInclusive, K max, boolean maxInclusive) {
		int endIndex = endIndex(min, minInclusive);
		Stream<Record> startStream = endIndex >= 0 ? subListTill(endIndex).stream() : Stream.empty();
		
		int startIndex = startIndex(max, maxInclusive);
		Stream<Record> endStream = startIndex >= 0 ? subListFrom(startIndex).stream() : Stream.empty();
		
		return Stream.concat(startStream, endStream);
	}
	
	@Override
	public Stream<Record> findAllNotBetween(K min, K max) {
		return findAllNotBetween(min, false, max, false);	//exclusive by default
	}

	@Override
	public Stream<Record> findAllGreaterThanEqual(K min) {
		return findAllGreaterThan(min, true);	//inclusive
	}

	@Override
	public Stream<Record> findAllGreaterThan(K min) {
		return findAllGreaterThan(min, false);	//exclusive
	}
	
	private Stream<Record> findAllGreaterThan(K min, boolean minInclusive) {
		int startIndex = startIndex(min, minInclusive);
		return startIndex < 0 ? Stream.empty() : subListFrom(startIndex).stream();
	}

	@Override
	public Stream<Record> findAllLessThanEqual(K max) {
		return findAllLessThan(max, true);	//inclusive
	}
	
	@Override
	public Stream<Record> findAllLessThan(K max) {
		return findAllLessThan(max, false);	//exclusive
	}
	
	private Stream<Record> findAllLessThan(K max, boolean maxInclusive) {
		int endIndex = endIndex(max, maxInclusive);
		return endIndex < 0 ? Stream.empty() : subListTill(endIndex).stream();
	}
	
	/**
	 * Subclasses return a position in indexedRecords or any negative number for no such position;
	 * the callers above test only the sign, so a negative value never reaches indexedRecords.get
	 * or a subList call.
	 */
	protected abstract int startIndex(K value, boolean inclusive);
	protected abstract int endIndex(K value, boolean inclusive);
}
