// Stand-in for the product framework's ClientTableDataAdapter: where a UI table's rows come from.
package com.manageengine.ads.fw.common.table.adapter;

import org.json.JSONArray;

public interface ClientTableDataAdapter
{
	/**
	 * The rows of the current page.
	 */
	JSONArray fetchRows() throws Exception;

	/**
	 * The number of rows of all pages.
	 */
	long getTotalCount() throws Exception;
}
