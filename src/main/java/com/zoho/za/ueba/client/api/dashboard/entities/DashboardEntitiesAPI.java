/*
 * Handles the entity dashboard's HTTP requests. Each public method wraps the request and response
 * in a ClientRequest, parses timestamps and other query parameters, and calls a static method of
 * DashboardEntitiesHandler or DashboardUtil. It then writes the returned JSON as a string through
 * that ClientRequest. The methods share no state apart from the one lazily created instance that
 * callers get from getInstance. Any parsing or handler exception is caught, its stack trace is
 * logged at severe level, and that method writes nothing further.
 */
package com.zoho.za.ueba.client.api.dashboard.entities;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DashboardEntitiesAPI {
    
    /**
     * Declared volatile so that a thread reading it after the unlocked null check in getInstance
     * sees a fully constructed object.
     */
    private static volatile DashboardEntitiesAPI instance = null;
    
    /**
     * Uses double-checked locking. The outer check skips the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static DashboardEntitiesAPI getInstance() {
        if (instance == null) {
            synchronized (DashboardEntitiesAPI.class) {
                if (instance == null) {
                    instance = new DashboardEntitiesAPI();
                }
            }
        }
        return instance;
    }

    public void entitiesDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // startTime and endTime are required: when one is absent, parseLong receives null and
            // throws NumberFormatException, which the catch below logs.
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            int from = Integer.parseInt(request.getParameter("from"));
            int range = Integer.parseInt(request.getParameter("range"));
            // parseBoolean yields true only for "true" in any letter case, so an absent or other
            // value leaves hidden entities excluded (false).
            boolean is_hidden = Boolean.parseBoolean(request.getParameter("IS_HIDDEN"));
            String entityNameSearchStr = request.getParameter("searchString");
            // -1 is the value the handler receives when no ENTITY_ID parameter is sent; a present
            // but non-numeric value throws and ends the request.
            Long entityId = -1L;
            if(request.getParameter("ENTITY_ID") != null) {
               entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
            }
            JSONObject entitiesDetails = new JSONObject();
            entitiesDetails.put("entitiesList", DashboardEntitiesHandler.entitiesDetails(startTime, endTime, entityNameSearchStr, entityId, from, range, is_hidden, cReq));
            // The search flag is computed apart from the list, from the "HOSTNAME" argument, so it
            // does not depend on the paging or search parameters above.
            entitiesDetails.put("isSearchEnabled", DashboardUtil.enableSearchAuditor("HOSTNAME"));
            cReq.writeResponse(entitiesDetails.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void topEntitiesByRiskScoreGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            JSONObject resultObject = DashboardEntitiesHandler.topTenEntitiesByRiskScoreGraph(startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void topWatchlistEntitiesTableData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            JSONObject resultObject = DashboardEntitiesHandler.topWatchlistEntitiesTableData(startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void riskScoreDistributionGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            JSONObject resultObject = DashboardEntitiesHandler.riskScoreDistributionGraph(startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void topEntitiesByRiskScoreGainGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            JSONObject resultObject = DashboardEntitiesHandler.topTenEntitiesByRiskScoreGainGraph(startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void anamolyCountTrendsData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            JSONObject resultObject = DashboardEntitiesHandler.anamolyCountTrendsData(startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void entityAnamolyTrendsData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // This endpoint reads "entityId" in camel case, not the upper-case ENTITY_ID that
            // entitiesDetails reads; a client must send the spelling each method expects.
            Long entityid = Long.parseLong(request.getParameter("entityId"));
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            // Unlike the other handler calls in this class, this one receives only the id and the
            // time window, without the ClientRequest.
            JSONObject resultObject = DashboardEntitiesHandler.entitiesAnamolyTrendsData(entityid, startTime, endTime);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void entitiesAnomaliesTableData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long entityid = Long.parseLong(request.getParameter("entityId"));
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            JSONObject tableInputParams = new JSONObject();
            // tableparams and tablenavigate are optional and default to empty objects; text that
            // is not valid JSON makes the JSONObject constructor throw, and no response is
            // written.
            if(request.getParameter("tableparams") != null) {
                tableInputParams = new JSONObject(request.getParameter("tableparams"));
            }
            JSONObject tableNavigate = new JSONObject();
            if(request.getParameter("tablenavigate") != null) {
                tableNavigate = new JSONObject(request.getParameter("tablenavigate"));
            }
            JSONObject resultObject = DashboardEntitiesHandler.entitiesAnomaliesTableData(entityid, startTime, endTime, tableInputParams, tableNavigate, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void entityProfileDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // entityType is always required, because it is used both for the name lookup and for
            // the top-N list below.
            int entityType = Integer.parseInt(request.getParameter("entityType"));
            Long entityId;
            // An explicit entityId wins; otherwise the id is resolved from ENTITY_NAME through
            // DashboardUtil, with the two middle arguments passed as null.
            if(request.getParameter("entityId") != null) {
              entityId = Long.parseLong(request.getParameter("entityId"));
            }
            else {
               entityId = DashboardUtil.getEntityDetailsFromEntityName(request.getParameter("ENTITY_NAME"),null, null,entityType);
               
            }
            JSONObject resultObject = new JSONObject();
            // An id of -1, whether returned by the lookup or sent by the client, produces only
            // {"ENTITY_INVALID":true}; startTime and endTime are not read in that case, so they
            // may be absent.
            if(entityId == -1) {
                resultObject.put("ENTITY_INVALID", true);
            }
            else {
                Long startTime = Long.parseLong(request.getParameter("startTime"));
                Long endTime = Long.parseLong(request.getParameter("endTime"));
                resultObject.put("PROFILE_VIEW", DashboardEntitiesHandler.entityProfileViewData(entityId, startTime, endTime, cReq));

                //Top entity
                Object topN = request.getParameter("topN");
                if(topN != null) {
                    resultObject.put("TOP_ENTITIES", DashboardUtil.getTopNEntitiesList(entityId, Integer.parseInt(topN.toString()), entityType, cReq.getRoleName()));

                }
            }
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
}
