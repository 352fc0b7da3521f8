/*
 * Answers HTTP requests with JSON through a lazily created singleton. Two setup calls return
 * message-queue connection details and start the queue broker together with the event receiver.
 * Two data calls read START_TIME, END_TIME, TYPE, USERNAME and DOMAIN parameters, resolve the
 * entity id, fetch dashboard data and reshape it with the format and prepare helpers before
 * writing it out. Any exception in the request methods is logged and no response body is written.
 */
package com.zoho.za.ueba.client.api;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.EventReceiver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestClientAPI
{
    /**
     * volatile makes a fully constructed instance visible to threads that skip the lock in
     * getInstance.
     */
    private static volatile RestClientAPI instance = null;
    
    public static RestClientAPI getInstance()
    {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads from each creating one.
        if( instance == null)
        {
            synchronized (RestClientAPI.class)
            {
                if(instance == null)
                {
                    instance = new RestClientAPI(); 
                }
            }
        }
        
        return instance;
    }
    
    public void getActiveMQConfFromUEBA( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            LogWriter.GENERAL.info("came into fetchLogforwader method");
            JSONObject activeMqConf = new JSONObject();
            // The JSON carries the broker port, queue name, user name and the password decrypted
            // from the admin entry of users.properties.
            activeMqConf.put( "port", ActiveMQUtil.port );
            activeMqConf.put( "queueName", "UEBA_Queue" );
            activeMqConf.put( "userName", "admin" );
            activeMqConf.put( "password", CryptoUtil.decrypt((String) ActiveMQUtil.getActivemqCredentials("users.properties").get("admin") ));
            response.setContentType("application/json;charset=utf-8");
            // The writer is obtained only after every field is built, so a failure above leaves
            // the response empty.
            PrintWriter out = response.getWriter();
            out.println(activeMqConf.toString());
            LogWriter.GENERAL.info("Sending activeMqConf to ELA port: " + ActiveMQUtil.port + ", Queue: " + "UEBA_Queue");
            
        }
        catch( Exception e )
        {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace( e ) );
        }
    }
    
    public void startUEBAActiveMQServer( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            JSONObject responseObject = new JSONObject();
            LogWriter.GENERAL.info("came into startUEBAActiveMQServer method");
            // The && short-circuits: the event receiver is started only when startServer returns
            // true, and status is false if either step fails.
            responseObject.put( "status", ( ActiveMQUtil.startServer() && EventReceiver.getInstance().connectAndStartReceivingEvents() ) );
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            out.println(responseObject);
            LogWriter.GENERAL.info("Sending startUEBAActiveMQServer response to ELA ... " + responseObject);
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace( e ) );
        }
    }
    
    /**
     * To get the anomaly data for the given user/entity
     */
    public void getAnomalyData(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject responseJSON = new JSONObject();
            ClientRequest cReq = new ClientRequest( request, response );
            ADSResourceBundle rb = cReq.getRb();
            
            // A missing or non-numeric time parameter throws here and ends the request with no
            // response body.
            Long startTime = Long.parseLong(request.getParameter("START_TIME"));
            Long endTime = Long.parseLong(request.getParameter("END_TIME"));
            String type = request.getParameter("TYPE");
            
            // The entity id and card id are looked up before the TYPE check, so they are resolved
            // even for requests later rejected.
            Long entityId = EntitiesUtil.getEntityIdWithNameAndDomain(request.getParameter("USERNAME"), request.getParameter("DOMAIN"));
            Long cardId = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card").getLong("CARD_ID");
            // CHECK_CASES true means the baseline is still being built; e.g. "true" gives
            // isTrainingComplete false and the base_line_creation status, while a missing value
            // parses as false and counts as complete.
            boolean isTrainingComplete = !Boolean.parseBoolean(GeneralUtil.getSysParams("CHECK_CASES"));
            
            if(!isTrainingComplete)
            {
                cReq.writeResponse(new JSONObject().put("status", "base_line_creation").toString());
                return;
            }
            // TYPE must be exactly USER or ENTITY; a null TYPE throws and is caught below.
            if (!(type.equals("USER") || type.equals("ENTITY")))
            {
                cReq.writeResponse(new JSONObject().put("status", "unusual_report_type").toString());
                return;
            }
            else
            {
                // Both types use the same trend query keyed by the overall anomaly card.
                responseJSON = DashboardUtil.entityAnamolyTrendsData(cardId, entityId, startTime, endTime);
                
                // optBoolean returns false when the flag is absent, which reports no_anomalies.
                if (responseJSON.optBoolean("IS_DATA_AVAILABLE"))
                {
                    // Writes only the coordinates array, with each point's id removed.
                    cReq.writeResponse(formatCoordinatesData(responseJSON).toString());
                    return;
                }
                
                else
                {
                    cReq.writeResponse(new JSONObject().put("status", "no_anomalies").toString());
                    return;
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe("Exception in fetching Anomaly graph data from UEBA RestClientAPI : " + LogWriter.getStackTrace( e ));
        }
    }
    
    /**
     * To get the incident workbench card data for the selected user/entity
     */
    public void getCardData(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            
           ClientRequest cReq = new ClientRequest( request, response );
           ADSResourceBundle rb = cReq.getRb();
            
           Long startTime = Long.parseLong(request.getParameter("START_TIME"));
           Long endTime = Long.parseLong(request.getParameter("END_TIME"));
           String type = request.getParameter("TYPE");
           String domainName = request.getParameter("DOMAIN");
            
           Long entityId = EntitiesUtil.getEntityIdWithNameAndDomain(request.getParameter("USERNAME"), domainName); 
           JSONObject responseObj = new JSONObject();
           // USER reads the user overview and ENTITY the entity profile; any other type is
           // answered with an errMsg key instead of the status key used by getAnomalyData.
           if (type.equals("USER"))
           {
               // Role name and locale come from the wrapped request so the overview is built for
               // the caller's role and language.
               JSONObject responseJSON = DashboardUsersHandler.userOverview(entityId, -1l, startTime, endTime, null, domainName, null, rb, cReq.getRoleName(), cReq.getLocale());
               responseObj = prepareUserRiskScoreData(responseJSON);
           }
           else if(type.equals("ENTITY"))
           {
               JSONObject responseJSON = DashboardEntitiesHandler.entityProfileViewData(entityId, startTime, endTime, cReq);
               responseObj = prepareEntityRiskScoreData(responseJSON);
           }
           else
           {
               cReq.writeResponse(new JSONObject().put("errMsg", "unusual_report_type").toString());
               return;
            }

           cReq.writeResponse(responseObj.toString());
        }
        catch (Exception e)
        {
        	LogWriter.EXCEPTION.severe("Exception in fetching Anomaly Card data from UEBA RestClientAPI : " + LogWriter.getStackTrace( e ));
        }
    }
    
    /**
     * To format the Anomaly chart data
     */
    public JSONArray formatCoordinatesData(JSONObject jsonObject)
    {
        // Read outside the try, so a missing COORDINATES_DATA key throws to the caller; the points
        // are changed in place in the input object.
        JSONArray coordinatesData = jsonObject.getJSONArray("COORDINATES_DATA");
        
        try
        {
            for (int i = 0; i < coordinatesData.length(); i++)
            {
                JSONObject currCoordinatesObject = coordinatesData.getJSONObject(i);
                
                // Removing the id key leaves only the chart values in each point.
                currCoordinatesObject.remove("id");
                
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe("Exception in formatting Anomaly Trends Coordinates data from UEBA RestClientAPI : " + LogWriter.getStackTrace(e));
        }
        
        return coordinatesData;
    }
    
    /**
     * To format the Risk Score data of users
     */
    public JSONObject prepareUserRiskScoreData(JSONObject responseJSON) throws IOException
    {
        String cardDisplayNamePrefix = "ads.common.incident_workbench.";
        JSONObject responseObj = new JSONObject();
        // optJSONArray returns null when the key is missing, and the loop below then throws to the
        // caller.
        JSONArray cardBasedPeakRiskScoreJSON = responseJSON.optJSONArray("CARDS_BASED_PEAK_RISK_SCORES");

        Long currentRiskScore, peakRiskScore;
        
        // optLong yields 0 for a missing or non-numeric value.
        currentRiskScore = responseJSON.optLong("CURRENT_RISK_SCORE");
        
        peakRiskScore = responseJSON.optLong("PEAK_RISK_SCORE");
        
        JSONArray riskScoreData = new JSONArray();
        
        //Current Risk Score Data
        JSONObject currentRiskScoreObject = new JSONObject();
        currentRiskScoreObject.put("CARD_NAME","CURRENT_RISK_SCORE");
        currentRiskScoreObject.put("CARD_DISPLAY_NAME","ads.common.incident_workbench.current_risk_score");
        currentRiskScoreObject.put("VALUE", currentRiskScore);
        
        riskScoreData.put(currentRiskScoreObject);
        
        //Peak Risk Score Data of the user
        JSONObject peakRiskScoreObject = new JSONObject();
        peakRiskScoreObject.put("CARD_NAME","PEAK_RISK_SCORE");
        peakRiskScoreObject.put("CARD_DISPLAY_NAME","ads.common.incident_workbench.peak_risk_score");
        peakRiskScoreObject.put("VALUE", peakRiskScore);
        
        riskScoreData.put(peakRiskScoreObject);
        
        // getBoolean throws if IS_CONTEXTUAL_ENABLED is missing, unlike the opt calls around it;
        // when true a third contextual score entry is appended.
        if(responseJSON.getBoolean("IS_CONTEXTUAL_ENABLED"))
        {
            Long contextualRiskScore;
            
            contextualRiskScore = responseJSON.optLong("CONTEXTUAL_RISK_SCORE");
            
            JSONObject contextualRiskScoreObject = new JSONObject();
            contextualRiskScoreObject.put("CARD_NAME","CONTEXTUAL_RISK_SCORE");
            contextualRiskScoreObject.put("CARD_DISPLAY_NAME","ads.common.incident_workbench.contextual_risk_score");
            contextualRiskScoreObject.put("VALUE", contextualRiskScore);
            
            riskScoreData.put(contextualRiskScoreObject);
        }
        
        JSONArray cardBasedPeakRiskScores = new JSONArray(); // card based peak risk score data

        for (int i = 0; i < cardBasedPeakRiskScoreJSON.length(); i++)
        {
            // Each missing field defaults to "-".
            String cardName = cardBasedPeakRiskScoreJSON.getJSONObject(i).optString("CARD_NAME","-");
            String lastUpdated = cardBasedPeakRiskScoreJSON.getJSONObject(i).optString("LAST_UPDATE","-");
            String riskScore = cardBasedPeakRiskScoreJSON.getJSONObject(i).optString("RISK_SCORE","-");
            
            JSONObject cardBasedPeakRiskScore = new JSONObject();
            // A card named "Logon Failure" becomes CARD_NAME "LOGON_FAILURE" and display key
            // "ads.common.incident_workbench.logon_failure".
            cardBasedPeakRiskScore.put("CARD_NAME",cardName.replace(" ", "_").toUpperCase());
            cardBasedPeakRiskScore.put("CARD_DISPLAY_NAME",cardDisplayNamePrefix+(cardName.replace(" ", "_").toLowerCase()));
            // "-" is passed through as is; any other value is converted to a timestamp using the
            // product date format.
            if(!lastUpdated.equals("-"))
            {
                cardBasedPeakRiskScore.put("LAST_UPDATED_TIME",DateTimeUtil.findTimeStampValue(lastUpdated, DateTimeUtil.getDateFormat()));
            }
            else
            {
                cardBasedPeakRiskScore.put("LAST_UPDATED_TIME","-");
            }
            // The card value stays a string, while the top-level scores above are longs.
            cardBasedPeakRiskScore.put("VALUE", riskScore);
            
            cardBasedPeakRiskScores.put(cardBasedPeakRiskScore);
        }
        
        responseObj.put("RISK_SCORE_DATA", riskScoreData);
        responseObj.put("CARDS_BASED_PEAK_RISK_SCORES", cardBasedPeakRiskScores);
        
        return responseObj;
    }
    
    /**
     * To format the Risk Score data of entities
     */
    public JSONObject prepareEntityRiskScoreData(JSONObject responseJSON)
    {
        Long currentRiskScore = (long) 0;
        Long peakRiskScore= (long) 0;
        JSONObject responseObj = new JSONObject();
        
        if(responseJSON.has("AVG_RISK_SCORE"))
        {
            // Going through String.valueOf accepts a number or numeric string, so 42 or "42" gives
            // 42, while "42.5" throws NumberFormatException to the caller; a missing key leaves 0.
            currentRiskScore = Long.parseLong(String.valueOf(responseJSON.opt("AVG_RISK_SCORE")));            
        }
        
        if(responseJSON.has("PEAK_RISK_SCORE"))
        {
            peakRiskScore = Long.parseLong(String.valueOf(responseJSON.opt("PEAK_RISK_SCORE")));
        }
        
        JSONArray riskScoreData = new JSONArray();
        
        //Average Risk Score Data
        JSONObject currentRiskScoreObject = new JSONObject();
        // The average score is reported under the AVERAGE_RISK_SCORE card name.
        currentRiskScoreObject.put("CARD_NAME","AVERAGE_RISK_SCORE");
        currentRiskScoreObject.put("CARD_DISPLAY_NAME","ads.common.incident_workbench.average_risk_score");
        currentRiskScoreObject.put("VALUE", currentRiskScore);
        
        riskScoreData.put(currentRiskScoreObject);
        
        //Peak Risk Score Data of the entity
        JSONObject peakRiskScoreObject = new JSONObject();
        peakRiskScoreObject.put("CARD_NAME","PEAK_RISK_SCORE");
        peakRiskScoreObject.put("CARD_DISPLAY_NAME","ads.common.incident_workbench.peak_risk_score");
        peakRiskScoreObject.put("VALUE", peakRiskScore);
        
        riskScoreData.put(peakRiskScoreObject);
        
        responseObj.put("RISK_SCORE_DATA", riskScoreData);
        
        return responseObj;
    }
}
