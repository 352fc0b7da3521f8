/*
 * Queries and updates anomaly model records and the settings around them: checking for duplicate
 * model names across every locale column, building the query that links a report's models to their
 * source mappings, moving models to user id 1, removing users from a model's shared list, picking
 * out deleted component reports, reading model names, and pruning the stored list of
 * AWS-configured model ids. The methods share no state and can be called in any order. Each one
 * that touches the database catches every exception, logs it, and returns its default: false, an
 * empty array or list, or no change.
 */
package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class AnomalyModelingUtil
{
	private AnomalyModelingUtil(){}

    /**
     * Kept index-aligned with COMPONENT_IDS, so the name at position i belongs to the id at
     * position i.
     */
    public static final List<String> COMPONENT_NAMES = new ArrayList<>();

	public static final List<Integer> COMPONENT_IDS = new ArrayList<>();

	static 
    {
        COMPONENT_IDS.add(ProductConstants.PRODUCT_ID_ME_ELA);
        COMPONENT_IDS.add(ProductConstants.PRODUCT_ID_ME_ADAP);
        COMPONENT_IDS.add(ProductConstants.PRODUCT_ID_ME_CSP);

		COMPONENT_NAMES.add("ManageEngine EventLog Analyzer");
		COMPONENT_NAMES.add("ManageEngine ADAudit Plus");
		COMPONENT_NAMES.add("ManageEngine Cloud Security Plus");
    }

	/**
	 * Builds one OR criterion over every locale variant of MODEL_NAME, so a name that matches in
	 * any language counts as taken. A modelId of -1 checks every model; any other id leaves that
	 * model out of the search. For example, renaming model 5 to its current name finds no clash,
	 * because row 5 is excluded. Returns false when the lookup throws, so a failed check reads as
	 * "name free".
	 */
	static boolean modelNameExist(Long modelId, String modelName)
	{ 
		try 
		{
			List<String> modelNameColumns = UEBAI18N.getLocaleColumnsList("MODEL_NAME");
			Criteria criteria = null;
			for(String columnName : modelNameColumns)
			{
				criteria = DBUtil.combineCriteriaByOR(criteria, new Criteria(Column.getColumn("UEBAReportModels",columnName),modelName.trim(),QueryConstants.EQUAL,false));
			}
			if(!modelId.equals(-1L))
			{
				criteria = DBUtil.combineCriteria(criteria,new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.NOT_EQUAL, false));
			}
			DataObject dobj= CommonUtil.getPersistence().get("UEBAReportModels", criteria);
			return !dobj.isEmpty();
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} 
		return false;
	}

	/**
	 * Only builds the query and runs nothing. The inner joins drop any mapping row whose model or
	 * owning report is missing, so the result holds exactly the source mappings of models under
	 * reportId.
	 */
	public static SelectQuery anomalyModelFilterQuery(Long reportId)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModelVsReportsSource"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
		query.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAReportModels", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));	
		Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),reportId,QueryConstants.EQUAL);
		query.setCriteria(reportCriteria);
		return query;
	}

	/**
	 * Moves every model owned by one of the given users to USER_ID 1, in a single bulk update.
	 */
	public static void mapAnomalyModelsToDefaultAdmin(List<Long> userIds) 
	{
		try 
		{
			UpdateQuery query = new UpdateQueryImpl("UEBAReportModels");
			query.setUpdateColumn("USER_ID", 1L);
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportModels","USER_ID"), userIds.toArray(), QueryConstants.IN));
			CommonUtil.getPersistence().update(query);
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Loads the models on reports linked to any of the users in UserUEBAReports, takes those users
	 * out of each model's SHARED_TECHNICIANS JSON array, and saves all changed rows in one update
	 * at the end.
	 */
	public static void removeAnomalyModelShare(List<Long> userIds)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "SHARED_TECHNICIANS"));
			query.addJoin(new Join("UEBAReportModels", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userIds.toArray(), QueryConstants.IN));		
			DataObject dObj = CommonUtil.getPersistence().get(query);
			
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows("UEBAReportModels");
				
				while(itr.hasNext())
				{
					Row row = (Row)itr.next();
					/* Remove userIds from SHARED_TECHNICIANS */
					JSONArray sharedTechniciansJSONArray = new JSONArray(row.get("SHARED_TECHNICIANS").toString());
					List<Object> sharedTechnicians = JSONUtil.JSONArrayToList(sharedTechniciansJSONArray);
					for(Long userId : userIds)
					{
						// org.json parses small numbers as Integer, so the id is boxed as Integer
						// for equals to match; List.remove(Object) drops only the first matching
						// entry.
						sharedTechnicians.remove(Integer.valueOf(Integer.parseInt(userId.toString())));
					}
					/* Update SHARED_TECHNICIANS */
					row.set("SHARED_TECHNICIANS", new JSONArray(sharedTechnicians));
					dObj.updateRow(row);
				}
				// One persistence call writes all updated rows. If it throws, the exception is
				// only logged and none of the changes are stored.
				CommonUtil.getPersistence().update(dObj);
			}
		}
        catch (Exception e) 
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
	}
	
	/**
	 * Returns the subset of the selected component report ids that are flagged IS_DELETED. The
	 * result is empty when none are flagged or the query fails.
	 */
	public static JSONArray getDeletedReports(JSONArray reportsSelected) 
	{
		JSONArray deletedReports = new JSONArray();
		
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "IS_DELETED"), true, QueryConstants.EQUAL);
			
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"), JSONUtil.toLongArray(reportsSelected), QueryConstants.IN));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("UEBAComponentsReports");
				while (iterator.hasNext()) 
				{
					Row row = (Row) iterator.next();
					
					Long reportId = (Long) row.get("COMPONENT_REPORT_ID");
					deletedReports.put(reportId);
				}
			}
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return deletedReports;
	}
    /**
     * Non-admins see only names of models they own, so ids belonging to other users are left out
     * silently. Names come back in the order the result set returns them, not in the order of
     * modelIds.
     */
    public static List<String> getModelNamesFromModelIds(ClientRequest cReq, List<Long> modelIds)
	{
		List<String> modelNames = new ArrayList<>();

        DataSet dataset = null;
		Connection connection = null;

		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_NAME"));

			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelIds.toArray(), QueryConstants.IN);
			if(!cReq.isAdmin())
			{
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), cReq.getUserId(), QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);

			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset != null && dataset.next())
			{
				modelNames.add(dataset.getAsString("MODEL_NAME"));
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			// Runs on both success and failure, so the connection taken from RelationalAPI is
			// always handed back.
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		
		return modelNames;
	}

	/**
	 * The system parameter holds a JSON array of model ids. Every given id is removed, including
	 * duplicates, and the rest is written back. List.toString gives text such as "[3, 7]", which
	 * parses again as a JSON array. An empty parameter or empty list is left untouched.
	 */
	public static void removeCspAwsConfiguredModelIds(List<Long> modelIds)
	{
		try
		{
			String awsModelIds = GeneralUtil.getSysParams("CSP_AWS_CONFIGURED_MODEL_IDS");
			if(!awsModelIds.isEmpty())
			{
				List<Long> awsModelIdsList = JSONUtil.arrayToListOfLong(new JSONArray(awsModelIds));
				if(!awsModelIdsList.isEmpty())
				{
					awsModelIdsList.removeAll(modelIds);
					GeneralUtil.updateSystemParams("CSP_AWS_CONFIGURED_MODEL_IDS", awsModelIdsList.toString());
				}
			}
		}
		catch (Exception e) 
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
	}
}
