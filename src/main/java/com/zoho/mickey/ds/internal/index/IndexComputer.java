/*
 * Holds the columns an index is built on, given either as positions or as names, and turns them
 * into matching, sorted position and name arrays. The first call to compute uses that record to
 * look up names and positions; after that the resolved arrays stay fixed. Until then, only the
 * array given at creation has entries and the other is empty.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Record;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

final class IndexComputer
{
	private boolean needToCompute = true;
	private int[] columnIndexes;
	private String[] columnNames;

	static IndexComputer withColumn(int ...columnIndexes)
	{
		return new IndexComputer(columnIndexes, ArrayUtils.EMPTY_STRING_ARRAY);
	}

	static IndexComputer withColumn(String ...columnNames)
	{
		return new IndexComputer(ArrayUtils.EMPTY_INT_ARRAY, columnNames);
	}

	private IndexComputer(int[] columnIndexes, String[] columnNames)
	{
		this.columnIndexes = columnIndexes;
		this.columnNames = columnNames;
	}

	/**
	 * Before compute runs on an index created by position, columnNames is empty, so this throws
	 * ArrayIndexOutOfBoundsException; columnIndex acts the same way for an index created by name.
	 */
	public String columnName()
	{
		return columnNames[0];
	}

	public int columnIndex()
	{
		return columnIndexes[0];
	}


	/**
	 * Only the first record resolves the columns. Later records, even with a different layout,
	 * reuse the arrays from that first call.
	 */
	public void compute(Record record)
	{
		if(needToCompute)
		{
			recompute(record);
			needToCompute = false;
		}
	}

	void recompute(Record record)
	{
		int size = columnIndexes.length + columnNames.length;
		int[] newColumnIndexes = new int[size];
		int newIndex = 0;

		for (int index : columnIndexes) {
			newColumnIndexes[newIndex++] = index;
		}

		for (String columnName : columnNames) {
			newColumnIndexes[newIndex++] = record.getColumnIndex(columnName);
		}

		// Positions given directly and positions found from names are merged and sorted; for
		// example {5} plus a name found at 2 gives {2, 5}, and the names are then rebuilt in that
		// order. Duplicates are kept.
		Arrays.sort(newColumnIndexes);

		String[] newColumnNames = new String[size];
		Arrays.setAll(newColumnNames, i -> record.getColumnName(newColumnIndexes[i]));

		this.columnIndexes = newColumnIndexes;
		this.columnNames = newColumnNames;
	}

	public int[] columnIndexes()
	{
		return columnIndexes;
	}
	
	public String[] columnNames()
	{
		return columnNames;
	}
}
