package com.zoho.za.ueba.client.api.reports;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.datafetcher.FetchUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.elasticsearch.action.get.GetResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil
{
	/**
	 * Builds the anomaly detail view for one anomaly: the detail popup chart plus its event table.
	 * Any failure is logged and whatever was built so far is returned, possibly an empty object.
	 */
	public static JSONObject getTableData(Object anomalyId, JSONObject tabInputParams, Long reportId, JSONArray allColumnList, ClientRequest cReq)
	{
		JSONObject returnData = new JSONObject();
		try
		{
			// These column names are passed on to the table conversion so those columns are left
			// out of the count and seasonal anomaly table.
			List<String> excludeColumnNames = new ArrayList<String>();
			excludeColumnNames.add("Audit ID");
			excludeColumnNames.add("User Account ID");
			excludeColumnNames.add("Resource ID");
			excludeColumnNames.add("MSGFIELD");
			Boolean isAlert = tabInputParams.optBoolean("isAlert", false);
			boolean isCountOrSeasonalAnomaly = false;
			// The anomaly id must parse as a long; a non-numeric id throws and the method returns
			// an empty object.
			JSONObject chartData = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId.toString()), "TRENDS_ANOMALY_DETAILS", cReq);
			// modal_content and modal_body must exist or getJSONObject throws, but
			// visualisationData may be absent, leaving the anomaly treated as neither count nor
			// seasonal.
			JSONObject visualisationData = chartData.getJSONObject("modal_content").getJSONObject("modal_body").optJSONObject("visualisationData");
			if (visualisationData != null)
			{
				int anomalyType = visualisationData.getInt("anomalyType");
				// anomaly types 4 and 2 are the count and seasonal anomalies
				if (anomalyType == 4 || anomalyType == 2)
				{
					isCountOrSeasonalAnomaly = true;
				}
			}
			// For alerts the event result becomes the response itself; otherwise it is nested
			// under reportData. Callers must read the shape that matches isAlert.
			if (isAlert)
			{
				returnData = getEventDetailsFromAnomaly(anomalyId.toString(), allColumnList, tabInputParams, reportId, cReq, excludeColumnNames, true, isCountOrSeasonalAnomaly);
			}
			else
			{
				returnData.put("reportData", getEventDetailsFromAnomaly(anomalyId.toString(), allColumnList, tabInputParams, reportId, cReq, excludeColumnNames, false, isCountOrSeasonalAnomaly));
			}
			if (isCountOrSeasonalAnomaly)
			{
				// A missing or zero totalCount leaves the chart point unchanged; only a positive
				// count replaces its y value.
				int count = tabInputParams.optInt("totalCount", 0);
				if (count > 0)
				{
					// set the total count on the chart point with id 1
					for (Object obj : visualisationData.getJSONObject("anomalyView").getJSONArray("series").getJSONObject(0).getJSONArray("data"))
					{
						JSONObject jsonObject = (JSONObject) obj;
						if (jsonObject.getInt("id") == 1)
						{
							jsonObject.put("y", count);
							break;
						}
					}
				}
			}
			// chartData is added after the count update so the response carries the patched y
			// value.
			returnData.put("chartData", chartData);
			// The flag depends only on whether a productId request parameter is present, not on
			// its value.
			returnData.put("isRequestFromLog360", cReq.getRequestParameter("productId") != null);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return returnData;
	}
	
	/**
	 * Turns raw event objects into table rows that follow the order of allColumnList, one cell per
	 * column, with "-" wherever an event lacks that column.
	 */
	public static JSONObject getEventDetailsFromIndex(JSONArray eventDetails, JSONArray allColumnList, JSONObject tableInputParams, Long reportID, ADSResourceBundle rb, Locale locale)
	{
		JSONObject returnData = new JSONObject();
		try
		{
			Long categoryId = getCategoryIdFromReportId(reportID);
			String categoryName = getcategoryNameFromID(categoryId, rb);
			boolean isWindows = false;
			// The category name decides which severity converter runs; anything other than
			// "Windows" (case-insensitive) uses the syslog scale.
			if (categoryName.equalsIgnoreCase("Windows"))
			{
				isWindows = true;
			}
			int eventLength = eventDetails.length();
			if (eventLength == 0)
			{
				// The message is written into the caller's tableInputParams object, which is
				// returned as well.
				tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
			}
			JSONArray eventDataList = new JSONArray();
			for (int j = 0; j < eventLength; j++)
			{
				JSONArray eventData = new JSONArray();
				for (int i = 0; i < allColumnList.length(); i++)
				{
					String columnValue = allColumnList.getJSONObject(i).optString("columnAlias", null);
					int columnType = allColumnList.getJSONObject(i).optInt("columnType");
					boolean keyFound = false;
					if (eventDetails.get(j) != null)
					{
						JSONObject eventObject = eventDetails.getJSONObject(j);
						Iterator iterator = eventObject.keys();
						while (iterator.hasNext())
						{
							String key = iterator.next().toString();
							// Keys match column aliases ignoring case, and only the first match is
							// used. A null alias never matches, so that column always shows "-".
							if (key.equalsIgnoreCase(columnValue))
							{
								keyFound = true;
								String value = eventObject.get(key).toString();
								// A time value that cannot be parsed as epoch milliseconds is
								// logged and shown as the raw string.
								try
								{
									if (columnType == UEBAColumnType.TIME.getType())
									{
										value = DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(value)), locale);
									}
								}
								catch (Exception e)
								{
									LogWriter.EXCEPTION.severe("Exception in converting Date " + e.getMessage());
								}
								// Unlike the alias match, this check is case-sensitive. A
								// non-numeric SEVERITY throws out of the whole method, and the
								// partial table is discarded.
								if (key.equals("SEVERITY"))
								{
									Integer severity = Integer.parseInt(value);
									if (isWindows)
									{
										value = WindowsSeverityConverter.convertForDisplay(severity).toString();
									} else
									{
										value = SysLogSeverityConverter.convertForDisplay(severity).toString();
									}

								}
								JSONObject rowData = new JSONObject();
								rowData.put("bgColumn", false);
								rowData.put("visible", true);
								rowData.put("isData", true);
								rowData.put("columnAlias", key);
								rowData.put("columnValue", value);
								eventData.put(rowData);
								break;
							}
						}
					}
					if (!keyFound)
					{
						JSONObject rowData = new JSONObject();
						rowData.put("bgColumn", false);
						rowData.put("visible", true);
						rowData.put("isData", true);
						rowData.put("columnAlias", columnValue);
						rowData.put("columnValue", "-");
						eventData.put(rowData);
					}
				}
				JSONObject eventObject = new JSONObject();
				eventObject.put("columnValues", eventData);
				eventObject.put("rowClass", "cur-pointer");
				// Row ids start at 1; for example the third event gets rowId 3.
				eventObject.put("rowId", j + 1);
				eventDataList.put(eventObject);
			}
			JSONObject tableData = new JSONObject();
			tableData.put("tableDataList", eventDataList);
			tableData.put("tableColumnList", allColumnList);
			returnData.put("tableInputParams", tableInputParams);
			returnData.put("tableData", tableData);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}
	
	/**
	 * Searches every index whose name starts with ueba_anomalies_ for a document with the anomaly
	 * id and returns on the first hit. If no index holds it, the result is an empty object.
	 */
	public static JSONObject getEventDetailsFromAnomaly(String anomalyId, JSONArray allColumnList, JSONObject tabInputParams, Long reportId, ClientRequest cReq, List<String> excludeColumnNames, Boolean isAlert, Boolean isCountOrSeasonalAnomaly)
	{
		JSONObject returnData = new JSONObject();
		try
		{
			String eventIndexName = "ueba_anomalies_";
			Set<String> indicesSet = ESIndexer.getIndicesSet(eventIndexName);
			Iterator indexIterator = indicesSet.iterator();
			while (indexIterator.hasNext())
			{
				String index = (String) indexIterator.next();
				GetResponse response = ESIndexer.getResponse(index, "_doc", anomalyId, null, null);
				if (response.isExists())
				{
					Map<String, Object> data = response.getSource();
					if (data != null)
					{
						// Ordinary anomalies reuse the dashboard popup, whose id depends on
						// whether the call is for an alert. Count and seasonal anomalies instead
						// rebuild their event table from the stored document.
						if (!isCountOrSeasonalAnomaly)
						{
							String popupId = "TRENDS_ANOMALY_DETAILS";
							if (isAlert) {
								popupId = "DASHBOARD_ANOMALY_DATA";
							}
							returnData = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId), popupId, cReq);
							returnData.put("isRawLog", true);
							return returnData;
						}
						else
						{
							LogWriter.GENERAL.info("Seasonal Anomaly or Count Anomaly");
							String domainName = "";
							for (String alias : EventUserMapping.DOMAIN_ALIASES) {
								Object domain = data.get(alias);
								// The literal string "null" is skipped as well as a real null, so
								// the first alias holding a real value wins. If none does, the
								// domain stays empty.
								if (domain != null && !domain.toString().equals("null")) {
									domainName = domain.toString();
									break;
								}
							}
							
							JSONArray seasonalData = FetchUtil.getEventDetailsFromComponent(data, tabInputParams, cReq.getRb(), domainName);

							returnData = ReportsDisplayUtil.convertEventDetailsToTableData(seasonalData, allColumnList, tabInputParams, reportId, cReq.getRb(), cReq.getLocale(), excludeColumnNames, cReq.getRoleName());

							return returnData;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnData;
	}
	
	/**
	 * Returns the module list, the categories of the selected module and the selected report's
	 * module/category details. If the report is missing or disabled, the first module is chosen
	 * and the details stay empty.
	 */
	public static JSONObject getSelectedModuleAndCategory(Object selectedReportID, HttpServletRequest request, Criteria customReportCriteria)
	{
		JSONObject returnListMap = new JSONObject();
		try
		{
			JSONArray moduleData = getModules(request, customReportCriteria);
			returnListMap.put("moduleData", moduleData);
			long selectedModuleID;
			JSONObject selectedModuleCategory = new JSONObject();
			boolean isReportEnabled = false;
			if(selectedReportID != null) {
				Long selectedReportId = Long.parseLong(selectedReportID.toString());
				isReportEnabled = isReportEnabled(selectedReportId);
			}
			if (isReportEnabled)
			{
				selectedModuleCategory = getModuleCategoryDetailsFromReportId(request, Long.parseLong(selectedReportID.toString()));
				selectedModuleID = selectedModuleCategory.getLong("MODULE_ID");
			}
			else
			{
				// Throws when there are no modules; the exception is logged and categData is then
				// missing from the result.
				selectedModuleID = moduleData.getJSONObject(0).getLong("id");
			}
			JSONArray categData = getCategoriesEmber(request, selectedModuleID);
			returnListMap.put("categData", categData);
			returnListMap.put("selectedModuleCategoryID", selectedModuleCategory);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return returnListMap;
	}
	
	/**
	 * Lists non-predefined report ids that the user does not own and that are neither shared to
	 * everyone nor shared with this user.
	 */
	public static List<Long> getAnomalyModelReportIdsWithoutSharedReport(Long userId)
	{
		List<Long> reportArray = new ArrayList<>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "*"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, 0));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty())
			{
				Iterator iterator = dObj.getRows("UEBAReportModels");
				while (iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					Boolean status = true;
					if (Boolean.parseBoolean(row.get("SHARE_TO_ALL").toString()))
					{
						status = false;
					}
					else
					{
						// SHARED_TECHNICIANS must hold a JSON array string; a malformed value
						// aborts the whole loop, and the ids collected so far are returned.
						JSONArray sharedTechnicians = new JSONArray(row.get("SHARED_TECHNICIANS").toString());
						int jsonArrayLength = sharedTechnicians.length();
						for (int i = 0; i < jsonArrayLength; i++)
						{
							// Long is compared with a long here, so it unboxes to a value
							// comparison; userId must not be null.
							if (userId == sharedTechnicians.getLong(i))
							{
								status = false;
							}
						}
					}
					// equals on a Long is false for a value of another type such as Integer, so
					// the owner check depends on the column's stored type.
					if (row.get("USER_ID").equals(userId))
					{
						status = false;
					}
					if (status)
					{
						reportArray.add(reportId);
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	/**
	 * Returns the ids of non-predefined reports that are not shared to everyone.
	 */
	public static List<Long> getAnomalyModelReportIdsWithoutShareAllReport()
	{
		List<Long> reportArray = new ArrayList<>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "SHARE_TO_ALL"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "SHARE_TO_ALL"), false, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, 0));
			query.setCriteria(criteria);
			DataSet dataSet = null;
			Connection connection = null;
			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				while (dataSet != null && dataSet.next())
				{
					Long reportId = dataSet.getAsLong("UEBA_REPORT_ID");
					reportArray.add(reportId);
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				// The data set and connection are closed even when the query fails, so a failed
				// call does not hold a pooled connection.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	/**
	 * Removes from reportsList, in place, the custom reports already mapped to the user. The list
	 * must be modifiable.
	 */
	public static void removeMappedCustomAnomalyModelReportIds(List<Long> reportsList, Long userId)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserUEBAReports"));
			selectQuery.addJoin(new Join("UserUEBAReports", "UEBAReportModels", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, 0));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("UserUEBAReports");
				while (iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					if (reportsList.contains(reportId))
					{
						// reportId is a Long, so remove(Object) runs and deletes the value; with a
						// long primitive it would remove by index.
						reportsList.remove(reportId);
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public static List<Long> getCustomAnomalyModelReportIds()
	{
		List<Long> reportArray = new ArrayList<>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "*"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, 0));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty())
			{
				Iterator iterator = dObj.getRows("UEBAReportModels");
				while (iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					reportArray.add(reportId);
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	public static Long getFirstCustomReport(long userId)
	{
		return getFirstReportFromCategoryId(getCategoryIdFromName("ueba.category.custom_reports"), -1L, userId);
	}
	
	/**
	 * Ascending sort on UEBA_REPORT_ID makes the lowest enabled id in the category that is mapped
	 * to the user the "first" report. An empty result or an error gives defaultValue.
	 */
	public static Long getFirstReportFromCategoryId(Long categoryId, Long defaultValue, Long userId)
	{
		try
		{
			Table table = Table.getTable("UEBAReports");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), true), 0);
			query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" }, new String[] { "GROUP_ID" }, 1));
			query.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
			Criteria categoryCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, 0));
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, 0));
			query.setCriteria(categoryCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (dObj.isEmpty())
			{
				return defaultValue;
			}
			return Long.parseLong(dObj.getFirstValue("UEBAReports", "UEBA_REPORT_ID").toString());
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return defaultValue;
	}
	
	static JSONObject reportFilterData(Long reportId, ClientRequest cReq)
	{
		JSONObject filterData = new JSONObject();
		try
		{
			JSONObject filterColumnObj = ReportUtil.getUEBAFilterColumnList(reportId, cReq.getRb());
			filterData.put("columnsList", filterColumnObj.get("columnsArray"));
			filterData.put("columnRelOpMap", filterColumnObj.get("columnOperatorMap"));
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return filterData;
	}
	/**
	 * Builds the filterable columns of a report in PRIORITY_ID order, together with a map from
	 * column id (as a string) to data type that the filter UI uses to pick operators.
	 */
	public static JSONObject getUEBAFilterColumnList(Long reportID, ADSResourceBundle rb)
	{
		JSONObject retObject = new JSONObject();
		JSONArray columnsArray = new JSONArray();
		JSONObject colOpeMap = new JSONObject();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportColumnsReRev"));
			query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportID, 0);
			Criteria filterCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "FILTER_VISIBLE"), true, 0);
			query.setCriteria(criteria.and(filterCriteria));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true), 0);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty())
			{
				Iterator iterator = dObj.getRows("UEBAReportColumnsReRev");
				while (iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
					JSONObject columnDetails = getColumnDetails(columnId, rb);
					String columnDisplayName = columnDetails.get("COLUMN_DISPLAY_NAME").toString();
					Long columnDataType = Long.parseLong(columnDetails.get("COLUMN_DATA_TYPE").toString());
					JSONObject columnListObj = new JSONObject();
					columnListObj.put("id", columnId);
					columnListObj.put("value", columnDisplayName);
					columnsArray.put(columnListObj);
					colOpeMap.put(String.valueOf(columnId), columnDataType);
				}
			}
			retObject.put("columnOperatorMap", colOpeMap);
			retObject.put("columnsArray", columnsArray);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObject;
	}
}
