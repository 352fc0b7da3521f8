/*
 * Base for composite indexes that keep all their records in the indexedRecords list inherited from
 * ArrayedIndex and answer size, iteration, removal and first or last straight from that list.
 * Subclasses place each record by its composite values. The comparator chosen here orders numbers
 * by a number ordering and other values by natural ordering, with nulls first in both.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Comparables;
import com.zoho.mickey.ds.internal.Numbers;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;

abstract class ArrayedCompositeIndex extends ArrayedIndex implements CompositeIndex {
	protected ArrayedCompositeIndex(IndexComputer computer) {
		super(computer);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends Comparable<? super T>> Comparator<T> getComparator(T value) {
		return (value instanceof Number ? (Comparator<T>) Numbers.nullsFirstNumberOrdering() : (Comparator<T>) Comparables.nullsFirstNaturalOrder());
	}

	@Override
	public void remove(Filter filter) {
		// removeIf keeps the remaining records in their relative order, so the placement made by
		// the subclasses' inserts still holds afterwards.
		indexedRecords.removeIf(filter);
	}

	@Override
	public int size() {
		return indexedRecords.size();
	}

	@Override
	public void compact() {
		indexedRecords.trimToSize();
	}

	@Override
	public Iterator<Record> iterator() {
		return IteratorUtils.unmodifiableIterator(indexedRecords.iterator());
	}

	@Override
	public Stream<Record> stream() {
		return indexedRecords.stream();
	}

	@Override
	public Collection<Record> records() {
		// This is a read-only view, so callers cannot insert out of order or remove around
		// remove(Filter).
		return Collections.unmodifiableList(indexedRecords);
	}

	@Override
	public Record first() {
		return Utils.getFirstOrThrow(indexedRecords);
	}

	@Override
	public Record last() {
		return Utils.getLastOrThrow(indexedRecords);
	}
}
