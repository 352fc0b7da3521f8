// Stand-in for the host framework's custom-view table model: the flat rows of a view's select query,
// one Column per result column (the query's own select columns when it names them one by one), and
// the number of records the query matches without its range.
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class CVTableModel
{
	private final Column[] columns;

	private final List<Object[]> rows;

	private final Callable<Long> totalCounter;

	private Long totalRecords = null;

	/**
	 * @param totalCounter counts the records without the query's range; null when the rows are all
	 *        of them
	 */
	public CVTableModel(Column[] columns, List<Object[]> rows, Callable<Long> totalCounter)
	{
		this.columns = columns;
		this.rows = rows;
		this.totalCounter = totalCounter;
	}

	public int getRowCount()
	{
		return this.rows.size();
	}

	public int getColumnCount()
	{
		return this.columns.length;
	}

	public Column[] getColumns()
	{
		return this.columns.clone();
	}

	/**
	 * The value at the 0-based row and column.
	 */
	public Object getValueAt(int row, int column)
	{
		return this.rows.get(row)[column];
	}

	/**
	 * The row's values keyed by the Column objects of getColumns().
	 */
	public HashMap<Column, Object> getRow(long row)
	{
		Object[] values = this.rows.get((int) row);
		HashMap<Column, Object> map = new HashMap<Column, Object>();
		for (int i = 0; i < this.columns.length; i++)
		{
			map.put(this.columns[i], values[i]);
		}
		return map;
	}

	/**
	 * The number of records the query matches, ignoring its range; counted on first call.
	 */
	public synchronized long getTotalRecordsCount() throws Exception
	{
		if (this.totalRecords == null)
		{
			this.totalRecords = this.totalCounter == null ? Long.valueOf(this.rows.size()) : this.totalCounter.call();
		}
		return this.totalRecords;
	}
}
