package com.zoho.za.ueba.client.api.export;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The rows of one sub report, served to Jasper: each row is a list of cell values in column
 * order, and a report field named with a trailing number (field1, field2, ...) reads that
 * 1-based column of the current row. Rows can be added before filling; next() counts each row
 * passed in the status updater and stops when the user cancels the export.
 */
public class ReportDataSource implements JRDataSource
{
	protected List<List<Object>> tableData = new ArrayList<List<Object>>();
	protected int index = -1;
	protected ReportStatusUpdater status = null;

	public void addRow(List<Object> row)
	{
		this.tableData.add(row);
	}

	public void addRows(List<List<Object>> rows)
	{
		if (rows != null)
		{
			this.tableData.addAll(rows);
		}
	}

	public List<List<Object>> getDataList()
	{
		return this.tableData;
	}

	/**
	 * Attaches the export's status and reports this source's row count as its total.
	 */
	public void setStatusUpdater(ReportStatusUpdater status)
	{
		this.status = status;
		if (this.status != null)
		{
			this.status.updateReportStatus(ReportStatusUpdater.STATUS_STARTED);
			this.status.setTotalEntries((long) this.tableData.size());
		}
	}

	@Override
	public boolean next() throws JRException
	{
		// The stop check runs before the index moves, so a cancelled export ends the fill at once
		// and the rows not reached are never counted as completed.
		if (this.status != null && this.status.isForceStop())
		{
			return false;
		}
		index++;
		if (index < tableData.size())
		{
			// Each row is counted as it is handed to Jasper. Completed entries therefore reach the
			// total set in setStatusUpdater only when the fill reads every row.
			if (this.status != null)
			{
				this.status.incrementCompletedEntries();
			}
			return true;
		}
		return false;
	}

	/**
	 * The current row's cell for the field: the number at the end of the field's name is the
	 * 1-based column; null for a missing cell or a name without a number.
	 */
	@Override
	public Object getFieldValue(JRField field) throws JRException
	{
		// Jasper may ask before the first next() or after the last one; both give null rather than
		// an index error.
		if (index < 0 || index >= tableData.size())
		{
			return null;
		}
		int column = getColumnNumber(field.getName());
		List<Object> row = tableData.get(index);
		if (column < 1 || row == null || column > row.size())
		{
			return null;
		}
		Object value = row.get(column - 1);
		if (value == null)
		{
			return null;
		}
		Class<?> type = field.getValueClass();
		// A field with no declared class, or a value already of that class, is returned as is.
		// Only a String field gets a conversion; other mismatches are returned unchanged.
		if (type == null || type.isInstance(value))
		{
			return value;
		}
		if (type == String.class)
		{
			return value.toString();
		}
		return value;
	}

	private static int getColumnNumber(String fieldName)
	{
		int end = fieldName.length();
		int start = end;
		// Only the trailing digits count: "field12" is column 12, "a1b2" is column 2, and "total"
		// has none.
		while (start > 0 && Character.isDigit(fieldName.charAt(start - 1)))
		{
			start--;
		}
		if (start == end)
		{
			return -1;
		}
		return Integer.parseInt(fieldName.substring(start, end));
	}
}
