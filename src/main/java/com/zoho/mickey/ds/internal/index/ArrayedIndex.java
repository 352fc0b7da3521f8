package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps records in a list sorted by the indexed column(s) so lookups can binary search it. Every
 * search here assumes that order holds.
 */
abstract class ArrayedIndex extends AbstractIndex implements CollectionBackedIndex {
	
	protected ArrayedIndex(IndexComputer computer) {
		super(computer);
	}

	/**
	 * Sorted ascending by the comparator from getComparator. Equal keys sit next to each other, so
	 * runs of duplicates can be found by walking out from any one match.
	 */
	protected final ArrayList<Record> indexedRecords = new ArrayList<>();
	
	/**
	 * Returns -1 when the list is empty, so the binary searches skip their loop and report "not
	 * found".
	 */
	protected int lastElementIndex() {
		return indexedRecords.size() - 1;
	}
	
	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@FunctionalInterface
	interface ValueComparator 
	{
		int compare(Record rec);
		
		/**
		 * Compares column by column. The next comparator is asked only when the earlier columns
		 * tie.
		 */
		default ValueComparator thenComparing(ValueComparator after) {
			return rec -> {
				int res = compare(rec);
		        return (res != 0) ? res : after.compare(rec);
			};
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends Comparable<? super T>> ValueComparator valueComparatorFromSingleValue(T value) {
		Comparator<T> comparator = getComparator(value);
		return rec -> compare(comparator, value, rec, columnIndex());
	}

	@SuppressWarnings("unchecked")
	protected <T extends Comparable<? super T>> ValueComparator valueComparatorFromSingleValue(Record newRecord) {
		T value = (T) Utils.get(newRecord, columnIndex());
		return valueComparatorFromSingleValue(value);
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends Comparable<? super T>> ValueComparator valueComparatorFromCompositeValues(Object[] values) {
		int[] columnIndexes = columnIndexes();
		ValueComparator comparator = valueComparatorFromSingleValue((T) values[0]);
		
		for(int i = 1; i < values.length; i++) {
			final int columnIndex = columnIndexes[i];
			final T value = (T) values[i];
			final Comparator<T> valueComparator = getComparator(value);
			// Each lambda captures its own final column, value and comparator. Capturing the loop
			// variable instead would not compile.
			comparator = comparator.thenComparing(rec -> compare(valueComparator, value, rec, columnIndex));
		}
		
		return comparator;
	}

	/**
	 * Build a value comparator to compare values in a new record
	 * 
	 * @param <T>
	 * @param newRecord should contain the values to compare
	 * @return A ValueComparator which compares a new record with a indexed record at an arbitrary position
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Comparable<? super T>> ValueComparator valueComparatorFromCompositeValues(Record newRecord) {
		int[] indexes = columnIndexes();
		T firstValue = (T) Utils.get(newRecord, indexes[0]);
		ValueComparator comparator = valueComparatorFromSingleValue(firstValue);
		
		for(int i = 1; i < indexes.length; i++) {
			final int columnIndex = indexes[i];
			final T value = (T) Utils.get(newRecord, columnIndex);
			final Comparator<T> valueComparator = getComparator(value);
			comparator = comparator.thenComparing(rec -> compare(valueComparator, value, rec, columnIndex));
		}
		
		return comparator;
	}
	
	/**
	 * The stored record's value comes first and the search value second, which is the sign
	 * convention that findRecord and indexOf depend on.
	 */
	private <T extends Comparable<? super T>> int compare(Comparator<T> comparator, T value, Record rec, int columnIndex) {
		return comparator.compare(Utils.get(rec, columnIndex), value);
	}
	
	protected abstract<T extends Comparable<? super T>> Comparator<T> getComparator(T value);

	/**
	 * Find a record in the indexed of records that matches the given value comparator
	 * 
	 * @param comparator ValueComparator used to find a matching record in the index
	 * @return A Record in the index that matches the value comparator. <br/>
	 * 			Returns null if a matching record is not found 
	 */
	protected Record findRecord(ValueComparator comparator) {
		int low = 0;
		int high = lastElementIndex();

		while (low <= high) {
			// The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
			int mid = (low + high) >>> 1;
			Record midVal = indexedRecords.get(mid);

			int cmp = comparator.compare(midVal);

			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return midVal; // key found
			}
		}

		return null;
	}
	
	/**
	 * Finds the binary position of a compound value comparator among the indexed records.
	 * Rules of binary array search apply
	 * 
	 * @param comparator contains the column indexes and values that are searched in the index
	 * @return Binary search result index. { val < 0 && val == -(insertion point) -1 } when not found 
	 */
	protected int indexOf(ValueComparator comparator) {
		int low = 0;
		int high = lastElementIndex();

		while (low <= high) {
			// Plain division here, unlike findRecord, so a list of more than about 2^30 elements
			// could overflow the midpoint.
			int mid = (low + high) / 2;
			Record midVal = indexedRecords.get(mid);

			int cmp = comparator.compare(midVal);

			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid; // key found
			}
		}
		// Encodes the insertion point as -(low + 1), so it is always negative, even at insertion
		// point 0. Example: inserting before index 3 gives -4, and callers recover it as -r - 1.
		return -(low + 1);
	}
	
	/**
	 * mid must be a valid matching index. The method walks left while records still compare equal
	 * and returns the earliest of them.
	 */
	protected Record startRecord(ValueComparator comparator, int mid) {
		Record prevRecord = indexedRecords.get(mid);

		for(int start = mid; start > 0; ) 
		{
			Record record = indexedRecords.get(--start);
			if(comparator.compare(record) == 0) {
				prevRecord = record;
			}
			else {
				break;
			}
		}

		return prevRecord;
	}
	
	protected Record endRecord(ValueComparator comparator, int mid) {
		Record prevRecord = indexedRecords.get(mid);

		// lastElementIndex() is evaluated on every pass, but the list is not modified inside the
		// loop.
		for(int end = mid; end < lastElementIndex(); ) 
		{
			Record record = indexedRecords.get(++end);
			if(comparator.compare(record) == 0) {
				prevRecord = record;
			}
			else {
				break;
			}
		}

		return prevRecord;
	}
	
	/**
	 * Find the starting position of a value duplicates in a sorted sequence
	 * 
	 * @param value whose first position is to be found
	 * @return Start duplicates index within the sequence
	 */
	protected<T extends Comparable<? super T>> int startPosition(T value) {
		ValueComparator comparator = valueComparatorFromSingleValue(value);
		int mid = indexOf(comparator);
		// A negative result from indexOf is passed through unchanged so the caller can tell
		// "absent" apart and still read the insertion point.
		return mid < 0 ? mid : startPosition(comparator, mid);
	}
	
	/**
	 * Find the end position of a value duplicates in a sorted sequence
	 * 
	 * @param value whose last position is to be found
	 * @return Last index of the value duplicates within the sequence
	 */
	protected<T extends Comparable<? super T>> int endPosition(T value) {
		ValueComparator comparator = valueComparatorFromSingleValue(value);
		int mid = indexOf(comparator);
		return mid < 0 ? mid : endPosition(comparator, mid);
	}
	
	protected int startPosition(ValueComparator comparator, int mid) {
		int start = mid;

		for( ; 0 < start; )
		{
			if((comparator.compare(indexedRecords.get(start - 1)) == 0)) {
				--start;	//move the start to previous position
			} else {
				break;
			}
		}
		
		return start;
	}
	
	protected int endPosition(ValueComparator comparator, int mid) {
		int end = mid;

		for( final int n = lastElementIndex(); end < n; ) {
			if((comparator.compare(indexedRecords.get(end + 1)) == 0)) {
				end++;	//move the end to next position
			} else {
				break;
			}
		}

		return end;
	}
	
	/**
	 * Expects a hit. On a miss, indexOf's negative result reaches indexedRecords.get and throws
	 * IndexOutOfBoundsException.
	 */
	protected int[] startAndEndPosition(ValueComparator comparator) {
		int mid = indexOf(comparator);
		return new int[]{ startPosition(comparator, mid), endPosition(comparator, mid) };
	}
	
	protected<T extends Comparable<? super T>> Record findRecordWithSingleValue(T value) {
		return findRecord(valueComparatorFromSingleValue(value));
	}
	
	protected<T extends Comparable<? super T>> int[] startAndEndIndexSingleValue(T value) {
		return startAndEndPosition(valueComparatorFromSingleValue(value));
	}

	protected<T extends Comparable<? super T>> int indexOfSingleValue(T value) {
		return indexOf(valueComparatorFromSingleValue(value));
	}
	
	protected<T extends Comparable<? super T>> int indexOfCompositeValues(T[] values) {
		return indexOf(valueComparatorFromCompositeValues(values));
	}

	protected<T extends Comparable<? super T>> int[] startAndEndIndexCompositeValues(T[] values) {
		return startAndEndPosition(valueComparatorFromCompositeValues(values));
	}
	
	/**
	 * endIndex is inclusive. The returned views are backed by indexedRecords, so modifying the
	 * index while using them makes later access fail.
	 */
	protected List<Record> subListTill(int endIndex) {
		return inclusiveSubList(0, endIndex);
	}

	protected List<Record> subListFrom(int startIndex) {
		return subList(startIndex, indexedRecords.size());
	}
	
	protected List<Record> inclusiveSubList(int startIndex, int endIndex) {
		return subList(startIndex, endIndex + 1);
	}
	
	private List<Record> subList(int startIndex, int endIndex) {
		return indexedRecords.subList(startIndex, endIndex);
	}
}
