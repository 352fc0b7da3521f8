package com.zoho.mickey.ds.internal.store;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.index.CollectionBackedIndex;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.collections4.IterableUtils;

/**
 * Defines a fallback mechanism for querying records when an index is not available.
 * This interface provides basic operations to retrieve and filter records.
 */
public interface IndexFallback extends Iterable<Record> {

    /**
     * Returns all records as a collection.
     */
    Collection<Record> records();

    /**
     * Returns a stream of all records.
     */
    Stream<Record> stream();

    /**
     * Returns the total number of records.
     */
    int size();

    /**
     * Checks if there are no records.
     * @return {@code true} if empty, otherwise {@code false}.
     */
    boolean isEmpty();

    /**
     * Retrieves the first record.
     */
    Record first();

    /**
     * Retrieves the last record.
     */
    Record last();

    /**
     * Finds the first record that matches the given filter.
     * @param filter the filter to apply.
     * @return an {@link Optional} containing the first matching record, or empty if none match.
     */
    default Optional<Record> findFirst(Filter filter) {
        // find returns null when nothing matches, which ofNullable turns into an empty Optional.
        Record firstMatch = IterableUtils.find(records(), filter::test);
        return Optional.ofNullable(firstMatch);
    }

    /**
     * Finds the last record that matches the given filter.
     * @param filter the filter to apply.
     * @return an {@link Optional} containing the last matching record, or empty if none match.
     */
    default Optional<Record> findLast(Filter filter) {
        // Walks every match to keep the last one, so cost grows with the full record count.
        return Streams.findLast(findAll(filter));
    }

    /**
     * Returns a stream of all records that match the given filter.
     * @param filter the filter to apply.
     * @return a stream of matching records.
     */
    default Stream<Record> findAll(Filter filter) {
        return stream().filter(filter);
    }

    /**
     * Checks if the given record exists in the collection.
     * @param record the record to check.
     * @return {@code true} if the record exists, otherwise {@code false}.
     */
    default boolean contains(Record record) {
        // Equality by Records.equals, so a record with equal contents is found even when it is a
        // different instance.
        Record found = IterableUtils.find(records(), (r) -> Records.equals(r, record));
        return found != null;
    }

    /**
     * Checks if any record matches the given filter.
     * @param filter the filter to apply.
     * @return {@code true} if at least one record matches, otherwise {@code false}.
     */
    default boolean anyMatch(Filter filter) {
        return IterableUtils.matchesAny(records(), filter::test);
    }

    /**
     * Checks if all records match the given filter.
     * @param filter the filter to apply.
     * @return {@code true} if all records match, otherwise {@code false}.
     */
    default boolean allMatch(Filter filter) {
        return IterableUtils.matchesAll(records(), filter::test);
    }

    /**
     * Checks if no records match the given filter.
     * @param filter the filter to apply.
     * @return {@code true} if no records match, otherwise {@code false}.
     */
    default boolean noneMatch(Filter filter) {
        // -1 means no record passed the filter; an empty collection therefore gives true.
        return IterableUtils.indexOf(records(), filter::test) == -1;
    }

    /**
     * Returns an iterator over all records.
     */
    @Override
    default Iterator<Record> iterator() {
        return records().iterator();
    }

    @Override
    default void forEach(Consumer<? super Record> action) {
        // Overridden to iterate records() directly instead of going through iterator().
        records().forEach(action);
    }

    /**
     * Adds a record to the collection.
     * @param record the record to add.
     */
    void add(Record record);

    /**
     * Removes all records that match the given filter.
     * @param filter the filter to apply.
     */
    void removeIf(Filter filter);

    /**
     * Creates an {@link IndexFallback} instance backed directly by the given list of records.
     * @param records the list of records.
     * @return a new {@link IndexFallback} implementation.
     */
    static IndexFallback from(List<Record> records) {
        // Wraps the given list without copying, so add and removeIf change the caller's list and
        // need it to be modifiable.
        return new IndexFallback() {
            @Override
            public Record first() {
                return Utils.getFirstOrThrow(records);
            }

            @Override
            public Record last() {
                return Utils.getLastOrThrow(records);
            }

            @Override
            public Collection<Record> records() {
                return records;
            }

            @Override
            public Stream<Record> stream() {
                return records.stream();
            }

            @Override
            public int size() {
                return records.size();
            }

            @Override
            public boolean isEmpty() {
                return records.isEmpty();
            }

            @Override
            public void add(Record record) {
                records.add(record);
            }

            @Override
            public void removeIf(Filter filter) {
                records.removeIf(filter);
            }
        };
    }

    /**
     * Reads are served by the index, and add and removeIf do nothing because the index alone owns
     * the records.
     */
    static IndexFallback fromReadOnlyIndex(final CollectionBackedIndex index) {
        return new IndexFallback() {

            @Override
            public Record first() {
                return index.first();
            }

            @Override
            public Record last() {
                return index.last();
            }

            @Override
            public Collection<Record> records() {
                return index.records();
            }

            @Override
            public Stream<Record> stream() {
                return index.stream();
            }

            @Override
            public int size() {
                return index.size();
            }

            @Override
            public boolean isEmpty() {
                return index.isEmpty();
            }

            @Override
            public void add(Record record) {
                // no-op
            }

            @Override
            public void removeIf(Filter filter) {
                // no-op
            }
        };
    }
}
