/*
 * Fetches the entity risk-score distribution chart for the window in params and applies the
 * DashboardBarGraph styling.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EntitiesRiskscoreDistributionGraph extends DashboardBarGraph implements DashboardComponent {

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

		JSONObject graphData = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, null);

			// The handler's object replaces the empty one and is styled even when it has no data;
			// if the handler throws, an empty object is returned.
			graphData = DashboardEntitiesHandler.riskScoreDistributionGraph(params.getLong("startTime"),
					params.getLong("endTime"), cReq);

			// post process the column graph data
			this.postProcessData(graphData);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}

}
