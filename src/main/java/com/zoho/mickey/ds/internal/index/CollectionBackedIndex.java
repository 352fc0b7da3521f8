package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Record;

import java.util.Collection;

/**
 * Index whose records are held in a collection
 */
public interface CollectionBackedIndex extends Index
{
	/**
	 * returns the first record for this index
	 */
	public Record first ();

	/**
	 * returns the last record for this index
	 */
	public Record last ();

	/**
	 * Returns every record of this index as one collection. The implementations here return
	 * read-only views.
	 */
	public Collection<Record> records ();
}
