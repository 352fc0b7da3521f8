package com.zoho.mickey.ds;

import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Extends {@link ImmutableRecordStore} with mutation capabilities.
 *
 * <pre>
 * {@code
 *     RecordStore store = RecordStores.newRecordStore();
 *     store.add(new Record());
 * }
 * </pre>
 *
 * @see ImmutableRecordStore
 * @see RecordStores#newRecordStore()
 * @see RecordStores#recordStoreBuilder()
 */
public interface RecordStore extends ImmutableRecordStore {

    /**
     * Adds a Record to this store
     *
     * @param record a single record
     */
    void add(@NonNull Record record);

    /**
     * Adds a records to this store
     *
     * @param records a collection of records
     */
    void addAll(@NonNull Collection<Record> records);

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
    void addAll(@NonNull Stream<Record> records);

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
    default void addAll(@NonNull Supplier<Stream<Record>> recordsSupplier) {
        // The supplied stream is closed even if adding fails part way, so its source is released
        // exactly once.
        try (Stream<Record> stream = recordsSupplier.get()) {
            addAll(stream);
        }
    }

    /**
     * Deletes a record from this store, if present
     *
     * @param record the record to be deleted
     */
    default void remove(@NonNull Record record) {
        // Removes every record equal to the given one, so duplicates all go, not just the first.
        remove(Filters.equal(record));
    }

    /**
     * Deletes the records that match the {@link Filter} from this store
     *
     * @param filter the criteria
     */
    void remove(@NonNull Filter filter);

    /**
     * Implementation defined; no contract is shown for what it reclaims.
     */
    void compact();

}
