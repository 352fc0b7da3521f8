/*
 * Keeps one record per distinct value of the indexed column in a hash map, so each equality lookup
 * is a single map read. Records enter through addIntoIndex, which refuses a value that is already
 * present. Every find, stream and iteration method reads that same map. Because a value maps to at
 * most one record, the first and last variants of each lookup give the same answer.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;

/**
 * Similar to {@link SimpleIndex} index but ensures that every record present has unique value for the key
 *
 * @param <T> type of values for the column indexed
 */
public final class SimpleUniqueIndex<T> extends AbstractIndex implements CollectionBackedIndex, SimpleEqualsIndex<T>, SingleEqualsIndex<T> {

    public static <T> SimpleUniqueIndex<T> withColumn(int columnIndex) {
        return new SimpleUniqueIndex<>(IndexComputer.withColumn(new int[]{columnIndex}));
    }

    public static <T> SimpleUniqueIndex<T> withColumn(String columnName) {
        return new SimpleUniqueIndex<>(IndexComputer.withColumn(new String[]{columnName}));
    }

    private SimpleUniqueIndex(IndexComputer computer) {
        super(computer);
    }

    /**
     * Keyed by the column value. HashMap accepts a null key, so a null value is indexed like any
     * other value and, like any other, can be held by at most one record.
     */
    private final HashMap<T, Record> indexedRecords = new HashMap<>();

    @Override
    protected void addIntoIndex(Record record) {
        T value = Utils.get(record, columnIndex());
        // Checked before put, so a duplicate throws and leaves the existing mapping untouched;
        // without the check, put would silently replace the older record.
        if (indexedRecords.containsKey(value)) {
            throw Utils.uniqueViolation(record, columnIndexes(), getClass());
        }
        indexedRecords.put(value, record);
    }

    @Override
    public Optional<Record> findFirstNull() {
        return findFirstEquals(null);
    }

    @Override
    public Optional<Record> findFirstEquals(T value) {
        return Optional.ofNullable(getEquals(value));
    }

    @Override
    public Record getEquals(T value) {
        return indexedRecords.get(value);
    }

    @Override
    public Optional<Record> findFirstIn(Collection<T> values) {
        return findFirstInAny(values.iterator());
    }

    /**
     * Returns the record for the earliest value, in the iterator's order, that is present in the
     * map. For example, values [a, b] with only b indexed miss on a and then return b's record.
     */
    private Optional<Record> findFirstInAny(Iterator<T> values) {
        while (values.hasNext()) {
            T value = values.next();
            Record record = getEquals(value);
            if (record != null) {
                return Optional.of(record);
            }
        }
        return Optional.empty();
    }

    @Override
    public Stream<Record> findAllNull() {
        return findAllEquals(null);
    }

    @Override
    public Stream<Record> findAllEquals(T value) {
        return Streams.stream(getEquals(value));
    }

    @Override
    public Stream<Record> findAllIn(Collection<T> values) {
        // Does one map read per input value. A value repeated in the collection emits its record
        // again, and values with no record are dropped by the null filter.
        return values.stream().map(this::getEquals).filter(Objects::nonNull);
    }

    @Override
    public Optional<Record> findLastNull() {
        return findLastEquals(null);
    }

    /**
     * Identical to findFirstEquals, because a value holds at most one record.
     */
    @Override
    public Optional<Record> findLastEquals(T value) {
        return Optional.ofNullable(getEquals(value));
    }

    @Override
    public Optional<Record> findLastIn(Collection<T> values) {
        return findFirstInAny(Utils.reverseIterator(values));
    }

    @Override
    public void remove(Filter filter) {
        // Removing through the values view deletes the matching entries from the map itself.
        indexedRecords.values().removeIf(filter);
    }

    @Override
    public Iterator<Record> iterator() {
        // Wrapped so that calling remove on the iterator fails instead of deleting map entries.
        return IteratorUtils.unmodifiableIterator(indexedRecords.values().iterator());
    }

    @Override
    public Stream<Record> stream() {
        return indexedRecords.values().stream();
    }

    @Override
    public int size() {
        return indexedRecords.size();
    }

    @Override
    public boolean isEmpty() {
        return indexedRecords.isEmpty();
    }

    @Override
    public void compact() {
        // Not required;
    }

    @Override
    public Record first() {
        // First and last follow the HashMap's iteration order, which comes from hashing and not
        // from insertion order.
        return Utils.getFirstOrThrow(indexedRecords.values());
    }

    @Override
    public Record last() {
        return Utils.getLastOrThrow(indexedRecords.values());
    }

    @Override
    public Collection<Record> records() {
        // Read-only view: it reflects later additions and removals but cannot be used to change
        // the map.
        return Collections.unmodifiableCollection(indexedRecords.values());
    }
}
