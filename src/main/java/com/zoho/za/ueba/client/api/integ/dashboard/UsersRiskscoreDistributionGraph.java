/*
 * Builds the bar-graph model for the user risk score distribution. It wraps the servlet request in
 * a ClientRequest and asks DashboardUsersHandler for the startTime–endTime range, with -1L as the
 * first argument, then applies the inherited postProcessData.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UsersRiskscoreDistributionGraph extends DashboardBarGraph implements DashboardComponent {

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject graphData = new JSONObject();
        try {
            ClientRequest cReq = new ClientRequest(request, null);
            graphData = DashboardUsersHandler.riskScoreDistributionGraph(-1L, params.getLong("startTime"), params.getLong("endTime"), cReq);
            postProcessData(graphData);
        } catch (Exception e) {
            // If fetching fails, the empty object is returned; if only postProcessData fails, the
            // handler's result is returned.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return graphData;
    }
}
