package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;

/**
 * Defines an index whose component index list has exactly one index
 * @param <T> type of the value that is filtered
 */
interface SingleEqualsIndex<T> {

    /**
     * Tries to find a record whose column value matches the given value, returns null if no such record is found
     * @param value the value to filter by
     * @return resulting record or null
     */
    Record getEquals(T value);
}
