package com.zoho.mickey.ds;

import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.index.CollectionBackedIndex;
import com.zoho.mickey.ds.internal.store.ImmutableIndexedStoreImpl;
import com.zoho.mickey.ds.internal.store.ImmutableRecordStoreImpl;
import com.zoho.mickey.ds.internal.store.IndexFallback;
import com.zoho.mickey.ds.internal.store.IndexedStoreImpl;
import com.zoho.mickey.ds.internal.store.RecordStoreImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.IterableUtils;

/**
 * A utility class to create {@link RecordStore} and {@link IndexedStore} instances.
 */
public final class RecordStores {
    /**
     * Creates a new empty {@link RecordStore}
     *
     * @return an empty Store
     */
    public static RecordStore newRecordStore() {
        // A copy-on-write list lets iteration run while records are added or removed, at the cost
        // of copying the list on each write.
        return new RecordStoreImpl(new CopyOnWriteArrayList<>());
    }

    /**
     * Creates a new empty {@link IndexedStore}
     *
     * @return an empty Store with no indexes and supports only linear search
     */
    public static IndexedStore newIndexedStore() {
        // Starts with no indexes, so every lookup goes through the fallback over the plain record
        // list.
        return new IndexedStoreImpl(new ArrayList<>(1), IndexFallback.from(new ArrayList<>()));
    }

    /**
     * Returns an {@link IndexedStoreBuilder}
     *
     * @return a new {@link IndexedStoreBuilder}
     */
    public static IndexedStoreBuilder indexedStoreBuilder() {
        return new IndexedStoreBuilder();
    }

    /**
     * Returns a {@link RecordStoreBuilder}
     *
     * @return a new {@link RecordStoreBuilder}
     */
    public static RecordStoreBuilder recordStoreBuilder() {
        return new RecordStoreBuilder();
    }

    /**
     * Returns a read-only view that forwards each call, so later changes to the wrapped store show
     * through it.
     */
    public static ImmutableRecordStore asImmutableRecordStore(@NonNull RecordStore recordStore) {
        return new ImmutableRecordStore() {
            @Override
            public Iterator<Record> iterator() {
                return recordStore.iterator();
            }

            @Override
            public Record first() {
                return recordStore.first();
            }

            @Override
            public Record last() {
                return recordStore.last();
            }

            @Override
            public Optional<Record> findFirst(Filter filter) {
                return recordStore.findFirst(filter);
            }

            @Override
            public Optional<Record> findLast(Filter filter) {
                return recordStore.findLast(filter);
            }

            @Override
            public Stream<Record> findAll(Filter filter) {
                return recordStore.findAll(filter);
            }

            @Override
            public boolean contains(Record record) {
                return recordStore.contains(record);
            }

            @Override
            public boolean anyMatch(Filter filter) {
                return recordStore.anyMatch(filter);
            }

            @Override
            public boolean allMatch(Filter filter) {
                return recordStore.allMatch(filter);
            }

            @Override
            public boolean noneMatch(Filter filter) {
                return recordStore.noneMatch(filter);
            }

            @Override
            public int size() {
                return recordStore.size();
            }

            @Override
            public boolean isEmpty() {
                return recordStore.isEmpty();
            }

            @Override
            public Collection<Record> records() {
                return recordStore.records();
            }

            @Override
            public Stream<Record> stream() {
                return recordStore.stream();
            }
        };
    }

    /**
     * Returns a read-only view that forwards each call; the index and fallback state stay shared
     * with the wrapped store.
     */
    public static ImmutableIndexedStore asImmutableIndexedStore(@NonNull IndexedStore indexedStore) {
        return new ImmutableIndexedStore() {
            @Override
            public Iterator<Record> iterator() {
                return indexedStore.iterator();
            }

            @Override
            public boolean isIndexed(String... columnNames) {
                return indexedStore.isIndexed(columnNames);
            }

            @Override
            public boolean isIndexed(int... columnIndices) {
                return indexedStore.isIndexed(columnIndices);
            }

            @Override
            public boolean canUseIndex(Filter filter) {
                return indexedStore.canUseIndex(filter);
            }

            @Override
            public IndexStats stats() {
                return indexedStore.stats();
            }

            @Override
            public Collection<Record> records() {
                return indexedStore.records();
            }

            @Override
            public Record first() {
                return indexedStore.first();
            }

            @Override
            public Record last() {
                return indexedStore.last();
            }

            @Override
            public Optional<Record> findFirst(Filter filter) {
                return indexedStore.findFirst(filter);
            }

            @Override
            public Optional<Record> findLast(Filter filter) {
                return indexedStore.findLast(filter);
            }

            @Override
            public Stream<Record> findAll(Filter filter) {
                return indexedStore.findAll(filter);
            }

            @Override
            public boolean contains(Record record) {
                return indexedStore.contains(record);
            }

            @Override
            public boolean anyMatch(Filter filter) {
                return indexedStore.anyMatch(filter);
            }

            @Override
            public boolean allMatch(Filter filter) {
                return indexedStore.allMatch(filter);
            }

            @Override
            public boolean noneMatch(Filter filter) {
                return indexedStore.noneMatch(filter);
            }

            @Override
            public int size() {
                return indexedStore.size();
            }

            @Override
            public boolean isEmpty() {
                return indexedStore.isEmpty();
            }

            @Override
            public Stream<Record> stream() {
                return indexedStore.stream();
            }
        };
    }

    /**
     * Shared record buffer for both builders; records are only checked when a store is built.
     */
    private abstract static class AbstractStoreBuilder {
        final ArrayList<Record> records = new ArrayList<>();

        /**
         * Adds a Record to this store
         *
         * @param record a single record
         */
        public AbstractStoreBuilder add(Record record) {
            records.add(record);

            return this;
        }

        /**
         * Adds a records to this store
         *
         * @param records a collection of records
         */
        public AbstractStoreBuilder addAll(Collection<Record> records) {
            this.records.addAll(records);

            return this;
        }

        /**
         * Adds the records from a {@link Stream}
         * <p>
         * The stream is read only once
         * </p>
         * <pre>
         * {@code
         *     try(Stream<Record> stream = resultant.stream()) {
         *         recordStore.addAll(stream);
         *     }
         * }
         * </pre>
         *
         * @param records a stream of records
         */
        public AbstractStoreBuilder addAll(Stream<Record> records) {
            // Runs sequentially because the list is not thread safe, and converts each record to
            // its in-memory form so the store still works after the source stream closes.
            records.sequential()
                    .map(Transformers.toInMemory())
                    .forEach(this.records::add);

            return this;
        }

        /**
         * Adds the records from a {@link Supplier}
         * <p>
         * The source of the stream is read only once
         * </p>
         * <pre>
         * {@code
         *     ImmutableRecordStore virtualStore = //
         *     RecordStore store = RecordStores.newRecordStore();
         *     // addAll(Supplier<Stream<record>>)
         *     store.addAll(virtualStore::stream);
         * }
         * </pre>
         *
         * @param recordsSupplier supplier for a stream of records
         */
        public AbstractStoreBuilder addAll(Supplier<Stream<Record>> recordsSupplier) {
            // The supplied stream is closed once it has been drained into the buffer.
            try (Stream<Record> stream = recordsSupplier.get()) {
                addAll(stream);
            }

            return this;
        }

        AbstractStoreBuilder() {
        }
    }

    /**
     * A builder for {@link RecordStore}
     * <p><b>
     * Please make sure that set of Records added are mutually exclusive for every instance of {@link RecordStore}
     * </b></p>
     * <pre>
     * {@code
     *     RecordStore recordStore = RecordStores.recordStoreBuilder()
     *         .add(new Record())
     *         .asRecordStore();
     * }
     * </pre>
     *
     * @see RecordStores
     */
    public static class RecordStoreBuilder extends AbstractStoreBuilder {
        private RecordStoreBuilder() {
        }

        /**
         * Adds a Record to this store
         *
         * @param record a single record
         */
        @Override
        public RecordStoreBuilder add(@NonNull Record record) {
            super.add(record);

            return this;
        }

        /**
         * Adds a records to this store
         *
         * @param records a collection of records
         */
        @Override
        public RecordStoreBuilder addAll(@NonNull Collection<Record> records) {
            super.addAll(records);

            return this;
        }

        /**
         * Adds the records from a {@link Stream}
         * <p>
         * The stream is read only once
         * </p>
         * <pre>
         * {@code
         *     try(Stream<Record> stream = resultant.stream()) {
         *         recordStore.addAll(stream);
         *     }
         * }
         * </pre>
         *
         * @param records a stream of records
         */
        @Override
        public RecordStoreBuilder addAll(@NonNull Stream<Record> records) {
            super.addAll(records);

            return this;
        }

        /**
         * Adds the records from a {@link Supplier}
         * <p>
         * The source of the stream is read only once
         * </p>
         * <pre>
         * {@code
         *     ImmutableRecordStore virtualStore = //
         *     RecordStore store = RecordStores.newRecordStore();
         *     // addAll(Supplier<Stream<record>>)
         *     store.addAll(virtualStore::stream);
         * }
         * </pre>
         *
         * @param recordsSupplier supplier for a stream of records
         */
        @Override
        public RecordStoreBuilder addAll(@NonNull Supplier<Stream<Record>> recordsSupplier) {
            super.addAll(recordsSupplier);

            return this;
        }

        /**
         * Checks the structure of each buffered record; a bad record stops the build.
         */
        private void validate() {
            records.forEach(Consumers.validateStructure());
        }

        /**
         * Copies the buffer, so records added to the builder afterwards do not reach this store.
         */
        public RecordStore asRecordStore() {
            // validate
            validate();
            // create the store with a new copy-on-write list
            return new RecordStoreImpl(new CopyOnWriteArrayList<>(records));
        }

        /**
         * Wraps the buffer without copying, so records added to the builder afterwards show up in
         * this store.
         */
        public ImmutableRecordStore asImmutableRecordStore() {
            // validate
            validate();
            // unmodifiable list
            return new ImmutableRecordStoreImpl(Collections.unmodifiableList(records));
        }
    }

    /**
     * A builder for {@link IndexedStore}
     * <p><b>
     * Please make sure that set of Records added are mutually exclusive for every instance of {@link IndexedStore}
     * </b></p>
     * <pre>
     * {@code
     *     Index index = //
     *     IndexedStore indexedStore = RecordStores.indexedStoreBuilder()
     *         .addIndex(index)
     *         .add(new Record())
     *         .asIndexStore();
     * }
     * </pre>
     *
     * @see RecordStores
     */
    public static class IndexedStoreBuilder extends AbstractStoreBuilder {
        private final List<Index> indexes = new ArrayList<>();

        private IndexedStoreBuilder() {
        }

        public IndexedStoreBuilder addIndex(@NonNull Index... indexes) {
            Collections.addAll(this.indexes, indexes);

            return this;
        }

        /**
         * Adds a Record to this store
         *
         * @param record a single record
         */
        @Override
        public IndexedStoreBuilder add(@NonNull Record record) {
            super.add(record);

            return this;
        }

        /**
         * Adds a records to this store
         *
         * @param records a collection of records
         */
        @Override
        public IndexedStoreBuilder addAll(@NonNull Collection<Record> records) {
            super.addAll(records);

            return this;
        }

        /**
         * Adds the records from a {@link Stream}
         * <p>
         * The stream is read only once
         * </p>
         * <pre>
         * {@code
         *     try(Stream<Record> stream = resultant.stream()) {
         *         recordStore.addAll(stream);
         *     }
         * }
         * </pre>
         *
         * @param records a stream of records
         */
        @Override
        public IndexedStoreBuilder addAll(@NonNull Stream<Record> records) {
            super.addAll(records);

            return this;
        }

        /**
         * Adds the records from a {@link Supplier}
         * <p>
         * The source of the stream is read only once
         * </p>
         * <pre>
         * {@code
         *     ImmutableRecordStore virtualStore = //
         *     RecordStore store = RecordStores.newRecordStore();
         *     // addAll(Supplier<Stream<record>>)
         *     store.addAll(virtualStore::stream);
         * }
         * </pre>
         *
         * @param recordsSupplier supplier for a stream of records
         */
        @Override
        public IndexedStoreBuilder addAll(@NonNull Supplier<Stream<Record>> recordsSupplier) {
            super.addAll(recordsSupplier);

            return this;
        }

        /**
         * Each call loads every record into every index again, so building twice from one builder
         * adds each record to each index twice.
         */
        private void validate() {
            // validate indexes
            Utils.validateEmptyIndex(indexes);
            // load records into indexes
            if (!records.isEmpty()) {
                // Structure is checked per record before it is indexed, so a bad record can leave
                // the indexes already filled with the earlier records.
                records.stream()
                        .peek(Consumers.validateStructure())
                        .forEach(record -> indexes.forEach(index -> index.add(record)));
            }
        }

        public IndexedStore asIndexStore() {
            // validate
            validate();
            // fall back index
            CollectionBackedIndex index = (CollectionBackedIndex) IterableUtils.find(indexes, CollectionBackedIndex.class::isInstance);
            // With no such index, the fallback shares the builder's list instead of copying it.
            IndexFallback indexFallback = index == null ? IndexFallback.from(records) : IndexFallback.fromReadOnlyIndex(index);
            // creating IndexedStore with the indexes built before
            return new IndexedStoreImpl(indexes, indexFallback);
        }

        public ImmutableIndexedStore asImmutableIndexedStore() {
            // validate
            validate();
            // fall back index
            CollectionBackedIndex index = (CollectionBackedIndex) IterableUtils.find(indexes, CollectionBackedIndex.class::isInstance);
            // An unmodifiable view keeps the fallback from changing the builder's list, but later
            // builder additions still show through.
            IndexFallback indexFallback = index == null ? IndexFallback.from(Collections.unmodifiableList(records)) : IndexFallback.fromReadOnlyIndex(index);
            // creating ImmutableIndexedStore with the indexes built before
            return new ImmutableIndexedStoreImpl(Collections.unmodifiableList(indexes), indexFallback);
        }
    }

    private RecordStores() {
        // Also stops instantiation by reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
