/*
 * Handles alert update and delete requests. GET is routed to POST. The request parameter named
 * request is parsed as JSON, and its OPERATION value selects a ManageAlertHandler call. That
 * call's integer result becomes a BaseStatusCode. The status message is resolved in the caller's
 * locale and written back.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ManageAlertServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequest cReq = new ClientRequest(request, response);
        String req  = cReq.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // A missing request parameter skips dispatch and reports the fixed status 7427.
        if(req!=null) {
            try {
                int status = 0;
                JSONObject reqJsonObject = new JSONObject(req);
                String operation = reqJsonObject.optString("OPERATION", null);
                // optString returns null for a missing OPERATION, and switching on a null String
                // throws NullPointerException, which lands in the catch below; an unknown
                // operation leaves status at 0.
                switch (operation) {
                    case "UPDATEALERT"   : status = ManageAlertHandler.updateAlert(cReq, reqJsonObject,responseBuilder);break;
                    // ALERTID must be a JSON array, or getJSONArray throws and the request is
                    // answered with 65535.
                    case "DELETEALERT" : status = ManageAlertHandler.deleteALert(cReq,reqJsonObject.getJSONArray("ALERTID"));break;
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Reached on every path, so a response is always written even after a failure.
        cReq.writeResponse(responseBuilder.resolveStatusMsg(cReq.getLocale()).getResponse());
    }
}
