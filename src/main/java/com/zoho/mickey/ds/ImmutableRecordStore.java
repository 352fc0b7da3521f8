package com.zoho.mickey.ds;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * @see com.zoho.mickey.ds.RecordStore
 */
public interface ImmutableRecordStore extends Iterable<Record> {

	/**
	 * Returns the first record
	 * 
	 * @return the first record
	 * @throws IndexOutOfBoundsException if there is no record present
	 */
	public Record first();

	/**
	 * Returns the last record
	 * 
	 * @return the last record
	 * @throws IndexOutOfBoundsException if there is no record present
	 */
	public Record last();

	/**
	 * Returns the first record that matches the given filter
	 * 
	 * @param filter a predicate
	 * @return the first record that matches the given filter
	 */
	Optional<Record> findFirst(@NonNull Filter filter);

	/**
	 * Returns the last record that matches the given filter
	 * 
	 * @param filter a predicate
	 * @return the last record that matches the given filter
	 */
	Optional<Record> findLast(@NonNull Filter filter);

	/**
	 * Returns all records matching the predicate
	 * 
	 * @param filter a predicate
	 * @return all records matching the predicate
	 */
	Stream<Record> findAll(@NonNull Filter filter);

	/**
	 * @param record a record
	 * @return true if the collection contains the record
	 */
	public boolean contains(@NonNull Record record);

	/**
	 * Returns whether any record in this collection matches the provided predicate.
	 * 
	 * @param filter a predicate
	 * @return whether any record in this collection matches the provided predicate.
	 */
	public boolean anyMatch(@NonNull Filter filter);

	/**
	 * Returns whether all records in this collection matches the provided predicate.
	 * 
	 * @param filter a predicate
	 * @return whether all records in this collection matches the provided predicate.
	 */
	public boolean allMatch(@NonNull Filter filter);

	/**
	 * Returns whether no records in this collection matches the provided predicate.
	 * 
	 * @param filter a predicate
	 * @return whether no records in this collection matches the provided predicate.
	 */
	public boolean noneMatch(@NonNull Filter filter);

	/**
	 * @return number of elements in the store
	 */
	public int size();

	/**
	 * @return true if the store is empty
	 */
	public boolean isEmpty();

	/**
	 * @return a collection of records in the store
	 */
	public Collection<Record> records();

	/**
	 * @return a stream of all records in the store
	 */
	public Stream<Record> stream();
	
}
