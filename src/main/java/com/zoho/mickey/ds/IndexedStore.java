package com.zoho.mickey.ds;

import java.util.Collection;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * IndexedRecordStore similar to {@link HashedRecordStore} uses a search index in addition to the
 * collection of records. use this to quickly query large number of records
 */
public interface IndexedStore extends RecordStore, ImmutableIndexedStore {

	/**
	 * Adds the given indexes to the store.
	 * 
	 * @param indexes
	 * @throws NullPointerException
	 *             if provided indexes are null
	 */
	public void addIndex(@NonNull Index... indexes);

	/**
	 * Adds the record into all the indexes
	 * 
	 * @param record
	 * @throws NullPointerException
	 *             if record is null
	 */
	@Override
	public default void add(@NonNull Record record) {
		// A single record goes through the same stream-based addAll, so every addition follows one
		// path into all indexes.
		addAll(Stream.of(record));
	}

	/**
	 * Adds the records into all the indexes
	 * 
	 * @param records
	 * @throws NullPointerException
	 *             if records is null
	 */
	@Override
	public default void addAll(@NonNull Collection<Record> records) {
		// Collection additions are forwarded to the stream overload, which the implementing class
		// must supply.
		addAll(records.stream());
	}
}
