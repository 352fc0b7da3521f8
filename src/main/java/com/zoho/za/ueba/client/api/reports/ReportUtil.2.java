package com.zoho.za.ueba.client.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil 
{
	public static List<String> excludedColumns =  Arrays.asList("REQUESTPARAMETERS","RAWLOG","ERRORMESSAGE","MESSAGE","MSGFIELD","STATEMENT",
			"PROTOPAYLOAD_STATUS_MESSAGE","COMMANDEXECUTED");
	public Map<String,Object> setTimePeriod(Map<String,Object> inputParams)
	{
		HashMap<String,Object> inputParamsMap= new HashMap<String,Object>();
		String inputDays=(String) inputParams.get("inputDays");
		try
		{
			// Any failure here, such as a missing time field causing a null from the helper, is
			// only logged, and the returned map is then empty or partial.
			Long from= DateTimeUtil.getTimePeriod((String) inputParams.get("startTime"),(String) inputParams.get("startHour"),(String) inputParams.get("startMinute"),(String) inputParams.get("startSecond"));
			Long to= DateTimeUtil.getTimePeriod((String) inputParams.get("endTime"), (String) inputParams.get("endHour"), (String) inputParams.get("endMinute"), (String) inputParams.get("endSecond"));
			inputParamsMap.put("FROM", from.toString());
			inputParamsMap.put("TO", to.toString());
			// "Custom Range" is matched case-insensitively and mapped to "customPeriod"; any other
			// value, including null, is passed through as serverValue.
			if(inputDays!=null&&inputDays.equalsIgnoreCase("Custom Range"))
			{
				inputParamsMap.put("serverValue", "customPeriod");
			}
			else
			{
				inputParamsMap.put("serverValue", inputDays);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return inputParamsMap;
	}
	public void getChartInputList(Map<String, Object> inputParams, ADSResourceBundle rb)
	{
		JSONArray chartInputArray=new JSONArray();
		JSONArray businessInputArray= new JSONArray();
		String[] chartInputNames={rb.getString("ueba.ReportGraphs.oneday_twoday"),rb.getString("ueba.ReportGraphs.oneday_oneweek"),rb.getString("ueba.ReportGraphs.oneweek_onemonth")};
		// Each value is "from;;;to" in days, paired by index with chartInputNames, so both arrays
		// must stay the same length and order.
		String[] chartInputValues={"1;;;2","1;;;7","7;;;30"};
		try
		{
			for(int i=0;i<chartInputNames.length;i++)
			{
				JSONObject obj=new JSONObject();
				obj.put("name",chartInputNames[i]);
				obj.put("value", chartInputValues[i]);
				chartInputArray.put(obj);
			}
			String[] businessHoursNames={rb.getString("ueba.BusinessReports.ReportsAllHours"),rb.getString("ueba.BusinessReports.ReportsBusiness"),rb.getString("ueba.BusinessReports.ReportsNonBusiness")};
			// Ids 0, 1 and 2 pair by index with the all, business and non-business hour labels;
			// note the label goes under "value" and the id under "id".
			String[] businessHoursValues={"0","1","2"};
			for(int j=0;j<businessHoursNames.length;j++)
			{
				JSONObject obj=new JSONObject();
				obj.put("value",businessHoursNames[j]);
				obj.put("id", businessHoursValues[j]);
				businessInputArray.put(obj);
			}
			// Both lists are stored only when every resource lookup succeeded; on an exception
			// inputParams is left unchanged.
			inputParams.put("chartInputList", chartInputArray);
			inputParams.put("businessInputList", businessInputArray);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns true also when the query fails, so callers then fall back to the report's default
	 * columns.
	 */
	public boolean isUebaCvColumnsEmpty(Long cvId)
	{
		boolean isEmpty = true;
		try
		{
			Table table = Table.getTable("UEBACVColumns");
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"),cvId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBACVColumns", "*"));
			Persistence per = CommonUtil.getPersistence();
			DataObject dataObject = per.get(query);
			
			if(!dataObject.isEmpty())
			{
				isEmpty = false;
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isEmpty;
	}
	/**
	 * Returns false when no row matches the view and column, or when the lookup fails.
	 */
	public static boolean isCvColumnVisible(Long cvId,Long columnId)
	{
		boolean visible = false;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"),cvId,QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("UEBACVColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBACVColumns", criteria);
			
			if(!dataObject.isEmpty())
			{
				// REPORT_VISIBLE is read from the first matching row only.
				visible = Boolean.parseBoolean(dataObject.getFirstValue("UEBACVColumns", "REPORT_VISIBLE").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return visible;
	}
	public JSONArray getColumnList(Long reportId,Long subCategoryId,int visible,ADSResourceBundle rb,String excludeColumnName)
	{
		JSONArray columnList=new JSONArray();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			List<Long> list=new ArrayList<Long>();
			// These three columns are always left out of the report column list, whatever the
			// report defines.
			list.add(DataObjectUtil.getUVHValues("UEBAColumns", "UEBAColumns:COLUMN_ID:93"));
			list.add(DataObjectUtil.getUVHValues("UEBAColumns", "UEBAColumns:COLUMN_ID:94"));
			list.add(DataObjectUtil.getUVHValues("UEBAColumns", "UEBAColumns:COLUMN_ID:95"));
			criteria=criteria.and(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), list.toArray(), QueryConstants.NOT_IN);
			Table table=Table.getTable("UEBAReportColumnsReRev");
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev","PRIORITY_ID"),true));
			Persistence per = CommonUtil.getPersistence();
			DataObject dataObject = per.get(query);
			if(!dataObject.isEmpty())
			{
				Iterator<?> iterator = dataObject.getRows("UEBAReportColumnsReRev");
				while(iterator.hasNext()){
					Row row=(Row) iterator.next();
					JSONObject columnDetailsMap=new JSONObject();
					Long columnId=Long.parseLong(row.get("COLUMN_ID").toString());
					boolean searchEnabled = Boolean.parseBoolean(row.get("FILTER_VISIBLE").toString());
					// Only the one given subcategory is passed, whereas the report and filter
					// lists pass all subcategories of the report.
					JSONObject columnDetails = getPivotColumnDetails(columnId,Collections.singletonList(subCategoryId),rb);
					String columnAlias = "";
					if(columnDetails.has("COLUMN_NAME")){
						columnAlias = columnDetails.getString("COLUMN_NAME");
					}else if(columnDetails.has("PIVOT_COLUMN_DETAILS")){
						columnAlias = columnDetails.getJSONArray("PIVOT_COLUMN_DETAILS").getJSONObject(0).getString("COLUMN_NAME");
					}
					// Columns in excludedColumns are dropped only when masking is configured and
					// the current technician is an auditor; otherwise they are listed like any
					// other column.
					if(!DataMaskUtil.maskedFields.isEmpty() && excludedColumns.contains(columnAlias.toUpperCase()))
					{
						if(UEBATechnicianHandler.isAuditor()) {
							continue;
						}
					}
					columnDetailsMap.put("columnAlias", columnAlias);
					columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
					columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
					columnDetailsMap.put("columnType", columnDetails.get("COLUMN_TYPE"));
					columnDetailsMap.put("column_conf_id", columnId);
					boolean reportVisible = Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString());
					// A visible value of 0 forces every column visible and omits the
					// default-visible, mandatory and search flags.
					if(visible != 0)
					{
						columnDetailsMap.put("visible", reportVisible);
						columnDetailsMap.put("defaultvisible", Boolean.parseBoolean(row.get("REPORT_DEFAULT_VISIBLE").toString()));
						columnDetailsMap.put("mandatory",Boolean.parseBoolean(row.get("MANDATORY").toString()));
						columnDetailsMap.put("bgColumn",false);
						columnDetailsMap.put("searchenabled", searchEnabled);
					}
					else
					{
						columnDetailsMap.put("visible", true);
						columnDetailsMap.put("bgColumn",false);
					}
					if(columnDetails.getInt("COLUMN_TYPE") == UEBAColumnType.TIME.getType())
					{
						// A TIME column is moved to index 0 and whatever was there is appended at
						// the end, so the list order is no longer pure PRIORITY_ID order; e.g.
						// [A,B] plus TIME becomes [TIME,B,A].
						if(columnList.length() > 0)
						{
							JSONObject firstColumnDetails = columnList.getJSONObject(0);
							columnList.put(0, columnDetailsMap);
							columnList.put(firstColumnDetails);
						}
						else
						{
							columnList.put(columnDetailsMap);
						}
					}
					else
					{
						// The excludeColumnName filter applies only to non-TIME columns; a TIME
						// column with that alias is still added.
						if(!columnAlias.equalsIgnoreCase(excludeColumnName))
						{
							columnList.put(columnDetailsMap);
						}
					}
				}//while loop
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnList;
	}
	
	public JSONArray getReportColumnList(Long cvId, Long reportId,String sortColumn,String sortOrder,ADSResourceBundle rb,Long userID)
	{
		JSONArray columnList=new JSONArray();
		try
		{
			boolean isSortASC = true;
			if(sortOrder.equalsIgnoreCase("DESC")){
				isSortASC = false;
			}
			String tableName;
			Criteria criteria;
			// Saved view columns (UEBACVColumns) take precedence; the report's default columns are
			// used only when the view has none.
			boolean getFromCvColumns = !isUebaCvColumnsEmpty(cvId);
			List<Long> subCategoryIds = getUEBAReportSubcategories(reportId);
			if(getFromCvColumns)
			{
				tableName = "UEBACVColumns";
				criteria = new Criteria(Column.getColumn(tableName, "CV_ID"),cvId,QueryConstants.EQUAL);
			}
			else
			{
				tableName = "UEBAReportColumnsReRev";
				criteria = new Criteria(Column.getColumn(tableName, "UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			}
			
			Table table=Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName,"PRIORITY_ID"),true));
			Persistence per = CommonUtil.getPersistence();
			DataObject dataObject = per.get(query);
			if(!dataObject.isEmpty())
			{
				Iterator<?> iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()){
					Row row=(Row) iterator.next();
					JSONObject columnDetailsMap=new JSONObject();
					Long columnId=Long.parseLong(row.get("COLUMN_ID").toString());
					JSONObject columnDetails = getPivotColumnDetails(columnId,subCategoryIds,rb);
					String columnNameTemp = "";
					if(columnDetails.has("PIVOT_COLUMN_DETAILS"))
					{
						JSONArray pivotColumnArray = columnDetails.getJSONArray("PIVOT_COLUMN_DETAILS");

						for(int column=0;column<pivotColumnArray.length();column++)
						{
							JSONObject columnNameDetails = pivotColumnArray.getJSONObject(column);

							Object columnName = columnNameDetails.get("COLUMN_NAME");
							columnNameTemp = String.valueOf(columnNameDetails.get("COLUMN_NAME"));
							
							// For a TIME column every pivot entry is matched against the sort
							// column under the name "TIME", not its own COLUMN_NAME.
							if(columnDetails.optInt("COLUMN_TYPE") == UEBAColumnType.TIME.getType())
							{
								columnName = "TIME";
							}
							if(columnName.toString().equalsIgnoreCase("VIEW_DETAILS"))
							{
								columnDetailsMap.put("mandatory", true);
							}
							// Once the sort column is found the loop stops, so "mandatory" is only
							// set from pivot entries seen before that point.
							if(columnName.equals(sortColumn))
							{
								columnDetailsMap.put("isSortedColumn", true);
								columnDetailsMap.put("isSortASC", isSortASC);
								break;
							}
						}
						// The whole pivot array is exposed as columnAliasArray, and no single
						// columnAlias is set in this branch.
						columnDetailsMap.put("columnAliasArray", pivotColumnArray);
					}
					else if(columnDetails.has("COLUMN_NAME"))
					{
						if(columnDetails.get("COLUMN_NAME").toString().equalsIgnoreCase("VIEW_DETAILS"))
						{
							columnDetailsMap.put("mandatory", true);
						}
						if(columnDetails.get("COLUMN_NAME").equals(sortColumn))
						{
							columnDetailsMap.put("isSortedColumn", true);
							columnDetailsMap.put("isSortASC", isSortASC);
						}
						columnNameTemp = String.valueOf(columnDetails.get("COLUMN_NAME"));
						columnDetailsMap.put("columnAlias", columnDetails.get("COLUMN_NAME"));
					}
					// Spaces are stripped before matching, so "Raw Log" and "RAWLOG" both hit the
					// exclusion list; the getColumnList check above does not strip spaces.
					if(excludedColumns.contains(columnNameTemp.toUpperCase().replaceAll(" ", "")))
					{
						if(UEBATechnicianHandler.isAuditor(userID)) {
							if(!DataMaskUtil.maskedFields.isEmpty())
								continue;
						}
					}
					columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
					columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
					columnDetailsMap.put("columnType", columnDetails.get("COLUMN_TYPE"));
					columnDetailsMap.put("column_conf_id", columnId);
					boolean reportVisible = Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString());
					columnDetailsMap.put("visible", reportVisible);
					columnDetailsMap.put("bgColumn",false);
					columnDetailsMap.put("sortenabled",columnDetails.get("SORT_ENABLED"));
					columnList.put(columnDetailsMap);
				}//while loop
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnList;
	}
	
	public JSONArray getFilterColumnList(Long reportId, Long cvId, ADSResourceBundle rb)
	{
		JSONArray columnList= new JSONArray();
		try
		{
			String tableName;
			Criteria criteria;
			boolean getFromCvColumns = !isUebaCvColumnsEmpty(cvId);
			List<Long> subCategoryIds = getUEBAReportSubcategories(reportId);
			if(getFromCvColumns)
			{
				tableName = "UEBACVColumns";
				criteria = new Criteria(Column.getColumn(tableName, "CV_ID"),cvId,QueryConstants.EQUAL);
			}
			else
			{
				tableName = "UEBAReportColumnsReRev";
				criteria = new Criteria(Column.getColumn(tableName, "UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			}
			// Only columns with REPORT_VISIBLE true are filter candidates, and of those only ones
			// whose column metadata is SEARCH_ENABLED are returned.
			criteria=criteria.and(Column.getColumn(tableName, "REPORT_VISIBLE"),true,QueryConstants.EQUAL );
			Table table=Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName,"PRIORITY_ID"),true));
			Persistence per = CommonUtil.getPersistence();
			DataObject dataObject = per.get(query);
			if(!dataObject.isEmpty())
			{
				Iterator<?> iterator = dataObject.getRows(tableName);
				while(iterator.hasNext())
				{
					Row row=(Row) iterator.next();
					JSONObject columnDetailsMap=new JSONObject();
					Long columnId=Long.parseLong(row.get("COLUMN_ID").toString());
					JSONObject columnDetails = getPivotColumnDetails(columnId,subCategoryIds,rb);
					String columnAlias = "";
					if(Boolean.parseBoolean(columnDetails.get("SEARCH_ENABLED").toString()))
					{
						if(columnDetails.has("COLUMN_NAME")){
							columnAlias = columnDetails.getString("COLUMN_NAME");
							columnDetailsMap.put("columnAlias", columnAlias);
						}else if(columnDetails.has("PIVOT_COLUMN_DETAILS")){
							// The pivot array is rebuilt from its string form, so the array put
							// into the result is not the one held in columnDetails.
							JSONArray jsonArray = new JSONArray(columnDetails.get("PIVOT_COLUMN_DETAILS").toString());
							columnDetailsMap.put("columnAliasArray", jsonArray);
							// For a pivot column the first entry's COLUMN_NAME stands in as the
							// alias used for the masking check.
							columnAlias = jsonArray.getJSONObject(0).getString("COLUMN_NAME");
						}
						columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
						columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
						columnDetailsMap.put("column_conf_id", columnId);
						columnDetailsMap.put("visible", true);
						columnDetailsMap.put("bgColumn",false);
						columnDetailsMap.put("searchenabled", true);
						Boolean isAuditor = UEBATechnicianHandler.isAuditor();
						// Here a column is hidden from auditors only when its alias itself is a
						// masked field, unlike the exclusion-list rule used by the other column
						// lists.
						if(isAuditor && DataMaskUtil.maskedFields.contains(columnAlias))
						{
							continue;
						}
						columnList.put(columnDetailsMap);
					}
				}//while loop
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnList;
	}
	
	/**
	 * Returns an empty object if the column is not found or the lookup fails; callers reading keys
	 * from it then throw.
	 */
	public static JSONObject getColumnDetails(Long columnId,ADSResourceBundle rb)
	{
		JSONObject columnObject = new JSONObject();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"),columnId,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAColumns", criteria);
			if(!dObj.isEmpty())
			{
				Row row = dObj.getFirstRow("UEBAColumns");
				String columnName = row.get("COLUMN_NAME").toString();
				String columnDisplayName = rb.getString(row.get("COLUMN_DISPLAY_NAME").toString());
				Long columnDataType = Long.parseLong(row.get("COLUMN_DATA_TYPE").toString());
				Boolean isSortEnabled = Boolean.parseBoolean(row.get("SORT_ENABLED").toString());
				Boolean isSearchEnabled = Boolean.parseBoolean(row.get("SEARCH_ENABLED").toString());
				columnObject.put("COLUMN_NAME", columnName);
				columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName);
				columnObject.put("COLUMN_DATA_TYPE", columnDataType);
				columnObject.put("SORT_ENABLED", isSortEnabled);
				columnObject.put("SEARCH_ENABLED", isSearchEnabled);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnObject;
	}
	
	/**
	 * Every UserUEBAReports row is loaded, then only the given user's rows are removed in memory
	 * and the change is written back in one update.
	 */
	public static void deleteReportsForUser(Long userId)
	{
		 try {
		       DataObject delrow = CommonUtil.getPersistence().get("UserUEBAReports", (Criteria) null);
		       Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL);
		        delrow.deleteRows("UserUEBAReports", criteria);
		        CommonUtil.getPersistence().update(delrow);
		    } catch (Exception exception) {
		            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		    }
	}
	
	/**
	 * Throws NullPointerException if id is null; null entries in the array simply never match.
	 */
	public static boolean isIdPresent(Integer id,Integer[] categoriesIds)
	{
	for(Integer num : categoriesIds)
	{ 
	   	if (id.equals(num)) {
	        return true;
	    	}
			}    
		return false;
	}
	/**
	 * Always returns true, even when the query fails; a failure shows only as fewer or no
	 * categories added to reportsList.
	 */
	public static boolean reportsListHierarchy(JSONArray reportsList,ADSResourceBundle rb)
	{
		try
		{
			Long customReportCategoryId = getCategoryIdFromName("ueba.category.custom_reports");
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
			Criteria criteria=new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"),true,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			// Categories are sorted by CATEGORY_ID ascending, and the sort is inserted at position
			// 0 so it takes precedence.
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"),true),0);
			Persistence per=CommonUtil.getPersistence();
			DataObject dObj=per.get(query);
			if(!dObj.isEmpty())
			{
				Iterator iterator=dObj.getRows("CategoryTable");
				while(iterator.hasNext())
				{
					Row row=(Row) iterator.next();
					JSONObject categoryMap=new JSONObject();
					Long categoryid=Long.parseLong(row.get("CATEGORY_ID").toString());
					// The custom reports category is left out while there are no custom reports.
					if(categoryid.equals(customReportCategoryId) && isCustomReportsEmpty()) {
						continue;
					}
					categoryMap.put("name", rb.getString(row.get("CATEGORY").toString()));
					categoryMap.put("id", categoryid.toString());
					categoryMap.put("list", getSubCategoryGroups(categoryid,rb));
					reportsList.put(categoryMap);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}
	
}
