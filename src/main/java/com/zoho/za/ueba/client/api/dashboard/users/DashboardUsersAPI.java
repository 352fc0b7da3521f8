/*
 * Serves the users dashboard over HTTP. Each public method reads its inputs from servlet request
 * parameters and wraps the request and response in a ClientRequest. It then hands the parsed
 * values to a static DashboardUsersHandler or DashboardUtil method and passes the resulting JSON
 * text to cReq.writeResponse. Every method catches any exception, including one from a missing or
 * non-numeric parameter, logs its stack trace and returns without calling writeResponse. Parameter
 * names differ in case between methods, for example ENTITY_ID versus entityId, and callers must
 * send the exact spelling each method reads.
 */
package com.zoho.za.ueba.client.api.dashboard.users;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUsersAPI {

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check also sees a fully
     * constructed object, which the double-checked locking in getInstance depends on.
     */
    private static volatile DashboardUsersAPI instance = null;

    /**
     * Creates the single instance on first use; the second null check inside the lock stops two
     * threads that both passed the first check from each constructing one.
     */
    public static DashboardUsersAPI getInstance() {
        if (instance == null) // only acquire the lock if needed
        {
            synchronized (DashboardUsersAPI.class) {
                if (instance == null)
                    instance = new DashboardUsersAPI();
            }
        }
        return instance;
    }

    /**
     * Lists entities for a card between startTime and endTime, forwarding from, range and
     * searchString unchanged to the handler. The response holds that list under entitiesList and
     * the USERNAME search setting under isSearchEnabled.
     */
    public void entitiesDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            int from = Integer.parseInt(request.getParameter("from"));
            int range = Integer.parseInt(request.getParameter("range"));
            // Boolean.parseBoolean gives true only for the text true in any letter case, so an
            // absent IS_HIDDEN means false rather than an error.
            boolean is_hidden = Boolean.parseBoolean(request.getParameter("IS_HIDDEN"));
            String entityNameSearchStr = request.getParameter("searchString");
            // Stays -1 when ENTITY_ID is absent; a present but non-numeric value still throws and
            // ends the call.
            Long entityId = -1L;
            if (request.getParameter("ENTITY_ID") != null) {
                entityId = Long.parseLong(request.getParameter("ENTITY_ID"));
            }
            JSONObject entitiesDetails = new JSONObject();

            entitiesDetails.put("entitiesList", DashboardUsersHandler.entitiesDetails(startTime, endTime, entityNameSearchStr, cardId, entityId, from, range, is_hidden, cReq));
            entitiesDetails.put("isSearchEnabled", DashboardUtil.enableSearchAuditor("USERNAME"));
            cReq.writeResponse(entitiesDetails.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * startTime, endTime and cardId are all required numbers, and the handler's JSON object is
     * written as returned.
     */
    public void topEntitiesByRiskScoreGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject resultObject = DashboardUsersHandler.topTenEntitiesByRiskScoreGraph(cardId, startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the handler's watchlist table for the card and time window; a missing or malformed
     * value in any of the three numeric parameters ends the call with only a log entry.
     */
    public void topWatchlistEntitiesTableData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject resultObject = DashboardUsersHandler.topWatchlistEntitiesTableData(cardId, startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * The distribution is built entirely by the handler from the card id and time window.
     */
    public void riskScoreDistributionGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject resultObject = DashboardUsersHandler.riskScoreDistributionGraph(cardId, startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Same three required parameters as topEntitiesByRiskScoreGraphData, but asks the handler for
     * the gain graph instead.
     */
    public void topEntitiesByRiskScoreGainGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject resultObject = DashboardUsersHandler.topTenEntitiesByRiskScoreGainGraph(cardId, startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Unlike most endpoints here, also requires entityId and accepts two optional JSON parameters
     * that are forwarded to the handler.
     */
    public void entitiesAnomaliesTableData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long entityid = Long.parseLong((String) request.getParameter("entityId"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject tableInputParams = new JSONObject();
            // An absent tableparams or tablenavigate leaves an empty JSON object, so the handler
            // always receives non-null objects; malformed JSON text throws and ends the call.
            if (request.getParameter("tableparams") != null) {
                tableInputParams = new JSONObject(request.getParameter("tableparams"));
            }
            JSONObject tableNavigate = new JSONObject();
            if (request.getParameter("tablenavigate") != null) {
                tableNavigate = new JSONObject(request.getParameter("tablenavigate"));
            }
            JSONObject resultObject = DashboardUsersHandler.entitiesAnomaliesTableData(cardId, entityid, startTime, endTime, tableInputParams, tableNavigate, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reads no request parameters; the card list depends only on the request's resource bundle and
     * is written as JSON array text.
     */
    public void getCards(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONArray cardCountArray = DashboardUsersHandler.getCards(cReq.getRb());
            cReq.writeResponse(cardCountArray.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getCardData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            long startTime = Long.parseLong((String) request.getParameter("startTime"));
            long endTime = Long.parseLong((String) request.getParameter("endTime"));
            JSONObject card = new JSONObject((String) request.getParameter("card"));
            DashboardUsersHandler.getCardData(card, startTime, endTime, cReq);
            // The response is the card object as it stands after the handler call, so whatever the
            // handler adds to it reaches the client.
            cReq.writeResponse(card.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getCardsAnamolyCountTrendsData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject resultObject = DashboardUsersHandler.anamolyCountTrendsData(cardId, startTime, endTime, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Builds the profile view for one entity, identified either directly by entityId or by name,
     * domain, host and type.
     */
    public void getUserOverview(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            // cardId is optional here and defaults to -1 when absent.
            Long cardId = request.getParameter("cardId") != null ? Long.parseLong(request.getParameter("cardId")) : -1L;
            String entityName = request.getParameter("ENTITY_NAME");
            String domainName = request.getParameter("DOMAIN_NAME");
            int entityType = Integer.parseInt(request.getParameter("entityType"));
            String hostName = request.getParameter("HOST_NAME");

            ADSResourceBundle rb = cReq.getRb();
            JSONObject userOverview = new JSONObject();

            // An explicit entityId parameter takes precedence; only without it is the id looked up
            // from ENTITY_NAME, DOMAIN_NAME, HOST_NAME and entityType.
            Long entityId;
            if (request.getParameter("entityId") != null) {
                entityId = Long.parseLong((String) request.getParameter("entityId"));
            } else {
                entityId = DashboardUtil.getEntityDetailsFromEntityName(entityName, domainName, hostName, entityType);
            }
            // An id of -1, whether passed in or returned by the lookup, gives a response holding
            // only ENTITY_INVALID set to true.
            if (entityId == -1L) {
                userOverview.put("ENTITY_INVALID", true);
            } else {
                // The mapped id, not the one received, is what both the profile view and the top
                // entities list are built from.
                entityId = UserIdentityMappingHandler.getADEntityIdFromEntityId(entityId);
                cReq.getUserId();
                userOverview.put("PROFILE_VIEW", DashboardUsersHandler.userOverview(entityId, cardId, startTime, endTime, entityName, domainName, hostName, rb, cReq.getRoleName(), cReq.getLocale()));
                // TOP_ENTITIES is added only when topN is present; a non-numeric topN throws after
                // PROFILE_VIEW was built, so nothing is written.
                Object topN = request.getParameter("topN");
                if (topN != null) {
                    userOverview.put("TOP_ENTITIES", DashboardUtil.getTopNEntitiesList(entityId, Integer.parseInt(topN.toString()), entityType, cReq.getRoleName()));
                }
            }
            cReq.writeResponse(userOverview.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Unlike the other handler calls in this class, this one receives no ClientRequest, only the
     * card, entity and time window.
     */
    public void getUsersRiskScoreAnamolyTrendsData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long startTime = Long.parseLong(request.getParameter("startTime"));
            Long endTime = Long.parseLong(request.getParameter("endTime"));
            Long userId = Long.parseLong((String) request.getParameter("entityId"));
            Long cardId = Long.parseLong(request.getParameter("cardId"));
            JSONObject returnObj = DashboardUsersHandler.usersRiskScoreAnamolyTrendsData(cardId, userId, startTime, endTime);
            cReq.writeResponse(returnObj.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
