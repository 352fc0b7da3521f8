package com.zoho.za.ueba.client.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The custom views (tabs) of a report and the columns each view shows. A report's views are its
 * UEBACVConfig rows. A view shows the report's default columns (UEBAReportColumnsReRev) until its
 * columns are changed; from then on it has its own column rows in UEBACVColumns (CV_ID, COLUMN_ID,
 * REPORT_VISIBLE, PRIORITY_ID), and resetting it to the defaults removes them again.
 */
public class UEBACustomViewAPI
{
	/**
	 * Page sizes offered by the report tables; the first is the default.
	 */
	private static final int[] RANGE_VALUES = {25, 50, 75, 100};

	/**
	 * Volatile for the double-checked locking below, so no thread sees a half-built instance.
	 */
	private static volatile UEBACustomViewAPI customViewAPI = null;

	private UEBACustomViewAPI()
	{
	}

	public static UEBACustomViewAPI getInstance()
	{
		if (customViewAPI == null)
		{
			synchronized (UEBACustomViewAPI.class)
			{
				// Checked again under the lock, so two threads that both passed the first check do
				// not build two instances.
				if (customViewAPI == null)
				{
					customViewAPI = new UEBACustomViewAPI();
				}
			}
		}
		return customViewAPI;
	}

	/**
	 * The report's UEBAReports row as a map of its columns, plus TITLE and TILE_NAME localised
	 * (a title that is no resource key, as for custom reports, is kept as stored). Empty when the
	 * report is unknown or the lookup fails.
	 */
	public static Map<String, Object> getReportDetailsEmber(Long reportId, ADSResourceBundle rb)
	{
		Map<String, Object> reportMap = new HashMap<String, Object>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports", criteria);
			// An unknown report leaves the map empty.
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("UEBAReports");
				for (Object column : row.getColumns())
				{
					Object value = row.get(column.toString());
					// Null columns are left out, so callers find the key missing rather than
					// mapped to null.
					if (value != null)
					{
						reportMap.put(column.toString(), value);
					}
				}
				// TITLE falls back to UEBA_REPORT_NAME; with both null, the title is empty.
				Object title = row.get("TITLE");
				if (title == null)
				{
					title = row.get("UEBA_REPORT_NAME");
				}
				String displayTitle = localise(title == null ? "" : title.toString(), rb);
				// This replaces the raw TITLE copied in the loop above with the localised text.
				reportMap.put("TITLE", displayTitle);
				reportMap.put("TILE_NAME", displayTitle);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportMap;
	}

	/**
	 * The report's views in CV_ID order, each as cvId, cvName (localised), criteriaType, viewId and
	 * noOfColumns.
	 */
	public static List<HashMap<String, Object>> getReportCVIdArray(Long reportId, ADSResourceBundle rb)
	{
		List<HashMap<String, Object>> cvList = new ArrayList<HashMap<String, Object>>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACVConfig"));
			query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
			query.setCriteria(new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBACVConfig", "CV_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator<?> iterator = dataObject.getRows("UEBACVConfig");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				HashMap<String, Object> cvDetails = new HashMap<String, Object>();
				cvDetails.put("cvId", row.get("CV_ID"));
				Object cvName = row.get("CV_NAME");
				cvDetails.put("cvName", localise(cvName == null ? "" : cvName.toString(), rb));
				Object criteriaType = row.get("CRITERIA_TYPE");
				// Parsed through the value's text, so a numeric value of any type works; null
				// gives 0. A non-numeric value throws, and the views read so far are returned.
				cvDetails.put("criteriaType", criteriaType == null ? 0 : Integer.parseInt(criteriaType.toString()));
				// A view without VIEW_ID uses its CV_ID.
				cvDetails.put("viewId", row.get("VIEW_ID") == null ? row.get("CV_ID") : row.get("VIEW_ID"));
				Object noOfColumns = row.get("NO_OF_COLUMNS");
				if (noOfColumns != null)
				{
					cvDetails.put("noOfColumns", noOfColumns);
				}
				cvList.add(cvDetails);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cvList;
	}

	/**
	 * One tab per view, in the given order: the tab's id and display name and the tabInputParams
	 * the report page sends back for it (cvId, displayName, criteriaType).
	 */
	public static JSONArray getReportTabDetails(List<HashMap<String, Object>> cvIdList, ADSResourceBundle rb)
	{
		JSONArray tabList = new JSONArray();
		try
		{
			// A null list ends in the catch and gives an empty array.
			for (HashMap<String, Object> cvDetails : cvIdList)
			{
				JSONObject tab = new JSONObject();
				tab.put("id", cvDetails.get("cvId"));
				tab.put("cvId", cvDetails.get("cvId"));
				tab.put("displayName", cvDetails.get("cvName"));
				tab.put("criteriaType", cvDetails.get("criteriaType"));
				JSONObject tabInputParams = new JSONObject();
				tabInputParams.put("cvId", cvDetails.get("cvId"));
				tabInputParams.put("displayName", cvDetails.get("cvName"));
				tabInputParams.put("criteriaType", cvDetails.get("criteriaType"));
				// Adds the paging defaults (startValue, rangeValue, rangeList) to the params the
				// page sends back.
				getReportTableRangeList(tabInputParams);
				tab.put("tabInputParams", tabInputParams);
				tabList.put(tab);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tabList;
	}

	/**
	 * Fills the paging of a report table in place: startValue (1-based first row, default 1),
	 * rangeValue (rows per page, default the first page size) and rangeList, the page sizes
	 * offered ([{"value":25},...]). Values already present are kept.
	 */
	public static void getReportTableRangeList(JSONObject tabInputParams)
	{
		try
		{
			// optInt gives 0 for a missing or non-numeric value, so those become 1 like any value
			// below 1.
			if (tabInputParams.optInt("startValue", 0) < 1)
			{
				tabInputParams.put("startValue", 1);
			}
			else
			{
				// Rewritten as an int, so a numeric string such as "51" is stored as the number
				// 51.
				tabInputParams.put("startValue", tabInputParams.getInt("startValue"));
			}
			if (tabInputParams.optInt("rangeValue", 0) < 1)
			{
				tabInputParams.put("rangeValue", RANGE_VALUES[0]);
			}
			else
			{
				tabInputParams.put("rangeValue", tabInputParams.getInt("rangeValue"));
			}
			JSONArray rangeList = new JSONArray();
			for (int range : RANGE_VALUES)
			{
				rangeList.put(new JSONObject().put("value", range));
			}
			tabInputParams.put("rangeList", rangeList);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Puts the view back on the report's default columns by removing its own column rows.
	 */
	public static void setToDefaultColumn(Long cvId, Long reportId)
	{
		try
		{
			// All of the view's own rows go at once; a view that has none is unchanged.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL));
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Gives the view its own column rows: one per column of the report, in the report's order.
	 * With visibleColumns null every column is shown; otherwise the listed columns and the
	 * report's mandatory columns are shown and the rest hidden. Rows of columns the report no
	 * longer has are removed.
	 */
	public void updateColumnList(Long cvId, Long reportId, Long[] visibleColumns, ADSResourceBundle rb)
	{
		try
		{
			Set<Long> visibleSet = null;
			if (visibleColumns != null)
			{
				// Duplicate ids collapse and null entries are dropped.
				visibleSet = new HashSet<Long>(Arrays.asList(visibleColumns));
				visibleSet.remove(null);
			}
			DataObject reportColumns = getReportColumns(reportId);
			DataObject cvColumns = CommonUtil.getPersistence().get("UEBACVColumns", new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL));
			Set<Long> reportColumnIds = new HashSet<Long>();
			Iterator<?> iterator = reportColumns.getRows("UEBAReportColumnsReRev");
			while (iterator.hasNext())
			{
				Row reportColumn = (Row) iterator.next();
				Long columnId = Long.parseLong(reportColumn.get("COLUMN_ID").toString());
				reportColumnIds.add(columnId);
				// A mandatory column stays visible even when the list leaves it out.
				boolean visible = visibleSet == null || visibleSet.contains(columnId) || isTrue(reportColumn.get("MANDATORY"));
				Row cvColumn = cvColumns.getRow("UEBACVColumns", new Criteria(Column.getColumn("UEBACVColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
				if (cvColumn == null)
				{
					cvColumn = new Row("UEBACVColumns");
					cvColumn.set("CV_ID", cvId);
					cvColumn.set("COLUMN_ID", columnId);
					cvColumn.set("REPORT_VISIBLE", visible);
					// PRIORITY_ID is copied from the report, so the view keeps the report's column
					// order. It is reset on every update.
					cvColumn.set("PRIORITY_ID", reportColumn.get("PRIORITY_ID"));
					cvColumns.addRow(cvColumn);
				}
				else
				{
					cvColumn.set("REPORT_VISIBLE", visible);
					cvColumn.set("PRIORITY_ID", reportColumn.get("PRIORITY_ID"));
					cvColumns.updateRow(cvColumn);
				}
			}
			// Stale rows are gathered first and deleted after the loop, so the DataObject is not
			// changed while its rows are iterated.
			List<Row> staleRows = new ArrayList<Row>();
			iterator = cvColumns.getRows("UEBACVColumns");
			while (iterator.hasNext())
			{
				Row cvColumn = (Row) iterator.next();
				if (!reportColumnIds.contains(Long.parseLong(cvColumn.get("COLUMN_ID").toString())))
				{
					staleRows.add(cvColumn);
				}
			}
			for (Row staleRow : staleRows)
			{
				cvColumns.deleteRow(staleRow);
			}
			// Nothing is written before this call, so an exception earlier leaves the stored rows
			// as they were.
			CommonUtil.getPersistence().update(cvColumns);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * True when the view's columns differ from the report's defaults, so "reset to default" has
	 * something to do; false for a view on the defaults or when the lookup fails.
	 */
	public static Boolean checkDefaultFlag(Long cvId, Long reportId)
	{
		try
		{
			DataObject cvColumns = CommonUtil.getPersistence().get("UEBACVColumns", new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL));
			// No rows of its own means the view is on the defaults.
			if (cvColumns.isEmpty())
			{
				return false;
			}
			DataObject reportColumns = getReportColumns(reportId);
			// A different column count alone shows the view differs.
			if (cvColumns.size("UEBACVColumns") != reportColumns.size("UEBAReportColumnsReRev"))
			{
				return true;
			}
			Iterator<?> iterator = reportColumns.getRows("UEBAReportColumnsReRev");
			while (iterator.hasNext())
			{
				Row reportColumn = (Row) iterator.next();
				Row cvColumn = cvColumns.getRow("UEBACVColumns", new Criteria(Column.getColumn("UEBACVColumns", "COLUMN_ID"), reportColumn.get("COLUMN_ID"), QueryConstants.EQUAL));
				// Only visibility is compared per column; a different PRIORITY_ID order does not
				// count as a difference.
				if (cvColumn == null || isTrue(cvColumn.get("REPORT_VISIBLE")) != isTrue(reportColumn.get("REPORT_VISIBLE")))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * True when the view hides at least one column, so "show all columns" has something to do.
	 * The view's own columns count when it has them, else the report's defaults.
	 */
	public static Boolean checkShowAllColFlag(Long cvId, Long reportId)
	{
		try
		{
			DataObject cvColumns = CommonUtil.getPersistence().get("UEBACVColumns", new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL));
			String tableName = "UEBACVColumns";
			DataObject columns = cvColumns;
			// A view without its own rows shows the report's defaults, so those are checked
			// instead.
			if (cvColumns.isEmpty())
			{
				tableName = "UEBAReportColumnsReRev";
				columns = getReportColumns(reportId);
			}
			Iterator<?> iterator = columns.getRows(tableName);
			while (iterator.hasNext())
			{
				if (!isTrue(((Row) iterator.next()).get("REPORT_VISIBLE")))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * The report's default column rows in PRIORITY_ID order.
	 */
	private static DataObject getReportColumns(Long reportId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportColumnsReRev"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
		// Ascending, so the first row is the report's first column.
		query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true));
		return CommonUtil.getPersistence().get(query);
	}

	private static boolean isTrue(Object value)
	{
		// Only the text "true", in any letter case, counts; null and every other value are false.
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * The text of a resource key, or the value itself when it is no key of the bundle.
	 */
	private static String localise(String value, ADSResourceBundle rb)
	{
		// Callers pass an empty string for a missing value, and it is returned without a lookup.
		if (rb == null || value.isEmpty())
		{
			return value;
		}
		try
		{
			return rb.getString(value);
		}
		catch (MissingResourceException e)
		{
			return value;
		}
	}
}
