package com.zoho.mickey.ds;

import com.zoho.mickey.ds.internal.MUtils;
import com.zoho.mickey.ds.internal.index.ArrayedCompositeNonUniqueIndex;
import com.zoho.mickey.ds.internal.index.ArrayedCompositeUniqueIndex;
import com.zoho.mickey.ds.internal.index.ArrayedSimpleNonUniqueIndex;
import com.zoho.mickey.ds.internal.index.ArrayedSimpleUniqueIndex;
import com.zoho.mickey.ds.internal.index.RadixIndex;
import com.zoho.mickey.ds.internal.index.SuffixIndex;

import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Indexes is a factory for creating various Indexes
 */
public final class Indexes {
	/**
	 * Creates a unique index on a specified column
	 * 
	 * @param columnIndex
	 *            the column to be used for index
	 * @return an unique index
	 */
	public static Index createUniqueIndex(int columnIndex) {
		return ArrayedSimpleUniqueIndex.withColumn(columnIndex);
	}

	/**
	 * Creates a unique index on a specified column
	 * 
	 * @param columnName
	 *            the column to be used for index
	 * @return an unique index
	 */
	public static Index createUniqueIndex(String columnName) {
		return ArrayedSimpleUniqueIndex.withColumn(columnName);
	}

	/**
	 * Creates a unique index on single/combination of columns
	 * 
	 * @param columnIndexes
	 *            single/combination of columns
	 * @return an unique index
	 * @throws NullPointerException
	 *             if columnIndexes is null
	 */
	public static Index createUniqueIndex(@NonNull int... columnIndexes) {
		// A single column uses the simple index; any other length, including zero, goes to the
		// composite index.
		return columnIndexes.length == 1 ? ArrayedSimpleUniqueIndex.withColumn(columnIndexes[0]) : ArrayedCompositeUniqueIndex.withColumns(columnIndexes);
	}

	/**
	 * Creates a unique index on single/combination of columns
	 * 
	 * @param columnNames
	 *            single/combination of columns
	 * @return an unique index
	 * @throws NullPointerException
	 *             if columnNames is null
	 */
	public static Index createUniqueIndex(@NonNull String... columnNames) {
		// Same dispatch as the int overload: exactly one name selects the simple index.
		return columnNames.length == 1 ? ArrayedSimpleUniqueIndex.withColumn(columnNames[0]) : ArrayedCompositeUniqueIndex.withColumns(columnNames);
	}

	/**
	 * Creates a non-unique index on a specified column
	 * 
	 * @param columnIndex
	 *            the column to be used for index
	 * @return a non unique index
	 */
	public static Index createNonUniqueIndex(int columnIndex) {
		return ArrayedSimpleNonUniqueIndex.withColumn(columnIndex);
	}

	/**
	 * Creates a non-unique index on a specified column
	 * 
	 * @param columnName
	 *            the column to be used for index
	 * @return a non unique index
	 */
	public static Index createNonUniqueIndex(String columnName) {
		return ArrayedSimpleNonUniqueIndex.withColumn(columnName);
	}

	/**
	 * Creates a non-unique index on single/combination of columns
	 * 
	 * @param columnIndexes
	 *            single/combination of columns
	 * @return a non unique index
	 * @throws NullPointerException
	 *             if columnIndexes is null
	 */
	public static Index createNonUniqueIndex(@NonNull int... columnIndexes) {
		// Exactly one column uses the simple non-unique index, otherwise the composite one.
		return columnIndexes.length == 1 ? ArrayedSimpleNonUniqueIndex.withColumn(columnIndexes[0]) : ArrayedCompositeNonUniqueIndex.withColumns(columnIndexes);
	}

	/**
	 * Creates a non-unique index on single/combination of columns
	 * 
	 * @param columnNames
	 *            single/combination of columns
	 * @return a non unique index
	 * @throws NullPointerException
	 *             if columnNames is null
	 */
	public static Index createNonUniqueIndex(@NonNull String... columnNames) {
		// Dispatch by count of names, as in the int overload.
		return columnNames.length == 1 ? ArrayedSimpleNonUniqueIndex.withColumn(columnNames[0]) : ArrayedCompositeNonUniqueIndex.withColumns(columnNames);
	}

	/**
	 * Creates a prefix index to efficiently filter out records based on the column values
	 * 
	 * @param columnIndex
	 *            the column to be used for index
	 * @param caseSensitive
	 *            whether or not index should care about case sensitivity
	 * @return a prefix index
	 */
	public static Index createPrefixIndex(int columnIndex, boolean caseSensitive) {
		// caseSensitive is passed straight to the index; whether lookups ignore case depends on
		// this flag at creation.
		return RadixIndex.withColumn(columnIndex, caseSensitive);
	}

	/**
	 * Creates a prefix index to efficiently filter out records based on the column values
	 * 
	 * @param columnName
	 *            the column to be used for index
	 * @param caseSensitive
	 *            whether or not index should care about case sensitivity
	 * @return a prefix index
	 */
	public static Index createPrefixIndex(String columnName, boolean caseSensitive) {
		return RadixIndex.withColumn(columnName, caseSensitive);
	}

	/**
	 * Creates a suffix index to efficiently filter out records based on the column values<br/>
	 * Note : Suffix indexes are slow and uses a A LOT of heap, if used, should be only used when cardinality of the field is very low<br/>
	 * 
	 * @param columnIndex
	 *            the column to be used for index
	 * @param caseSensitive
	 *            whether or not index should care about case sensitivity
	 * @return a suffix index
	 */
	public static Index createSuffixIndex(int columnIndex, boolean caseSensitive) {
		// Takes the column by index; the heap note above applies equally to the name-based
		// overload.
		return SuffixIndex.withColumn(columnIndex, caseSensitive);
	}

	/**
	 * Creates a suffix index to efficiently filter out records based on the column values<br/>
	 * Note : Suffix indexes are slow and uses a A LOT of heap, if used, should be only used when cardinality of the field is very low<br/>
	 * 
	 * @param columnName
	 *            the column to be used for index
	 * @param caseSensitive
	 *            whether or not index should care about case sensitivity
	 * @return a suffix index
	 */
	public static Index createSuffixIndex(String columnName, boolean caseSensitive) {
		return SuffixIndex.withColumn(columnName, caseSensitive);
	}

	/**
	 * Creates a unique index on the primary key columns of the table specified
	 * 
	 * @param tableName
	 *            the table for which an index on primary key columns
	 * @return an unique index created on primary key columns
	 * @throws NullPointerException
	 *             if tableName is null
	 */
	public static Index createIndexOnPKColumns(@NonNull String tableName) {
		// Looks up the table definition by name and takes its primary key column names in key
		// order; the composite index receives them in that same order.
		List<String> columnNames = MUtils.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
		// A single-column primary key gets the simple unique index; multi-column keys become a
		// composite unique index built from the names as an array.
		return columnNames.size() == 1 ? ArrayedSimpleUniqueIndex.withColumn(columnNames.get(0)) : ArrayedCompositeUniqueIndex.withColumns(columnNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}
	
	/**
	 * Throws so that even reflective instantiation fails; the class only offers static factories.
	 */
	private Indexes() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
