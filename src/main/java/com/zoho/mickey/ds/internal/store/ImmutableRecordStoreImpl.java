/*
 * Answers read queries over an in-memory list of records by walking it in list order. first and
 * last delegate to Utils helpers, filter lookups use commons-collections helpers or a stream, and
 * membership is decided by Records.equals. The list is kept as passed in, not copied, so a
 * subclass that writes to it is seen by every query here.
 */
package com.zoho.mickey.ds.internal.store;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.ImmutableRecordStore;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;

public class ImmutableRecordStoreImpl implements ImmutableRecordStore {

    protected final List<Record> records;

    @Override
    public Record first() {
        return Utils.getFirstOrThrow(records);
    }

    @Override
    public Record last() {
        return Utils.getLastOrThrow(records);
    }

    @Override
    public Optional<Record> findFirst(@NonNull Filter filter) {
        // IterableUtils.find gives null when nothing passes the filter, and ofNullable turns that
        // into an empty Optional.
        Record firstMatchingRecord = IterableUtils.find(records, filter::test);
        return Optional.ofNullable(firstMatchingRecord);
    }

    @Override
    public Optional<Record> findLast(@NonNull Filter filter) {
        // The list is filtered in its own order, and Streams.findLast picks the final match from
        // that stream.
        return Streams.findLast(records.stream().filter(filter));
    }

    @Override
    public Stream<Record> findAll(@NonNull Filter filter) {
        return stream().filter(filter);
    }

    @Override
    public boolean contains(@NonNull Record record) {
        // Records.equals decides equality here, not the record's own equals method.
        Record found = IterableUtils.find(records, (r) -> Records.equals(r, record));
        return found != null;
    }

    @Override
    public boolean anyMatch(@NonNull Filter filter) {
        return IterableUtils.matchesAny(records, filter::test);
    }

    @Override
    public boolean allMatch(@NonNull Filter filter) {
        return IterableUtils.matchesAll(records, filter::test);
    }

    @Override
    public boolean noneMatch(@NonNull Filter filter) {
        // indexOf returns -1 only when no record passes the filter, so an empty list gives true.
        return IterableUtils.indexOf(records, filter::test) == -1;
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
    public List<Record> records() {
        // This is a read-only view over the live list, so records added later through a subclass
        // show up in it.
        return Collections.unmodifiableList(records);
    }

    @Override
    public Stream<Record> stream() {
        return records.stream();
    }

    @Override
    public Iterator<Record> iterator() {
        // Wrapping the iterator stops callers from removing records through it.
        return IteratorUtils.unmodifiableIterator(records.iterator());
    }

    public ImmutableRecordStoreImpl(List<Record> records) {
        this.records = records;
    }
}
