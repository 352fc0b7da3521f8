package com.zoho.za.ueba.client.api.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class ReportUtil 
{
	

	//Get the name of selected Entity mapping through Entity mapping column name that is retrieved from SQL.
	private static List<String> getEntityMapping(Long reportId, UEBAColumnType columnType)
	{
		List<String> entityMappings = new ArrayList<>();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
		query.addSelectColumn(Column.getColumn("ModelTable", "ENTITY_MAPPING"));
		
		query.addJoin(new Join("ModelTable", "UEBACVBaseModelMapping",new String[]{"BASE_MODEL_ID"},new String[]{"BASE_MODEL_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig",new String[]{"CV_ID"},new String[]{"CV_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ModelTable", "UEBAPivotColumns",new String[]{"ENTITY_MAPPING", "SUB_CATEGORY_ID"},new String[]{"COLUMN_NAME", "SUB_CATEGORY_ID"},Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},Join.LEFT_JOIN));
		
		Criteria joinCriteria = new Criteria(Column.getColumn("ModelTable", "ENTITY_MAPPING"), Column.getColumn("uebaColumnsTableAlias", "COLUMN_NAME"), QueryConstants.EQUAL);
		// Second join of UEBAColumns under an alias, matched directly on ENTITY_MAPPING =
		// COLUMN_NAME, so a mapping is found even when it has no UEBAPivotColumns row. Both joins
		// are LEFT so either path alone can satisfy the type filter below.
		query.addJoin(new Join("ModelTable", "ModelTable", "UEBAColumns", "uebaColumnsTableAlias", joinCriteria, Join.LEFT_JOIN));
		
		Criteria criteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"), 0, QueryConstants.EQUAL));
		// Negation wraps only the two conditions built so far, so models with ALGORITHM_ID 2 and
		// ENCODING_SCHEME_ID 0 together are excluded; the report filter added after it is not
		// negated. Moving this call below the next line would negate the report match as well.
		criteria = criteria.negate();
		criteria = criteria.and(new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
		Criteria criteria1 = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), columnType.getType(), QueryConstants.EQUAL);
		// A row qualifies if either the pivot-based column or the directly matched column has the
		// requested type; with both joins missing, both sides are null and the row is dropped.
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
				// Index 1 is the only selected column, ENTITY_MAPPING. Duplicates are kept as
				// returned.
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
	 * Resolves the first enabled group of the category by PRIORITY, then the first enabled report
	 * in that group by PRIORITY. Returns 0 when nothing matches or on error, never null.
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
			// If no group was found, groupId is 0, and the lookup runs against group 0.
			Criteria categoryCriteria = new Criteria(Column.getColumn("UEBAReports","REPORT_CATEGORY_ID"),groupId,QueryConstants.EQUAL);
			categoryCriteria  = categoryCriteria.and(new Criteria(Column.getColumn("UEBAReports","REPORT_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(categoryCriteria);
			
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				// getFirstValue takes the first row, which follows the ascending PRIORITY sort
				// added above.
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
	 * Lowest-PRIORITY enabled group of the category, or 0 when none exists or the lookup fails.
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
	 * Picks the visible, enabled category with the lowest MODULE_ID, ties broken by lowest
	 * PRIORITY, because of the sort indexes 0 and 1. Returns 0 when none qualifies.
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
	 * Stores the default category and its first report under the same keys in both the session and
	 * the response. The report is derived from the category, so the category must be resolved
	 * first; a 0 category yields a report lookup for category 0.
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
	 * True when no enabled report model exists under the custom reports category. Any failure is
	 * also reported as empty.
	 */
	private static boolean isCustomReportsEmpty()
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(new Column(null,"*"));
			
			query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"}, Join.INNER_JOIN));
			// UEBA_REPORT_ID is joined to MODEL_ID of UEBAReportModels.
			query.addJoin(new Join("UEBAReports", "UEBAReportModels", new String[]{"UEBA_REPORT_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
			
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"),"ueba.category.custom_reports",QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_REPORTING_ENABLED"),true,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			
			// Reads through DataAccess directly rather than the CommonUtil persistence used
			// elsewhere in this class.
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
	 * Sets NO_OF_COLUMNS on every UEBACVConfig row with this CV_ID; with no match nothing changes.
	 * Failures are logged only, so callers cannot tell whether the update happened.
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
	 * NO_OF_COLUMNS of the view, or 0 when the view is absent, the value cannot be parsed as int,
	 * or the read fails.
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
	
    public static boolean checkUEBAReportStatus(Long reportId){
		boolean status = false;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dObj =  CommonUtil.getPersistence().get("UEBAReports", criteria);
			if(!dObj.isEmpty()){
				// Reads IS_ENABLED, a different column from the REPORT_ENABLED flag tested by the
				// other methods. False when the report is missing.
				status=Boolean.parseBoolean(dObj.getFirstValue("UEBAReports", "IS_ENABLED").toString()); 	
			}
		} catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
    
	/**
	 * True only when the report, its group and its category are all enabled, the category is
	 * visible, and a UserUEBAReports row links the report to userId. Errors give false.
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
			
			// The four tables are fetched together, so the criteria across them act as the join
			// filter.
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
	 * First enabled, visible report outside custom reports, ordered by module, category id, group
	 * priority and report id. Returns -1 when none exists, unlike getFirstReportId, which returns
	 * 0.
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
			// Inner try ensures the dataset and connection are closed even when execution fails;
			// the outer catch covers query construction.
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
	 * Null criteria returns every report id. Order follows whatever the persistence layer returns,
	 * since no sort is set.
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
	 * Returns the first matching group's id when names repeat, or 0 when the name is not found.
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
	 * CRITERIA_TYPE of the view, 0 when absent or on error.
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
	 * 0 means user, 1 means host; any other value gets the not-applicable label.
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
	 * businessHour 0 and any unknown value both map to all hours. userId is not read here. Returns
	 * null only if the resource lookup throws.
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
	
	public static Long getViewIDFromCVID(Long cvId)
	{
		Long viewId = -1L;
		try
		{	
			Criteria cvCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("UEBACVConfig", cvCriteria);
			// Checked by row count rather than isEmpty; the first UEBACVConfig row supplies
			// VIEW_ID. Returns -1 when missing or unparsable.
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

	
}
