package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Sharing of reports with technicians, the related table and popup data, and model name lookups.
public class AnomalyModelingHandler
{

	/**
	 * Returns the login rows of operator or auditor technicians who share a report through
	 * UserUEBAReports, joined up to the report's model. Extra criteria from the caller are ANDed
	 * on. Returns null if the query throws, so callers that call isEmpty() on the result will then
	 * fail.
	 */
	public static DataObject getReportsSharedTechniciansDO(Criteria criteria)
	{
		DataObject dataObject = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin","*"));
			selectQuery.addJoin(new Join("AaaLogin", "AaaUser",new String[] {"USER_ID"}, new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles",new String[] {"USER_ID"}, new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("AaaUser", "UserUEBAReports",new String[] {"USER_ID"}, new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UserUEBAReports", "UEBAReports",new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReports", "UEBAReportModels",new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"},Join.INNER_JOIN));


			// Only the operator and auditor roles count as technicians who can be shared with. The
			// same role filter is repeated in updateShareReportToAllTechnician and
			// getTechniciansTableData, so keep all three in step.
			Criteria operatorsCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);

			// the model owner is not counted as a shared technician
			operatorsCriteria = operatorsCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), Column.getColumn("UEBAReportModels", "USER_ID"), 1));
			if(criteria != null)
			{
				operatorsCriteria = operatorsCriteria.and(criteria);
			}
			selectQuery.setCriteria(operatorsCriteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return dataObject;
	}

	/**
	 * Overwrites SHARE_TO_ALL and replaces the whole SHARED_TECHNICIANS JSON text with the given
	 * list; it does not merge. A null list throws, and the throw is caught and logged.
	 */
	public static void updateShareToAllTechnicians(long reportId, boolean selectAll, JSONArray selectedTechniciansList){
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0);
		    UpdateQuery upquery = new UpdateQueryImpl("UEBAReportModels");
		    upquery.setUpdateColumn("SHARE_TO_ALL", selectAll);
		    upquery.setUpdateColumn("SHARED_TECHNICIANS", selectedTechniciansList.toString());
		    upquery.setCriteria(criteria);
		    CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Shares the report with every operator or auditor except the model owner. Ids already in
	 * preSelectedList are skipped, so no second UserUEBAReports row is inserted for them. The same
	 * ids are then merged into SHARED_TECHNICIANS.
	 */
	public static void updateShareReportToAllTechnician(long reportId, JSONArray preSelectedList)
	{
		try
		{	
			List<Object> preSelectedArray = JSONUtil.JSONArrayToList(preSelectedList);
			Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),getModelOwner(reportId) , 1));

			DataObject dataObject = UEBATechnicianHandler.getUsersDO(criteria, 2);
			List<Long> userIds=new ArrayList<>();
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("AaaLogin");
				while (iterator.hasNext()) 
				{
					Row userRow = (Row) iterator.next();
					Long userId = (Long)userRow.get("USER_ID");
					userIds.add(userId);
				}
			}

			DataObject newObject = CommonUtil.getPersistence().constructDataObject();
			JSONArray technicainsArray=new JSONArray();
			for(Long userId:userIds)
			{
				// The preselected list is compared as Integer values, so each Long id is narrowed
				// to int first; otherwise contains() would never match. An id outside int range
				// throws ArithmeticException here, and the whole method stops before anything is
				// added.
				Integer userInt= Math.toIntExact(userId);
				if(!preSelectedArray.contains(userInt))
				{
					Row symParamRow = new Row("UserUEBAReports");
					symParamRow.set("UEBA_REPORT_ID", reportId);
					symParamRow.set("USER_ID", userId);
					technicainsArray.put(userId);
					newObject.addRow(symParamRow);
				}
			}
			// This runs even when every user was preselected. In that case newObject has no rows
			// and technicainsArray is empty.
			CommonUtil.getPersistence().add(newObject);
			addTechniciansToShareList(technicainsArray,reportId);
		}
	 	catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Appends ids to the report's SHARED_TECHNICIANS JSON array, skipping ids the stored list
	 * already contains. If the report has no UEBAReportModels row, nothing is written.
	 */
	public static void addTechniciansToShareList(JSONArray technicainsArray, long reportId){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "SHARED_TECHNICIANS"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0);
			selectQuery.setCriteria(criteria);
			DataSet dataSet = null;
			Connection connection = null;
			try{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataSet != null && dataSet.next()){
					// The stored text must parse as a JSON array. A parse failure is caught below
					// and the list stays unchanged.
					JSONArray sharedTechniciansJSONArray = new JSONArray(dataSet.getAsString("SHARED_TECHNICIANS"));
					List<Object> sharedTechnicians = JSONUtil.JSONArrayToList(sharedTechniciansJSONArray);
					int jsonArrayLength=technicainsArray.length();
					for(int i=0;i<jsonArrayLength;i++){
						if(!sharedTechnicians.contains(technicainsArray.get(i))){
							sharedTechniciansJSONArray.put(technicainsArray.get(i));
						}
					}
					DataObject dataObject = CommonUtil.getPersistence().get("UEBAReportModels", criteria);
					Row row = dataObject.getRow("UEBAReportModels",criteria);
					if(row != null){
						row.set("SHARED_TECHNICIANS",sharedTechniciansJSONArray.toString());
						dataObject.updateRow(row);
					}
					// The update is sent even when no row matched, which leaves the stored data as
					// it was.
					CommonUtil.getPersistence().update(dataObject);
				}
			}catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}

		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		
		}
	}

	/**
	 * If no model row exists for the report, or the lookup fails, this returns 1 rather than
	 * signalling the error. Callers that exclude the owner then exclude user id 1 instead.
	 */
	public static long getModelOwner(long reportId){
		long userId = 1;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0));
			DataSet dataSet = null;
			Connection connection = null;
			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataSet != null && dataSet.next())
				{
					userId = dataSet.getAsLong("USER_ID");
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
		return userId;

	}

	/**
	 * Inserts all added ids first, then deletes the listed ids from this report's share rows. Both
	 * steps sit in one try block, so if the insert throws (for example on a row that already
	 * exists) the deletions never run. An id present in both lists ends up deleted.
	 * SHARED_TECHNICIANS is not touched here.
	 */
	public static void updateShareReportToTechnician(long reportId,JSONArray addTechnicianEntryList,JSONArray delTechnicianEntryList)
	{
		try
	 	{
		 	DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		    int totalTechnician=addTechnicianEntryList.length();
			for(int i=0;i<totalTechnician;i++) 
			{
				Row symParamRow = new Row("UserUEBAReports");
				symParamRow.set("UEBA_REPORT_ID", reportId);
				symParamRow.set("USER_ID", addTechnicianEntryList.get(i));
				dataObject.addRow(symParamRow);
			}
			CommonUtil.getPersistence().add(dataObject);

			Criteria reportCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			// The delete loads every share row of this report, then removes only those whose
			// USER_ID is in the delete list.
			DataObject delrow = CommonUtil.getPersistence().get("UserUEBAReports",reportCriteria);
			Long[] deleteTechniciansList= JSONUtil.toLongArray(delTechnicianEntryList);
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), deleteTechniciansList, 8);
			delrow.deleteRows("UserUEBAReports", criteria);
			CommonUtil.getPersistence().update(delrow);
	 	}
	 	catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns -1 when no model matches or the query fails.
	 */
	public static long getReportIdFromModelId(long modelId){
		long reportId = -1;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, 0));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			DataSet dataset = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if (dataset != null && dataset.next()) {
					reportId = dataset.getAsLong("UEBA_REPORT_ID");
				}
			} catch ( Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		}catch (Exception  e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}

	/**
	 * Builds one page of the technician table for the share popup: operators and auditors other
	 * than the model owner, optionally filtered by name, sorted by NAME. tableparams must contain
	 * a searchData array, and tablenavigate must contain start and rangevalue. If any of these is
	 * missing, the exception is logged and an empty object is returned.
	 */
	public static JSONObject getTechniciansTableData(JSONObject inputJSONObject,Long reportId,ClientRequest cReq)
	{
		JSONObject modalbody= new JSONObject();
		try
		{
			String tableviewid="TechnicianReportShare";
			JSONObject tableInputParams=inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams"): new JSONObject();
			JSONObject tableNavigate=inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate"): new JSONObject();
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			List<Map<String,Object>> userArray = new ArrayList<>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("AaaUser"),new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("ADSTechnicianDelegatedRoles"),new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("ADSTechnicianDelegatedRoles"), Table.getTable("ADSRoles"),new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column("AaaLogin", "USER_ID"));
			selectQuery.addSelectColumn(new Column("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
			Criteria operatorsCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);
			operatorsCriteria = operatorsCriteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),getModelOwner(reportId) , 1));
			// The search entry is looked up under the column key REPORT_NAME, but its value is
			// matched against the login NAME.
			String searchValue = JSONUtil.getObjectFromArray(tableInputParams.getJSONArray("searchData"), "searchColumn", "REPORT_NAME").optString("searchValue");
			Criteria searchCriteria = null;
			if(!searchValue.isEmpty())
			{
				searchCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchValue, 12, false);

			}

			selectQuery.setCriteria(DBUtil.combineCriteria(operatorsCriteria, searchCriteria));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), false));
			// Range takes start and rangevalue from the client as they are, e.g. start 20 and
			// rangevalue 10 fetch the third page of ten.
			selectQuery.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
			

			DataSet dataSet = null;
			Connection connection = null;
			try 
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataSet != null && dataSet.next()) 
				{
					Map<String, Object> hashMap = new HashMap<>();
					String domainName = dataSet.getAsString("DOMAINNAME");
					hashMap.put("USER_ID", dataSet.getAsLong("USER_ID"));
					hashMap.put("TECHNICIAN_NAME", dataSet.getAsString("NAME"));
					// The built-in authentication domain is shown through its resource bundle
					// label; every other domain name is shown unchanged. A null DOMAINNAME throws
					// here and ends the loop, so the page is cut short.
					hashMap.put("DOMAIN_NAME", domainName.equalsIgnoreCase("Log360 UEBA Authentication") ? cReq.getRb().getString("ueba.domain.log360_ueba_authentication") : domainName);
					userArray.add(hashMap);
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
			// The total count is taken from the same query, search filter included, so paging
			// reflects filtered results.
			tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
			modalbody = EmberTableConfig.getInstance().getEmberTableData(tableviewid, userArray, tableInputParams, tableNavigate, "USER_ID","technician_", cReq, "", null);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	/**
	 * Assembles the popup from its configured header and footer, the table body, and the count of
	 * technicians already sharing the report. If the configured popup lacks any of the expected
	 * sections, the exception is logged and whatever popupData holds at that point is returned.
	 */
	public static JSONObject getTechnicianPopupdata(JSONObject inputJSONObject,Long reportId,ClientRequest cReq){
		JSONObject popupData= new JSONObject();
		try
		{
			String popupid = "REPORT_SHARE_TECHNICIAN_DETAILS";
			JSONObject popupDetails= PopupConfig.getInstance().popupViewData(popupid,cReq.getRb());
				popupData=popupDetails.getJSONObject("popup_data");
				JSONObject modalheader=popupDetails.getJSONObject("modal_header");
				modalheader.put("popup_title",cReq.getRb().getString("ueba.custom_reports.select_technicians"));
				int enabledCount = shareTechniciansCount(reportId);
				JSONObject modalbody=getTechniciansTableData(inputJSONObject,reportId, cReq);
				// putOpt is used for the count; enabledCount is 0 when the count lookup fails.
				modalbody.putOpt("usersCount",enabledCount);
				JSONObject modalcontent=new JSONObject();
				modalcontent.put("modal_header",modalheader);
				modalcontent.put("modal_body",modalbody);
				modalcontent.put("modal_footer",popupDetails.getJSONObject("modal_footer"));
				popupData.put("modal_content",modalcontent);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Counts login rows for the report's shared technicians, which excludes the model owner and
	 * anyone not in the operator or auditor roles. Any failure yields 0.
	 */
	public static int shareTechniciansCount(long reportId)
	{
		try
		{	
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			DataObject dataObject = getReportsSharedTechniciansDO(criteria);
			int count=0;
			if(!dataObject.isEmpty())
			{
				count = dataObject.size("AaaLogin");
			}
			return count;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return 0;
		}
	}

	/**
	 * Returns an empty string when the model is absent or the lookup fails.
	 */
	public static String getModelName(Long modelId){
		String modelName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAReportModels", criteria);
			if(!dobj.isEmpty()){
				modelName = (String)dobj.getFirstRow("UEBAReportModels").get("MODEL_NAME");
			}
		}catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelName;
	}
	
	/**
	 * Ids with no matching model are simply missing from the map. If the lookup fails, the
	 * exception is logged and the map is returned empty.
	 */
	public static Map<Long, String> getModelName(List<Object> modelIds){
		Map<Long, String> modelNames = new HashMap<>();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelIds.toArray(), 8));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator itr = dObj.getRows("UEBAReportModels");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				modelNames.put((Long)row.get("MODEL_ID"), (String)row.get("MODEL_NAME"));
			}
		}catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelNames;
	}

	/**
	 * Collects COMPONENT_REPORT_ID values from the database-specific native query. If the query
	 * fails, the exception is logged and an empty set is returned.
	 */
	public static HashSet<Long> awsConfiguredReportIds() {
		DataSet dataset = null;
		Connection connection = null;
		HashSet<Long> awsReportIds = new HashSet<>();
		try {
			String query = DBUtil.getNativeQueryImpl().getCspAwsReportIds();
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset != null && dataset.next()) {
				awsReportIds.add(dataset.getAsLong("COMPONENT_REPORT_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return awsReportIds;
	}
}
