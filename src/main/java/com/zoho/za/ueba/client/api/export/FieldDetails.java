package com.zoho.za.ueba.client.api.export;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields (columns) of an exported report, in output order.
 */
public class FieldDetails
{
	private List<ReportsFieldInfo<?>> rowFieldList = new ArrayList<ReportsFieldInfo<?>>();

	public void setRowFieldList(List<ReportsFieldInfo<?>> rowFieldList)
	{
		// A null list becomes an empty one, so callers never get null. A given list is kept as is,
		// not copied, so later changes to it change the fields.
		this.rowFieldList = (rowFieldList == null) ? new ArrayList<ReportsFieldInfo<?>>() : rowFieldList;
	}

	public List<ReportsFieldInfo<?>> getRowFieldList()
	{
		return rowFieldList;
	}

	/**
	 * The display names of the fields, in order, as used for the report's column headers.
	 */
	public String[] getRowFieldsAsString()
	{
		String[] names = new String[rowFieldList.size()];
		for (int i = 0; i < rowFieldList.size(); i++)
		{
			// The same display name is used for every field's header.
			names[i] = rowFieldList.get(i).getDisplayName(false);
		}
		return names;
	}
}
