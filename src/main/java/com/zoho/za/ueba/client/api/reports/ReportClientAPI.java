/*
 * Serves the report pages over HTTP: each handler wraps the request and response in a
 * ClientRequest, reads plain or JSON parameters, asks ReportUtil, UEBACustomViewAPI and related
 * helpers for data, and writes one JSON or plain-text reply through writeResponse. Handlers share
 * state through the HTTP session attributes REPORT_CATEGORY_ID, REPORT_MODEL_ID and
 * REPORT_MODULE_ID: the update handlers write them, and getReportCategories and getModules read
 * them back as fallbacks, so those reads depend on an earlier update call in the same session. The
 * category ordering handlers load CategoryTable rows into a DataObject, change PRIORITY and
 * REPORT_VISIBLE in memory, and persist everything with one update call. Each handler catches any
 * exception and only logs its stack trace, so a failure before writeResponse leaves no reply from
 * this class.
 */
package com.zoho.za.ueba.client.api.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.delegation.role.RoleHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportClientAPI
{
	/**
	 * Declared volatile so that, with the double-checked locking in getInstance, other threads see
	 * the instance only after it is fully constructed.
	 */
	private static volatile ReportClientAPI instance = null;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static ReportClientAPI getInstance() {

		if (instance == null) {
			synchronized (ReportClientAPI.class) {
				if (instance == null) {
					instance = new ReportClientAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Makes the given category current and picks its first report as the current report, returning
	 * that id as {"reportId": id}; putOpt skips a null value, so the reply is {} when the category
	 * has no first report.
	 */
	public void updateReportForCategoryId(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    ClientRequest cReq = new ClientRequest(request, response);

			// The "req" parameter holds URL-encoded JSON and is decoded as UTF-8 before parsing; a
			// missing parameter makes decode throw, and the handler only logs.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long categoryId = Long.parseLong(inputJSONObject.get("categoryId").toString());
			
			HttpSession session = request.getSession();
			session.setAttribute("REPORT_CATEGORY_ID", categoryId);
			
			// Storing the category's first report alongside the category keeps the two session
			// values consistent for the later fallbacks in getReportCategories and getModules.
			Long reportId = ReportUtil.getFirstReportId(categoryId);
			session.setAttribute("REPORT_MODEL_ID", reportId);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.putOpt("reportId", reportId);
			
			cReq.writeResponse(jsonObject.toString());
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }

	/**
	 * Reorders categories from reportCategoryList, a JSON array of category ids in display order:
	 * listed ids get priorities 1..n and become visible, every other loaded row gets n+1 onward
	 * and is hidden. Example: list [7, 3] with one more loaded category 5 gives 7 priority 1, 3
	 * priority 2, and 5 priority 3, hidden.
	 */
	public void updateReportCategories(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			ClientRequest cReq = new ClientRequest(request, response);
			
		    JSONArray categoryArray = new JSONArray(request.getParameter("reportCategoryList"));
		    
		    // Only rows in this DataObject can be changed; a listed id with no row here is skipped
		    // by the null check below and still counts toward n.
		    Criteria crit = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), "ueba.category.non_ml", 1);
		    DataObject dataObject = CommonUtil.getPersistence().get("CategoryTable", crit);
		    for (int index = 0; index < categoryArray.length(); index++) 
		    {
		    	int categoryId = Integer.parseInt(categoryArray.get(index).toString());
		    	Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
		    	
			    Row row = dataObject.getRow("CategoryTable", columnCriteria);
		    	if(row != null)
		    	{
			    	// Priority is list position plus one, so the first entry gets 1.
			    	row.set("PRIORITY", index + 1);
		    		row.set("REPORT_VISIBLE", true);
			    	
			    	dataObject.updateRow(row);
		    	}
			}

		    // Hidden categories continue numbering right after the last listed position.
		    int priority = categoryArray.length();
		    
		    // The ids are copied into an Integer array so ReportUtil.isIdPresent can test each
		    // loaded row against the visible set.
		    ArrayList<Object> colIdList = (ArrayList<Object>) JSONUtil.JSONArrayToList(categoryArray);
		    	Integer[] visibleCategories = new Integer[colIdList.size()];

		    for (int i = 0; i < colIdList.size(); i++) 
		    {
		    	visibleCategories[i] = Integer.valueOf(colIdList.get(i).toString());
		    }
		    
		    // Categories left out of the list are moved after the visible ones and hidden
		    Iterator<Row> catIterator = dataObject.getRows("CategoryTable");
		    while(catIterator.hasNext())
		    {
		    	Row catRow = catIterator.next();
			    Integer categoryId = Integer.parseInt(catRow.get("CATEGORY_ID").toString());

		    	if(! ReportUtil.isIdPresent(categoryId, visibleCategories))
		    	{
		    		// Incremented before use, so the first hidden row gets n+1; order among hidden
		    		// rows follows the DataObject's row iteration.
		    		priority++;

		    		Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
		    		
				    Row row = dataObject.getRow("CategoryTable", columnCriteria);
				    if(row != null)
				    {
				    	row.set("PRIORITY", priority);
				    	row.set("REPORT_VISIBLE", false);
				    	
				    	dataObject.updateRow(row);
				    }
		    	}
		    }

		    // This single call writes every modified row; until here changes exist only in memory,
		    // so an exception earlier leaves the table as it was.
		    CommonUtil.getPersistence().update(dataObject);

		    cReq.writeResponse("success");
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Builds the input parameters and tab list for one report, but only if
	 * ReportUtil.isValidReport accepts it for this user; otherwise nothing is written. The reply
	 * has the shape {"inputParams": {...}, "tabList": [...]}.
	 */
	public void getReportInputParams(HttpServletRequest request, HttpServletResponse response) 
	{
		try {
		    Long reportId = Long.parseLong(request.getParameter("reportId"));
		    // Stored before the validity check, so even a rejected request updates tabName in the
		    // session.
		    request.getSession().setAttribute("tabName", request.getParameter("tabName"));
		    ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();

		    long userId = cReq.getUserId();
		    if(ReportUtil.isValidReport(reportId, userId))
		    {
			    HashMap<String, Object> returnListMap = new HashMap<String, Object>();

			    HashMap<String, Object> inputParams = new HashMap<String, Object>();
			    Integer reportCategoryType = ReportUtil.getCategoryType(reportId);

				Map<String, Object> reportMap = UEBACustomViewAPI.getReportDetailsEmber(reportId, rb);

				List<HashMap<String, Object>> cvIdList = UEBACustomViewAPI.getReportCVIdArray(reportId, rb);
				JSONArray reportTabList = UEBACustomViewAPI.getReportTabDetails(cvIdList, rb);

				inputParams.put("reportDetailsMap", reportMap);
				inputParams.put("cvIdList", cvIdList);

				// Business hours count as configured only when an object comes back and its
				// FROM_TIME is non-empty; an object without FROM_TIME makes get throw.
				JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
		    	String fromTime = "";
		    	if(businessHours != null)
		    	{
		    		fromTime = businessHours.get("FROM_TIME").toString();
		    	}
				if(fromTime.equals(""))
				{
					inputParams.put("isBusinessHourConfigured", false);
				}
				else
				{
					inputParams.put("isBusinessHourConfigured", true);
				}

				// Only category type 1 lets the client offer the make-as-default option.
				if(reportCategoryType != 1)
				{
					inputParams.put("showMakeAsDefaultReport", false);
				}
				else
				{
					inputParams.put("showMakeAsDefaultReport", true);
				}
				
				// Called with inputParams before the fixed keys below are put, so if it writes any
				// of those keys the later puts replace them.
				ReportUtil.getInstance().getChartInputList(inputParams, rb);
				
				inputParams.put("reportId", reportId);
				inputParams.put("reportType", reportMap.get("TILE_NAME"));
				// The selected hour and business hour always start at 0 in a fresh response.
				inputParams.put("selectedHour", 0);
				inputParams.put("reportCategoryType", reportCategoryType);
				inputParams.put("businessHour", 0);
				inputParams.put("isClusterModelAvailable", PeerGroupsUtil.isClusterModelAvailable(reportId, false));
				
				returnListMap.put("inputParams", inputParams);
				returnListMap.put("tabList", reportTabList);
		
				// The report is recorded as frequently viewed only after all lookups above have
				// succeeded.
				ReportUtil.updateFrequentlyViewedReports(reportId, cReq.getUserId());

				cReq.writeResponse(JSONUtil.mapToJSONString(new HashMap<String, Object>(returnListMap)));
		    }
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }

	/**
	 * Returns every category plus the current modelId, categoryId and moduleID. A modelId of -1
	 * selects the last category in the list, any other modelId selects that report's category, and
	 * absent values fall back to session. Example: no modelId parameter gives modelId and
	 * categoryId from REPORT_MODEL_ID and REPORT_CATEGORY_ID.
	 */
	public void getReportCategories(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    ClientRequest cReq = new ClientRequest(request, response);

			JSONObject returnListMap = new JSONObject();

				JSONArray resultList = ReportUtil.getAllCategoriesEmber(request); 
				returnListMap.put("reportCategories", resultList);

				String modelId = request.getParameter("modelId");
			    if(modelId != null)
		    	{
			    	Long categoryId;
			    	if(Long.parseLong(modelId) == -1)
			    	{
			    		// An empty category list makes this lookup throw, and the handler only
			    		// logs.
			    		categoryId = Long.parseLong(resultList.getJSONObject(resultList.length()-1).get("id").toString());	
			    		
					}
			    	else
			    	{
			    		categoryId = ReportUtil.getCategoryIDFromReportId(Long.parseLong(modelId));
			    	}
		    		returnListMap.put("modelId", Long.parseLong(modelId));
			    	returnListMap.put("categoryId", categoryId);
				}
		    
			    // org.json removes a key when put is given null, so a missing session attribute
			    // leaves that key out of the reply.
			    HttpSession session = request.getSession();
			    if(!returnListMap.has("modelId"))
			    {
			    	returnListMap.put("modelId", session.getAttribute("REPORT_MODEL_ID"));
			    }
			    if(!returnListMap.has("categoryId"))
			    {
			    	returnListMap.put("categoryId", session.getAttribute("REPORT_CATEGORY_ID"));
			    }
			    // moduleID is never set earlier in this method, so it always comes from
			    // REPORT_MODULE_ID.
			    if(!returnListMap.has("moduleID"))
			    {
			    	returnListMap.put("moduleID", session.getAttribute("REPORT_MODULE_ID"));
			    }
			    
			    cReq.writeResponse(returnListMap.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Lists the categories of one module and selects the first as current; an empty list makes
	 * getJSONObject(0) throw.
	 */
	public void getReportCategoriesForModule(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    ClientRequest cReq = new ClientRequest(request, response);

			JSONObject returnListMap = new JSONObject();
			
			    
				long moduleID = Long.parseLong(request.getParameter("moduleID"));
				// A moduleID of 0 is replaced by the module id that DataObjectUtil.getUVHValues
				// resolves for the given table and key.
				if(moduleID == 0)
				{
					moduleID = DataObjectUtil.getUVHValues("ModuleTable", "ModuleTable:MODULE_ID:DEVICES");
				}
				JSONArray resultList = ReportUtil.getCategoriesEmber(request, moduleID); 
				returnListMap.put("reportCategories", resultList);
				
			    Long categoryId;
			    
		    	categoryId = Long.parseLong(resultList.getJSONObject(0).get("id").toString()); 

			    returnListMap.put("categoryId", categoryId);
			    returnListMap.put("moduleID", moduleID);

			    cReq.writeResponse(returnListMap.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Resolves the current module from a report id and returns all modules, that module's
	 * categories, and the chosen moduleID and categoryId. A missing or unparseable modelId becomes
	 * -1, which selects the custom reports category; 0 means use REPORT_MODEL_ID from session.
	 */
	public void getModules(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    ClientRequest cReq = new ClientRequest(request, response);

			JSONObject returnListMap = new JSONObject();
			
		    	JSONArray resultList = ReportUtil.getModulesEmber(request);
				// The module list is wrapped in another array, so allModules is a one-element
				// array whose element is the list.
				returnListMap.put("allModules", new JSONArray().put(resultList));
				
				long modelId;
				try
				{
					modelId = Long.parseLong(request.getParameter("modelId"));
				}
				catch(Exception e)
				{
					modelId = -1;
				}
				long categoryID;
				HttpSession session = request.getSession();
				if(modelId == 0)
				{
					// A missing REPORT_MODEL_ID makes toString throw; the outer catch only logs.
					modelId = Long.parseLong(session.getAttribute("REPORT_MODEL_ID").toString());
				}
				if(modelId == -1)
				{
					categoryID = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
				}
				else if(modelId != 0)
				{
					categoryID = ReportUtil.getCategoryIDFromReportId(modelId);
				}
				else
				{
					// Reached only when the session's REPORT_MODEL_ID was itself 0.
					categoryID = ReportUtil.getFirstCategoryId();			    	
				}
				

				long moduleID = ReportUtil.getModuleIDFromCategID(categoryID);
				

				resultList = ReportUtil.getCategoriesEmber(request, moduleID); 
				returnListMap.put("reportCategories", resultList);
				returnListMap.put("moduleID", moduleID);
			    returnListMap.put("categoryId", categoryID);
		    	
			    cReq.writeResponse(returnListMap.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Combines the left-tree report data with the action list of the logged-in user's role under
	 * parentActionId; LOGIN_ID is read from session and cast to Long.
	 */
	public void getReportLeftTreeData(HttpServletRequest request, HttpServletResponse response)
	{
		try {
		    ClientRequest cReq = new ClientRequest(request, response);

		    ADSResourceBundle rb = cReq.getRb();
			JSONObject repList = ReportUtil.getLeftTreeData(rb);
			Long parentActionId = Long.parseLong(request.getParameter("parentActionId").toString());
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("LOGIN_ID");
			Long roleId = UEBATechnicianHandler.getUsersRoleId(loginId);
			JSONArray roleActions = RoleHandler.getRoleActionsList(roleId, parentActionId);
			JSONObject returnListMap = new JSONObject();
			returnListMap.put("reportCategories", repList);
			returnListMap.put("bottomReportCategories", roleActions);
			cReq.writeResponse(returnListMap.toString());

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void updateCurrentreportId(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			    ClientRequest cReq = new ClientRequest(request, response);
				Long reportId = Long.parseLong(request.getParameter("reportId").toString());
				HttpSession session = request.getSession();
				session.setAttribute("REPORT_MODEL_ID", reportId);

			    cReq.writeResponse("success");

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Sets priorities from "data", an array of objects with an id, in array order, and marks them
	 * visible; unlike updateReportCategories, rows not listed keep their old priority and
	 * visibility. The reply holds the module's categories as re-read after the update.
	 */
	public void updateCurrentreportPriority(HttpServletRequest request, HttpServletResponse response) 
	{
		try {
			    ClientRequest cReq = new ClientRequest(request, response);
			    
			    JSONArray data =  new JSONArray(request.getParameter("data"));
			    Long moduleId = Long.parseLong(request.getParameter("moduleID"));
			    Criteria crit = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), moduleId, 0);
			    DataObject dataObject = CommonUtil.getPersistence().get("CategoryTable", crit);
			    for (int index = 0; index < data.length(); index++) 
			    {
			    	// Each element is re-parsed from its string form so that both JSON objects and
			    	// JSON text strings are accepted.
			    	JSONObject getCategoryValues = new JSONObject(data.get(index).toString());
			    	Long categoryId = Long.parseLong(getCategoryValues.get("id").toString());
			    	Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
			    	
				    Row row = dataObject.getRow("CategoryTable", columnCriteria);
			    	if(row != null)
			    	{
				    	row.set("PRIORITY", index + 1);
			    		row.set("REPORT_VISIBLE", true);
				    	
				    	dataObject.updateRow(row);
			    	}
				}
				
			    CommonUtil.getPersistence().update(dataObject);

			    JSONArray updateData = ReportUtil.getCategoriesEmber(request, moduleId); 
			    JSONObject returnData = new JSONObject();
			    returnData.put("reportCategories", updateData);
			    
			    cReq.writeResponse(returnData.toString()); 		    

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * The value of the reportId parameter is what lands in REPORT_CATEGORY_ID, which
	 * getReportCategories later returns as categoryId.
	 */
	public void updateCurrentReportCategoryId(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			ClientRequest cReq = new ClientRequest(request, response);

		    Long reportId = Long.parseLong(request.getParameter("reportId"));
			HttpSession session = request.getSession();
			session.setAttribute("REPORT_CATEGORY_ID", reportId);

			cReq.writeResponse("success");

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * The value of the reportId parameter is stored as REPORT_MODULE_ID, which getReportCategories
	 * later returns as moduleID.
	 */
	public void updateCurrentReportModuleId(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			ClientRequest cReq = new ClientRequest(request, response);

		    Long reportId = Long.parseLong(request.getParameter("reportId"));
			HttpSession session = request.getSession();
			session.setAttribute("REPORT_MODULE_ID", reportId);

			cReq.writeResponse("success");

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Writes the report's category id as plain text; only when both the report id and the
	 * looked-up category are -1 does it fall back to the custom reports category.
	 */
	public void getCategory(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			ClientRequest cReq = new ClientRequest(request, response);

			Long reportId = Long.valueOf(request.getParameter("reportId"));

			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
			if (reportId.equals(-1L) && categoryId.equals(-1L)) {
				categoryId = ReportUtil.getCategoryIdFromName("ueba.category.custom_reports");
			}

			cReq.writeResponse( categoryId.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	public void getCategoryAndModule(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			ClientRequest cReq = new ClientRequest(request, response);

    	    Long reportId = Long.valueOf(request.getParameter("reportId"));

    	    JSONObject moduleCategoryID = ReportUtil.getModuleCategoryDetailsFromReportId(request, reportId);
    	    // getLong throws when either key is missing, so the reply is written only when both
    	    // ids are present.
    	    JSONObject returnValue = new JSONObject().put("categoryId",  moduleCategoryID.getLong("CATEGORY_ID")).
    	    										  put("moduleId", moduleCategoryID.getLong("MODULE_ID"));

    	    cReq.writeResponse(returnValue.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	public void saveNumberOfColumn(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

			ClientRequest cReq = new ClientRequest(request, response);

			// "req" is URL-encoded JSON that must carry cvId and columnValue.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

		    Long cvId = Long.parseLong(inputJSONObject.get("cvId").toString());	
		    Long columnValue = Long.parseLong(inputJSONObject.get("columnValue").toString());
		    ReportUtil.updateNumberOfColumns(cvId, columnValue);

		    JSONObject retObj = new JSONObject();
		    retObj.put("success", true);

		    cReq.writeResponse(retObj.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Updates a view's columns in one of three modes chosen from tabInputParams: a non-"null"
	 * defaultCol resets to default columns, a non-"null" allCol calls updateColumnList with a null
	 * list, otherwise the explicit columnIds are applied. A flag not recomputed by the chosen
	 * branch is returned as false; the message and type are always the success values.
	 */
	public void saveAddOrRemoveColumns(HttpServletRequest request, HttpServletResponse response) 
	{
		String message = "Successfully updated report columns";
		Boolean type = true;
		Boolean defaultFlag = false;
		Boolean showAllColFlag = false;

		try {

			    ClientRequest cReq = new ClientRequest(request, response);
				ADSResourceBundle rb = cReq.getRb();
				
			
					JSONObject reportInputParams = new JSONObject(request.getParameter("inputParams"));
					JSONObject tabInputParams = null;
					tabInputParams = new JSONObject(request.getParameter("tabInputParams"));
				    // optLong yields 0 when cvId is absent.
				    Long cvId = tabInputParams.optLong("cvId");
			    	Long reportId = reportInputParams.getLong("reportId");
			    	// get throws on a missing key; a JSON null turns into the text "null", which
			    	// is why the tests below compare against that literal.
			    	String defaultCol = tabInputParams.get("defaultCol").toString();
			    	String allCol = tabInputParams.get("allCol").toString();
					if (defaultCol != null && !defaultCol.equalsIgnoreCase("null"))
			    	{ 
			    		UEBACustomViewAPI.setToDefaultColumn(cvId, reportId);
						showAllColFlag = UEBACustomViewAPI.checkShowAllColFlag(cvId, reportId);
			    	}
			    	else if (allCol != null && !allCol.equalsIgnoreCase("null"))
			    	{
			    		UEBACustomViewAPI.getInstance().updateColumnList(cvId, reportId, null, rb);
						defaultFlag = UEBACustomViewAPI.checkDefaultFlag(cvId, reportId);
			    	}
			    	else
			    	{
					    ArrayList<Object> colIdList = (ArrayList<Object>) JSONUtil.JSONArrayToList(reportInputParams.getJSONArray("columnIds"));
					    Long[] visibleColumns = new Long[colIdList.size()];
				    	for (int i = 0; i < colIdList.size(); i++) 
					    {
				    		// "null" entries leave their slot null, so positions are kept.
				    		// Example: [4, "null", 9] gives {4, null, 9}.
				    		if (!colIdList.get(i).toString().equalsIgnoreCase("null")) 
				    		{
					    	    visibleColumns[i] = Long.valueOf(colIdList.get(i).toString());
				    		}
					    }
					    
					    UEBACustomViewAPI.getInstance().updateColumnList(cvId, reportId, visibleColumns, rb);

						defaultFlag = UEBACustomViewAPI.checkDefaultFlag(cvId, reportId);
						showAllColFlag = UEBACustomViewAPI.checkShowAllColFlag(cvId, reportId);
			    	}
									
					JSONObject returnListMap = new JSONObject();
					returnListMap.put("msgTxt", message);
					returnListMap.put("msgType", type);
					returnListMap.put("defaultFlag", defaultFlag);
					returnListMap.put("showAllColFlag", showAllColFlag);

				cReq.writeResponse(returnListMap.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	
	}
	
	/**
	 * Turns a report reference from the client into a usable report id, written as plain text.
	 * Custom-report forms and "-1" map to the user's first custom report, a value containing the
	 * checked marker is looked up by the text after its first underscore, and a numeric id the
	 * user cannot access falls back to the first report. Example: "abc" fails to parse, and the
	 * inner catch answers with ReportUtil.getFirstReport().
	 */
	public void checkValidReportUrl(HttpServletRequest request, HttpServletResponse response) 
	{
		try {
			String reportId = request.getParameter("reportId");
	    	ClientRequest cReq = new ClientRequest(request, response);
		    long userId = cReq.getUserId();
		    Long repId;
		    try {
		    	// A missing reportId parameter throws here and is caught by the inner handler,
		    	// which falls back to the first report.
		    	if(reportId.equals("custom-report") || reportId.startsWith("custom-report&") || reportId.equals("-1"))
		    	{
		    		repId = ReportUtil.getFirstCustomReport(cReq.getUserId());
		    	}
		    	else if (reportId.contains("pam360")) {
					// indexOf returns -1 when there is no underscore, so substring(0) keeps the
					// whole string.
					reportId = reportId.substring(reportId.indexOf("_") + 1);
					repId = ReportUtil.getReportId(cReq.getRb(), reportId);
				} else {
			        repId = Long.parseLong(reportId);
			        if(!ReportUtil.isValidReport(repId, userId)) 
			        {
			    	    repId = ReportUtil.getFirstReport();
			    	}
		    	}
		    } 
		    catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		    	repId = ReportUtil.getFirstReport();
		    }
		    
    		cReq.writeResponse(repId.toString());
		    
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

    }
	
	/**
	 * Returns table data for one anomaly. A non-zero BASE_MODEL_ID decides both the report id and
	 * the subcategory, overriding any subCategoryId parameter; otherwise the report id comes from
	 * the lowercase "reportid" parameter. A report the user cannot access gets a JSON error with
	 * the localized access-denied text.
	 */
	public void getEventDetails(HttpServletRequest request, HttpServletResponse response) {

		try {

		    ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();

			Object anomalyId = request.getParameter("anomalyId");
			long baseModelId = 0;
			long subCategoryId = 0;
			if(request.getParameter("BASE_MODEL_ID") != null)
			{
				baseModelId = Long.parseLong(request.getParameter("BASE_MODEL_ID"));
			}
			if(request.getParameter("subCategoryId") != null)
			{
				subCategoryId = Long.parseLong(request.getParameter("subCategoryId"));				
			}
			Long reportId;
			if(baseModelId != 0)
			{
				reportId =  DashboardUtil.getReportIdFromBaseModelId(baseModelId);
				subCategoryId = ReportUtil.getSubCategoryIdFromBaseModelId(baseModelId);
			}
			else
			{
				reportId = Long.parseLong(request.getParameter("reportid"));
			}
			
			long userId = cReq.getUserId();
			Boolean isValid = ReportUtil.isValidReport(reportId, userId);
			if(isValid)
			{
				Long anomalyType = Long.parseLong(request.getParameter("anomalyType"));
				
				JSONObject tabInputParams = new JSONObject(request.getParameter("tableInputParams"));
			
				// The return value is ignored; tabInputParams is the same object then passed to
				// getTableData.
				UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
				JSONArray allColumnList= ReportUtil.getInstance().getColumnList(reportId, subCategoryId, 0, cReq.getRb(),"MSGFIELD");

				cReq.writeResponse(ReportUtil.getTableData(anomalyId, tabInputParams, reportId, allColumnList, cReq).toString());
				
			}
			else
			{
				cReq.writeResponse(new JSONObject().put("error", rb.getString("ueba.statuscode.displaytext.accessdenied")).toString());
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void getReportFilterData(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    ClientRequest cReq = new ClientRequest(request, response);

			Long reportId = Long.parseLong(request.getParameter("reportId"));
			JSONObject resultObject = ReportUtil.reportFilterData(reportId, cReq);

			cReq.writeResponse(resultObject.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Writes the module's categories as {"categData": [...]}.
	 */
	public void getCategoryList(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    ClientRequest cReq = new ClientRequest(request, response);

			Long moduleID = Long.parseLong(request.getParameter("moduleID"));
			JSONArray categData= ReportUtil.getCategoriesEmber(request, moduleID);

			JSONObject returnValue = new JSONObject().put("categData",  categData);

			cReq.writeResponse(returnValue.toString());

		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Lists subcategory rows for the user's reports as a sortable, searchable table, echoing
	 * tableInputParams back with the defaults and counts filled in. The user id comes from
	 * AuthUtil's credential rather than from ClientRequest.
	 */
	public void getSubcategDataTableData(HttpServletRequest request, HttpServletResponse response) 
	{
		try {

		    Long userId = AuthUtil.getUserCredential().getUserId();
		    Set<Long> reportSet = ReportUtil.getReportsForUser(userId);
		    ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();

			
				JSONObject tabInputParams = request.getParameter("tableInputParams") != null ? new JSONObject(request.getParameter("tableInputParams")) : new JSONObject();
				// optString returns "" for a missing key, so the empty-string tests below supply
				// the defaults UEBA_REPORT_NAME and ASC.
				String sortColumn = tabInputParams.optString("sortColumn");
				String sortOrder = tabInputParams.optString("sortOrder");
				JSONObject searchData = tabInputParams.optJSONObject("searchData");
				tabInputParams.put("showSearch", true);
				tabInputParams.put("showSearchMethod", "searchAction");
				
				UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
				
				HashMap<String, Object> returnListMap = new HashMap<String, Object>();
				if(sortColumn == null || sortColumn.equalsIgnoreCase(""))
				{
					sortColumn = "UEBA_REPORT_NAME";
					tabInputParams.put("sortColumn", sortColumn);
				}
				if(sortOrder == null || sortOrder.equalsIgnoreCase(""))
				{
					sortOrder = "ASC";
					tabInputParams.put("sortOrder", sortOrder);
				}
				boolean isAscending = false;
				// Any sort order other than ASC, in any letter case, sorts descending.
				if(sortOrder.equalsIgnoreCase("ASC"))
				{
					isAscending = true;
				}
				if(searchData == null)
				{
					searchData = new JSONObject();
					tabInputParams.put("searchData", searchData);
				}
				
				JSONArray columnList = ReportUtil.getSubCategColumnList(sortColumn, searchData, rb, isAscending);
				returnListMap.put("tableColumnList", columnList);
				String selectedCategoryId = request.getParameter("selectedCategID");
				JSONObject tableData = null;
				tableData = ReportUtil.getSubCategDataList(columnList, sortColumn, isAscending, searchData, tabInputParams, reportSet, selectedCategoryId, rb, cReq.languageSuffix());
				
				// isSearch is set only when the search object has at least one key.
				if(searchData.length() > 0)
				{
					tabInputParams.put("isSearch", true);
				}
				JSONArray tableDataList = tableData.getJSONArray("tableDataListArray");

				int count  = Integer.parseInt(tableData.get("totalCount").toString());
				// A totalCount of -1 adds the localized no-custom-reports message for the client
				// to show in place of rows.
				if(count == -1)
				{
					tabInputParams.put("emptyTableMessage", rb.getString("ueba.custom_reports.no_custom_available_for_selection"));
				}
				returnListMap.put("tableDataList", tableDataList);
				tabInputParams.put("totalCount", tableData.get("totalCount"));
				returnListMap.put("tableInputParams", tabInputParams);
				
				cReq.writeResponse(JSONUtil.mapToJSONString(new HashMap<String, Object>(returnListMap)));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
