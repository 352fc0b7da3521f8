/*
 * Reads an alert profile's configuration from the database with query-builder selects, one query
 * per method: the base model ids reached from the profile's reports, the sub category ids of those
 * reports, the filter rows for the profile, and the single card a card profile points at. The sub
 * category list feeds getfilterMap, so callers fetch it first. Each reading method opens its own
 * connection and closes it in a finally block. On any exception it logs the stack trace and
 * returns what it had gathered so far, which may be empty, instead of throwing.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.report.ReportFilter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AlertProfileUtil 
{
	/**
	 * Walks UEBAReports through the profile-to-report map and the CV config to the base model
	 * mapping, keeping rows whose profile id matches. Collecting into a HashSet drops the repeats
	 * that arise when several reports or CV configs lead to the same base model.
	 */
	static Set<Long> getBaseModelIds(Long profileId) 
	{
	    SelectQuery profileBaseModels = new SelectQueryImpl(Table.getTable("UEBAReports"));
	    profileBaseModels.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"));
	    profileBaseModels.addJoin(new Join("UEBAReports", "UEBAAlertProfileReportMap", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 1));
	    profileBaseModels.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 1));
	    profileBaseModels.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[]{"CV_ID"}, new String[]{"CV_ID"}, 1));
	    profileBaseModels.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileReportMap", "ALERT_PROFILE_ID"), profileId, 0));	 
	    			    
	    Connection conn = null;
	    DataSet ds = null;
	    Set<Long> baseModelIds = new HashSet<>();
	    try 
	    {
	    	conn = RelationalAPI.getInstance().getConnection();
	    	ds = RelationalAPI.getInstance().executeQuery(profileBaseModels, conn);
	    	while(ds.next()) 
	    	{
	    		// Column 1 is the only selected column, BASE_MODEL_ID.
	    		baseModelIds.add(ds.getAsLong(1));
	    	}
	    }
	    catch (Exception e) 
	    {
	    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    } 
	    finally 
	    {
	    	DBUtil.closeDataSetAndConnection(ds, conn);
	    }
	    return baseModelIds;
	}
	/**
	 * Returns the sub category id of every report mapped to the profile; since this is a list, an
	 * id shared by two reports appears twice. A failed query yields an empty or partial list, and
	 * an empty list makes getfilterMap return an empty map.
	 */
	static List<Long> getSubCategoryIds(Long profileId) 
	{
	    SelectQuery subCategories = new SelectQueryImpl(Table.getTable("UEBAReportSubCategoryMapping"));
	    subCategories.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"));
	    subCategories.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAAlertProfileReportMap", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, 2));
	    subCategories.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileReportMap", "ALERT_PROFILE_ID"), profileId, 0));
	    
	    Connection conn = null;
	    DataSet ds = null;
	    List<Long> subCategoryIds = new ArrayList<>();
	    try 
	    {
	    	conn = RelationalAPI.getInstance().getConnection();
	    	ds = RelationalAPI.getInstance().executeQuery(subCategories, conn);
	    	while(ds.next()) 
	    	{
	    		subCategoryIds.add(ds.getAsLong(1));
	    	}
	    }
	    catch (Exception e) 
	    {
	    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    } 
	    finally 
	    {
	    	DBUtil.closeDataSetAndConnection(ds, conn);
	    }
	    return subCategoryIds;
	}
	static LinkedHashMap<Integer, HashMap<String, Object>> getfilterMap(Long profileId, List<Long> subCategoryIds, String languageSuffix) 
	{
		if(subCategoryIds.isEmpty()) 
		{
			/**
			 * else the query will fetch all values from db
			 */
			return new LinkedHashMap<>();
		}
		SelectQuery filterDetailsQuery = new SelectQueryImpl(Table.getTable("UEBAFilterDetails"));
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAFilterDetails", "*"));
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_NAME"));
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DATA_TYPE"));
		
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"));
		filterDetailsQuery.addSelectColumn(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"));
		
		filterDetailsQuery.addJoin(new Join("UEBAFilterDetails", "UEBAAlertProfileFilterMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
		filterDetailsQuery.addJoin(new Join("UEBAFilterDetails", "UEBAColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},1));
		filterDetailsQuery.addJoin(new Join("UEBAColumns", "UEBAPivotColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},1));
		
		// Filter rows are narrowed to pivot columns in the given sub categories; with ids [3, 7],
		// a filter whose pivot column belongs to sub category 5 is dropped.
		Criteria subCatCrit = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), 8);
	    /**
	     * Also match filters whose pivot column has no sub category
	     */
	    subCatCrit = subCatCrit.or(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), null, 0));
		// The sub category condition is grouped as one term and then combined with the profile
		// condition, so a filter with a null sub category must still belong to this profile.
		filterDetailsQuery.setCriteria(subCatCrit.and(new Criteria(Column.getColumn("UEBAAlertProfileFilterMap","ALERT_PROFILE_ID"),profileId,0)));
		
		// ReportFilter reads the rows and builds the ordered map keyed by integer, and it also
		// receives the language suffix.
		return ReportFilter.getfilterMap(filterDetailsQuery, languageSuffix);
	}
	/**
	 * Loads the card mapped to the profile with its catalog name, threshold score and relational
	 * operator. Only the first matching row is read; if there is none or the query fails, the
	 * returned object is empty and lacks these keys.
	 */
	static JSONObject getProfileCardDetails(Long profileId) 
	{
	    SelectQuery profileCardsQuery = new SelectQueryImpl(Table.getTable("UEBAAlertProfileCardMap"));
	    profileCardsQuery.addSelectColumn(Column.getColumn("UEBAAlertProfileCardMap", "*"));
	    profileCardsQuery.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
	    profileCardsQuery.addJoin(new Join("UEBAAlertProfileCardMap", "UEBACardCatalog",new String[] {"CARD_ID"},new String[] {"CARD_ID"},1));
	    profileCardsQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileCardMap", "ALERT_PROFILE_ID"),profileId,0));
	    
	    Connection conn = null;
	    DataSet ds = null;
	    JSONObject card = new JSONObject();
	    try 
	    {
	    	conn = RelationalAPI.getInstance().getConnection();
	    	ds = RelationalAPI.getInstance().executeQuery(profileCardsQuery, conn);
	    	if (ds.next())
	    	{
	    		// Values are copied as stored; CardBased later converts them with getLong and
	    		// getInt.
	    		card.put("CARD_ID", ds.getValue("CARD_ID"));
	    		card.put("CARD_NAME", ds.getValue("CARD_NAME"));
	    		card.put("THRESHOLD_SCORE", ds.getValue("THRESHOLD_SCORE"));
	    		card.put("RELATIONAL_OPERATOR",ds.getValue("RELATIONAL_OPERATOR"));
	    	}
	    }
	    catch (Exception e) 
	    {
	    	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    } 
	    finally 
	    {
	    	DBUtil.closeDataSetAndConnection(ds, conn);
	    }
		return card;
	}
}
