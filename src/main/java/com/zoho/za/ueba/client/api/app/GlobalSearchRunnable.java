/*
 * Keeps one shared, lazily built list of searchable reports in a volatile field, read without
 * locking and replaced whole by each rebuild. Rebuilds run one at a time under a private lock, so
 * a scheduled run and a first-use build never interleave. A failed rebuild leaves the previous
 * list in place, and while no build has succeeded, every getter call tries again.
 */
package com.zoho.za.ueba.client.api.app;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the list the global report search looks through: one entry per enabled report of an
 * enabled module, category and group, holding UEBA_REPORT_ID, UEBA_REPORT_NAME, GROUP_NAME,
 * CATEGORY_ID, CATEGORY, MODULE_ID and MODULE_NAME as stored (resource keys for predefined
 * reports, localised by the search). Running it rebuilds the list after reports or models change;
 * the search builds it on first use.
 */
public class GlobalSearchRunnable implements Runnable
{
	/**
	 * Null until the first successful build; afterwards readers see either the old complete list
	 * or the new one, never one being filled.
	 */
	private static volatile JSONArray searchReportsTempTable = null;
	/**
	 * Serialises rebuilds; two callers that find the field null both rebuild, one after the other.
	 */
	private static final Object LOCK = new Object();

	@Override
	public void run()
	{
		refresh();
	}

	/**
	 * The current list; built now when no run has built it yet. Never null.
	 */
	public static JSONArray getSearchReportsTempTable()
	{
		// Read once into a local so the null check and the return use the same list even if a
		// rebuild swaps the field meanwhile.
		JSONArray table = searchReportsTempTable;
		if (table == null)
		{
			table = refresh();
		}
		return table;
	}

	private static JSONArray refresh()
	{
		synchronized (LOCK)
		{
			// Filled privately and published only at the end, so a half-built list is never
			// shared.
			JSONArray table = new JSONArray();
			try
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
				query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
				query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
				query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
				query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
				// Inner joins drop any report whose group, category or module row is missing.
				query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join("CategoryTable", "ModuleTable", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.INNER_JOIN));
				// A report is listed only when all four enabled flags are true.
				Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"), true, QueryConstants.EQUAL));
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				Iterator<?> reports = dataObject.getRows("UEBAReports");
				while (reports.hasNext())
				{
					Row report = (Row) reports.next();
					// The data object holds rows of all four tables unlinked, so each report's
					// parents are found again by their join keys.
					Row group = dataObject.getRow("SubCategoryGroup", new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), report.get("REPORT_CATEGORY_ID"), QueryConstants.EQUAL));
					if (group == null)
					{
						continue;
					}
					Row category = dataObject.getRow("CategoryTable", new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), group.get("CATEGORY_ID"), QueryConstants.EQUAL));
					if (category == null)
					{
						continue;
					}
					Row module = dataObject.getRow("ModuleTable", new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"), category.get("MODULE_ID"), QueryConstants.EQUAL));
					if (module == null)
					{
						continue;
					}
					JSONObject entry = new JSONObject();
					entry.put("UEBA_REPORT_ID", report.get("UEBA_REPORT_ID"));
					entry.put("UEBA_REPORT_NAME", String.valueOf(report.get("UEBA_REPORT_NAME")));
					entry.put("GROUP_NAME", String.valueOf(group.get("GROUP_NAME")));
					entry.put("CATEGORY_ID", String.valueOf(category.get("CATEGORY_ID")));
					entry.put("CATEGORY", String.valueOf(category.get("CATEGORY")));
					entry.put("MODULE_ID", String.valueOf(module.get("MODULE_ID")));
					entry.put("MODULE_NAME", String.valueOf(module.get("NAME")));
					table.put(entry);
				}
				// Reached only when the whole loop finished; an exception above skips it and keeps
				// the older list.
				searchReportsTempTable = table;
				LogWriter.GENERAL.info("Global search list rebuilt with " + table.length() + " reports");
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// With a previous list, it is returned unchanged; otherwise the empty or partly
				// filled local list is returned without being stored, so the next getter call
				// rebuilds.
				if (searchReportsTempTable != null)
				{
					return searchReportsTempTable;
				}
			}
			return table;
		}
	}
}
