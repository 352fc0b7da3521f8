/*
 * Adds writes on top of the indexed query logic: each new record goes into every index and into
 * the fallback, and a removal is applied to both with the same filter. A new index is first filled
 * from the fallback's current records and only then appended to the index list. One read-write
 * lock orders all of this: writes take the write lock, while first, last and the filter queries
 * take the read lock around the inherited lookup, which uses a matching index or scans the
 * fallback. The constructor validates the first existing record, and each later write validates
 * every new record.
 */
package com.zoho.mickey.ds.internal.store;

import com.zoho.mickey.ds.Consumers;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.IndexedStore;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordConsumer;
import com.zoho.mickey.ds.Transformers;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import lombok.NonNull;

public final class IndexedStoreImpl extends ImmutableIndexedStoreImpl implements IndexedStore {

    /**
     * This lock is separate from the superclass's cache lock and orders store writes against store
     * reads.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final RecordConsumer validate;

    public IndexedStoreImpl(List<Index> indexes, IndexFallback fallback) {
        super(indexes, fallback);
        validate = Consumers.validateStructure();

        // Only the first stored record is checked here; an empty fallback skips the check.
        Collection<Record> records = fallback.records();
        if (!records.isEmpty()) {
            validate.accept(records.iterator().next());
        }
    }

    @Override
    public void addAll(@NonNull Stream<Record> records) {
        lock.writeLock().lock();
        try {
            // The stream runs sequentially under the write lock, and each record is converted,
            // validated and stored before the next. If validation fails partway through, the
            // records already stored stay in the store.
            records.sequential().map(Transformers.toInMemory()).peek(validate).forEach(this::addToStorage);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void addToStorage(Record r) {
        // Every index receives the record before the fallback does, so the indexes and the
        // fallback end up holding the same records.
        indexes.forEach(i -> i.add(r));
        fallback.add(r);
    }

    @Override
    public void addIndex(@NonNull Index... indexes) {
        Utils.validateEmptyIndex(Arrays.asList(indexes));

        lock.writeLock().lock();
        try {
            for (Index index : indexes) {
                // The index is filled with every record the fallback holds before it is appended.
                // By the time it joins the list, it holds the same records as the fallback.
                fallback.forEach(index::add);
                this.indexes.add(index);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void remove(@NonNull Filter filter) {
        lock.writeLock().lock();
        try {
            // Applying the same filter to the fallback and to each index keeps them in step.
            fallback.removeIf(filter);
            indexes.forEach(index -> index.remove(filter));
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Record first() {
        lock.readLock().lock();
        try {
            // The read lock lets many queries run at once and makes them wait while add, remove,
            // addIndex or compact holds the write lock.
            return super.first();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Record last() {
        lock.readLock().lock();
        try {
            return super.last();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<Record> findFirst(Filter filter) {
        lock.readLock().lock();
        try {
            return super.findFirst(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<Record> findLast(Filter filter) {
        lock.readLock().lock();
        try {
            return super.findLast(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Stream<Record> findAll(Filter filter) {
        lock.readLock().lock();
        try {
            return super.findAll(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean contains(Record record) {
        lock.readLock().lock();
        try {
            return super.contains(record);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean anyMatch(Filter filter) {
        lock.readLock().lock();
        try {
            return super.anyMatch(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean allMatch(Filter filter) {
        lock.readLock().lock();
        try {
            return super.allMatch(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean noneMatch(Filter filter) {
        lock.readLock().lock();
        try {
            return super.noneMatch(filter);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void compact() {
        lock.writeLock().lock();
        try {
            // Only the indexes are compacted; the fallback is left untouched.
            this.indexes.forEach(Index::compact);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Collection<Record> records() {
        return this.fallback.records();
    }
}
