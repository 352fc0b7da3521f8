package com.zoho.mickey.ds;

import lombok.NonNull;

/**
 * @see com.zoho.mickey.ds.IndexedStore
 */
public interface ImmutableIndexedStore extends ImmutableRecordStore {

	/**
	 * @param columnIndexes
	 * @return whether or not the store is indexed by all the column indexes specified
	 * @throws NullPointerException if columnIndexes is null
	 */
	public boolean isIndexed(@NonNull int... columnIndexes);

	/**
	 * @param columnNames
	 * @return whether or not the store is indexed by all the column names specified
	 * @throws NullPointerException if columnNames is null
	 */
	public boolean isIndexed(@NonNull String... columnNames);

	/**
	 * @param filter
	 * @return true if the store can use an Index for this filter false otherwise
	 * @throws NullPointerException if filter is null
	 */
	public boolean canUseIndex(@NonNull Filter filter);

	/**
	 * Gives some stats that might help determine weather or not the 
	 * {@link IndexedStore} is optimal for the patterns in which the data is entered,
	 * read and replaced
	 * 
	 * @return an {@link IndexStats} object containing various stats about the records in store
	 */
	public IndexStats stats();
}
