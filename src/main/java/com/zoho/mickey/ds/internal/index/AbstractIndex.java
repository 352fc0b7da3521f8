/*
 * Base for indexes that get their column bookkeeping from an IndexComputer and leave record
 * storage to subclasses. Adding a record converts it to the in-memory type, runs the computer's
 * compute over it, and then passes it to addIntoIndex, so subclasses only store records the
 * computer has already processed. The isIndexed overloads compare the requested columns with the
 * computer's column list.
 */
package com.zoho.mickey.ds.internal.index;

import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Strings;

import java.util.Arrays;

abstract class AbstractIndex implements Index {
	private final IndexComputer computer;

	protected AbstractIndex(IndexComputer computer) {
		this.computer = computer;
	}

	public int[] columnIndexes() {
		return computer.columnIndexes();
	}

	public String[] columnNames() {
		return computer.columnNames();
	}

	protected int columnIndex() {
		return computer.columnIndex();
	}
	
	@Override
	public boolean isIndexed(String... columnNames) {
		return Strings.equalsIgnoreCase(columnNames(), columnNames);
	}
	
	/**
	 * Arrays.equals needs the same length and order: an index on {2, 5} matches isIndexed(2, 5)
	 * but not isIndexed(5, 2) or isIndexed(2).
	 */
	@Override
	public boolean isIndexed(int... columnIndexes) {
		return Arrays.equals(columnIndexes(), columnIndexes);
	}
	
	/**
	 * This single-column form throws IllegalStateException unless the index covers exactly one
	 * column, including when it covers none.
	 */
	public boolean isIndexed(String columnName) {
		String[] columnNames = columnNames();
		if(columnNames.length == 1) {
			return Strings.equalsIgnoreCase(columnNames[0], columnName);
		} else {
			throw new IllegalStateException("Multiples columns " + Arrays.toString(columnNames) + " have been Indexes. Provide array of columns");
		}
	}

	public boolean isIndexed(int columnIndex) {
		int[] columnIndexes = columnIndexes();
		if(columnIndexes.length == 1) {
			return columnIndexes[0] == columnIndex;
		} else {
			throw new IllegalStateException("Multiples columns " + Arrays.toString(columnIndexes)+ " have been Indexes. Provide array of columns");
		}
	}

	@Override
	public void add(Record record) {
		// The record is converted first, so both compute and the subclass work on the converted
		// record rather than the argument. compute must run before addIntoIndex, which relies on
		// its results.
		record = record.toType(Record.Type.IN_MEMORY);
		computer.compute(record);
		addIntoIndex(record);
	}

	/**
	 * Assumes to accept {@link Record} and has computed composite and extracted values using {@link IndexComputer#compute(Record)}
	 * 
	 * @param record
	 *            {@link Record} added to index
	 */
	protected abstract void addIntoIndex(Record record);
}
