/*
 * Handles the dashboard's HTTP requests through one lazily created shared instance. Each public
 * method reads request parameters and parses them into numbers, booleans or JSON. It then
 * delegates to DashboardUtil, DashboardCache, the users or entities handlers, ReportUtil or
 * EntitiesUtil, and writes the JSON result through a ClientRequest that wraps the same request and
 * response. The methods keep no fields of their own; populateDashboard stores the chosen tab and
 * card in the session before filling that session's cache. Any exception is caught and logged as
 * severe, including one from a missing or non-numeric parameter. When that happens before the
 * final write, nothing is written to the response.
 */
package com.zoho.za.ueba.client.api.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardClientAPI {

    /**
     * Volatile so that a thread seeing a non-null reference in the unlocked check also sees a
     * fully constructed object.
     */
    private static volatile DashboardClientAPI instance = null;
    
    /**
     * Double-checked locking: the first check avoids taking the lock once the instance exists. The
     * second check, inside the lock, stops two threads that both saw null from each creating one.
     */
    public static DashboardClientAPI getInstance()
    {
        if(instance == null)
        {
            synchronized (DashboardClientAPI.class)
            {
                if(instance == null)
                {
                    instance = new DashboardClientAPI();
                }
            }
        }
        return instance;
    }
    public void populateDashboard(HttpServletRequest request, HttpServletResponse response)
    {
        try{
        	ClientRequest cReq = new ClientRequest(request, response);
            // Both times are required. A null or non-numeric value throws NumberFormatException,
            // which is caught below, so no "{}" is written.
            long startTime = Long.parseLong(request.getParameter("startTime"));
            long endTime = Long.parseLong(request.getParameter("endTime"));
            Map<String, Object> propertyMap = new HashMap<>();
            // Absent parameters fall back to the "Users" tab and card id -1L.
            if(request.getParameter("tab") != null)
                propertyMap.put("tab",  request.getParameter("tab"));
            else
                propertyMap.put("tab",  "Users");
            
            if(request.getParameter("cardId") != null)
                propertyMap.put("cardId",  Long.parseLong(request.getParameter("cardId")));
            else
            	propertyMap.put("cardId",  -1L);
            
            // Saved in the session before the cache is filled, under the literal key
            // "dashboardPropertyMap".
            cReq.setSessionAttribute("dashboardPropertyMap",propertyMap);
            
            // The cache is looked up by session id, so the data is populated into this session's
            // cache. The body written after it is only "{}", not the data.
            DashboardCache.getInstance(cReq.getSessionId()).populateDashboardData(startTime, endTime, propertyMap, cReq);
            
            cReq.writeResponse("{}");
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void anomalyDetailPopupData(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long anomalyId = Long.parseLong(request.getParameter("ANOMALY_ID"));
            Long anomalyType = Long.parseLong(request.getParameter("ANOMALY_TYPE"));
            Boolean isAlert = false;
            
            if(request.getParameter("isAlert")!=null)
            {
            	isAlert = Boolean.parseBoolean(request.getParameter("isAlert"));
            }
            JSONObject resultObject;
            // Outside demo mode the index is restored for the requested range before any reading.
            // startTime and endTime are therefore required only when not in demo mode.
            if(!CommonUtil.isDemo())
            {
            	ESUtil.restoreIndex(Long.parseLong(request.getParameter("startTime")),Long.parseLong(request.getParameter("endTime")));
            }
            // For any type other than 2, the popup id depends on isAlert. For example,
            // ANOMALY_TYPE=1 with isAlert=true uses "DASHBOARD_ANOMALY_DATA", while a missing
            // isAlert uses "TRENDS_ANOMALY_DETAILS". Either way the result is flagged
            // isRawLog=true.
            if(anomalyType != 2L)
            {
            	String popupId = "TRENDS_ANOMALY_DETAILS";
            	
            	if(isAlert)
            		popupId = "DASHBOARD_ANOMALY_DATA";
            	
            	resultObject = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId.toString()), popupId, cReq);
            	resultObject.put("isRawLog", true);
            }
            else 
            {
                // Type 2 additionally needs BASE_MODEL_ID and a tableInputParams JSON string.
                // isAlert is copied into those params so the downstream calls receive it.
                Long baseModelId = Long.parseLong(request.getParameter("BASE_MODEL_ID"));
                Long subCategoryId = ReportUtil.getSubCategoryIdFromBaseModelId(baseModelId);
                JSONObject tabInputParams = new JSONObject(request.getParameter("tableInputParams"));
                tabInputParams.put("isAlert",isAlert);
                // Alerts get the count popup. Otherwise the report for the base model is resolved
                // and tabInputParams goes through getReportTableRangeList. The "MSGFIELD" column
                // list is then read before fetching the table rows for this anomaly.
                if(isAlert)
                {
                	resultObject = DashboardUtil.countAnomalyDetailPopup(baseModelId,subCategoryId,tabInputParams,anomalyId,cReq);
                }
                else
                {
                	Long reportId = DashboardUtil.getReportIdFromBaseModelId(baseModelId);
                	UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
                	JSONArray allColumnList = ReportUtil.getInstance().getColumnList(reportId, subCategoryId, 0, cReq.getRb(), "MSGFIELD");
                	
                	resultObject = ReportUtil.getTableData(anomalyId, tabInputParams, reportId, allColumnList, cReq); 
                }
            }
            cReq.writeResponse(resultObject.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    public void riskScoreThreadHistoryPopupData(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // The bundle is taken from the request so that the history popup labels follow the
            // caller's locale.
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            Long entryid = Long.parseLong(request.getParameter("ENTRY_ID"));
            JSONObject historyPopupViewData = DashboardUtil.riskScoreThreadHistoryPopupData(entryid,rb, cReq);
            cReq.writeResponse(historyPopupViewData.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Flips the watchlist flag of a single entity and responds with {"status": result}.
     */
    public void toggleEntityWatchList(HttpServletRequest request, HttpServletResponse response)
    {
    	try
    	{
    		ClientRequest cReq = new ClientRequest(request, response);
    		Long entityId = Long.parseLong(request.getParameter("entityId"));
            boolean isWatchlisted = Boolean.parseBoolean(request.getParameter("isWatchlisted")); 
            List<Object> entityList = new ArrayList<>();
            entityList.add(entityId);
            // The negation of the client's current state is sent. For example, isWatchlisted=true
            // removes the entity from the watchlist. A missing isWatchlisted parses as false, so
            // the entity is added.
            boolean result = EntitiesUtil.updateEntitiesWatchlist(entityList, !isWatchlisted, request);
            cReq.writeResponse(new JSONObject().put("status", result).toString());
    	}
    	catch(Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
    }

    public void distributionTablePopupData(HttpServletRequest request, HttpServletResponse response)
    {
        try {
        	ClientRequest cReq = new ClientRequest(request, response);

        	String rangeString = request.getParameter("rangeString");
        	Long startTime = Long.parseLong(request.getParameter("startTime"));
        	Long endTime = Long.parseLong(request.getParameter("endTime"));
        	int entityType = Integer.parseInt(request.getParameter("entityType"));
        	// 0 marks "no card given". Absent tableparams and tablenavigate become empty JSON
        	// objects rather than null.
        	Long cardId = 0L;
        	if(request.getParameter("cardId") != null)
        		cardId = Long.parseLong(request.getParameter("cardId"));
        	boolean tableDataOnly = Boolean.parseBoolean(request.getParameter("tableDataOnly"));

        	JSONObject tableInputParams = new JSONObject();
        	if(request.getParameter("tableparams") != null)
        	{
        		tableInputParams = new JSONObject(request.getParameter("tableparams"));
        	}

        	JSONObject tableNavigate = new JSONObject();
        	if(request.getParameter("tablenavigate") != null)
        	{
        		tableNavigate = new JSONObject(request.getParameter("tablenavigate"));
        	}

        	JSONObject resultObject;
        	// Entity type 0 goes to the users handler, which needs a card. When no card was given,
        	// it uses the id of the overall anomaly card. Every other type goes to the entities
        	// handler, which takes no card id.
        	if(entityType == 0)
        	{
        		if(cardId == 0)
        		{
        			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
        			cardId = cardDetail.getLong("CARD_ID");
        		}
        		resultObject = DashboardUsersHandler.distributionTablePopup(cardId, rangeString, startTime, endTime, tableInputParams, tableNavigate, tableDataOnly, cReq);
        	}
        	else {
        		resultObject = DashboardEntitiesHandler.distributionTablePopup(rangeString, startTime, endTime, tableInputParams, tableNavigate, tableDataOnly, cReq);
        	}


        	cReq.writeResponse(resultObject.toString());
        }
        catch(Exception e)
        {
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void allEntitiesAnomalyPopupData(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest cReq = new ClientRequest(request, response);
            Long entityID = Long.parseLong(request.getParameter("ENTITY_ID"));
            Long entityType = Long.parseLong(request.getParameter("ENTITY_TYPE"));
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            // "from" is one-based and is passed on as start - 1. For example, from=11 with
            // range=10 requests the ten items after the first ten.
            int start = Integer.parseInt(request.getParameter("from"));
            int rangeValue = Integer.parseInt(request.getParameter("range"));
            boolean scrollDown = Boolean.parseBoolean(request.getParameter("scrollDown"));
            
            // The boolean argument is true only for entity type 0. A fresh single-element array is
            // built on each call.
            JSONObject popupData = DashboardUtil.allAnomalyPopupData(new int[]{0}, entityType==0, entityID, startTime, endTime, cReq, start - 1, rangeValue);
            // On scroll-down only the modal_body array is returned, for the client to append.
            // Otherwise the whole popup object is returned.
            if(scrollDown)
            {
                cReq.writeResponse(popupData.getJSONObject("modal_content").getJSONArray("modal_body").toString());
            }
            else
            {
                cReq.writeResponse(popupData.toString());
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Sets IS_HIDDEN on the stored entity row and records a technician audit entry. It then
     * rebuilds the dashboard and responds with a localized status message naming the entity.
     */
    public void hideOrShowEntity(HttpServletRequest request, HttpServletResponse response)
    {
        try 
        {
            ClientRequest cReq = new ClientRequest(request, response);
            Long entityID = Long.parseLong(request.getParameter("ENTITY_ID"));
            Boolean is_hidden = Boolean.parseBoolean(request.getParameter("IS_HIDDEN"));
            
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable","ENTITY_ID"), entityID, 0);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("UEBAUniqueEntitiesTable", criteria);
			String entityName = "";
			Boolean isWatchlisted = false;
			Long entityType = 0L;
			
			// If no row matches, nothing is updated and the defaults stay. The message then uses
			// the user key with an empty name, for example "ueba.techAudit.details.user_hide".
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("UEBAUniqueEntitiesTable");
				row.set("IS_HIDDEN", is_hidden);
				dataObject.updateRow(row);
				CommonUtil.getPersistence(new boolean[0]).update(dataObject);
				// Name, type and watchlist flag are read from the same row object after the
				// update.
				entityName = row.get("ENTITY_NAME").toString();
				entityType = Long.parseLong(row.get("ENTITY_TYPE").toString());
				isWatchlisted = Boolean.parseBoolean(row.get("IS_WATCHLISTED").toString());
			}
			
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			// The key is "ueba.techAudit.details.user" for type 0 and
			// "ueba.techAudit.details.entity" otherwise, with "_hide" or "_show" appended below.
			String entity = entityType==0?"user":"Entity";
			String key = "ueba.techAudit.details."+entity.toLowerCase();
			if(is_hidden) {
				key += "_hide";
				List<Object> entityList = new ArrayList<>();
				entityList.add(entityID);
				// Hiding an entity that is on the watchlist also removes it from the watchlist.
				// Showing it never re-adds it.
				if(isWatchlisted) {
                    EntitiesUtil.updateEntitiesWatchlist(entityList, false, request);
                }
                TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY,TechnicianAudit.TechinicianAuditActions.HIDE_ENTITY,TechnicianAudit.TechinicianAuditStatus.SUCCESS,key,entityName);
			}
			else {
				key += "_show";
				TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY,TechnicianAudit.TechinicianAuditActions.SHOW_ENTITY,TechnicianAudit.TechinicianAuditStatus.SUCCESS,key,entityName);
			}
            // Rebuilt after the visibility change so the dashboard reflects whether the entity is
            // hidden.
            DashboardCache.rePopulateDashboard();
            
            // The entity name is HTML-escaped before it replaces "{0}" in the localized text.
            cReq.writeResponse(new JSONObject().put("status",rb.getString(key).replace("{0}",StringEscapeUtils.escapeHtml(entityName))).toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void updateNote(HttpServletRequest request, HttpServletResponse response)
    {
        try 
        {
            ClientRequest cReq = new ClientRequest(request, response);
            // ADD reads ENTITY_ID, while EDIT and DELETE read NOTE_ID. Any other mode leaves the
            // result as an empty object, so "{}" is written. A null mode throws
            // NullPointerException at the switch, which is caught and logged.
            String operationMode = request.getParameter("operationMode");
            Long userId = cReq.getUserId();
            // The current time is passed as the creation time for ADD and EDIT. The client IP goes
            // to all three operations.
            Long creationTime = System.currentTimeMillis();
            JSONObject result = new JSONObject();
            String host = GeneralUtil.getClientIpAddress(request);
            switch(operationMode){
                case "ADD" : 
                    result = DashboardUtil.addNote(Long.parseLong(request.getParameter("ENTITY_ID")),userId,request.getParameter("NOTE"),creationTime,host,cReq.getRb());
                    break;
                case "EDIT" : 
                    result = DashboardUtil.editNote(Long.parseLong(request.getParameter("NOTE_ID")),userId,request.getParameter("NOTE"),creationTime,host, cReq);
                    break;
                case "DELETE" : 
                    result = DashboardUtil.deleteNote(Long.parseLong(request.getParameter("NOTE_ID")),userId,host,cReq);
                    break;
            }
            cReq.writeResponse(result.toString());
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void getNotes(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest cReq = new ClientRequest(request, response);
            // Writes the note details for the given ENTITY_ID.
            cReq.writeResponse(DashboardUtil.viewNotesDetails(Long.parseLong(request.getParameter("ENTITY_ID")), cReq).toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
