/*
 * Reads and updates the report catalogue, from modules, categories and sub-category groups down to
 * reports, columns, pivot column names, views and per-user mappings, and shapes the rows into JSON
 * for menus, column lists, filters and tables. Most methods build a query and run it either
 * through the persistence layer, getting a DataObject, or through RelationalAPI, closing the
 * DataSet and connection in finally. Most catch and log exceptions and return their starting
 * default, such as an empty object, an empty string, -1, 0 or false. Two column builders check the
 * shared excludedColumns list together with DataMaskUtil.maskedFields to hide columns from
 * auditors.
 */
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
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.api.settings.anomalymodeling.AnomalyModelingUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.datafetcher.FetchUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.elasticsearch.action.get.GetResponse;

public class ReportUtil 
{
	/**
	 * Created lazily by getInstance. It is volatile so that the double-checked lock there hands
	 * other threads a fully constructed object.
	 */
	private static volatile ReportUtil instance = null;
	// A list of columns which should be hidden in reports.
	public static List<String> excludedColumns = Arrays.asList("REQUESTPARAMETERS","RAWLOG","ERRORMESSAGE","MESSAGE","MSGFIELD","STATEMENT","PROTOPAYLOAD_STATUS_MESSAGE","COMMANDEXECUTED");

	/**
	 * Uses double-checked locking. The unsynchronized first check avoids taking the class lock
	 * once the instance exists. The second check, inside the lock, stops two threads that both saw
	 * null from each creating an instance.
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

	/**
	 * Private, so instances come only from getInstance. Most members are static and need no
	 * instance. The six instance methods are setTimePeriod, getChartInputList,
	 * isUebaCvColumnsEmpty, getColumnList, getReportColumnList and getFilterColumnList, and they
	 * are reached through the singleton.
	 */
	private ReportUtil() {
	}
	
	/**
	 * Looks the report up in UEBAReportModels, restricted to rows with IS_PREDEFINED false, so a
	 * hit means a user-built model report. The result has IS_CUSTOM_REPORT and, only when that is
	 * true, the first row's CREATION_TIME. If the lookup throws, neither key is present, so
	 * callers should read IS_CUSTOM_REPORT with an opt method.
	 */
	public static JSONObject getReportCreationTime(Long reportId)
	{
		JSONObject returnObject = new JSONObject();
		try
		{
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
		// The empty string is returned both when no UEBAReports row matches and when the lookup
		// throws, so callers cannot tell a missing report from a failure.
		String reportName = "";
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),reportId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAReports", criteria);
			if(!dobj.isEmpty())
			{
				// Reads the base UEBA_REPORT_NAME column, not a locale-suffixed one. Other methods
				// here pass this value to rb.getString, treating it as a bundle key.
				reportName =  dobj.getFirstValue("UEBAReports", "UEBA_REPORT_NAME").toString();
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportName;
	}	
	
	/**
	 * Creates an empty row for tableName and delegates to the Row overload, which pairs the names
	 * with the values.
	 */
	public static Row formRow(String tableName, String[] columnNames, Object[] columnValues)throws Exception
	{
		Row row = new Row(tableName);
		return formRow(row, columnNames, columnValues);
	}
	
	/**
	 * Sets columnNames[i] to columnValues[i] for each index of columnNames, so the two arrays must
	 * be parallel. A shorter columnValues throws ArrayIndexOutOfBoundsException, and extra values
	 * are ignored. The same row object is returned, so an existing row can be rewritten in place,
	 * as updateFrequentlyViewedReports does.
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
		// Returns -1 when the insert does not happen or throws. Otherwise it returns the id
		// assigned to the new UEBAReports row.
		long reportId = -1;
		try
		{

			String reportName = inputJSONObject.optString("reportName",null);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			String addGroupName = inputJSONObject.optString("addGroupName",null);
			// getLong throws when GroupNameId is missing or not numeric, which reaches the catch
			// and leaves -1. The value -1 asks for the group to be found by addGroupName through
			// getgroupIDFromName, which gives 0 when no group has that exact name.
			Long groupId = inputJSONObject.getLong("GroupNameId");
			if(groupId == -1)
			{
				groupId = getgroupIDFromName(addGroupName);
			}
			
			
			if(dataObject.isEmpty())
			{
				// Writes the same reportName into every locale variant of UEBA_REPORT_NAME, so the
				// report has that name whatever language suffix a reader uses.
				// isExistingReportName checks across these same columns.
				List<String> columnNames = UEBAI18N.getLocaleColumnsList("UEBA_REPORT_NAME"); 
				Row symParamRow = new Row("UEBAReports");
				symParamRow.set("REPORT_CATEGORY_ID", groupId);
				for (String columnName : columnNames) 
				{
					symParamRow.set(columnName, reportName);
				}
				// The remaining columns mark the row as a non-predefined report with DISPLAY_TYPE
				// BOTH, a fixed REPORT_TYPE and PRIORITY 1.
				symParamRow.set("TITLE", reportName);
				symParamRow.set("DISPLAY_TYPE", "BOTH");
				symParamRow.set("REPORT_TYPE", 2);       
				symParamRow.set("PRIORITY", 1L);
				symParamRow.set("IS_PREDEFINED_REPORT", false);
				dataObject.addRow(symParamRow); 
				CommonUtil.getPersistence().add(dataObject);
				// The generated key is read back from the same row object after add. parseLong on
				// its text turns it into the returned id.
				reportId = Long.parseLong(symParamRow.get("UEBA_REPORT_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}

	/**
	 * Retrieve the report ids mapped to a user.
	 */
	public static Set<Long> getReportsForUser(Long userId)
	{
		// Collects every UEBA_REPORT_ID mapped to the user in UserUEBAReports. The set is empty
		// when there is no mapping or on error. getReports casts this return value to HashSet, so
		// the concrete type matters to that caller.
		Set<Long> reportSet = new HashSet<Long>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UserUEBAReports", criteria);
			if(!dObj.isEmpty())
			{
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
		// Delegates with a fresh empty list, which means no sub-category filter. The ids the
		// overload appends to that list are discarded.
		return getColumnNamesFromId(columnId, categoryId, new ArrayList<Long>());
	}

	
	/**
	 * Walks UEBAColumns, UEBAPivotColumns, SubCategory, UEBAReportSubCategoryMapping, UEBAReports,
	 * SubCategoryGroup and CategoryTable to find every name under which columnId appears for
	 * reports in categoryId. subCategoryIds is both input and output. When it is non-empty it
	 * narrows the search, and each result row's sub-category id is appended to it, so the caller's
	 * list grows and can hold repeats.
	 */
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
				
				// The sub-category restriction is added only when ids were supplied. With an empty
				// list, every sub-category of the category qualifies.
				if (!subCategoryIds.isEmpty()) {
					criteria = criteria.and(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryIds, 8));
				}
				
				query.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), columnId, 0)));
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				
				while (dataSet.next()) {

					Object columnName = dataSet.getValue(1);
					// DataSet positions follow select order: 1 is the pivot name, 2 the base
					// UEBAColumns name and 3 the sub-category id. The pivot name is preferred, and
					// the base name is used when it is null. Names go into a Set, so a name shared
					// by several sub-categories is kept once.
					columnNames.add(columnName != null ? columnName.toString() : dataSet.getAsString(2));	
					// Mutates the caller's list. The two-argument overload passes a throwaway
					// list, so its callers see no side effect.
					subCategoryIds.add(dataSet.getAsLong(3));
				}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			// Runs in finally, so the DataSet and connection are closed even when the query or the
			// iteration throws.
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
		// Returns the stored SUB_CATEGORY value. It is translated only when it starts with
		// ueba.sub_category., and then the bundle key is the stored value plus .sub_category_name.
		// For example, ueba.sub_category.x is looked up as ueba.sub_category.x.sub_category_name.
		// Other names are returned as stored, and the result is empty when the id is unknown.
		String subCategoryName = "";
		try
		{
			Criteria dcCriteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("SubCategory", dcCriteria);
			if(!dobj.isEmpty())
			{
				subCategoryName = dobj.getFirstValue("SubCategory", "SUB_CATEGORY").toString();
				if(subCategoryName.startsWith("ueba.sub_category."))
				{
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
	
	/**
	 * Finds the UEBAColumns rows used by reports mapped to subcategoryId, through
	 * UEBAReportColumnsReRev and UEBAReportSubCategoryMapping, and DBRetriever appends them to the
	 * array passed in. The query sets no DISTINCT, so a column used by several reports of the
	 * sub-category can appear more than once.
	 */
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
		// Does the same lookup as getSubCategoryName but returns the raw SUB_CATEGORY value
		// untranslated, leaving the bundle choice to the caller. The result is empty when the id
		// is unknown.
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
		// -1 marks both an unknown group and a failed lookup. The -1 from getGroupIdFromReportId
		// finds no group here and comes back as -1, which is how the fallback in
		// getCategoryIdFromReportId carries a not-found result.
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
		// REPORT_CATEGORY_ID on UEBAReports holds a SubCategoryGroup GROUP_ID, as the joins
		// elsewhere in this class pair them. So this returns the report's group, not its category,
		// and -1 when the report is unknown.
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
		// Reads MODULE_ID from the category row. It returns -1 when the category is unknown or the
		// lookup throws.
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
		// Prefers the category derived from the report's sub-category mappings when those give
		// exactly one category. No mapped category, or several when a report spans categories,
		// falls back to the category of the report's own group. Example: mappings yielding {3}
		// return 3. Mappings yielding {3, 5} or {} return
		// getCategoryIdFromGroupId(getGroupIdFromReportId(reportId)).
		Long categoryId = (long) -1;
		try
		{
			Set<Long> categoryIds = categoryIdsFromReportId(reportId);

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
	 * Collects CATEGORY_ID values reached from the report through UEBAReportSubCategoryMapping,
	 * SubCategory and SubCategoryGroup. The Set keeps each category once when several
	 * sub-categories share it. The set is empty when the query throws, which the caller treats
	 * like having no mappings.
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
	
	/**
	 * CATEGORY stores a bundle key, so the result is always the translated name, or empty when
	 * unknown. getSubCategoryGroups and getEventDetailsFromIndex compare this translated text, so
	 * their checks depend on the bundle's locale.
	 */
	public static String getcategoryNameFromID(Long categoryId, ADSResourceBundle rb){
		String categoryName = "";
		try{

			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("CategoryTable", criteria);
			if(!dobj.isEmpty())
			{
				categoryName = rb.getString(dobj.getFirstValue("CategoryTable", "CATEGORY").toString());
			}
		}   
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return categoryName;
	}
	
	/**
	 * Returns viewId, the CV_ID read back from the row, and viewName, the translated CV_NAME. The
	 * object is empty when the view does not exist or the lookup throws.
	 */
	public static JSONObject getViewDetailsFromCVID(Long cvId, ADSResourceBundle rb){
		JSONObject viewObject = new JSONObject(); 
		try{

			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
			if(!dObj.isEmpty())
			{
				Row row = dObj.getFirstRow("UEBACVConfig");
				Long viewId = Long.parseLong(row.get("CV_ID").toString());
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
	
	/**
	 * Matches SubCategory rows on the locale column SUB_CATEGORY plus languageSuffix, using the
	 * operator that ActionConstants maps relationalOp to. It joins the matching ids with ';'.
	 * Example: rows 4 and 9 give "4;9". No match, or an error, gives an empty string.
	 */
	public static String getSubcategoryIds(String value,int relationalOp,String languageSuffix){
		String idStr = "";
		try{
			int queryConstant = ActionConstants.getQueryConstants(relationalOp);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY"+languageSuffix), value ,  queryConstant, false));				
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			if(!dobj.isEmpty())
			{
				for(Iterator iter=dobj.getRows("SubCategory"); iter.hasNext();)
				{
					Row row = (Row)iter.next();
					idStr+= row.get("SUB_CATEGORY_ID")+";";
				}
				// Runs only after at least one id and separator were appended, so idStr is never
				// empty here. Cutting one character removes just the trailing ';'.
				idStr= idStr.substring(0, idStr.length() -1);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return idStr;
	}
	/**
	 * Keeps one UEBAFrequentlyViewedReports row per report and user. The first view inserts COUNT
	 * 1 with the current time, and later views rewrite the time and add one to COUNT. Example: a
	 * stored COUNT of 4 becomes 5.
	 */
	public static void updateFrequentlyViewedReports(Long reportId, Long userId){
		try{
			Criteria crit = new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "UEBA_REPORT_ID"), reportId, 0);
			crit = crit.and(new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "USER_ID"), userId, 0));
			DataObject dObj = CommonUtil.getPersistence().get("UEBAFrequentlyViewedReports", crit);
			if(dObj.isEmpty()){
				Row row = formRow("UEBAFrequentlyViewedReports",new String[]{"UEBA_REPORT_ID","USER_ID","REPORT_VIEW_TIME","COUNT"},new Object[]{reportId,userId,System.currentTimeMillis(),new Long(1)});
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
			}
			else{
				Row row = dObj.getFirstRow("UEBAFrequentlyViewedReports");
				// COUNT is cast to Long, so the stored value must be a Long. The key columns are
				// rewritten with the values they already hold, and only REPORT_VIEW_TIME and COUNT
				// actually change.
				row = formRow(row,new String[]{"UEBA_REPORT_ID","USER_ID","REPORT_VIEW_TIME","COUNT"},new Object[]{reportId,userId,System.currentTimeMillis(),(Long)row.get("COUNT")+1});
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns the pivot name of the first column whose COLUMN_TYPE equals columnType, for that
	 * sub-category, or "-" when none is found or the query throws. The criteria test
	 * UEBAPivotColumns.SUB_CATEGORY_ID, so a column with no pivot row for this sub-category cannot
	 * match.
	 */
	public static String getPivotField(Integer subCategoryID, int columnType)
	{
		String field = "-";
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE"));			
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

	/**
	 * Converts the start and end date, hour, minute and second strings into FROM and TO through
	 * DateTimeUtil.getTimePeriod and stores them as strings. serverValue carries inputDays
	 * unchanged, except that Custom Range in any case becomes customPeriod. If a conversion
	 * throws, the map is returned with whatever was put before the failure, which can be nothing.
	 */
	public Map<String,Object> setTimePeriod(Map<String,Object> inputParams)
	{
		HashMap<String,Object> inputParamsMap= new HashMap<String,Object>();
		String inputDays=(String) inputParams.get("inputDays");
		try
		{
			Long from= DateTimeUtil.getTimePeriod((String) inputParams.get("startTime"),(String) inputParams.get("startHour"),(String) inputParams.get("startMinute"),(String) inputParams.get("startSecond"));
			Long to= DateTimeUtil.getTimePeriod((String) inputParams.get("endTime"), (String) inputParams.get("endHour"), (String) inputParams.get("endMinute"), (String) inputParams.get("endSecond"));
			inputParamsMap.put("FROM", from.toString());
			inputParamsMap.put("TO", to.toString());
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
	/**
	 * Adds two option arrays to inputParams. chartInputList pairs each translated range label with
	 * the entry at the same index of chartInputValues. businessInputList pairs the all-hours,
	 * business-hours and non-business-hours labels with ids 0, 1 and 2, the ids getReportTimeRange
	 * maps back to the same labels. The label sits under name in the first list and under value in
	 * the second.
	 */
	public void getChartInputList(Map<String, Object> inputParams, ADSResourceBundle rb)
	{
		JSONArray chartInputArray=new JSONArray();
		JSONArray businessInputArray= new JSONArray();
		String[] chartInputNames={rb.getString("ueba.ReportGraphs.oneday_twoday"),rb.getString("ueba.ReportGraphs.oneday_oneweek"),rb.getString("ueba.ReportGraphs.oneweek_onemonth")};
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
			String[] businessHoursValues={"0","1","2"};
			for(int j=0;j<businessHoursNames.length;j++)
			{
				JSONObject obj=new JSONObject();
				obj.put("value",businessHoursNames[j]);
				obj.put("id", businessHoursValues[j]);
				businessInputArray.put(obj);
			}
			inputParams.put("chartInputList", chartInputArray);
			inputParams.put("businessInputList", businessInputArray);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * True when the view has no UEBACVColumns rows, and also when the lookup throws.
	 * getReportColumnList and getFilterColumnList use this to choose between the view's own column
	 * setup and the report's default columns, so a failed lookup sends them to the defaults.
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
	 * Reads REPORT_VISIBLE for one view and column pair. A missing pair or a failed lookup gives
	 * false, so the column counts as hidden.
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
				visible = Boolean.parseBoolean(dataObject.getFirstValue("UEBACVColumns", "REPORT_VISIBLE").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return visible;
	}
	/**
	 * Builds the ordered column descriptors of a report for one sub-category from
	 * UEBAReportColumnsReRev, sorted by PRIORITY_ID. It leaves out three columns resolved from UVH
	 * keys and, for non-TIME columns, the one whose alias equals excludeColumnName ignoring case.
	 * With visible non-zero, the stored visibility, default visibility, mandatory and filter flags
	 * are copied. Otherwise every column is marked visible and those flags are omitted.
	 */
	public JSONArray getColumnList(Long reportId,Long subCategoryId,int visible,ADSResourceBundle rb,String excludeColumnName)
	{
		JSONArray columnList=new JSONArray();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
			List<Long> list=new ArrayList<Long>();
			// The three excluded ids are resolved at run time through DataObjectUtil from UVH
			// keys. The NOT_IN criteria keeps those columns out of the query result.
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
					// With a single sub-category, getPivotColumnDetails returns either a plain
					// COLUMN_NAME or a one-element PIVOT_COLUMN_DETAILS array. The alias is taken
					// from whichever is present and stays empty if neither is.
					JSONObject columnDetails = getPivotColumnDetails(columnId,Collections.singletonList(subCategoryId),rb);
					String columnAlias = "";
					if(columnDetails.has("COLUMN_NAME")){
						columnAlias = columnDetails.getString("COLUMN_NAME");
					}else if(columnDetails.has("PIVOT_COLUMN_DETAILS")){
						columnAlias = columnDetails.getJSONArray("PIVOT_COLUMN_DETAILS").getJSONObject(0).getString("COLUMN_NAME");
					}
					// A column listed in excludedColumns is dropped only when some fields are
					// masked and the current technician is an auditor. Every other user still
					// receives it.
					if(!DataMaskUtil.maskedFields.isEmpty() && excludedColumns.contains(columnAlias.toUpperCase()))
					{
						if(UEBATechnicianHandler.isAuditor()) {
							continue;
						}
					}
					columnDetailsMap.put("columnAlias", columnAlias);
					// If getPivotColumnDetails returned an empty object because the column row is
					// missing, get throws here, and the catch returns the columns gathered so far.
					columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
					columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
					columnDetailsMap.put("columnType", columnDetails.get("COLUMN_TYPE"));
					columnDetailsMap.put("column_conf_id", columnId);
					boolean reportVisible = Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString());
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
					// A TIME column is moved to the front. The current first entry is replaced by
					// it and re-appended at the end. Example: [A, B] plus TIME gives [TIME, B, A].
					// A later TIME column would move the earlier one to the end in the same way.
					if(columnDetails.getInt("COLUMN_TYPE") == UEBAColumnType.TIME.getType())
					{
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
	
	/**
	 * Builds the column descriptors for a report table. The view's own UEBACVColumns rows set
	 * order and visibility if there are any; otherwise the report's UEBAReportColumnsReRev rows
	 * do, both sorted by PRIORITY_ID. Names are resolved against every sub-category of the report,
	 * so a pivoted column carries columnAliasArray with one name per sub-category, while a plain
	 * column carries columnAlias.
	 */
	public JSONArray getReportColumnList(Long cvId, Long reportId,String sortColumn,String sortOrder,ADSResourceBundle rb,Long userID)
	{
		JSONArray columnList=new JSONArray();
		try
		{
			boolean isSortASC = true;
			// Any order other than DESC, ignoring case, counts as ascending. A null sortOrder
			// throws, and the method returns an empty list.
			if(sortOrder.equalsIgnoreCase("DESC")){
				isSortASC = false;
			}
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
							
							// For a TIME column, each pivot name is compared as the literal TIME.
							// So sortColumn must be TIME to mark a time column as sorted.
							if(columnDetails.optInt("COLUMN_TYPE") == UEBAColumnType.TIME.getType())
							{
								columnName = "TIME";
							}
							if(columnName.toString().equalsIgnoreCase("VIEW_DETAILS"))
							{
								columnDetailsMap.put("mandatory", true);
							}
							// The loop stops at the first pivot name equal to sortColumn, with
							// exact case, so columnNameTemp keeps that name. With no match, it
							// keeps the last name in the array, and that name is what the
							// exclusion check below tests.
							if(columnName.equals(sortColumn))
							{
								columnDetailsMap.put("isSortedColumn", true);
								columnDetailsMap.put("isSortASC", isSortASC);
								break;
							}
						}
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
					// Spaces are removed and the name upper-cased before the excludedColumns test,
					// so Raw Log becomes RAWLOG. The column is dropped only when userID belongs to
					// an auditor and some fields are masked.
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
					// Visibility comes from whichever table was chosen, so a view's own
					// REPORT_VISIBLE overrides the report default.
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
	
	/**
	 * Returns the columns a user can filter on. It makes the same view-or-report table choice as
	 * getReportColumnList, limited to REPORT_VISIBLE rows, and keeps only columns that UEBAColumns
	 * marks SEARCH_ENABLED. Plain columns carry columnAlias. Pivoted ones carry columnAliasArray,
	 * and their first name serves as the alias for the masking check.
	 */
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
			// Only columns currently shown in the table are offered as filters.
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
							// Parsed from its string form, which gives a separate JSONArray from
							// the one held in columnDetails.
							JSONArray jsonArray = new JSONArray(columnDetails.get("PIVOT_COLUMN_DETAILS").toString());
							columnDetailsMap.put("columnAliasArray", jsonArray);
							columnAlias = jsonArray.getJSONObject(0).getString("COLUMN_NAME");
						}
						columnDetailsMap.put("displayname", columnDetails.get("COLUMN_DISPLAY_NAME").toString());
						columnDetailsMap.put("dataType", columnDetails.get("COLUMN_DATA_TYPE"));
						columnDetailsMap.put("column_conf_id", columnId);
						columnDetailsMap.put("visible", true);
						columnDetailsMap.put("bgColumn",false);
						columnDetailsMap.put("searchenabled", true);
						// Masking here works per field. An auditor loses only the columns whose
						// alias is itself in maskedFields, unlike the excludedColumns rule used by
						// the other column builders.
						Boolean isAuditor = UEBATechnicianHandler.isAuditor();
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
	 * Reads one UEBAColumns row into COLUMN_NAME, the translated COLUMN_DISPLAY_NAME,
	 * COLUMN_DATA_TYPE and the sort and search flags, with no pivot resolution. The object is
	 * empty when the column is unknown. getUEBAFilterColumnList relies on this shape.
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
	
	public static void deleteReportsForUser(Long userId)
	{
		 try {
		       // Loads every UserUEBAReports row. deleteRows then removes the user's rows from
		       // that DataObject, and update persists the change.
		       DataObject delrow = CommonUtil.getPersistence().get("UserUEBAReports", (Criteria) null);
		       Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL);
		        delrow.deleteRows("UserUEBAReports", criteria);
		        CommonUtil.getPersistence().update(delrow);
		    } catch (Exception exception) {
		            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		    }
	}
	
	/**
	 * Linear search with equals, so Integer values compare by value rather than identity. An empty
	 * array returns false. A null id throws on the first element.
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
	 * Appends one entry per category that is both REPORT_DEFAULT_VISIBLE and REPORT_ENABLED, in
	 * CATEGORY_ID order. Each entry holds the translated name, the id and the group and report
	 * tree from getSubCategoryGroups. The custom reports category is skipped while
	 * isCustomReportsEmpty finds no enabled model. The method returns true even after an
	 * exception, so the filled list is the only sign of success.
	 */
	public static boolean reportsListHierarchy(JSONArray reportsList,ADSResourceBundle rb)
	{
		try
		{
			// Resolved by its stored key. getCategoryIdFromName returns 0 when the key is not
			// found.
			Long customReportCategoryId = getCategoryIdFromName("ueba.category.custom_reports");
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
			Criteria criteria=new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"),true,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(criteria);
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

    /**
     * Single-query form of getGroupIdFromReportId followed by getCategoryIdFromGroupId.
     * UEBAReports is joined to SubCategoryGroup on REPORT_CATEGORY_ID equal to GROUP_ID, and the
     * group's CATEGORY_ID is returned, or -1 when either row is missing. Unlike
     * getCategoryIdFromReportId, it ignores sub-category mappings.
     */
    public static Long getCategoryIDFromReportId(Long reportId) {
        Long categoryId = -1L;
        try {
            Table table = Table.getTable("UEBAReports");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), Column.getColumn("SubCategoryGroup", "GROUP_ID"), 0);
            Join join = new Join("UEBAReports", "SubCategoryGroup", criteria, 2);
            query.addJoin(join);
            Criteria idCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            query.setCriteria(idCriteria);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                categoryId = Long.parseLong(dObj.getFirstValue("SubCategoryGroup", "CATEGORY_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryId;
    }

    /**
     * Lists every REPORT_DEFAULT_VISIBLE category by PRIORITY as a checkbox entry. value is the
     * translated name; visible and checked follow REPORT_VISIBLE; checkBoxId is check plus the id;
     * the category with id 1 gets class active. Exceptions are not caught and reach the caller.
     */
    public static JSONArray getAllCategoriesEmber(HttpServletRequest request) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportCategoryList = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
        Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), Boolean.valueOf(true), 0);
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("CategoryTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject categoryMap = new JSONObject();
                Integer categoryid = Integer.valueOf(row.get("CATEGORY_ID").toString());
                categoryMap.put("value", rb.getString((String) row.get("CATEGORY")));
                boolean visible = true;
                String checked = "checked";
                if (!Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString())) {
                    visible = false;
                    checked = "";
                }
                categoryMap.put("visible", visible);
                categoryMap.put("checked", checked);
                categoryMap.put("id", categoryid.toString());
                categoryMap.put("checkBoxId", "check" + categoryid.toString());
                categoryMap.put("class", categoryid.equals(Integer.valueOf(1)) ? "active" : "");
                reportCategoryList.put(categoryMap);
            }
        }
        return reportCategoryList;
    }

    /**
     * Returns an array holding one inner array of enabled modules sorted by MODULE_ID. Each module
     * has id and the translated NAME as both title and value. With no enabled module, the outer
     * array is empty rather than holding an empty group.
     */
    public static JSONArray getModulesEmber(HttpServletRequest request) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportModuleList = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleTable"));
        query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
        query.addSortColumn(new SortColumn("ModuleTable", "MODULE_ID", true));
        Criteria criteria = new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"), Boolean.valueOf(true), 0);
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            JSONArray optGroup = new JSONArray();
            Iterator iterator = dObj.getRows("ModuleTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject moduleMap = new JSONObject();
                Integer moduleID = Integer.valueOf(row.get("MODULE_ID").toString());
                moduleMap.put("id", moduleID);
                moduleMap.put("title", rb.getString((String) row.get("NAME")));
                moduleMap.put("value", rb.getString((String) row.get("NAME")));
                optGroup.put(moduleMap);
            }
            reportModuleList.put(optGroup);
        }
        return reportModuleList;
    }

    /**
     * Returns a flat list of enabled modules, optionally narrowed by customReportCriteria, each
     * with id and translated NAME. No sort column is set, so the order is the database's.
     * getSelectedModuleAndCategory uses the first entry as the default module, so an empty result
     * makes that lookup throw.
     */
    public static JSONArray getModules(HttpServletRequest request, Criteria customReportCriteria) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportModuleList = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleTable"));
        query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"), Boolean.valueOf(true), 0);
        if (customReportCriteria != null) {
            criteria = criteria.and(customReportCriteria);
        }
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("ModuleTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject moduleMap = new JSONObject();
                Integer moduleID = Integer.valueOf(row.get("MODULE_ID").toString());
                moduleMap.put("id", moduleID);
                moduleMap.put("value", rb.getString((String) row.get("NAME")));
                reportModuleList.put(moduleMap);
            }
        }
        return reportModuleList;
    }

    /**
     * Matches the stored CATEGORY key, such as ueba.category.custom_reports, not the translated
     * text. It returns 0 when the key is missing or the lookup throws, unlike the -1 most id
     * lookups here use.
     */
    public static long getCategoryIdFromName(String categoryName) {
        long categoryId = 0;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CategoryTable"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
            Criteria dcCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), categoryName, 0, false);
            query.setCriteria(dcCriteria);
            DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dobj.isEmpty()) {
                categoryId = Long.parseLong(dobj.getFirstValue("CategoryTable", "CATEGORY_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryId;
    }

    /**
     * Builds the group level of the report menu for one category: enabled groups by PRIORITY, each
     * with its name and the user's reports from getReports. Groups with no such reports are left
     * out. When the custom reports category ends up with no group, a My Reports group holding one
     * entry with modelId -1 is added.
     */
    private static JSONArray getSubCategoryGroups(Long categoryId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), Boolean.valueOf(true), 0));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true));
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("SubCategoryGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
                    String groupName = row.get("GROUP_NAME").toString();
                    // Stored values that start with this prefix are bundle keys, and the lookup
                    // key is GROUP_NAME plus .group_name. Other names are shown as stored.
                    if (groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString(row.get("GROUP_NAME") + ".group_name");
                    }
                    JSONArray getReportsArray = getReports(groupId, rb);
                    if (getReportsArray.length() > 0) {
                        JSONObject groupDetails = new JSONObject();
                        groupDetails.put("subCategoryId", groupId);
                        groupDetails.put("name", groupName);
                        groupDetails.put("hasDropdown", true);
                        groupDetails.put("list", getReportsArray);
                        subCategoryArray.put(groupDetails);
                    }
                }
            }
            // The custom category is recognised by comparing translated names, so both sides come
            // from the same bundle.
            if (subCategoryArray.length() == 0 && getcategoryNameFromID(categoryId, rb).equals(rb.getString("ueba.category.custom_reports"))) {
                JSONArray reportArray = new JSONArray();
                JSONObject reportDetails = new JSONObject();
                reportDetails.put("modelId", -1);
                reportDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
                reportDetails.put("routeName", "reports.all-reports");
                reportArray.put(reportDetails);
                JSONObject groupDetails = new JSONObject();
                // The group id is looked up by the translated group name. getgroupIDFromName
                // compares GROUP_NAME exactly and returns 0 when nothing matches.
                groupDetails.put("subCategoryId", getgroupIDFromName(rb.getString("ueba.subcategory_group.my_reports.group_name")));
                groupDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
                groupDetails.put("hasDropdown", true);
                groupDetails.put("list", reportArray);
                subCategoryArray.put(groupDetails);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Returns the reports of one group that the logged-in user is mapped to and that have both
     * IS_ENABLED and REPORT_ENABLED set, sorted by PRIORITY. Each becomes modelId, a name
     * translated from UEBA_REPORT_NAME and the route reports.all-reports.
     */
    private static JSONArray getReports(Long groupId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // The user's mapped report ids become the IN list. DBUtil.combineCriteria then
            // combines that list with the group and enable conditions.
            HashSet<Long> reportSet = (HashSet<Long>) getReportsForUser(userId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
            Criteria idCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, 0);
            Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportSet.toArray(), 8);
            Criteria enableCriteria = new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"), Boolean.valueOf(true), 0);//No I18N
            enableCriteria = enableCriteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.valueOf(true), 0));//No I18N
            Criteria criteria = DBUtil.combineCriteria(idCriteria, reportCriteria);
            criteria = DBUtil.combineCriteria(criteria, enableCriteria);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"), true), 0);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("UEBAReports");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long subCategoryId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());//No I18N
                    String subCategoryName = rb.getString(row.get("UEBA_REPORT_NAME").toString());//No I18N
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("modelId", subCategoryId);//No I18N
                    groupDetails.put("name", subCategoryName);//No I18N
                    groupDetails.put("routeName", "reports.all-reports");//No I18N
                    subCategoryArray.put(groupDetails);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Returns REPORT_CATEGORY_TYPE of the report, defaulting to 1 when the report is missing. Only
     * DataAccessException is caught, so a ClassCastException from a non-Integer stored value
     * reaches the caller. A null column value is returned as null.
     */
    public static Integer getCategoryType(Long auditReportId) {

        Integer categoryId = 1;

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), auditReportId, 0);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("UEBAReports", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("UEBAReports");
                categoryId = (Integer) row.get("REPORT_CATEGORY_TYPE");
            }
        } catch (DataAccessException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryId;
    }

    /**
     * Assembles the advanced-search model from the table's column descriptors. It gathers the
     * searchable columns, the non-character subset, the translated search types and AND/OR
     * operators, a blank search group with its filter wrapper, and any saved search found under
     * advSearchData. Each descriptor must hold bgColumn, visible and searchenabled as Booleans; a
     * missing key throws and leaves this method.
     */
    public static JSONObject getAdvSearchOptions(JSONObject tabInputParams, JSONArray tableAllColumnList, ADSResourceBundle rb) throws Exception {

        JSONObject tableSearchOptions = new JSONObject();
        JSONArray columnsList = new JSONArray();
        JSONArray nonCharColumns = new JSONArray();
        for (int i = 0; i < tableAllColumnList.length(); i++) {
            JSONObject column = tableAllColumnList.getJSONObject(i);
            if ((Boolean) column.get("bgColumn") || !(Boolean) column.get("visible") || !(Boolean) column.get("searchenabled")) { //checking for visibility and searchenabled
                continue;
            }
            JSONObject searchRowColumn = new JSONObject();
            String columnName = null;
            if (column.has("columnAlias")) {
                columnName = (String) column.get("columnAlias");
            } else if (column.has("columnAliasArray")) {
                // For a pivoted column the id is the whole columnAliasArray serialised as JSON
                // text, so one entry stands for all of that column's per-sub-category names.
                columnName = column.get("columnAliasArray").toString();
            }
            searchRowColumn.put("id", columnName);
            searchRowColumn.put("value", column.get("displayname"));
            columnsList.put(searchRowColumn);

            // dataType is compared as text, so a numeric 2 and the string "2" both qualify, and
            // those column ids are listed in nonCharColumns.
            if (column.get("dataType").toString().equalsIgnoreCase("2")) { //non-char columns
                nonCharColumns.put(columnName);
            }
        }

        String[] searchTypesArr = {"contains", "notContains", "startsWith", "endsWith", "equals", "notEquals"};
        StringBuilder searchTypesStr = new StringBuilder();
        for (String str : searchTypesArr) {
            // Each type becomes an object literal such as {value:'label',id:'contains'} followed
            // by a comma. The last comma is cut before the text is wrapped in brackets and parsed,
            // and org.json accepts the single quotes and unquoted keys. Translated labels must not
            // contain a single quote, since it would end the quoted value.
            searchTypesStr.append("{value:'").append(rb.getString("ueba.advsearch.searchtypes." + str)).append("',id:'").append(str).append("'},");
        }
        JSONArray searchTypes = new JSONArray("[" + searchTypesStr.substring(0, searchTypesStr.length() - 1) + "]");

        String[] integerSearchTypesArr = {"equals", "notEquals"};
        StringBuilder integerSearchTypesStr = new StringBuilder();
        for (String str : integerSearchTypesArr) {
            integerSearchTypesStr.append("{value:'").append(rb.getString("ueba.advsearch.searchtypes." + str)).append("',id:'").append(str).append("'},");
        }
        // Same construction, limited to equals and notEquals.
        JSONArray integerSearchTypes = new JSONArray("[" + integerSearchTypesStr.substring(0, integerSearchTypesStr.length() - 1) + "]");

        // The operator labels are translated, while their ids stay the fixed AND and OR.
        JSONArray searchOperators = new JSONArray("[{value:'" + rb.getString("ueba.advsearch.operator.and") + "',id:'AND'},{value:'" + rb.getString("ueba.advsearch.operator.or") + "',id:'OR'}]");

        JSONObject emptySearchGroup = new JSONObject();
        if (columnsList.length() > 0) {
            // The first offered column is the default search column. With no searchable column,
            // searchColumn is simply absent.
            emptySearchGroup.put("searchColumn", ((JSONObject) columnsList.get(0)).get("id")); //First column is the default
        }
        emptySearchGroup.put("searchType", "contains");//default search
        emptySearchGroup.put("searchValue", "");
        emptySearchGroup.put("operator", "AND"); //default operator

        JSONObject emptyFilterArray = new JSONObject();
        emptyFilterArray.put("filterArray", new JSONArray().put(emptySearchGroup));
        emptyFilterArray.put("operator", "AND");

        tableSearchOptions.put("columnsList", columnsList);
        tableSearchOptions.put("nonCharColumns", nonCharColumns);
        tableSearchOptions.put("searchTypes", searchTypes);
        tableSearchOptions.put("integerSearchTypes", integerSearchTypes);
        tableSearchOptions.put("searchOperators", searchOperators);
        tableSearchOptions.put("emptySearchGroup", emptySearchGroup);
        tableSearchOptions.put("emptyFilterArray", emptyFilterArray);

        // A saved search must hold searchGroups, searchQuery and errorText; otherwise get throws
        // and the exception leaves this method.
        if (tabInputParams.has("advSearchData")) {
            tableSearchOptions.put("searchGroups", tabInputParams.getJSONObject("advSearchData").getJSONArray("searchGroups"));
            tableSearchOptions.put("searchQuery", tabInputParams.getJSONObject("advSearchData").get("searchQuery"));
            tableSearchOptions.put("errorText", tabInputParams.getJSONObject("advSearchData").get("errorText"));
        } else {
            tableSearchOptions.put("searchGroups", new JSONArray());
        }
        return tableSearchOptions;
    }

    /**
     * Returns the BASE_MODEL_IDs mapped to the view as a comma-separated string, for example
     * "12,15,20", or an empty string. userOrHostCriteria 0 or 1 keeps only models whose
     * FEATURE_LIST is one of the report's user or host entity mappings from getEntityMapping. Any
     * other value skips that filter.
     */
    public static String getBaseModels(Long reportId, Long cvId,int userOrHostCriteria) {

        StringBuilder baseModels = new StringBuilder();

        try {
            List<String> features=new ArrayList<>();
            int compare = 8; // match any of the features
            boolean userHostCriteriaReq = true;
            if(userOrHostCriteria == 0){
                features = getEntityMapping(reportId, UEBAColumnType.USER);
            }
            else if (userOrHostCriteria ==1) {
                features = getEntityMapping(reportId, UEBAColumnType.HOST);
            } else {
                userHostCriteriaReq =false;
            }
            Table table = Table.getTable("UEBACVBaseModelMapping");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
            query.addSelectColumn(Column.getColumn("ModelTable", "*"));

            Criteria joinCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), Column.getColumn("ModelTable", "BASE_MODEL_ID"), 0);
            Join join = new Join("UEBACVBaseModelMapping", "ModelTable", joinCriteria, 2);
            query.addJoin(join);

            Criteria queryCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), cvId, 0);
            if(userHostCriteriaReq)
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("ModelTable", "FEATURE_LIST"), features.toArray(), compare));

            query.setCriteria(queryCriteria);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("ModelTable");
                while (iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    int baseModelId = Integer.parseInt(row.get("BASE_MODEL_ID").toString());
                    // Starts the string with the first id and prefixes each later id with a comma,
                    // so there is no leading or trailing separator.
                    if(baseModels.toString().equalsIgnoreCase(""))
                        baseModels = new StringBuilder(String.valueOf(baseModelId));
                    else
                        baseModels.append(",").append(baseModelId);
                }
            }
        } catch (Exception e) {
            com.zoho.za.ueba.common.api.log.LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return baseModels.toString();
    }

	//Get the name of selected Entity mapping through Entity mapping column name that is retrieved from SQL.
	private static List<String> getEntityMapping(Long reportId, UEBAColumnType columnType)
	{
		// Selects ModelTable.ENTITY_MAPPING for the report's views. The mapping's column type is
		// found either through the pivot column named by the mapping within the model's
		// sub-category, or directly in UEBAColumns under the alias uebaColumnsTableAlias. So a
		// mapping counts whether it names a pivot column or a base column.
		List<String> entityMappings = new ArrayList<>();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
		query.addSelectColumn(Column.getColumn("ModelTable", "ENTITY_MAPPING"));
		
		query.addJoin(new Join("ModelTable", "UEBACVBaseModelMapping",new String[]{"BASE_MODEL_ID"},new String[]{"BASE_MODEL_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig",new String[]{"CV_ID"},new String[]{"CV_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ModelTable", "UEBAPivotColumns",new String[]{"ENTITY_MAPPING", "SUB_CATEGORY_ID"},new String[]{"COLUMN_NAME", "SUB_CATEGORY_ID"},Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN));
		
		Criteria joinCriteria = new Criteria(Column.getColumn("ModelTable", "ENTITY_MAPPING"), Column.getColumn("uebaColumnsTableAlias", "COLUMN_NAME"), QueryConstants.EQUAL);
		query.addJoin(new Join("ModelTable", "ModelTable", "UEBAColumns", "uebaColumnsTableAlias", joinCriteria, Join.LEFT_JOIN));
		
		Criteria criteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"), 0, QueryConstants.EQUAL));
		// negate applies to the pair built so far, so a model is excluded only when it has both
		// ALGORITHM_ID 2 and ENCODING_SCHEME_ID 0. The report condition is ANDed after the
		// negation and is not itself negated.
		criteria = criteria.negate();
		criteria = criteria.and(new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
		// Either path may supply the type. The OR accepts the mapping when the pivot-resolved
		// column or the directly matched column has the requested type.
		Criteria criteria1 = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), columnType.getType(), QueryConstants.EQUAL);
		criteria1 = criteria1.or(new Criteria(Column.getColumn("uebaColumnsTableAlias", "COLUMN_TYPE"), columnType.getType(), QueryConstants.EQUAL));
		query.setCriteria(criteria.and(criteria1));
		
		DataSet ds = null;
		Connection connection = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, connection);
			
			while(ds.next())
			{
				// One entry per result row, so repeats are kept.
				entityMappings.add(ds.getAsString(1));
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
		return entityMappings;
	}
	
	/**
	 * Returns the first enabled report by PRIORITY in the category's first enabled group, found by
	 * getFirstGroupId. It returns 0 when there is none.
	 */
	public static Long getFirstReportId(Long categoryId)
	{
		long reportId = 0;
		
		try
		{
			Long groupId = getFirstGroupId(categoryId);
			
			Table table = Table.getTable("UEBAReports");
			
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports","PRIORITY"),true),0);
			Criteria categoryCriteria = new Criteria(Column.getColumn("UEBAReports","REPORT_CATEGORY_ID"),groupId,QueryConstants.EQUAL);
			categoryCriteria  = categoryCriteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(categoryCriteria);
			
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				reportId = Long.parseLong( dObj.getFirstValue("UEBAReports", "UEBA_REPORT_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return reportId;
	}
	
	/**
	 * Returns the first enabled group of the category by PRIORITY, or 0 when there is none.
	 * getFirstReportId then searches group 0 and finds nothing.
	 */
	private static Long getFirstGroupId(Long categoryId)
	{
		long groupId = 0;
		
		try
		{
			Table table = Table.getTable("SubCategoryGroup");
			
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup","PRIORITY"),true),0);
			Criteria categoryCriteria = new Criteria(Column.getColumn("SubCategoryGroup","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			categoryCriteria  = categoryCriteria.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(categoryCriteria);
			
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				groupId = Long.parseLong(dObj.getFirstValue("SubCategoryGroup", "GROUP_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return groupId;
	}
	
	/**
	 * Returns the first category that is both REPORT_VISIBLE and REPORT_ENABLED, ordered by
	 * MODULE_ID and then PRIORITY, or 0 when there is none. It is package-private and used by
	 * updateReportIds.
	 */
	static Long getFirstCategoryId()
	{
		long categoryId = 0;
		
		try
		{
			Table table = Table.getTable("CategoryTable");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable","MODULE_ID"),true),0);
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable","PRIORITY"),true),1);
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable","REPORT_VISIBLE"),true,QueryConstants.EQUAL);
			criteria  = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				categoryId = Long.parseLong(dObj.getFirstValue("CategoryTable", "CATEGORY_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return categoryId;
	}
	
	/**
	 * Sets the default report selection. The first visible category and its first report are
	 * stored in the HTTP session under REPORT_CATEGORY_ID and REPORT_MODEL_ID and copied into
	 * returnObject. The category is resolved first because the report lookup depends on it.
	 * getSession creates a session when none exists.
	 */
	public static void updateReportIds(HttpServletRequest request, JSONObject returnObject)
	{
		try
		{
			HttpSession session = request.getSession();
			
			Long categoryId = getFirstCategoryId();
			session.setAttribute("REPORT_CATEGORY_ID",categoryId);
			returnObject.put("REPORT_CATEGORY_ID",categoryId);
			
			Long reportId = getFirstReportId(categoryId);
			session.setAttribute("REPORT_MODEL_ID", reportId);
			returnObject.put("REPORT_MODEL_ID", reportId);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * True when no UEBAReportModels row with IS_REPORTING_ENABLED can be reached from the custom
	 * reports category through its groups and reports. It is also true when the query throws, so
	 * an error hides that category in reportsListHierarchy.
	 */
	private static boolean isCustomReportsEmpty()
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(new Column(null,"*"));
			
			query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"}, Join.INNER_JOIN));
			// UEBA_REPORT_ID is joined to UEBA_REPORT_ID of UEBAReportModels.
			query.addJoin(new Join("UEBAReports", "UEBAReportModels", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
			
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"),"ueba.category.custom_reports",QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_REPORTING_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			
			DataObject dObj = DataAccess.get(query);
			
			if(dObj.isEmpty())
			{
				return true;
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return true;
		}
		return false;
	}
	
	/**
	 * Writes NO_OF_COLUMNS for the view with one UPDATE, without reading the row first. A view
	 * that does not exist simply updates nothing.
	 */
	public static void updateNumberOfColumns(Long cvId, Long columnValue)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
			
			UpdateQuery upquery = new UpdateQueryImpl("UEBACVConfig");
			upquery.setUpdateColumn("NO_OF_COLUMNS",columnValue);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);
			
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Reads NO_OF_COLUMNS back. The result is 0 when the view is unknown, when the value is null
	 * and toString throws, or when the lookup fails.
	 */
	public static int getNumberOfColumn(Long cvId)
	{
		int columnValue = 0;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
			DataObject dObj =  CommonUtil.getPersistence().get("UEBACVConfig", criteria);
			if(!dObj.isEmpty()) {
				columnValue = Integer.parseInt((dObj.getFirstValue("UEBACVConfig", "NO_OF_COLUMNS")).toString());
			}
		}
		catch(Exception e) 
		 {
			 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columnValue;
	}
	
    /**
     * Reads only UEBAReports.IS_ENABLED. It does not consider REPORT_ENABLED or the group and
     * category flags that isReportEnabled checks. It returns false when the report is missing.
     */
    public static boolean checkUEBAReportStatus(Long reportId){
		boolean status = false;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dObj =  CommonUtil.getPersistence().get("UEBAReports", criteria);
			if(!dObj.isEmpty()){
				status=Boolean.parseBoolean(dObj.getFirstValue("UEBAReports", "IS_ENABLED").toString()); 	
			}
		} catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
    
	/**
	 * True only when the report, its group and its category are all REPORT_ENABLED, the category
	 * is REPORT_VISIBLE and the user is mapped to the report. The four tables are named in one get
	 * call, and the criteria span all of them.
	 */
	public static boolean isValidReport(Long reportId,long userId){
		boolean status = false;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_VISIBLE"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL));
			
			DataObject dataObject= CommonUtil.getPersistence().get(Arrays.asList("CategoryTable","SubCategoryGroup","UEBAReports","UserUEBAReports"), criteria);

			if(!dataObject.isEmpty()) {
				status =  true;  
			}
		} catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Finds the first enabled report outside the custom reports category whose group and category
	 * are enabled and whose category is visible. Rows are ordered by MODULE_ID, CATEGORY_ID, group
	 * PRIORITY and report id, and only the first DataSet row is read. It returns -1 when there is
	 * no such report.
	 */
	public static Long getFirstReport()
	{
		Long reportId = -1L;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
			selectQuery.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CategoryTable", "ModuleTable", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
			
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ModuleTable", "MODULE_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, QueryConstants.EQUAL); 
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "CATEGORY"),"ueba.category.custom_reports", QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_VISIBLE"), true, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			
			List<SortColumn> sortColumns = new ArrayList<>();
			sortColumns.add(new SortColumn(Column.getColumn("ModuleTable", "MODULE_ID"), true));
			sortColumns.add(new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"), true));
			sortColumns.add(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true));
			sortColumns.add(new SortColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), true));
			selectQuery.addSortColumns(sortColumns);
			
			DataSet dataset = null;
			Connection connection = null;
			try 
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery,connection);

				if (dataset != null) 
				{
					if (dataset.next()) 
					{
						reportId = dataset.getAsLong("UEBA_REPORT_ID");
					}
				}
			} 
			catch (Exception e) 
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}
	
	/**
	 * Returns every UEBA_REPORT_ID matching criteria, or every report when criteria is null.
	 */
	public static List<Long> getReportList(Criteria criteria)
	{
		List<Long> reportArray = new ArrayList<Long>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			if(criteria != null)
			{
				query.setCriteria(criteria);
			}
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty())
			{
				Iterator iterator = dObj.getRows("UEBAReports");
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					Long reportId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());
					reportArray.add(reportId);
				}
			}
		}
		catch(Exception e)
		{
			 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportArray;
	}
	
	/**
	 * Matches GROUP_NAME exactly, so groups stored under a bundle key must be looked up by that
	 * key and custom groups by their literal name. It returns 0 when no group matches.
	 */
	public static Long getgroupIDFromName(String groupName){
		long groupId = 0;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_NAME"),groupName, QueryConstants.EQUAL);
		
	    	DataObject dobj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
	    	if(!dobj.isEmpty()){
	    		groupId = Long.parseLong(dobj.getFirstValue("SubCategoryGroup", "GROUP_ID").toString());
	    	}
		}
		catch(Exception e)
		{
			 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;
	}
	
	/**
	 * Reads CRITERIA_TYPE of the view, or 0 when the view is missing or the lookup throws.
	 */
	public static int getCriteriaType(Long cvId){
		int criteriaType = 0;
		
		try
		{	
			Criteria viewCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("UEBACVConfig", viewCriteria);
			if(!dataObj.isEmpty())
			{
				criteriaType=Integer.parseInt(dataObj.getFirstValue("UEBACVConfig","CRITERIA_TYPE").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return criteriaType;
	}
	
	/**
	 * 0 gives the user label, 1 the host label and any other value the not-applicable label.
	 * getBaseModels uses the same 0 and 1 values to choose USER or HOST entity mappings.
	 */
	public static String getUserHostLabel(int selectedUserServer, ADSResourceBundle rb)
	{
		switch(selectedUserServer)
		{
			case 0:
				return rb.getString("ueba.common.user");
			case 1:
				return rb.getString("ueba.common.host");
			default:
				return rb.getString("ueba.common.na");
		}
		
	}
	
	/**
	 * Maps 0, 1 and 2 to the all-hours, business-hours and non-business-hours labels, the same ids
	 * getChartInputList offers. Unknown values fall back to all hours. It returns null only when a
	 * bundle lookup throws.
	 */
	public static String getReportTimeRange(int businessHour, Long userId, ADSResourceBundle rb) {
		String timeRange;
		try {
			switch (businessHour) {
			case 0:
				timeRange = rb.getString("ueba.all_hours");
				break;
			case 1:
				timeRange = rb.getString("ueba.business_hours");
				break;
			case 2:
				timeRange = rb.getString("ueba.non_business_hours");
				break;
			default:
				timeRange = rb.getString("ueba.all_hours");
			}
			return timeRange;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return null;
		}

	}
	
	/**
	 * Reads VIEW_ID from the view's UEBACVConfig row, or -1 when no row exists or the lookup
	 * throws. This column differs from the CV_ID that getViewDetailsFromCVID returns as viewId.
	 */
	public static Long getViewIDFromCVID(Long cvId)
	{
		Long viewId = -1L;
		try
		{	
			Criteria cvCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("UEBACVConfig", cvCriteria);
			if(dataObj.size("UEBACVConfig") > 0)
			{
				Row descRow = dataObj.getRow("UEBACVConfig");
				viewId = Long.parseLong(descRow.get("VIEW_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return viewId;
	}

	/**
	 * Prepares the anomaly detail response: the popup chart for the anomaly plus its event rows
	 * from getEventDetailsFromAnomaly. For alerts, that result is the whole response; otherwise it
	 * is nested under reportData. For count or seasonal anomalies, the chart point with id 1 is
	 * set to tabInputParams.totalCount when that count is positive.
	 */
	public static JSONObject getTableData(Object anomalyId, JSONObject tabInputParams, Long reportId, JSONArray allColumnList, ClientRequest cReq)
	{
		JSONObject returnData = new JSONObject();
		try
		{
			// These names are passed through getEventDetailsFromAnomaly to
			// ReportsDisplayUtil.convertEventDetailsToTableData as columns to leave out of the
			// converted table.
			List<String> excludeColumnNames = new ArrayList<String>();
			excludeColumnNames.add("Audit ID");
			excludeColumnNames.add("User Account ID");
			excludeColumnNames.add("Resource ID");
			excludeColumnNames.add("MSGFIELD");
			Boolean isAlert = tabInputParams.optBoolean("isAlert", false);
			boolean isCountOrSeasonalAnomaly = false;
			// The popup is fetched first because its anomalyType decides which branch
			// getEventDetailsFromAnomaly takes. The same chart object is returned as chartData.
			JSONObject chartData = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId.toString()), "TRENDS_ANOMALY_DETAILS", cReq);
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
			// An alert passes true, which in getEventDetailsFromAnomaly selects the
			// DASHBOARD_ANOMALY_DATA popup for anomalies that are neither count nor seasonal.
			if (isAlert)
			{
				returnData = getEventDetailsFromAnomaly(anomalyId.toString(), allColumnList, tabInputParams, reportId, cReq, excludeColumnNames, true, isCountOrSeasonalAnomaly);
			}
			else
			{
				returnData.put("reportData", getEventDetailsFromAnomaly(anomalyId.toString(), allColumnList, tabInputParams, reportId, cReq, excludeColumnNames, false, isCountOrSeasonalAnomaly));
			}
			// visualisationData is non-null whenever this flag is set, because the flag is raised
			// only inside the null check above.
			if (isCountOrSeasonalAnomaly)
			{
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
			returnData.put("chartData", chartData);
			// True when the request carries any productId parameter.
			returnData.put("isRequestFromLog360", cReq.getRequestParameter("productId") != null);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return returnData;
	}
	
	/**
	 * Turns raw event objects into table rows aligned to allColumnList. For each event and column
	 * it looks for a key equal to columnAlias ignoring case, formats TIME values as dates in the
	 * given locale, converts SEVERITY to a display value and fills '-' when no key matches. Rows
	 * get ids from 1 upward, and the column list is returned unchanged beside them.
	 */
	public static JSONObject getEventDetailsFromIndex(JSONArray eventDetails, JSONArray allColumnList, JSONObject tableInputParams, Long reportID, ADSResourceBundle rb, Locale locale)
	{
		JSONObject returnData = new JSONObject();
		try
		{
			Long categoryId = getCategoryIdFromReportId(reportID);
			String categoryName = getcategoryNameFromID(categoryId, rb);
			boolean isWindows = false;
			// The Windows severity scale is used when the translated category name is Windows in
			// any case. Every other category uses the syslog scale.
			if (categoryName.equalsIgnoreCase("Windows"))
			{
				isWindows = true;
			}
			int eventLength = eventDetails.length();
			if (eventLength == 0)
			{
				// An empty event list still yields a table, and the no-data message is put into
				// tableInputParams.
				tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
			}
			JSONArray eventDataList = new JSONArray();
			for (int j = 0; j < eventLength; j++)
			{
				JSONArray eventData = new JSONArray();
				for (int i = 0; i < allColumnList.length(); i++)
				{
					// A column without columnAlias, such as a pivoted one that carries only
					// columnAliasArray, gets a null alias. It never matches a key and always shows
					// '-'.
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
							if (key.equalsIgnoreCase(columnValue))
							{
								keyFound = true;
								String value = eventObject.get(key).toString();
								// A TIME value that is not a number is logged and kept in its raw
								// form, so the row is still built.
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
								// SEVERITY is matched with exact case, unlike the column match. A
								// non-numeric severity throws here and ends the whole table in the
								// outer catch.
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
								// Stores the key as found in the event, so its case can differ
								// from the column alias.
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
	 * Checks the indices ESIndexer.getIndicesSet returns for the ueba_anomalies_ prefix and stops
	 * at the first one holding a document with the anomaly id. For an ordinary anomaly it returns
	 * the anomaly popup marked isRawLog. For a count or seasonal anomaly it rebuilds the event
	 * list from the stored document and converts it to table data. It returns an empty object when
	 * no index holds the anomaly.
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
							// The first domain alias with a real value wins. A null or the text
							// null is skipped, and when no alias matches the domain name stays
							// empty.
							for (String alias : EventUserMapping.DOMAIN_ALIASES) {
								Object domain = data.get(alias);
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
	 * Returns moduleData, the categories of the selected module and selectedModuleCategoryID. When
	 * a report id is given and isReportEnabled confirms it, the module comes from that report.
	 * Otherwise the first module from getModules is used and selectedModuleCategoryID stays empty.
	 * With no modules, getJSONObject(0) throws, and only moduleData is returned.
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
	 * Returns custom model reports, those with IS_PREDEFINED false, that the user has no claim to:
	 * not shared with everyone, not listing userId in SHARED_TECHNICIANS and not owned through
	 * USER_ID. Example: with owner 7, shared [3, 5] and share-to-all false, user 5 gets no entry
	 * and user 9 gets the report.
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
						// SHARED_TECHNICIANS holds a JSON array of user ids stored as text.
						JSONArray sharedTechnicians = new JSONArray(row.get("SHARED_TECHNICIANS").toString());
						int jsonArrayLength = sharedTechnicians.length();
						for (int i = 0; i < jsonArrayLength; i++)
						{
							// userId is unboxed for the comparison with the long from the array,
							// so the values are compared.
							if (userId == sharedTechnicians.getLong(i))
							{
								status = false;
							}
						}
					}
					// equals is type-sensitive, so USER_ID must be stored as a Long to match
					// userId.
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
	 * Returns custom model reports not shared with everyone, read straight through RelationalAPI
	 * with only the id and share flag selected.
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
	 * Removes from reportsList, in place, every custom model report already mapped to the user in
	 * UserUEBAReports. remove receives a Long object, so List.remove(Object) drops the first equal
	 * element rather than treating the id as an index.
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
	
	/**
	 * Returns every custom model report id, whatever its sharing.
	 */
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
	
	/**
	 * Returns the lowest-id enabled custom report mapped to the user, or -1 when there is none.
	 */
	public static Long getFirstCustomReport(long userId)
	{
		return getFirstReportFromCategoryId(getCategoryIdFromName("ueba.category.custom_reports"), -1L, userId);
	}
	
	/**
	 * Returns the lowest UEBA_REPORT_ID among enabled reports of the category that are mapped to
	 * userId, or defaultValue when there is none or the lookup throws. The category is reached
	 * through the report's group, SubCategoryGroup.CATEGORY_ID.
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
	
	/**
	 * Renames the keys of getUEBAFilterColumnList for the filter panel: columnsArray becomes
	 * columnsList and columnOperatorMap becomes columnRelOpMap.
	 */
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
	 * For each FILTER_VISIBLE column of the report, in PRIORITY_ID order, adds an entry with id
	 * and the translated display name, and maps the column id, as a string key, to its
	 * COLUMN_DATA_TYPE. Example: column 42 adds key "42" holding its data type.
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
					// Uses getColumnDetails, which ignores pivot names. A column missing from
					// UEBAColumns makes get throw, the two puts after the loop are skipped, and
					// the result is an empty object.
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

	/**
	 * Tests only for a UserUEBAReports row pairing the report with the user. It is true when at
	 * least one exists and false otherwise or on error.
	 */
	public static Boolean customReportViewable(Long reportId, Long userId){
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserUEBAReports"));
		query.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));
		Criteria crit = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"),reportId, 0);
		crit = crit.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId, 0));
		query.setCriteria(crit);
		DataSet dataSet = null;
		Connection connection = null;
		Boolean customReport = false;
    	try {
        	connection = RelationalAPI.getInstance().getConnection();
        	dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
        	while(dataSet != null && dataSet.next()){
        		customReport = true;
        	}
    	} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
    	return customReport;
	}
	
	/**
	 * Lists the module's categories that are default-visible and enabled and that have an enabled
	 * group holding an enabled report, in PRIORITY order. getCategoryList builds each checkbox
	 * entry.
	 */
	public static JSONArray getCategoriesEmber(HttpServletRequest request, Long moduleID){
		JSONArray reportCategoryList = new JSONArray();
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_VISIBLE"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
			Join join = new Join("CategoryTable","SubCategoryGroup",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},2);
			query.addJoin(join);
			join = new Join("SubCategoryGroup","UEBAReports",new String[]{"GROUP_ID"},new String[]{"REPORT_CATEGORY_ID"},2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"),moduleID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),true, 0));
			query.setCriteria(criteria);
			DataObject dObj=CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Iterator iterator=dObj.getRows("CategoryTable");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					Integer categoryId = (Integer) row.get("CATEGORY_ID");
					String category = rb.getString((String) row.get("CATEGORY"));
					// Inverted because getCategoryList's flag means hidden: true clears visible
					// and checked.
					boolean reportVisible = !(Boolean)row.get("REPORT_VISIBLE");
					getCategoryList(reportCategoryList,categoryId,category,reportVisible);
				}
			}else{
				// When the custom-report module has no qualifying category, a single custom
				// reports entry is added from the UVH constants, so that module still lists one
				// category.
				if(moduleID.equals(UVHConstants.get("MODULE_CUSTOM_REPORT"))){
					getCategoryList(reportCategoryList,UVHConstants.get("CATEGORY_CUSTOM_REPORT").intValue(),rb.getString("ueba.category.custom_reports"),false);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportCategoryList;
	}
	
	/**
	 * Appends one checkbox entry. reportVisible true makes it unchecked and not visible.
	 * categoryId.equals(1) boxes 1 to Integer, so only the category with id 1 gets class active.
	 */
	private static void getCategoryList(JSONArray reportCategoryList, Integer categoryId,String category,boolean reportVisible){
		try{
			JSONObject categoryMap = new JSONObject();
			categoryMap.put("value", category);
			boolean visible=true;
			String checked="checked";
			if(reportVisible){
				visible=false;
				checked="";
			}
			categoryMap.put("visible", visible);
			categoryMap.put("checked", checked);
			categoryMap.put("id", categoryId.toString());
			categoryMap.put("checkBoxId", "check"+categoryId.toString());
			categoryMap.put("class", categoryId.equals(1) ? "active" : "");
			reportCategoryList.put(categoryMap);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Builds the whole report menu from one joined query, keyed by category id as a string. Each
	 * value lists the groups holding enabled reports that the logged-in user is mapped to. Groups
	 * and reports are then picked from the fetched DataObject with getRows and a criteria, so no
	 * query runs per category. When the result is empty, the object stays empty and no placeholder
	 * is added.
	 */
	public static JSONObject getLeftTreeData(ADSResourceBundle rb){
		JSONObject leftTreeData = new JSONObject();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
			query.addSelectColumn(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UserUEBAReports", "USER_ID"));
			Join join = new Join("CategoryTable","SubCategoryGroup",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},2);
			query.addJoin(join);
			join = new Join("SubCategoryGroup","UEBAReports",new String[]{"GROUP_ID"},new String[]{"REPORT_CATEGORY_ID"},2);
			query.addJoin(join);
			join = new Join("UEBAReports","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"),true, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),true, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"),true, 0));
			Long userId = AuthUtil.getUserCredential().getUserId();
			criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId, 0));
			query.setCriteria(criteria);
			// Sorting by category, group PRIORITY and report PRIORITY sets the order in which
			// groups and reports are read back below.
			List<SortColumn> sortColumns = new ArrayList<>();
			SortColumn categoryIdSort = new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"), true);
			sortColumns.add(categoryIdSort);
			SortColumn prioritySort = new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true);
			sortColumns.add(prioritySort);
			SortColumn reportsPrioritySort = new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"), true);
			sortColumns.add(reportsPrioritySort);
			query.addSortColumns(sortColumns);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator iterator=dataObject.getRows("CategoryTable");
				while(iterator.hasNext()){
					Row row = (Row) iterator.next();
					// The casts require CATEGORY_ID to be stored as Integer and GROUP_ID and
					// UEBA_REPORT_ID as Long. A different type throws, and the catch returns what
					// was built so far.
					Integer categoryId = (Integer) row.get("CATEGORY_ID");
					JSONArray subCategoryArray = new JSONArray();
					Criteria categoryIdCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"),categoryId, 0);
					Iterator subCategoryGroupIterator = dataObject.getRows("SubCategoryGroup",categoryIdCriteria);
					while (subCategoryGroupIterator.hasNext()) {
						Row groupRow = (Row) subCategoryGroupIterator.next();
						Long groupId = (Long) groupRow.get("GROUP_ID");
						String groupName = groupRow.get("GROUP_NAME").toString();
						if(groupName.startsWith("ueba.subcategory_group")){
							groupName = rb.getString(groupRow.get("GROUP_NAME")+".group_name");
						}
						JSONArray getReportsArray = new JSONArray();
						Criteria groupIdCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"),groupId, 0);
						Iterator reportsIterator = dataObject.getRows("UEBAReports",groupIdCriteria);
						while (reportsIterator.hasNext()) {
							Row reportRow = (Row) reportsIterator.next();
							Long subCategoryId = (Long) reportRow.get("UEBA_REPORT_ID");
							String subCategoryName = rb.getString(reportRow.get("UEBA_REPORT_NAME").toString());
							JSONObject reportDetails = new JSONObject();
							reportDetails.put("modelId", subCategoryId);
							reportDetails.put("name", subCategoryName);
			                reportDetails.put("routeName","reports.all-reports");

							getReportsArray.put(reportDetails);
						}
						if(getReportsArray.length()>0){
							JSONObject groupDetails = new JSONObject();
							groupDetails.put("subCategoryId", groupId);
							groupDetails.put("name", groupName);
							groupDetails.put("hasDropdown", true);
							groupDetails.put("list", getReportsArray);
							subCategoryArray.put(groupDetails);
						}
					}
					leftTreeData.put(Integer.toString(categoryId), subCategoryArray);
				}
				// When the user has no reports in the custom reports category, a My Reports group
				// with one modelId -1 entry is added under that category's id.
				if(!leftTreeData.has(Long.toString(UVHConstants.get("CATEGORY_CUSTOM_REPORT").longValue()))) {
					JSONArray subCategoryArray = new JSONArray();
					JSONArray reportArray = new JSONArray();
					JSONObject reportDetails = new JSONObject();
					reportDetails.put("modelId", -1);
					reportDetails.put("name",rb.getString("ueba.subcategory_group.my_reports.group_name"));
	                reportDetails.put("routeName","reports.all-reports");

					reportArray.put(reportDetails);
					
					JSONObject groupDetails = new JSONObject();
					groupDetails.put("subCategoryId", getgroupIDFromName(rb.getString("ueba.subcategory_group.my_reports.group_name")));
					groupDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
					groupDetails.put("hasDropdown", true);
					groupDetails.put("list", reportArray);
					subCategoryArray.put(groupDetails);
					leftTreeData.put(Long.toString(UVHConstants.get("CATEGORY_CUSTOM_REPORT").longValue()), subCategoryArray);
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return leftTreeData;
	}
	
	/**
	 * This method prepares the column list for tables in sub-category tab
	 * @return
	 *  array containing column data object
	 */
	public static JSONArray getSubCategColumnList(String sortColumn, JSONObject searchData, ADSResourceBundle rb, boolean isAscending) {		
		// Builds three columns: a checkbox column with no alias and no sorting, then report name
		// and group name, both sortable and searchable with isAscending applied. The aliases
		// UEBA_REPORT_NAME and GROUP_NAME are the keys getSubCategDataList accepts for sorting and
		// searching.
		JSONArray columnList = new JSONArray();
		columnList.put(getColumnObject(1, "", rb.getString("" ), false, false, "", 0, true, true, true, sortColumn, searchData, "", false));
		columnList.put(getColumnObject(2, "UEBA_REPORT_NAME", rb.getString("ueba.common.report_name" ), true, true, "", 0, true, true, false, sortColumn, searchData, "", isAscending));
		columnList.put(getColumnObject(3, "GROUP_NAME", rb.getString("ueba.column_disply_name.group_name"), true, true,"" ,0, true, true, false, sortColumn, searchData, "", isAscending));
		return columnList;
	}
	
	/**
	 * This method returns the column Object
	 * @return
	 *  column object
	 */
	private static JSONObject getColumnObject(int order, String columnAlias, String displayname, boolean sortEnabled, boolean searchenabled, String tablealias, int parseType,  boolean visible, boolean isData, boolean isCheckBox, String sortColumn, JSONObject searchData, String tooltipText, boolean isAscending) {
		// Builds one column descriptor. searchValue is filled from searchData under the same
		// alias, empty when absent. isSortASC is set only for non-checkbox columns, and
		// isSortedColumn only when the alias equals sortColumn ignoring case.
		JSONObject column = new JSONObject();
		try {
			String searchValue = searchData.optString(columnAlias);
			column.put("order", order);
			column.put("columnAlias", columnAlias);
			column.put("displayname", displayname);
			column.put("sortenabled", sortEnabled);
			column.put("searchenabled", searchenabled);
			column.put("tablealias", tablealias);
			column.put("parseType", parseType);
			column.put("visible", visible);
			column.put("isData", isData);
			column.put("isCheckBox", isCheckBox);
			column.put("searchValue", searchValue);
			if(!isCheckBox) {
				column.put("isSortASC", isAscending);
			}
			if(tooltipText!="") {
				column.put("tooltipText", tooltipText);
			}
			if(sortColumn.equalsIgnoreCase(columnAlias)){
				column.put("isSortedColumn", true);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return column;
	}
	
	/**
	 * This method prepares the table data object for tables in sub-category tab
	 */
	public static JSONObject getSubCategDataList(JSONArray tableColumnListArray, String sortColumn, Boolean isAscending, JSONObject searchData, JSONObject tabInputParams, Set<Long> reportSet, String selectedCategoryId, ADSResourceBundle rb, String languageSuffix) {
		// Serves one page of the report list. Each non-empty search value adds a condition with
		// comparator 12 on its locale-suffixed column: UEBA_REPORT_NAME on UEBAReports and any
		// other key on SubCategoryGroup, all ANDed together. The page is then fetched through the
		// TableViewManager custom view, and each row becomes a checkbox cell, the translated
		// report name and the group name.
		JSONObject tableData = new JSONObject();
		JSONArray tableDataListArray = new JSONArray();
		try {
			Criteria searchCriteria = null;
			if(searchData != null){
				Iterator iter = searchData.keys();
				while(iter.hasNext()){
					String searchKey = iter.next().toString();
					Object searchValue = searchData.get(searchKey);
					Criteria criteria = null;
					if(!searchValue.toString().equalsIgnoreCase("")){
						if(searchKey.equalsIgnoreCase("UEBA_REPORT_NAME")) {
							criteria = new Criteria(Column.getColumn("UEBAReports", searchKey+languageSuffix), searchValue, 12, false);
						} else {
							criteria = new Criteria(Column.getColumn("SubCategoryGroup", searchKey+languageSuffix), searchValue, 12, false);
						}
					}
					if(criteria != null){
						if(searchCriteria == null){
							searchCriteria = criteria;
						}else{
							searchCriteria = searchCriteria.and(criteria);
						}
					}
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
			Criteria crit = null;
			if(selectedCategoryId!=null) {
				 crit = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), Long.parseLong(selectedCategoryId) , 0);
			}
			Criteria reportEnabledCrit = new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, 0);
			// The category condition is optional. Enabled reports in enabled groups mapped to the
			// logged-in user are always required.
			crit = (crit == null) ? reportEnabledCrit : crit.and(reportEnabledCrit);
			crit = crit.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, 0));
			crit = crit.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), AuthUtil.getUserCredential().getUserId(), 0));
			query.setCriteria(crit.and(searchCriteria));
			Join subJoin = new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },new String[] { "GROUP_ID" }, 2);
			query.addJoin(subJoin);
			query.addJoin(new Join("UEBAReports","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},2));
			// Counts by fetching every matching row before sorting and paging are attached, so
			// totalCount covers all pages.
			long tableDataTotalCount = CommonUtil.getPersistenceLite().get(query).size("UEBAReports");
			// Only the two known aliases set a sort. Any other sortColumn leaves the database
			// order.
			if(sortColumn.equalsIgnoreCase("UEBA_REPORT_NAME")) {
				query.addSortColumn(new SortColumn("UEBAReports", sortColumn, isAscending));
			} else if(sortColumn.equalsIgnoreCase("GROUP_NAME")) {
				query.addSortColumn(new SortColumn("SubCategoryGroup", sortColumn, isAscending));
			}
			
			// startValue and rangeValue must be present, or getInt throws and tableData is
			// returned empty.
			query.setRange(new Range(tabInputParams.getInt("startValue"), tabInputParams.getInt("rangeValue")));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for(int i = 0; i < rowcount; i++) {
				// Model columns follow the select order: 0 is the report id, 1 its name key and 2
				// the group name.
				Long subCategID = Long.parseLong(model.getValueAt(i, 0).toString());
				
				String widthStyle = "max-width:150px;";
				JSONObject columnValues = new JSONObject();
				columnValues.put("rowClass","cur-pointer");
				columnValues.put("rowId",subCategID);
				JSONArray columnDataArray = new JSONArray();
				JSONObject columnDataObject = new JSONObject();
				columnDataObject.put("bgColumn",false);
				columnDataObject.put("visible",true);
				columnDataObject.put("isCheckBox",true);
				if(tabInputParams.has("selRadioRowID"))
				{
					// The row is marked checked when selRadioRowID.rowId equals the report id. The
					// int is widened to compare with the unboxed Long.
					if(tabInputParams.getJSONObject("selRadioRowID").getInt("rowId") == subCategID)
					{
						columnDataObject.put("isChecked",subCategID);
					}
				}
				columnDataObject.put("widthstyle","max-width:20px;");
				columnDataObject.put("columnValue",subCategID);
				columnDataArray.put(columnDataObject);
				
					String subCategName = model.getValueAt(i, 1).toString();
					columnDataObject = new JSONObject();
					columnDataObject.put("bgColumn",false);
					columnDataObject.put("visible",true);
					columnDataObject.put("columnValue",rb.getString(subCategName));
					columnDataObject.put("isData",true);
					columnDataObject.put("widthstyle",widthStyle);
					columnDataObject.put("colClass","text-wrap");
					columnDataObject.put("colTitle",rb.getString(subCategName));
					columnDataArray.put(columnDataObject);

					String subCategGroupName = model.getValueAt(i, 2).toString();
					columnDataObject = new JSONObject();
					columnDataObject.put("bgColumn",false);
					columnDataObject.put("visible",true);
					String groupName = subCategGroupName;
					// Group names stored as bundle keys are translated with the .group_name
					// suffix. Custom names are shown as stored.
					if(groupName.startsWith("ueba.subcategory_group")){
						groupName = rb.getString(subCategGroupName+".group_name");
					}
					columnDataObject.put("columnValue",groupName);
					columnDataObject.put("isData",true);
					columnDataObject.put("widthstyle",widthStyle);
					columnDataObject.put("colClass","text-wrap");
					columnDataObject.put("colTitle",groupName);
					columnDataArray.put(columnDataObject);
				columnValues.put("columnValues",columnDataArray);
				tableDataListArray.put(columnValues);
			}
			tableData.put("tableDataListArray",tableDataListArray);
			tableData.put("totalCount",tableDataTotalCount);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}

/**
 * Helpers for report data, such as sub-category groups, report columns,
 * report filters and report-to-user mappings.
 */

    public static JSONObject getSubCategoryGroupDetails(Long groupId) {
        // Returns id, the raw GROUP_NAME and PATTERN_PRESENT for one group. Unlike
        // getSubCategoryGroupsDropDownData, the name is not translated. The object is empty when
        // the group is unknown.
        JSONObject groupObj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("SubCategoryGroup");
                String groupName = row.get("GROUP_NAME").toString();
                Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());
                groupObj.put("id", groupId);
                groupObj.put("value", groupName);
                groupObj.put("patternPresent", patternPresent);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupObj;
    }

    /**
     * Returns every group of the category, by descending GROUP_ID and with no enabled filter. Each
     * has id, its translated or literal name and PATTERN_PRESENT.
     */
    public static JSONArray getSubCategoryGroupsDropDownData(Long categoryId, ADSResourceBundle rb) {
        JSONArray subCategoryGroupsArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"), false), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("SubCategoryGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
                    String groupName = row.get("GROUP_NAME").toString();
                    if (groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString(groupName + ".group_name");
                    }
                    Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", groupId);
                    groupDetails.put("value", groupName);
                    groupDetails.put("patternPresent", patternPresent);
                    subCategoryGroupsArray.put(groupDetails);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryGroupsArray;
    }

    /**
     * Collects the CV_ID of every view configured for the report.
     */
    public static JSONArray getCVsFromReportId(Long reportId) {
        JSONArray cvArray = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("UEBACVConfig");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long cvId = Long.parseLong(row.get("CV_ID").toString());
                    cvArray.put(cvId);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cvArray;
    }

    // Method to get the filter data performed based on the REPORT ID
    public static JSONArray getReportFilterData(Long reportId) {
        // Builds a filter list for a report model from the UEBAReportModelVsReportsSource rows
        // that AnomalyModelingUtil.anomalyModelFilterQuery returns. Each row yields an equality
        // condition on UEBA_SUB_CATEGORY_ID. When the row also has a non-empty FILTER array, the
        // condition and the filter are wrapped as an AND pair inside an outer group with operator
        // or.
        JSONArray filterArrayData = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence()
                    .get(AnomalyModelingUtil.anomalyModelFilterQuery(reportId));
            Iterator<?> itr = dataObject.getRows("UEBAReportModelVsReportsSource");
            // Looks for a row whose FILTER is not the text of an empty array. If none exists, the
            // method returns an empty array, so the per-row conditions below are built only when
            // at least one row has a real filter.
            Row row = dataObject.getRow("UEBAReportModelVsReportsSource",
                    new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "FILTER"),
                            new JSONArray().toString(), 1));
            if (row == null) {
                return filterArrayData;
            }
            while (itr.hasNext()) {
                row = (Row) itr.next();
                JSONObject subCatFilter = new JSONObject();
                subCatFilter.put("searchType", "equals");
                subCatFilter.put("searchColumn", "UEBA_SUB_CATEGORY_ID");
                subCatFilter.put("searchValue", row.get("SUB_CATEGORY_ID"));
                subCatFilter.put("operator", "or");
                JSONArray filterArray = new JSONArray(row.get("FILTER").toString());
                if (!filterArray.isEmpty()) {
                    subCatFilter.put("operator", "and");
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("filterArray", filterArray);
                    filterObj.put("operator", "and");
                    // Example: sub-category 12 with filter F gives a group with operator or whose
                    // filterArray holds the condition for 12 and a group with filterArray F and
                    // operator and.
                    filterArray = new JSONArray().put(subCatFilter).put(filterObj);
                    filterObj = new JSONObject();
                    filterObj.put("filterArray", filterArray);
                    filterObj.put("operator", "or");
                    filterArrayData.put(filterObj);
                }
                else {
                    filterArrayData.put(subCatFilter); // No I18N
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return filterArrayData;
    }

    /**
     * Scans the groups that getSubCategoryGroups lists for a fixed category key. In each group it
     * reads the first enabled report and keeps its id if the stored name contains targetName.
     * Later groups overwrite earlier matches, so the last matching group wins, and the result is 0
     * when nothing matches.
     */
    public static Long getReportId( ADSResourceBundle rb, String targetName) {
        Long reportId = 0L;
        Long categoryId = getCategoryIdFromName("ueba.category.pam360_reports");
        JSONArray subCategoryArray = getSubCategoryGroups(categoryId, rb);
        try {
            for (int i = 0; i < subCategoryArray.length(); i++) {
                JSONObject subcategory = subCategoryArray.getJSONObject(i);
                Long groupId = subcategory.getLong("subCategoryId");

                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
                query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
                Criteria categoryCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId,
                        0);
                categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),
                        true, 0)); // Retrieve only enabled reports
                query.setCriteria(categoryCriteria);
                DataObject dObj = CommonUtil.getPersistence().get(query);
                if (!dObj.isEmpty()) {
                    String reportName = dObj.getFirstValue("UEBAReports", "UEBA_REPORT_NAME").toString();
                    if (reportName.contains(targetName)) {
                        reportId = Long.parseLong(dObj.getFirstValue("UEBAReports", "UEBA_REPORT_ID").toString());
                    }
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return reportId;
    }

    /**
     * Returns IS_CLEAR_ALERT_ENABLED from the user's UEBAUsersPersonal row. It is true when the
     * user has no such row or the read fails.
     */
    public static boolean getFilterClearAlertStatus(Long userId) {
        boolean isEnabled = true;
        try {
            DataObject dataObject = Utils.getUserPersonalDO(userId);
            if (dataObject != null && dataObject.containsTable("UEBAUsersPersonal")) {
                isEnabled = Boolean
                        .parseBoolean(dataObject.getFirstValue("UEBAUsersPersonal", "IS_CLEAR_ALERT_ENABLED").toString()); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isEnabled;
    }

    /**
     * Updates the user's existing personal row or, failing that, creates one keyed by the user's
     * LOGIN_ID from AaaLogin. When LOGIN_ID is null, nothing is written.
     */
    public static void updateFilterClearAlert(Long userId, Boolean isEnabled) {
        try {
            DataObject dtaObject = Utils.getUserPersonalDO(userId);
            if (dtaObject != null && dtaObject.containsTable("UEBAUsersPersonal")) {
                Row exportPasswordRow = dtaObject.getFirstRow("UEBAUsersPersonal");
                exportPasswordRow.set("IS_CLEAR_ALERT_ENABLED", isEnabled);
                dtaObject.updateRow(exportPasswordRow);
                PersistenceUtil.getPersistence().update(dtaObject);
            }
            else {
                if (dtaObject == null) {
                    // A DataObject that lacks the table is reused for the add. Only a null one is
                    // replaced with a newly constructed one.
                    dtaObject = PersistenceUtil.getPersistence().constructDataObject();
                }
                DataObject loginTableDO = PersistenceUtil.getPersistence().get("AaaLogin",
                        new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
                Long loginId = (Long) loginTableDO.getFirstValue("AaaLogin", "LOGIN_ID");
                if (loginId != null) {
                    Row exportPasswordRow = new Row("UEBAUsersPersonal");
                    exportPasswordRow.set("LOGIN_ID", loginId);
                    exportPasswordRow.set("IS_CLEAR_ALERT_ENABLED", isEnabled);
                    dtaObject.addRow(exportPasswordRow);
                    PersistenceUtil.getPersistence().add(dtaObject);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Describes a column for the given sub-categories. If pivot rows match them, it returns
     * PIVOT_COLUMN_DETAILS with one entry per requested id, using the pivot name where defined and
     * the base name otherwise; else a plain COLUMN_NAME. Example: base USER with a pivot only for
     * 5, asked for [5, 6], gives [5 with the pivot name, 6 with USER]. With an empty list the
     * array can be empty.
     */
    public static JSONObject getPivotColumnDetails(Long columnId, List<Long> subCategoryIds, ADSResourceBundle rb) {
        JSONObject columnObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
            query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
            query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), columnId, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("UEBAColumns");
                String columnDisplayName = rb.getString(row.get("COLUMN_DISPLAY_NAME").toString());
                Long columnDataType = Long.parseLong(row.get("COLUMN_DATA_TYPE").toString());
                Boolean isSortEnabled = Boolean.parseBoolean(row.get("SORT_ENABLED").toString());
                Boolean isSearchEnabled = Boolean.parseBoolean(row.get("SEARCH_ENABLED").toString());
                criteria = null;
                // An empty id list leaves criteria null, so the pivot check runs over the fetched
                // pivot rows with no sub-category restriction.
                if (!subCategoryIds.isEmpty()) {
                    criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"),
                            subCategoryIds.toArray(), 8);
                }
                Iterator<?> iterator = dataObject.getRows("UEBAPivotColumns", criteria);
                JSONArray columnNameArray = new JSONArray();
                if (iterator.hasNext()) {
                    for (Long subCategoryId : subCategoryIds) {
                        criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId,
                                0);
                        Row pivotRow = dataObject.getRow("UEBAPivotColumns", criteria);
                        JSONObject columnNameDetails = new JSONObject();
                        if (pivotRow == null) {
                            columnNameDetails.put("SUB_CATEGORY_ID", subCategoryId); // No I18N
                            columnNameDetails.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                        }
                        else {
                            columnNameDetails.put("SUB_CATEGORY_ID", pivotRow.get("SUB_CATEGORY_ID")); // No I18N
                            columnNameDetails.put("COLUMN_NAME", pivotRow.get("COLUMN_NAME")); // No I18N
                        }
                        columnNameArray.put(columnNameDetails); // No I18N
                    }
                    columnObject.put("PIVOT_COLUMN_DETAILS", columnNameArray); // No I18N
                }
                else {
                    columnObject.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                }
                columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName); // No I18N
                columnObject.put("COLUMN_DATA_TYPE", columnDataType); // No I18N
                columnObject.put("COLUMN_TYPE", row.get("COLUMN_TYPE")); // No I18N
                columnObject.put("SORT_ENABLED", isSortEnabled); // No I18N
                columnObject.put("SEARCH_ENABLED", isSearchEnabled); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnObject;
    }

    /**
     * Finds the report's column of the given COLUMN_TYPE and lists its name per sub-category,
     * pivot name first and base name as fallback. One sub-category also sets a top-level
     * COLUMN_NAME, several give only the array, and an empty list gives the base COLUMN_NAME. Only
     * COLUMN_DATA_TYPE and COLUMN_TYPE are added.
     */
    public static JSONObject getPivotColumnDetails(Long reportId, int columnType, List<Long> subCategoryIds) {
        JSONObject columnObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
            query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
            query.addJoin(new Join("UEBAColumns", "UEBAReportColumnsReRev", new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 2));
            query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), columnType,
                    0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // When the report has several columns of that type, only the first UEBAColumns row
                // is described.
                Row row = dataObject.getFirstRow("UEBAColumns");
                Long columnDataType = Long.parseLong(row.get("COLUMN_DATA_TYPE").toString());
                JSONArray columnNameArray = new JSONArray();
                for (Long subCategoryId : subCategoryIds) {
                    criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId,
                            0);
                    Row pivotRow = dataObject.getRow("UEBAPivotColumns", criteria);
                    JSONObject columnNameDetails = new JSONObject();
                    if (pivotRow == null) {
                        columnNameDetails.put("SUB_CATEGORY_ID", subCategoryId); // No I18N
                        columnNameDetails.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                    }
                    else {
                        columnNameDetails.put("SUB_CATEGORY_ID", pivotRow.get("SUB_CATEGORY_ID")); // No I18N
                        columnNameDetails.put("COLUMN_NAME", pivotRow.get("COLUMN_NAME")); // No I18N
                    }
                    columnNameArray.put(columnNameDetails); // No I18N
                }
                if (!columnNameArray.isEmpty()) {
                    columnObject.put("PIVOT_COLUMN_DETAILS", columnNameArray); // No I18N
                    if (columnNameArray.length() == 1) {
                        columnObject.put("COLUMN_NAME", columnNameArray.getJSONObject(0).get("COLUMN_NAME")); // No I18N
                    }
                }
                else {
                    columnObject.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                }

                columnObject.put("COLUMN_DATA_TYPE", columnDataType); // No I18N
                columnObject.put("COLUMN_TYPE", row.get("COLUMN_TYPE")); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnObject;
    }

    /**
     * Reads IS_PREDEFINED_REPORT. It is false when the report is missing, or when a null value
     * fails to unbox and the catch runs.
     */
    private static boolean isPredefinedReport(Long reportId) {
        boolean predefinedReport = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports", criteria);
            if (!dataObject.isEmpty()) {
                predefinedReport = (Boolean) dataObject.getFirstValue("UEBAReports", "IS_PREDEFINED_REPORT"); // No I18N
            }
        }
        catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return predefinedReport;
    }

    /**
     * Inserts one UserUEBAReports row per report and user pair, with one add call per report. An
     * error on any report ends the loop, and rows added for earlier reports remain.
     */
    public static void mapReportsToUsers(List<Long> reportList, List<Long> usersList) {
        try {
            for (Long reportId : reportList) {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                // Iterates as Object, so each element is set on USER_ID as it is.
                for (Object userid : usersList) {
                    Row row = new Row("UserUEBAReports"); // No I18N
                    row.set("UEBA_REPORT_ID", reportId); // No I18N
                    row.set("USER_ID", userid); // No I18N
                    dataObject.addRow(row);
                }
                CommonUtil.getPersistence().add(dataObject);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Runs one DELETE for every pairing of the listed reports with the listed users, since both
     * are IN lists. Example: reports [1, 2] and users [7] remove the pairs (1, 7) and (2, 7).
     */
    public static void unmapReportsFromUsers(List<Long> reportList, List<Long> userIds) {
        try {
            DeleteQuery query = new DeleteQueryImpl("UserUEBAReports"); // No I18N
            Criteria reportCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), // No I18N
                    reportList.toArray(), 8);
            Criteria userCriteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), // No I18N
                    userIds.toArray(), 8);
            query.setCriteria(reportCriteria.and(userCriteria)); // No I18N
            CommonUtil.getPersistence().delete(query);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns an unexecuted query from non-predefined reports through their views and
     * view-to-model mappings to ModelTable. It selects every column of those three tables, and the
     * caller runs it.
     */
    public static SelectQuery uebaReportsBaseModelsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
        query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
        query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
        query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
        query.addSelectColumn(Column.getColumn("ModelTable", "*"));

        query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" },
                new String[] { "UEBA_REPORT_ID" }, 1));
        query.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] { "CV_ID" },
                new String[] { "CV_ID" }, 1));
        query.addJoin(new Join("UEBACVBaseModelMapping", "ModelTable", new String[] { "BASE_MODEL_ID" },
                new String[] { "BASE_MODEL_ID" }, 1));
        query.setCriteria(new Criteria(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"), false,
                0));
        return query;
    }

    /**
     * True when any locale column of UEBA_REPORT_NAME equals the trimmed name. The report with
     * reportId is excluded, so renaming a report to its current name does not count as a clash.
     * Pass -1 to check against every report. It returns false on error.
     */
    public static boolean isExistingReportName(Long reportId, String reportName) {
        try {
            List<String> reportNameColumns = UEBAI18N.getLocaleColumnsList("UEBA_REPORT_NAME");
            Criteria criteria = null;
            for (String columnName : reportNameColumns) {
                criteria = DBUtil.combineCriteriaByOR(criteria, new Criteria(Column.getColumn("UEBAReports", columnName),
                        reportName.trim(), 0));
            }
            if (!reportId.equals(-1L)) {
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 1));
            }
            DataObject dobj = CommonUtil.getPersistence().get("UEBAReports", criteria);
            return !dobj.isEmpty();
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    public static Long getSubCategoryIdFromBaseModelId(Long baseModelId) {
        // Returns SUB_CATEGORY_ID of the model, or 0 when the model is unknown.
        Long subCatId = 0L;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ModelTable",
                    new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelId, 0));
            if (!dataObj.isEmpty()) {
                subCatId = (Long) dataObj.getFirstValue("ModelTable", "SUB_CATEGORY_ID"); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return subCatId;
    }

/**
 * Static helpers that query and update UEBA report, subcategory, module and
 * entity data, and build row and display values for report tables.
 */

	public static List<Long> getUEBAReportSubcategories(Long uebaReportId){
		// Returns every sub-category id mapped to the report, in database order. The column
		// builders pass this list to getPivotColumnDetails, so its length sets how many
		// per-sub-category names a pivoted column gets.
		List<Long> subCategoryIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportSubCategoryMapping"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), uebaReportId, 0));
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				subCategoryIds.add(dataset.getAsLong(1));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return subCategoryIds;
	}

	public static List<Long> getNonMlSubcategoryIds(){
		// Returns the sub-category ids whose QueryMapping row has IS_ML false.
		List<Long> subCategoryIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "IS_ML"), false, 0));
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				subCategoryIds.add(dataset.getAsLong(1));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return subCategoryIds;
	}

	public static List<Long> getNonMlUEBAReportIds(boolean isPredefinedNonML){
		// Returns report ids linked through their sub-category mappings to a non-ML QueryMapping.
		// With isPredefinedNonML, only predefined mappings count. The query sets no DISTINCT, so a
		// report with several such sub-categories can appear more than once.
		List<Long> uebaReportIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, 2));
		query.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping", new String[] {"SUB_CATEGORY_ID"}, new String[] {"SUB_CATEGORY_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_ML"), false, 0);
		if(isPredefinedNonML) {
			criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "IS_PREDEFINED"), true, 0));
		}
		query.setCriteria(criteria);
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				uebaReportIds.add(dataset.getAsLong(1));
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return uebaReportIds;
	}

	public static JSONObject getModuleCategoryDetailsFromReportId(HttpServletRequest request, Long reportId){

		// Returns CATEGORY_ID, the translated CATEGORY, the translated MODULE_NAME and MODULE_ID
		// for the report by joining report, group, category and module. reportId -1, the id used
		// by the My Reports placeholder entries, returns the custom category and module constants
		// instead.
		JSONObject moduleCategoryID = new JSONObject();
		try{
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			if (reportId != -1) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
				query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
				query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
				query.addSelectColumn(Column.getColumn("CategoryTable","CATEGORY"));
				query.addSelectColumn(Column.getColumn("CategoryTable","MODULE_ID"));
				query.addSelectColumn(Column.getColumn("CategoryTable","CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("ModuleTable","MODULE_ID"));
				query.addSelectColumn(Column.getColumn("ModuleTable","NAME"));
				query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, 2));
				query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
				query.addJoin(new Join("CategoryTable", "ModuleTable", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
				Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
				query.setCriteria(reportCriteria);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					moduleCategoryID.put("CATEGORY_ID", Long.parseLong(dataObject.getFirstValue("CategoryTable", "CATEGORY_ID").toString()));
					moduleCategoryID.put("CATEGORY", rb.getString(dataObject.getFirstValue("CategoryTable", "CATEGORY").toString()));
					moduleCategoryID.put("MODULE_NAME", rb.getString(dataObject.getFirstValue("ModuleTable", "NAME").toString()));
					moduleCategoryID.put("MODULE_ID", Long.parseLong(dataObject.getFirstValue("CategoryTable", "MODULE_ID").toString()));
				}
			} else {
				moduleCategoryID.put("CATEGORY_ID", UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
				moduleCategoryID.put("CATEGORY", rb.getString("ueba.category.custom_reports"));
				moduleCategoryID.put("MODULE_NAME", rb.getString("ueba.module.custom"));
				moduleCategoryID.put("MODULE_ID", UVHConstants.get("MODULE_CUSTOM_REPORT"));
			}
		} catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return moduleCategoryID;
	}

	/**
	 * Collects the CV_ID of every UEBACVBaseModelMapping row matching the caller's criteria.
	 */
	public static List<Long> getCVs(Criteria criteria) {
		List<Long> cvArray = new ArrayList<>();
		try{
			DataObject dObj = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", criteria);
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("UEBACVBaseModelMapping");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long cvID = Long.parseLong((row.get("CV_ID")).toString());
					cvArray.add(cvID);
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cvArray;
	}


	/**
	 * Adds only the view and model mappings that do not exist yet. Existing rows for the model and
	 * the listed views are read once, and a row is added just for views missing from them, so
	 * repeating a call adds nothing. Duplicate ids within cvArray are each added, since only
	 * stored rows are checked.
	 */
	public static void createCVBaseModelMapping(int baseModelId, List<Long> cvArray) {
		try{
			DataObject newDataObj = CommonUtil.getPersistence().constructDataObject();
			Criteria baseModelCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","BASE_MODEL_ID"), baseModelId, 0);
			Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","CV_ID"), cvArray.toArray(), 8);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBACVBaseModelMapping", criteria.and(baseModelCriteria));
			for(Long cvId : cvArray){
				criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","CV_ID"), cvId, 0);
				Row row = dataObject.getRow("UEBACVBaseModelMapping", criteria);
				if(row == null){
					Row symParamRow = new Row("UEBACVBaseModelMapping");
					symParamRow.set("CV_ID", cvId);
					symParamRow.set("BASE_MODEL_ID", baseModelId);
					newDataObj.addRow(symParamRow);
				}
			}
			CommonUtil.getPersistence().add(newDataObj);
		}  catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Soft-deletes models by setting IS_DELETED on their ModelTable rows and removes each from the
	 * in-memory collection of its sub-category. The database change is written in one update after
	 * the loop. An empty list does nothing.
	 */
	public static void deleteAndUnregister(List<Object> baseModels) {
		try {
			if(baseModels.size()> 0){
				Criteria cri = new Criteria(Column.getColumn("ModelTable","BASE_MODEL_ID"), baseModels.toArray(), 8);
				DataObject dataObject = CommonUtil.getPersistence().get("ModelTable", cri);
				Iterator rowIterator = dataObject.getRows("ModelTable");
				while (rowIterator.hasNext()) {
					Row baseModelRow = (Row) rowIterator.next();
					int subCategoryId = Integer.parseInt(baseModelRow.get("SUB_CATEGORY_ID").toString());
					Long baseModelId = Long.parseLong((baseModelRow.get("BASE_MODEL_ID")).toString());
					baseModelRow.set("IS_DELETED",true);
					dataObject.updateRow(baseModelRow);
					// Runs per row before the single update below, so the in-memory removal comes
					// before the database write.
					CollectionManager.getInstance().getSubcategory(subCategoryId).removeBaseModel(baseModelId);
				}
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Sets layout and entity keys on the given rowData and returns the same object.
	 */
	public static JSONObject getRowData(JSONObject rowData, String leftSideWidth, String tableClass,String zIndex, String id, Object isUserOrEntity){
		try {
			rowData.put("id", id);
			rowData.put("leftSideWidth", leftSideWidth);
			rowData.put("tableClass", tableClass);
			rowData.put("z-Index", zIndex);
			rowData.put("UserOrEntityValue", isUserOrEntity);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return rowData;
	}
	/**
	 * Returns the category of a sub-category through its group, or -1 when the sub-category is
	 * unknown or the query throws.
	 */
	public static long getCategoryIdFromSubCategoryId(long subCategoryId){
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategory"));
			query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
			query.addJoin(new Join("SubCategory", "SubCategoryGroup", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			if(dataSet.next()){
				return dataSet.getAsLong("CATEGORY_ID");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return -1;
	}

	/**
	 * Maps each approved ENTITY_ID to the AD entity it is linked to, with that entity's id, name
	 * and domain. If an entity has several approved links, the last row read replaces the earlier
	 * ones.
	 */
	public static Map<Long, JSONObject> getMappedEntityIdsMap() {

		DataSet dataSet = null;
		Connection connection = null;
		Map<Long,JSONObject> allMappedEntityIdsMap = new HashMap<Long,JSONObject>();

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addJoin(new Join("UEBAUniqueEntityADEntityMapping","UEBAUniqueEntitiesTable", new String[]{"AD_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			while (dataSet.next()) {
				JSONObject adEntityDetails = new JSONObject();
				adEntityDetails.put("AD_ENTITY_ID",dataSet.getAsLong("AD_ENTITY_ID"));
				adEntityDetails.put("ENTITY_NAME",dataSet.getAsString("ENTITY_NAME"));
				adEntityDetails.put("AD_DOMAIN_NAME",dataSet.getAsString("DOMAIN_NAME"));

				allMappedEntityIdsMap.put(dataSet.getAsLong("ENTITY_ID"), adEntityDetails);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return allMappedEntityIdsMap;
	}

	/**
	 * Marks a row as a verified user when its entity is in the approved map from
	 * getMappedEntityIdsMap; for a user-type value the entity is first resolved by name, domain
	 * and host. The displayed name and tooltip then come from the mapped entity, passed through
	 * DataMaskUtil.getHashValue for the role. Unmatched rows keep entityId and get isVerifiedUser
	 * false.
	 */
	public static JSONObject getVerifiedUserRowData(long entityId, int entityType,int userOrHostValue,String value,String domain,String hostName,Map<Long,JSONObject> allMappedEntityIdsMap, JSONObject rowData, String key, String roleName) {

		try {
			long childEntityId = -1;
			// entityType 0 uses the given id directly. Otherwise only userOrHostValue 0 resolves
			// an id by name, and any other combination looks up -1.
			if (entityType  == 0){
				childEntityId  = entityId;
			}
			else if (userOrHostValue == 0) {
				childEntityId  = DashboardUtil.getEntityDetailsFromEntityName(value,domain,hostName,0);
			}

			if (allMappedEntityIdsMap.containsKey(childEntityId)) {
				JSONObject adEntityDetails = allMappedEntityIdsMap.get(childEntityId);
				// A mapped entity with userOrHostValue other than 0 gets no keys at all, neither
				// verified nor the unmatched fallback.
				if(userOrHostValue == 0){
					if(entityType == 0){
						rowData.put("entityId", adEntityDetails.getLong("AD_ENTITY_ID"));
					}
					rowData.put("isVerifiedUser",true);
					rowData.put("columnValue",DataMaskUtil.getHashValue(adEntityDetails.getString("ENTITY_NAME"), key, roleName));
					// The Java literal is one backslash, so host H and value V show as H\V after
					// masking.
					rowData.put("toolTipValue",DataMaskUtil.getHashValue(hostName, "HOSTNAME", roleName)+"\\"+DataMaskUtil.getHashValue(value, key, roleName));
					rowData.put("AD_DOMAIN_NAME",adEntityDetails.getString("AD_DOMAIN_NAME"));
				}
			}
			else{
				rowData.put("entityId",entityId);
				rowData.put("isVerifiedUser",false);		
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return rowData;
	}

	/**
	 * Returns IS_PG_ENABLED of the first predefined report mapped to the sub-category, or false
	 * when there is none.
	 */
	public static boolean isPGEnabled(int subCategoryId){
		boolean isPGEnabled=false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "IS_PG_ENABLED"));
			query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));
			query.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"),true,0));
			query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if (!dObj.isEmpty()) {
				isPGEnabled=(Boolean)dObj.getFirstValue("UEBAReports", "IS_PG_ENABLED");
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isPGEnabled;
	}

	/**
	 * True only when the report, its group and its category are all REPORT_ENABLED. Unlike
	 * isValidReport, it ignores category visibility and user mapping.
	 */
	public static boolean isReportEnabled(Long reportId){
		boolean isReportEnabled = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"}, 2));
			query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"),true,0));
			criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"),true,0));
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable","REPORT_ENABLED"),true,0));
			query.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if(dobj.getRow("UEBAReports") != null){
				isReportEnabled = true;
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return isReportEnabled;
	}

	/**
	 * Fetches LanguageKey of All the subcategories
	 */
	public static List<String> getSubcategoryKey(ClientRequest cReq, Object [] subcategoryIds){
		// Returns one bundle key or name per matched sub-category. Predefined ones get
		// SUB_CATEGORY plus .sub_category_report_name. Others get the stored value of the locale's
		// SUB_CATEGORY_REPORT_NAME column. Order follows the database, not subcategoryIds.
		List<String> subcategoryKeyList = new ArrayList<>();
		DataSet dataSet = null;
		Connection connection = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "IS_PREDEFINED"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategory","SUB_CATEGORY_ID"),subcategoryIds,8));
			selectQuery.addJoin(new Join("SubCategory","QueryMapping",new String[] {"SUB_CATEGORY_ID"},new String[] {"SUB_CATEGORY_ID"},2));

			connection= RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet != null && dataSet.next()){
				if(dataSet.getAsBoolean(3)){
					subcategoryKeyList.add(dataSet.getAsString(1)+".sub_category_report_name");
				} else{
					subcategoryKeyList.add(dataSet.getAsString(2));
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return subcategoryKeyList;
	}
}
