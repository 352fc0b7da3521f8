/*
 * Single-column string index that groups records by the column's text in a trie, which subclasses
 * supply through the abstract key methods. Each non-null key maps to an ArrayList of records in
 * the order they were added. Records whose column is null go to a separate list. When the index is
 * not case-sensitive, keys are stored lower-cased. Equality, membership, ignore-case and null
 * lookups all read these lists. remove deletes any key whose list becomes empty, so a stored key
 * keeps at least one record.
 */
package com.zoho.mickey.ds.internal.index;

import com.googlecode.concurrenttrees.common.KeyValuePair;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Strings;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.filters.EqualIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.EqualIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.InIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.InIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.NullIndex;
import com.zoho.mickey.ds.internal.filters.NullName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IteratorUtils;

abstract class AbstractTrieIndex extends AbstractIndex implements SimpleEqualsIndex<String> {

	/**
	 * When false, keys are lower-cased on add, and the four ignore-case filters are answered by
	 * exact trie lookups of a lower-cased value.
	 */
	protected final boolean caseSensitive;

	/**
	 * Holds the records whose indexed column was null, in the order they were added. They are kept
	 * outside the trie, and iterator and stream list them before any keyed record.
	 */
	protected final ArrayList<Record> nullValueRecords = new ArrayList<>();

	protected AbstractTrieIndex(IndexComputer computer, boolean caseSensitive) {
		super(computer);
		this.caseSensitive = caseSensitive;
	}

	protected abstract ArrayList<Record> getValueForExactKey(String key);
	
	protected abstract void put(String key, ArrayList<Record> records);
	
	protected abstract Iterable<KeyValuePair<ArrayList<Record>>> getAllKeyValuePairs();
	
	@Override
	protected void addIntoIndex(Record record) {
		// The lower-casing here must match the ignore-case lookups, which lower-case their value
		// before an exact lookup. A new key's empty list is put into the trie first, and the
		// record is appended to that same list just after.
		String key = record.getString(columnIndex());
		if (key == null) {
			nullValueRecords.add(record);
		} else {
			if (!caseSensitive) {
				key = key.toLowerCase();
			}
			ArrayList<Record> recordList = getValueForExactKey(key);
			if (recordList == null) {
				recordList = new ArrayList<Record>();
				put(key, recordList);
			}
			recordList.add(record);
		}
	}

	@Override
	public void remove(Filter filter) {
		// Each key's list is filtered in place, then keys whose list became empty are deleted. For
		// example, key a with r1 and r2 loses its entry if both match, but keeps r2 if only r1
		// matches.
		nullValueRecords.removeIf(filter);
		Streams.stream(getAllKeyValuePairs()).peek(keyValue -> keyValue.getValue().removeIf(filter)).filter(keyValue -> keyValue.getValue().isEmpty()).map(KeyValuePair::getKey)
				.forEach(this::remove);
	}

	protected abstract void remove(CharSequence key);

	@Override
	public void compact() {
		nullValueRecords.trimToSize();
		allValues().forEach(ArrayList::trimToSize);
	}

	protected abstract Iterable<ArrayList<Record>> allValues();

	@Override
	public Iterator<Record> iterator() {
		// Null-value records come first, then each key's list in the order allValues gives. The
		// wrapper blocks removal through the iterator; stream below walks the same order without
		// that wrapper.
		Iterator<Record> iterator = Utils.iteratorFromNested(nullValueRecords, allValues());
		return IteratorUtils.unmodifiableIterator(iterator);
	}

	@Override
	public Stream<Record> stream() {
		return Streams.stream(Utils.iteratorFromNested(nullValueRecords, allValues()));
	}

	@Override
	public boolean canFilter(Filter filter) {
		// Null filters, and every filter on a case-sensitive index, go to the SimpleEqualsIndex
		// default. On a case-insensitive index only the four ignore-case filters on this column
		// are accepted, and any other type is refused. The single-column isIndexed throws if the
		// index spans several columns.
		if (caseSensitive || filter instanceof NullIndex || filter instanceof NullName) {
			return SimpleEqualsIndex.super.canFilter(filter);
		} else {
			if (filter instanceof EqualIgnoreCaseIndex) {
				return isIndexed(((EqualIgnoreCaseIndex) filter).columnIndex());
			} else if (filter instanceof EqualIgnoreCaseName) {
				return isIndexed(((EqualIgnoreCaseName) filter).columnName());
			} else if (filter instanceof InIgnoreCaseIndex) {
				return isIndexed(((InIgnoreCaseIndex) filter).columnIndex());
			} else if (filter instanceof InIgnoreCaseName) {
				return isIndexed(((InIgnoreCaseName) filter).columnName());
			} else {
				return false;
			}
		}
	}

	/**
	 * Same test as in canFilter.
	 */
	private boolean shouldCallSuper(Filter filter) {
		return caseSensitive || filter instanceof NullIndex || filter instanceof NullName;
	}

	@Override
	public Optional<Record> findFirst(Filter filter) {
		// On a case-insensitive index, any filter that canFilter refuses ends in the throwing
		// branch.
		if (shouldCallSuper(filter)) {
			return SimpleEqualsIndex.super.findFirst(filter);
		} else {
			if (filter instanceof EqualIgnoreCaseIndex) {
				return findFirstIgnoreCaseEquals(((EqualIgnoreCaseIndex) filter).value());
			} else if (filter instanceof EqualIgnoreCaseName) {
				return findFirstIgnoreCaseEquals(((EqualIgnoreCaseName) filter).value());
			} else if (filter instanceof InIgnoreCaseIndex) {
				return findFirstIgnoreCaseIn(((InIgnoreCaseIndex) filter).values());
			} else if (filter instanceof InIgnoreCaseName) {
				return findFirstIgnoreCaseIn(((InIgnoreCaseName) filter).values());
			} else {
				throw Utils.unsupportedIndex(getClass(), filter);
			}
		}
	}

	@Override
	public Optional<Record> findFirstNull() {
		return Utils.findFirst(nullValueRecords);
	}

	@Override
	public Optional<Record> findLastNull() {
		return Utils.findLast(nullValueRecords);
	}

	@Override
	public Stream<Record> findAllNull() {
		return nullValueRecords.stream();
	}

	/**
	 * Lower-cases the value to match keys stored by a case-insensitive index; this path runs only
	 * when caseSensitive is false.
	 */
	private Optional<Record> findFirstIgnoreCaseEquals(String value) {
		return findFirstEquals(value.toLowerCase());
	}

	@Override
	public Optional<Record> findFirstIn(Collection<String> values) {
		// Values are tried in collection order, and the first one with any records wins. A value
		// that converts to null selects the null-value list. For example, with values [x, y] where
		// only y has records, the result is y's earliest record.
		for (String value : values) {
			String newValue = Strings.toStringOrNull(value, caseSensitive);
			List<Record> records = (newValue == null) ? nullValueRecords : getValueForExactKey(newValue);
			if (CollectionUtils.isNotEmpty(records)) {
				return Optional.of(records.get(0));
			}
		}
		return Optional.empty();
	}

	protected Optional<Record> findFirstIgnoreCaseIn(Collection<String> values) {
		return findFirstIn(values);
	}

	@Override
	public Optional<Record> findFirstEquals(String value) {
		// The value is looked up exactly as given, so a case-insensitive index needs it already
		// lower-cased.
		return Utils.findFirst(getValueForExactKey(value));
	}

	@Override
	public Optional<Record> findLast(Filter filter) {
		if (shouldCallSuper(filter)) {
			return SimpleEqualsIndex.super.findLast(filter);
		} else {
			if (filter instanceof EqualIgnoreCaseIndex) {
				return findLastIgnoreCaseEquals(((EqualIgnoreCaseIndex) filter).value());
			} else if (filter instanceof EqualIgnoreCaseName) {
				return findLastIgnoreCaseEquals(((EqualIgnoreCaseName) filter).value());
			} else if (filter instanceof InIgnoreCaseIndex) {
				return findLastIgnoreCaseIn(((InIgnoreCaseIndex) filter).values());
			} else if (filter instanceof InIgnoreCaseName) {
				return findLastIgnoreCaseIn(((InIgnoreCaseName) filter).values());
			} else {
				throw Utils.unsupportedIndex(getClass(), filter);
			}
		}
	}

	private Optional<Record> findLastIgnoreCaseEquals(String value) {
		return findLastEquals(value.toLowerCase());
	}

	private Optional<Record> findLastIgnoreCaseIn(Collection<String> values) {
		return findLastIn(values.iterator());
	}

	@Override
	public Optional<Record> findLastEquals(String value) {
		return Utils.findLast(getValueForExactKey(value));
	}

	@Override
	public Optional<Record> findLastIn(Collection<String> values) {
		return findLastIn(values.iterator());
	}

	/**
	 * Like findFirstIn, this scans values in iteration order and stops at the first value that has
	 * records, but it returns that value's most recently added record. For example, [x, y] with
	 * both present returns x's last record, and y is never consulted.
	 */
	protected Optional<Record> findLastIn(Iterator<?> iterator) {
		while (iterator.hasNext()) {
			String value = Strings.toStringOrNull(iterator.next(), caseSensitive);
			List<Record> records = (value == null) ? nullValueRecords : getValueForExactKey(value);
			if (CollectionUtils.isNotEmpty(records)) {
				return Optional.of(Utils.last(records));
			}
		}
		return Optional.empty();
	}

	@Override
	public Stream<Record> findAll(Filter filter) {
		if (shouldCallSuper(filter)) {
			return SimpleEqualsIndex.super.findAll(filter);
		} else {
			if (filter instanceof EqualIgnoreCaseIndex) {
				return findAllIgnoreCaseEquals(((EqualIgnoreCaseIndex) filter).value());
			} else if (filter instanceof EqualIgnoreCaseName) {
				return findAllIgnoreCaseEquals(((EqualIgnoreCaseName) filter).value());
			} else if (filter instanceof InIgnoreCaseIndex) {
				return findAllIgnoreCaseIn(((InIgnoreCaseIndex) filter).values());
			} else if (filter instanceof InIgnoreCaseName) {
				return findAllIgnoreCaseIn(((InIgnoreCaseName) filter).values());
			} else {
				throw Utils.unsupportedIndex(getClass(), filter);
			}
		}
	}

	private Stream<Record> findAllIgnoreCaseIn(Collection<String> values) {
		return _findAllIn(values);
	}

	private Stream<Record> findAllIgnoreCaseEquals(String value) {
		return findAllEquals(value.toLowerCase());
	}

	@Override
	public Stream<Record> findAllIn(Collection<String> values) {
		return _findAllIn(values);
	}

	protected Stream<Record> _findAllIn(Collection<?> values) {
		// Records are concatenated value by value in collection order, so a value repeated in the
		// collection yields its records twice, and values without records add nothing. The lambda
		// passes false explicitly when the index ignores case.
		return values.stream().map(caseSensitive ? Strings::toStringOrNull : s -> Strings.toStringOrNull(s, false)).map(string -> (string == null ? nullValueRecords : getValueForExactKey(string)))
				.filter(CollectionUtils::isNotEmpty).flatMap(Collection::stream);
	}

	@Override
	public Stream<Record> findAllEquals(String value) {
		ArrayList<Record> records = getValueForExactKey(value);
		// keys without records are absent from the trie
		return records == null ? Stream.empty() : records.stream();
	}

	@Override
	public int size() {
		// The total is the null-value records plus every key list. For example, 2 null records
		// with keys a (3 records) and b (1 record) gives 6. The walk over the trie is skipped when
		// sizeOfIndexedRecords reports 0.
		return (sizeOfIndexedRecords() == 0) ? nullValueRecords.size() : nullValueRecords.size() + Streams.stream(allValues()).mapToInt(List::size).sum();
	}

	@Override
	public boolean isEmpty() {
		return (sizeOfIndexedRecords() == 0) && nullValueRecords.isEmpty();
	}

	protected abstract int sizeOfIndexedRecords();
}
