package com.zoho.mickey.ds;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * An Index may be a BPlusTree or a Trie or a Hash or anything that is needed
 * to filter the records based on the filter predicate
 */
public interface Index extends Iterable<Record> {

	/**
	 * Adds the record into this index
	 * 
	 * @param record
	 * @throws UnsupportedOperationException if the operation is not supported
	 */
	public void add(@NonNull Record record);

	/**
	 * Removes the records matching the filter
	 * 
	 * @param filter
	 * @throws UnsupportedOperationException if the operation is not supported
	 */
	public void remove(@NonNull Filter filter);

	/**
	 * Returns whether or not this index can optimize the provided predicate
	 * 
	 * @param filter
	 * @return true if index can optimize the filter, false otherwise
	 */
	public boolean canFilter(@NonNull Filter filter);

	/**
	 * Returns the first record that matches the given predicate
	 * 
	 * @param filter
	 *            a predicate
	 * @return the first record that matches the given predicate
	 */
	public Optional<Record> findFirst(@NonNull Filter filter);

	/**
	 * Returns the last record that matches the given predicate
	 * 
	 * @param filter
	 *            a predicate
	 * @return the last record that matches the given predicate
	 */
	public Optional<Record> findLast(@NonNull Filter filter);

	/**
	 * Returns all the records that matches the given predicate
	 * 
	 * @param filter
	 *            a predicate
	 * @return all the records that matches the given predicate
	 */
	public Stream<Record> findAll(@NonNull Filter filter);

	/**
	 * @return a stream of all records in this index
	 */
	public Stream<Record> stream();

	/**
	 * @return number of records in this index
	 */
	public int size();

	/**
	 * @return whether this index has no records in it
	 */
	public boolean isEmpty();

	/**
	 * @param columnIndexes
	 * @return whether or not this index is indexed on all columns specified
	 */
	public boolean isIndexed(@NonNull int... columnIndexes);

	/**
	 * @param columnNames
	 * @return whether or not this index is indexed on all columns specified
	 */
	public boolean isIndexed(@NonNull String... columnNames);

	/**
	 * Compacts the underlying memory structure to make iteration faster
	 */
	public void compact();

}
