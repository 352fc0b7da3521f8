package com.zoho.za.ueba.client.api.reports;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil 
{
	private static volatile ReportUtil instance = null;
	// A list of columns which should be hidden in reports.
	public static List<String> excludedColumns = Arrays.asList("REQUESTPARAMETERS","RAWLOG","ERRORMESSAGE","MESSAGE","MSGFIELD","STATEMENT","PROTOPAYLOAD_STATUS_MESSAGE","COMMANDEXECUTED");

	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static ReportUtil getInstance() {
		if (instance == null) {
			synchronized (ReportUtil.class) {
				if (instance == null) {
					instance = new ReportUtil();
				}
			}
		}
		return instance;
	}

	private ReportUtil() {
	}
	
	public static JSONObject getReportCreationTime(Long reportId)
	{
		JSONObject returnObject = new JSONObject();
		try
		{
			// Only custom reports match here, so a predefined report yields IS_CUSTOM_REPORT false
			// and no CREATION_TIME.
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, 0));
			DataObject dobj = CommonUtil.getPersistence().get("UEBAReportModels",criteria);
			if(!dobj.isEmpty())
			{
				returnObject.put("IS_CUSTOM_REPORT", true);
				returnObject.put("CREATION_TIME", dobj.getFirstValue("UEBAReportModels","CREATION_TIME"));
			}
			else
			{
				returnObject.put("IS_CUSTOM_REPORT", false);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
			
		// On failure the object may be empty, holding neither key.
		return returnObject;
		
	}
	/**
	 * Retrieves report name of a report from persistence.
	 *
	 * @param reportId the report id
	 * @return reportName Report name for the given report id.
	 */
	public static String getReportNameFromId(Long reportId)
	{
		String reportName = "";
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),reportId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAReports", criteria);
			if(!dobj.isEmpty())
			{
				reportName =  dobj.getFirstValue("UEBAReports", "UEBA_REPORT_NAME").toString();
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Returns an empty string both when the report is absent and when the lookup fails.
		return reportName;
	}	
	
	public static Row formRow(String tableName, String[] columnNames, Object[] columnValues)throws Exception
	{
		Row row = new Row(tableName);
		return formRow(row, columnNames, columnValues);
	}
	
	/**
	 * Values are paired by index with the names; the values array must be at least as long as the
	 * names array.
	 */
	public static Row formRow(Row row, String[] columnNames, Object[] columnValues)throws Exception
	{
		for(int i=0; i< columnNames.length; i++)
		{
			row.set(columnNames[i], columnValues[i]);
		}
		return row;
	}

	/**
	 * Creates a custom report in the UEBAReports table.
	 *
	 * @param inputJSONObject holds reportName, addGroupName and GroupNameId of the custom report.
	 * @return the created report id.
	 */
	public static Long createUEBAReport(JSONObject inputJSONObject)
	{
		long reportId = -1;
		try
		{

			String reportName = inputJSONObject.optString("reportName",null);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			String addGroupName = inputJSONObject.optString("addGroupName",null);
			// GroupNameId is required; a missing key throws and the method returns -1. The value
			// -1 means the group is looked up by addGroupName instead.
			Long groupId = inputJSONObject.getLong("GroupNameId");
			if(groupId == -1)
			{
				groupId = getgroupIDFromName(addGroupName);
			}
			
			
			// A freshly constructed data object is empty, so this branch runs every time.
			if(dataObject.isEmpty())
			{
				List<String> columnNames = UEBAI18N.getLocaleColumnsList("UEBA_REPORT_NAME"); 
				Row symParamRow = new Row("UEBAReports");
				symParamRow.set("REPORT_CATEGORY_ID", groupId);
				// The same name is written into every locale column of UEBA_REPORT_NAME, so the
				// report shows one name in all languages until translated.
				for (String columnName : columnNames) 
				{
					symParamRow.set(columnName, reportName);
				}
				symParamRow.set("TITLE", reportName);
				symParamRow.set("DISPLAY_TYPE", "BOTH");
				symParamRow.set("REPORT_TYPE", 2);       
				symParamRow.set("PRIORITY", 1L);
				symParamRow.set("IS_PREDEFINED_REPORT", false);
				dataObject.addRow(symParamRow); 
				CommonUtil.getPersistence().add(dataObject);
				// The id is read back from the row after the add, when persistence has filled in
				// the generated key.
				reportId = Long.parseLong(symParamRow.get("UEBA_REPORT_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Returns -1 when creation fails for any reason, since the exception is only logged.
		return reportId;
	}

	/**
	 * Retrieve the report ids mapped to a user.
	 */
	public static Set<Long> getReportsForUser(Long userId)
	{
		Set<Long> reportSet = new HashSet<Long>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UserUEBAReports", criteria);
			if(!dObj.isEmpty())
			{
				// Duplicate report ids across rows collapse into one entry in the set.
				Iterator iterator = dObj.getRows("UserUEBAReports");
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					reportSet.add(reportId);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportSet;
	}
	
	/**
	 * Retrieves the columns name to be displayed by passing the the column id in UEBAColumns Table using the primary key.
	 *
	 * @param columnId the column id
	 * @param categoryId the category id
	 * @return the column names for the given id.
	 */
	public static Set<String> getColumnNamesFromId(Long columnId, int categoryId)
	{
		// A fresh list means no sub category filter is applied and the ids collected during the
		// query are discarded.
		return getColumnNamesFromId(columnId, categoryId, new ArrayList<Long>());
	}

	
	public static Set<String> getColumnNamesFromId(Long columnId, int categoryId, List<Long> subCategoryIds)
	{
		Set<String> columnNames = new HashSet<String>();
		DataSet dataSet = null;
		Connection connection = null;
		
	

		try
		{
		
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
				query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"));
				query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_NAME"));
				query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
				query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 2));
				query.addJoin(new Join("UEBAPivotColumns", "SubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
				query.addJoin(new Join("SubCategory", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
				query.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
				query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" }, new String[] { "GROUP_ID" }, 2));
				query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));
				Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
				
				// The filter and the column-id condition are both attached to the same criteria
				// instance; with no sub category ids, every sub category under the category
				// matches.
				if (!subCategoryIds.isEmpty()) {
					criteria.and(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryIds, 8));
				}
				
				query.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), columnId, 0)));
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				
				while (dataSet.next()) {

					Object columnName = dataSet.getValue(1);
					// The pivot column name, when set, takes precedence over the generic column
					// name in UEBAColumns, so one column id can yield different names per sub
					// category.
					columnNames.add(columnName != null ? columnName.toString() : dataSet.getAsString(2));	
					// Each matched sub category id is appended to the caller's list, so a caller
					// that passes its own list gets it back filled; the same id can be added more
					// than once.
					subCategoryIds.add(dataSet.getAsLong(3));
				}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return columnNames;
	}
	
	/**
	 * Used to get subcategory name from id.
	 *
	 * @param subCategoryId the sub category id
	 * @param rb the ADSResourceBundle instance
	 * @return the sub category name
	 */
	public static String getSubCategoryName(long subCategoryId,ADSResourceBundle rb)
	{
		String subCategoryName = "";
		try
		{
			Criteria dcCriteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("SubCategory", dcCriteria);
			if(!dobj.isEmpty())
			{
				subCategoryName = dobj.getFirstValue("SubCategory", "SUB_CATEGORY").toString();
				// Only names carrying this prefix are treated as resource keys; others are
				// returned as stored.
				if(subCategoryName.startsWith("ueba.sub_category."))
				{
					// A missing bundle entry makes the lookup fail and the method falls back to an
					// empty string, not the raw key.
					subCategoryName = rb.getString(subCategoryName+".sub_category_name");
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subCategoryName;
	}
	
	public static JSONArray getColumnsofSubcategory(Long subcategoryId)
	{
		JSONArray columns = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
			query.addJoin(new Join("UEBAColumns","UEBAReportColumnsReRev", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 2));
			query.addJoin(new Join("UEBAReportColumnsReRev","UEBAReportSubCategoryMapping", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subcategoryId, 0));
			DBRetriever.executeQueryRelAPI(query, columns);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columns;
	}
	
	/**
	 * Used to get subcategory name's resource bundle Key from id.
	 *
	 * @param subCategoryId the sub category id
	 * @return the sub category name's resource bundle Key
	 */
	
	public static String getSubCategoryNameI18NKey(long subCategoryId)
	{
		String subCategoryName = "";
		try
		{
			Criteria dcCriteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("SubCategory", dcCriteria);
			if(!dobj.isEmpty())
			{
				subCategoryName = dobj.getFirstValue("SubCategory", "SUB_CATEGORY").toString();
				
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subCategoryName;
	}
	
	public static Long getCategoryIdFromGroupId(Long groupId)
	{
		long categoryId = -1;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
			if(!dObj.isEmpty())
			{
				categoryId = Long.parseLong(dObj.getFirstValue("SubCategoryGroup", "CATEGORY_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;
	}
	
	public static Long getGroupIdFromReportId(Long reportId)
	{
		long groupId = -1;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAReports", criteria);
			if(!dObj.isEmpty())
			{
				groupId = Long.parseLong(dObj.getFirstValue("UEBAReports", "REPORT_CATEGORY_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;
	}
	
	public static Long getModuleIDFromCategID(Long categoryID)
	{
		long moduleID = -1;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryID, 0);
			DataObject dObj = CommonUtil.getPersistence().get("CategoryTable", criteria);
			if(!dObj.isEmpty())
			{
				moduleID = Long.parseLong(dObj.getFirstValue("CategoryTable", "MODULE_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return moduleID;
	}
	
	public static Long getCategoryIdFromReportId(Long reportId)
	{
		// Returns -1 when no category can be determined.
		Long categoryId = (long) -1;
		try
		{
			Set<Long> categoryIds = categoryIdsFromReportId(reportId);

			// Only a report mapped to exactly one category through its sub categories is resolved
			// directly; none or several fall back to the report's own group, and -1 comes back
			// when that lookup also finds nothing.
			if (categoryIds.size() == 1) {
				categoryId = categoryIds.iterator().next();
			}
			else {
				categoryId = getCategoryIdFromGroupId(getGroupIdFromReportId(reportId));
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryId;
	}
	
	/**
	 * Returns an empty set when the query fails, which leads the caller to the group-based
	 * fallback.
	 */
	private static Set<Long> categoryIdsFromReportId(Long reportId)
	{
		Set<Long> categoryIds = new HashSet<Long>();		
		SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
		query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
		query.addJoin(new Join("SubCategoryGroup", "SubCategory", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
		query.addJoin(new Join("SubCategory", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
		query.setCriteria(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), reportId, 0));
		
		Connection connection = null;
		DataSet dataset = null;
		
		try{
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			
			while (dataset.next()) {
				categoryIds.add(dataset.getAsLong(1));
			}	
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return categoryIds; 	
	}
	
	public static String getcategoryNameFromID(Long categoryId, ADSResourceBundle rb){
		String categoryName = "";
		try{

			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("CategoryTable", criteria);
			if(!dobj.isEmpty())
			{
				// CATEGORY holds a resource key that is always translated, unlike sub category
				// names.
				categoryName = rb.getString(dobj.getFirstValue("CategoryTable", "CATEGORY").toString());
			}
		}   
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryName;
	}
	
	public static JSONObject getViewDetailsFromCVID(Long cvId, ADSResourceBundle rb){
		JSONObject viewObject = new JSONObject(); 
		try{

			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
			if(!dObj.isEmpty())
			{
				Row row = dObj.getFirstRow("UEBACVConfig");
				Long viewId = Long.parseLong(row.get("CV_ID").toString());
				// CV_NAME is always treated as a resource key; if the lookup fails, the object
				// comes back empty.
				String view = rb.getString(row.get("CV_NAME").toString());
				viewObject.put("viewId", viewId);
				viewObject.put("viewName", view);
			}
		}   
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return viewObject;
	}
	
	public static String getSubcategoryIds(String value,int relationalOp,String languageSuffix){
		String idStr = "";
		try{
			int queryConstant = ActionConstants.getQueryConstants(relationalOp);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
			// The column name is built from the suffix, so the suffix must name an existing
			// localized SUB_CATEGORY column; an empty suffix queries the base column.
			selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY"+languageSuffix), value ,  queryConstant, false));				
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			if(!dobj.isEmpty())
			{
				for(Iterator iter=dobj.getRows("SubCategory"); iter.hasNext();)
				{
					Row row = (Row)iter.next();
					idStr+= row.get("SUB_CATEGORY_ID")+";";
				}
				// Drops the trailing separator, so three rows give a value like "4;7;9"; with no
				// rows the string stays empty and is not trimmed.
				idStr= idStr.substring(0, idStr.length() -1);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return idStr;
	}
	public static void updateFrequentlyViewedReports(Long reportId, Long userId){
		try{
			Criteria crit = new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "UEBA_REPORT_ID"), reportId, 0);
			crit = crit.and(new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "USER_ID"), userId, 0));
			DataObject dObj = CommonUtil.getPersistence().get("UEBAFrequentlyViewedReports", crit);
			// The first view creates the row with a count of 1; later views bump the count and the
			// view time on the existing row.
			if(dObj.isEmpty()){
				Row row = formRow("UEBAFrequentlyViewedReports",new String[]{"UEBA_REPORT_ID","USER_ID","REPORT_VIEW_TIME","COUNT"},new Object[]{reportId,userId,System.currentTimeMillis(),new Long(1)});
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
			}
			else{
				Row row = dObj.getFirstRow("UEBAFrequentlyViewedReports");
				// The stored COUNT is cast to Long, so a row whose count is null makes the
				// unboxing fail and the update is only logged.
				row = formRow(row,new String[]{"UEBA_REPORT_ID","USER_ID","REPORT_VIEW_TIME","COUNT"},new Object[]{reportId,userId,System.currentTimeMillis(),(Long)row.get("COUNT")+1});
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public static String getPivotField(Integer subCategoryID, int columnType)
	{
		// "-" is returned when no pivot column matches or the query fails.
		String field = "-";
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE"));			
			// Both criteria reference UEBAPivotColumns, so only columns that have a pivot entry
			// for this sub category can match.
			query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), columnType, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryID, 0));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (!dataObject.isEmpty())
			{
				field = dataObject.getFirstValue("UEBAPivotColumns", "COLUMN_NAME").toString();
			}
		}

		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return field;

	}

}
