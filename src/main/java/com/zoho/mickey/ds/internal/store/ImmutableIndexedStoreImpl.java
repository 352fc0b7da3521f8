package com.zoho.mickey.ds.internal.store;

import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.ImmutableIndexedStore;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Iterables;
import com.zoho.mickey.ds.internal.index.IndexStatsImpl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.IterableUtils;

/**
 * Read-only store that answers filtered lookups from the first index able to handle the filter and
 * sends everything else to the fallback, which holds the full record set.
 */
public class ImmutableIndexedStoreImpl implements ImmutableIndexedStore {

    protected final List<Index> indexes;
    protected final IndexFallback fallback;

    // Cache for quick lookup using Filter as the key.
    // WeakHashMap is used to help GC clear unused entries.
    private final WeakHashMap<Filter, Index> indexCache = new WeakHashMap<>();
    /**
     * WeakHashMap is not thread-safe, so even get runs under a lock; the read lock lets concurrent
     * lookups proceed while put takes the write lock.
     */
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();

    private final IndexStatsImpl stats = new IndexStatsImpl();

    public ImmutableIndexedStoreImpl(List<Index> indexes, IndexFallback fallback) {
        this.indexes = indexes;
        this.fallback = fallback;
    }

    @Override
    public boolean isIndexed(@NonNull String... columnNames) {
        return Iterables.anyMatch(indexes, (index) -> index.isIndexed(columnNames));
    }

    @Override
    public boolean isIndexed(@NonNull int... columnIndexes) {
        return Iterables.anyMatch(indexes, (index) -> index.isIndexed(columnIndexes));
    }

    @Override
    public boolean canUseIndex(@NonNull Filter filter) {
        return findIndex(filter) != null;
    }

    /**
     * Finds an index that supports the given filter.
     *
     * <p>This method first checks the cache for a previously computed match.
     * If not found, it iterates through the available indexes and updates
     * the cache if a suitable index is found.</p>
     *
     * @param filter The filter criteria used to find an index.
     * @return The index that can filter the given criteria, or {@code null} if no suitable index exists.
     */
    protected Index findIndex(Filter filter) {
        // The cache holds only successful matches, so a filter that no index supports is searched
        // again on every call and counted as a cache miss each time.
        Index cachedIndex = findInCache(filter);

        if (cachedIndex != null) {
            stats.incIndexHit();
            stats.incCacheHits();
            return cachedIndex; // Return cached index if found
        }

        // Cache miss
        stats.incCacheMiss();

        // Search for an index that can handle the filter
        Index matchingIndex = IterableUtils.find(indexes, idx -> idx.canFilter(filter));

        if (matchingIndex != null) {
            // Store in cache for future lookups
            stats.incIndexHit();
            // Two threads missing at once may both search and both put; the later put replaces the
            // earlier one for the same filter.
            addToCache(matchingIndex, filter);
            return matchingIndex;
        }

        stats.incIndexMiss();
        return null; // No suitable index found
    }

    // Adds the given index to the cache, using the filter as the key.
    private void addToCache(Index index, Filter filter) {
        cacheLock.writeLock().lock();
        try {
            indexCache.put(filter, index);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    // Retrieves an index from the cache based on the given filter. Returns null if no match is found.
    private Index findInCache(Filter filter) {
        cacheLock.readLock().lock();
        try {
            return indexCache.get(filter);
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    @Override
    public Record first() {
        // first and last always go to the fallback, so they follow its ordering, not any index's.
        return fallback.first();
    }

    @Override
    public Record last() {
        return fallback.last();
    }

    @Override
    public Optional<Record> findFirst(@NonNull Filter filter) {
        Index index = findIndex(filter);
        if (index != null) {
            return index.findFirst(filter);
        }

        // With no usable index, the filter is scanned over the fallback's records in order.
        return fallback.findFirst(filter);
    }

    @Override
    public Optional<Record> findLast(@NonNull Filter filter) {
        Index index = findIndex(filter);
        if (index != null) {
            return index.findLast(filter);
        }

        return fallback.findLast(filter);
    }

    @Override
    public Stream<Record> findAll(@NonNull Filter filter) {
        Index index = findIndex(filter);
        if (index != null) {
            return index.findAll(filter);
        }
        // Goes through stream() so a subclass overriding stream also changes this unindexed path.
        return stream().filter(filter);
    }

    @Override
    public boolean contains(@NonNull Record record) {
        return fallback.contains(record);
    }

    /**
     * anyMatch, allMatch and noneMatch never consult indexes; each is a linear scan of the
     * fallback.
     */
    @Override
    public boolean anyMatch(@NonNull Filter filter) {
        return fallback.anyMatch(filter);
    }

    @Override
    public boolean allMatch(@NonNull Filter filter) {
        return fallback.allMatch(filter);
    }

    @Override
    public boolean noneMatch(@NonNull Filter filter) {
        return fallback.noneMatch(filter);
    }

    @Override
    public int size() {
        return fallback.size();
    }

    @Override
    public boolean isEmpty() {
        return fallback.isEmpty();
    }

    @Override
    public Collection<Record> records() {
        return fallback.records();
    }

    @Override
    public Stream<Record> stream() {
        return fallback.stream();
    }

    @Override
    public Iterator<Record> iterator() {
        return fallback.iterator();
    }

    public List<Index> indexes() {
        // Returns the live list, not a copy; IndexedStoreImpl.addIndex appends to this same list.
        return indexes;
    }

    @Override
    public IndexStatsImpl stats() {
        return stats;
    }
}
