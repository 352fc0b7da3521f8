/*
 * Serves the scheduled-report settings screen over HTTP. Each public method wraps the servlet
 * request in a ClientRequest, reads its parameters (usually a JSON string in "req"), and either
 * hands the work to ReportScheduleManager, TableScheduleUtil or ReportUtil or runs its own query.
 * It then writes a JSON string back through ClientRequest. Add, update, delete and enable/disable
 * record a technician audit entry. Update, delete and enable/disable first ask
 * ReportScheduleManager.checkIfScheduleReportEditable whether the current user may edit the given
 * schedule IDs. Exceptions are logged, not rethrown, so in every method except add and update a
 * failure leaves the response body unwritten.
 */
package com.zoho.za.ueba.client.api.settings.scheduledreports;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.export.util.TableScheduleUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the lazily created singleton, so one instance can serve concurrent
 * requests.
 */
public class ScheduleReportsAPI {
	/**
	 * Declared volatile so a thread that sees a non-null reference in the unlocked check also sees
	 * a fully constructed object.
	 */
	private static volatile ScheduleReportsAPI instance = null;
	public static ScheduleReportsAPI getInstance() {

		// The unlocked check avoids taking the class lock once the instance exists. The second
		// check inside the lock stops two threads that both saw null from each creating an
		// instance.
		if (instance == null) {
			synchronized (ScheduleReportsAPI.class) {
						if (instance == null) {
							instance = new ScheduleReportsAPI();
						}
					}
			}
		return instance;
	}

	/**
	 * Sends the manager's JSON unchanged. It passes both the raw request and the ClientRequest
	 * because the manager reads parameters itself.
	 */
	public void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
				ClientRequest cReq = new ClientRequest(request, response);
				JSONObject scheduleDetails = ReportScheduleManager.getScheduleDetails(request, cReq);
				cReq.writeResponse(scheduleDetails.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Same pattern as getScheduleDetails, backed by the manager's report-history table query.
	 */
	public void getReportHistoryTableData(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
				ClientRequest cReq = new ClientRequest(request, response);
				JSONObject scheduleDetails = ReportScheduleManager.getReportHistoryTableData(request, cReq);
				cReq.writeResponse(scheduleDetails.toString());
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	public void addSchedule(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Initialised before the try so the failure audit can name the schedule. It stays "" if
		// parsing "req" fails, and becomes null if the JSON has no SCHEDULE_DISPLAY_NAME.
		String scheduleReportName = "";
		JSONObject retObject = new JSONObject();
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();
		try{
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			// The storage path arrives URL-encoded inside the JSON and is decoded before saving.
			// For example, "C%3A%2Freports" becomes "C:/reports". A missing key is decoded from
			// "", and a '+' turns into a space.
			inputJSONObject.put("STORAGE_PATH",URLDecoder.decode(inputJSONObject.optString("STORAGE_PATH"),"utf-8"));
			scheduleReportName = inputJSONObject.optString("SCHEDULE_DISPLAY_NAME",null);
			ReportScheduleManager.addSchedule(inputJSONObject,rb, cReq);
			retObject.put("isSuccess", true);
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_creation_succesful", scheduleReportName);
		}catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_creation_faied", scheduleReportName);
			// This single persistence error about START_DATE is replaced by a localized
			// invalid-interval message. Every other exception message is returned as is in
			// eSTATUS, and that field then stands in place of isSuccess.
			if(e.getMessage() != null && e.getMessage().contains("for column START_DATE in Periodic is not compatible to DATETIME specified in the data-dictionary"))
				retObject.put("eSTATUS",rb.getString("ueba.schedule_report.timeInterval_invalid"));
			else
				retObject.put("eSTATUS",e.getMessage());
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Runs on both paths, so the client always gets either {"isSuccess":true} or an object
		// holding eSTATUS.
		cReq.writeResponse(retObject.toString());
	}
	
	public void updateSchedule(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject retObject = new JSONObject();
		// Takes the bundle from UEBAI18N instead of cReq.getRb() as addSchedule does. Both are
		// keyed by the same request.
		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
		String scheduleReportName = "";
		ClientRequest cReq = new ClientRequest(request, response);
		try{
			
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			inputJSONObject.put("STORAGE_PATH",URLDecoder.decode(inputJSONObject.optString("STORAGE_PATH"),"utf-8"));
			// Unlike addSchedule, the description is URL-decoded here as well as the storage path.
			inputJSONObject.put("SCHEDULE_DESCRIPTION",URLDecoder.decode(inputJSONObject.optString("SCHEDULE_DESCRIPTION"),"utf-8"));
			scheduleReportName = inputJSONObject.optString("SCHEDULE_DISPLAY_NAME",null);
			JSONArray scheduleReportIds = new JSONArray();
			// The editability check accepts an array, so the single schedule ID is wrapped in one.
			// get throws if UEBA_REPORTS_SCHEDULE_ID is absent, which ends in the failure audit.
			scheduleReportIds.put(inputJSONObject.get("UEBA_REPORTS_SCHEDULE_ID"));
			if(ReportScheduleManager.checkIfScheduleReportEditable(scheduleReportIds, cReq.getUserId()).getBoolean("isAccessible")){
				ReportScheduleManager.updateSchedule(inputJSONObject,rb, cReq);
				retObject.put("isSuccess", true);
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.UPDATE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_updation_succesful", scheduleReportName);
			}
			else{
				// A denied update returns isSuccess false and records no audit entry.
				retObject.put("isSuccess", false);
			}
		}
		catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.UPDATE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_updation_faied", scheduleReportName);
			if(e.getMessage() != null && e.getMessage().contains("for column START_DATE in Periodic is not compatible to DATETIME specified in the data-dictionary"))
				retObject.put("eSTATUS",rb.getString("ueba.schedule_report.timeInterval_invalid"));
			else
				retObject.put("eSTATUS",e.getMessage());
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		cReq.writeResponse(retObject.toString());
	}
	public void deleteScheduledReports(HttpServletRequest request, HttpServletResponse response)throws Exception{
		try{
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray scheduleReportIds = inputJSONObject.getJSONArray("scheduleReportIds");
			int scheduleReportLength = scheduleReportIds.length();
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject retObject = new JSONObject();
			// The result carries isAccessible plus its own scheduleReportIds array. Only that
			// returned array is used for the deletions below, never the requested one.
			JSONObject editScheduleReportsId = ReportScheduleManager.checkIfScheduleReportEditable(scheduleReportIds, cReq.getUserId());
			if(editScheduleReportsId.getBoolean("isAccessible")){
				// Both the notification settings and the export schedules are removed for the same
				// returned ID set.
				ReportScheduleManager.deleteNotificationSettings(editScheduleReportsId.getJSONArray("scheduleReportIds"));
				TableScheduleUtil.deleteExportSchedule(editScheduleReportsId.getJSONArray("scheduleReportIds"));
				// isSuccess is true only when every requested ID came back. For example, if 3 IDs
				// are requested and 2 are returned, those 2 are deleted yet the client sees
				// isSuccess false. The audit below still records SUCCESS in that partial case.
				if(scheduleReportLength == editScheduleReportsId.getJSONArray("scheduleReportIds").length()){
					retObject.put("isSuccess", true);
				}
				else{
					retObject.put("isSuccess", false);
				}
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DELETE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_deletion_succesful");
			}
			else{
				retObject.put("isSuccess", false);
			}
			cReq.writeResponse(retObject.toString());
		}catch (Exception e) {
			// A failure records the deletion-failed audit but writes nothing to the response.
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DELETE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_deletion_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));	
		}
		
	
	}
	public void enableDisableScheduleReports(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Defaults to true so that an exception thrown before "isEnable" is read is audited as an
		// enable failure.
		Boolean isEnable = true; 
		try{
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray scheduleReportIds = inputJSONObject.getJSONArray("scheduleReportIds");
			int scheduleReportLength = scheduleReportIds.length();
			// getBoolean throws if "isEnable" is missing or is not a boolean.
			isEnable = inputJSONObject.getBoolean("isEnable");
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject retObject = new JSONObject();
			JSONObject editScheduleReportsId = ReportScheduleManager.checkIfScheduleReportEditable(scheduleReportIds, cReq.getUserId());
			if(editScheduleReportsId.getBoolean("isAccessible")){
				// Toggles only the IDs the editability check returned. The length comparison then
				// reports whether any requested ID was skipped.
				TableScheduleUtil.enableDisableSchedule(editScheduleReportsId.getJSONArray("scheduleReportIds"),isEnable);
				if(scheduleReportLength == editScheduleReportsId.getJSONArray("scheduleReportIds").length()){
					retObject.put("isSuccess", true);
				}
				else{
					retObject.put("isSuccess", false);
				}
				// The audit action follows the requested direction and is recorded as SUCCESS even
				// when isSuccess is false because some IDs were dropped.
				if(isEnable) {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ENABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_enabled_succesful");
				} else {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DISABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.schedule_reports_disabled_succesful");
				}
			}
			else{
				retObject.put("isSuccess", false);
			}
			cReq.writeResponse(retObject.toString());
		}catch (Exception e) {
			// Picks the failure action from isEnable, which still holds its default of true if
			// parsing failed first.
			if(isEnable) {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.ENABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_enable_failed");
			}
			else {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.REPORT_SETTINGS, TechnicianAudit.TechinicianAuditActions.DISABLE_SCHEDULE_REPORT, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.schedule_reports_disable_failed");
			}
			
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Lists categories for a selector as an array of {CATEGORY_ID, CATEGORY}. It reads them
	 * through the TableViewManager custom-view bean instead of the persistence API.
	 */
	public void getAllCategories(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			ClientRequest cReq = new ClientRequest(request,response);	
			ADSResourceBundle rb = cReq.getRb();
			JSONArray categoryList = new JSONArray();
			SelectQuery query = new SelectQueryImpl(new Table("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
			// Ascending ID order sets the order of the returned array.
			query.addSortColumn(new SortColumn("CategoryTable", "CATEGORY_ID", true));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			// Model columns follow the select order: index 0 is CATEGORY_ID and index 1 is
			// CATEGORY.
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for(int i=0;i<rowcount;i++){
				// The category whose stored value is "ueba.category.non_ml" (compared
				// case-insensitively) is left out. Every other stored value is a resource key
				// translated through rb.
				if(!model.getValueAt(i, 1).toString().equalsIgnoreCase("ueba.category.non_ml")){ 		
						JSONObject eachCategory = new JSONObject();
						eachCategory.put("CATEGORY_ID", model.getValueAt(i, 0).toString());
						eachCategory.put("CATEGORY", rb.getString(model.getValueAt(i, 1).toString()));
						categoryList.put(eachCategory);
				}		
			}
			cReq.writeResponse(categoryList.toString());
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
/**
 * Builds a two-level tree for one category: each sub-category group with the list of reports under
 * it that the current user is linked to.
 */
public void getAllReports(HttpServletRequest request, HttpServletResponse response) throws Exception{

	try{
	ClientRequest cReq = new ClientRequest(request, response);	
	ADSResourceBundle rb = cReq.getRb();
	// A missing or non-numeric CATEGORY_ID throws here, is logged, and no response is written.
	Long categoryId = Long.parseLong(request.getParameter("CATEGORY_ID"));	
	JSONArray treedata = new JSONArray();
	Long userId = cReq.getUserId();
	SelectQuery query = new SelectQueryImpl(new Table("SubCategoryGroup"));
	query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
	query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
	query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
	query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
	query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
	query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
	query.addSelectColumn(Column.getColumn("UEBAReports", "IS_ENABLED"));
	Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"),categoryId,0);
	criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"),true,0));
	criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),true,0));
	// This filter on the second join restricts the result to reports linked to the requesting user
	// in UserUEBAReports.
	criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId,0));
	query.setCriteria(criteria);
	query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports","UEBA_REPORT_ID"),true));
	query.addJoin(new Join("SubCategoryGroup", "UEBAReports",
			new String[] { "GROUP_ID" }, new String[] { "REPORT_CATEGORY_ID" },
			1));	
	query.addJoin(new Join("UEBAReports", "UserUEBAReports",
			new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" },
			1));
	// One query fetches the rows of all joined tables. The loops below read groups and reports out
	// of this DataObject.
	DataObject doo =  CommonUtil.getPersistence().get(query);
	Iterator<Row> it  = doo.getRows("SubCategoryGroup");
	while(it.hasNext()){
		Row row = it.next();
		Long groupID = (Long)row.get("GROUP_ID");
		String groupName = row.get("GROUP_NAME").toString();
		// Group names with this prefix are resource keys, and the suffix ".group_name" is appended
		// before lookup. For example, "ueba.subcategory_group.x" is looked up as
		// "ueba.subcategory_group.x.group_name". Other names are sent verbatim.
		if (groupName.startsWith("ueba.subcategory_group")){
			groupName = rb.getString(row.get("GROUP_NAME")+".group_name");
		}
		JSONObject category = new JSONObject();
		category.put("GROUP_ID",groupID);
		category.put("GROUP_NAME",groupName);
		// Reports for the current group are filtered from the already fetched DataObject by
		// REPORT_CATEGORY_ID equal to the group ID and IS_ENABLED true. No further query is
		// issued.
		Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"),groupID,0);
		reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"),true,0));
		Iterator<Row> it2 = doo.getRows("UEBAReports",reportCriteria);
		JSONArray reportsArray = new JSONArray();
		while(it2.hasNext())
		{
			JSONObject report = new JSONObject();
			Row row2 = it2.next();
			Long reportID = (Long)row2.get("UEBA_REPORT_ID");
			// Report names are stored as resource keys and sent translated.
			String reportName = rb.getString(row2.get("UEBA_REPORT_NAME").toString());
			report.put("UEBA_REPORT_ID",reportID);
			report.put("UEBA_REPORT_NAME",reportName);				
			reportsArray.put(report);
		}
		// A group with no matching enabled report is still sent, with an empty LIST.
		category.put("LIST",reportsArray);
		treedata.put(category);
	}
	cReq.writeResponse(treedata.toString());

}catch (Exception e) {
	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
}
}
public void getScheduleDetailsOfReport(HttpServletRequest request, HttpServletResponse response) throws Exception{
	try{
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject scheduleDetails = ReportScheduleManager.getScheduleDetailsOfReport(request, cReq);
			cReq.writeResponse(scheduleDetails.toString());
	}
	catch(Exception e){
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
}

public void getScheduleReportHistory(HttpServletRequest request, HttpServletResponse response) throws Exception{
	try{
			// A missing or non-numeric reportsScheduleId throws before any response is written.
			Long reportsScheduleId = Long.parseLong(request.getParameter("reportsScheduleId"));
			ClientRequest cReq = new ClientRequest(request, response);
			JSONArray historyList = ReportScheduleManager.getScheduleReportHistory(reportsScheduleId,cReq);
			cReq.writeResponse(historyList.toString());
	}
	catch(Exception e){
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
}
public void getScheduleInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{
	try{
			Long reportsScheduleId = Long.parseLong(request.getParameter("reportsScheduleId"));
			ClientRequest cReq = new ClientRequest(request, response);
			// Sends the manager's JSON description of one schedule, looked up by its numeric ID.
			JSONObject scheduleInfo = ReportScheduleManager.getScheduleInfo(reportsScheduleId,cReq);
			cReq.writeResponse(scheduleInfo.toString());
	}
	catch(Exception e){
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
}

public void getSelectedReports(HttpServletRequest request,HttpServletResponse response)throws Exception{
	try{
		ClientRequest cReq = new ClientRequest(request, response);
		ADSResourceBundle rb = cReq.getRb();
		Long reportsScheduleId = Long.parseLong(request.getParameter("reportsScheduleId"));
		// Unlike the other lookups, this one passes only the resource bundle to the manager, not
		// the ClientRequest.
		JSONObject selectedReports = ReportScheduleManager.getSelectedReports(reportsScheduleId,rb);
		cReq.writeResponse(selectedReports.toString());
}catch (Exception e) {
	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
}
}
/**
 * Has no throws clause; every exception is caught and logged.
 */
public void getSelectSourceData(HttpServletRequest request,HttpServletResponse response) {
	try{
		ClientRequest cReq = new ClientRequest(request, response);
		// The parameter is passed as the raw string, or null when absent. The third argument to
		// ReportUtil.getSelectedModuleAndCategory is null.
		Object selectedReportID = request.getParameter("selectedReportID");
		JSONObject returnListMap = ReportUtil.getSelectedModuleAndCategory(selectedReportID,request,null);
		cReq.writeResponse(returnListMap.toString());
	}catch (Exception e) {
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
}
}
