/*
 * Builds a bar chart of anomaly counts per category for the window in params, with localized axis
 * titles, then applies the shared DashboardBarGraph styling: a y axis, height 335, and no legend
 * or credits.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryAnomalyGraph extends DashboardBarGraph implements DashboardComponent {

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

		JSONObject graphData = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, null);
			JSONObject aggregationData = DashboardTrendsHandler.anomaliesAggregation(params.getLong("startTime"),
					params.getLong("endTime"), cReq.getRb());

			ADSResourceBundle rb = cReq.getRb();

			// With no aggregation data graphData stays empty, the styling step is skipped and an
			// empty object is returned.
			if (aggregationData.length() > 0) {
				JSONArray categoryAggData = aggregationData.getJSONArray("categoryAggregation");
				// Bars are labelled by CATEGORY, sized by count and identified by CATEGORY_ID.
				graphData = GraphDataHandler.prepareBarGraphData(categoryAggData, null, null,
						rb.getString("ueba.dashboard.trends.category"), rb.getString("ueba.dashboard.anomaly_count"),
						"CATEGORY", "count", "CATEGORY_ID", null);
			}

			// post process the graph data
			if (graphData.length() != 0) {
				this.postProcessData(graphData);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;

	}
}
