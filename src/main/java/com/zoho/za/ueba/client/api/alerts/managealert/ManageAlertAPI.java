/*
 * Exposes the alert endpoints as methods on one lazily created shared instance. Each method wraps
 * the servlet request and response in a ClientRequest and passes the request parameters to a
 * static ManageAlertHandler call. The handler result is written to the response as text. Every
 * method returns null. On any exception the failure is logged and nothing is written.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAlertAPI {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread sees a
     * reference to a partly constructed instance.
     */
    private static volatile ManageAlertAPI instance = null;

    /**
     * Returns the shared instance of this class.
     * <p>
     * @return ManageAlertAPI; the singleton class.
     */
    public static ManageAlertAPI getInstance() {
        if (instance == null) {
            synchronized (ManageAlertAPI.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new ManageAlertAPI();
                }
            }
        }
        return instance;
    }
    public String recentAlerts(HttpServletRequest request,HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request,response);            
            // Passes the fixed arguments 0 and 100 to the handler; the request supplies no paging
            // values here.
            JSONArray resultArray =  ManageAlertHandler.getAlerts(0, 100,cReq);
            cReq.writeResponse(resultArray.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public String getAlertData(HttpServletRequest request,HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            // Passed through unparsed; if the parameter is absent the handler receives null.
            String idx_id = request.getParameter("INDEX_AND_ID");
            JSONArray result = ManageAlertHandler.alertPopupData(idx_id,cReq);
            cReq.writeResponse(result.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public String anomaliesContributionPopupData(HttpServletRequest request,HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            JSONArray anomalyIds = new JSONArray(request.getParameter("anomalyIds"));
            // A missing or non-numeric from or range raises NumberFormatException, which is
            // logged, and no response is written.
            int start = Integer.parseInt(request.getParameter("from"));
            int rangeValue = Integer.parseInt(request.getParameter("range"));
            boolean scrollDown=Boolean.parseBoolean(request.getParameter("scrollDown"));
            // The one-based from value is shifted down by one before the call, so from=1 reaches
            // the handler as 0.
            Object result = ManageAlertHandler.anomaliesPopupdata(anomalyIds, start - 1, rangeValue,scrollDown, cReq);
            cReq.writeResponse(result.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public String alertMoreDetailsPopup(HttpServletRequest request,HttpServletResponse response){
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            String alertId = request.getParameter("alertId");
            JSONObject result = ManageAlertHandler.alertMoreDetailsPopupData(alertId,cReq);
            cReq.writeResponse(result.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    
    
    
    
}
