/*
 * Supplies pie-graph data for the risk score distribution widgets. It finds the component's name
 * by id in ADSModuleVsComponent and requests entity data (1) or user data (0) for the
 * startTime–endTime range from DashboardTrendsHandler. It then wraps the returned series in a
 * one-element array and runs the inherited postProcessData on it.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides widgets data required for the Log360 UEBA dashboard Integration.
 */
public class UserEntityRiskScore extends DashboardPieGraph implements DashboardComponent {


    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject graphData = new JSONObject();
        try {
            // params must provide componentId, startTime and endTime as longs; a missing key
            // throws, is logged, and yields an empty graph object.
            Criteria crit = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), params.getLong("componentId"), QueryConstants.EQUAL);
            DataObject dob = CommonUtil.getPersistence().get("ADSModuleVsComponent", crit);
            Row row = dob.getFirstRow("ADSModuleVsComponent");
            String componentName = row.get("COMPONENT_NAME").toString();
            // Any component name containing "ENTITY" selects entity scores, and every other name
            // selects user scores.
            if (componentName.contains("ENTITY")) {
                graphData.put("series",new JSONArray().put(DashboardTrendsHandler.riskScoreDistributionGraph(1, params.getLong("startTime"), params.getLong("endTime")).get("series")));
            } else {
                graphData.put("series",new JSONArray().put(DashboardTrendsHandler.riskScoreDistributionGraph(0, params.getLong("startTime"), params.getLong("endTime")).get("series")));
            }
            postProcessData(graphData);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return graphData;
    }
}
