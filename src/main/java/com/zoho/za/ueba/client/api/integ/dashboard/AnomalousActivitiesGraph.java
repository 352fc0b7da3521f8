/*
 * Builds a donut chart of anomaly counts per subcategory group for the startTime–endTime window in
 * params, then applies the pie styling of DashboardPieGraph. An empty aggregation or an exception
 * returns whatever was built so far, possibly an empty object.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalousActivitiesGraph extends DashboardPieGraph implements DashboardComponent {

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

		JSONObject graphData = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, null);
			JSONObject aggregationData = DashboardTrendsHandler.anomaliesAggregation(params.getLong("startTime"),
					params.getLong("endTime"), cReq.getRb());
			// Empty aggregation leaves graphData empty and unstyled.
			if (aggregationData.length() > 0) {

				// SubcategoryGroup Anomalous Activities
				JSONArray subcategoryGroupAggData = aggregationData.getJSONArray("subcategoryGroupAggregation");

				// Slices are labelled by GROUP_REPORT_NAME, sized by count and identified by
				// GROUP_ID; the single donut is wrapped in a one-element series array.
				graphData.put("series", new JSONArray().put(GraphDataHandler.prepareDonutGraphData(subcategoryGroupAggData,
						GraphDataHandler.donutType1Color, "GROUP_REPORT_NAME", "count", "GROUP_ID", null,
						"Subcategory Group")));

				// post process the pie graph data
				if (graphData.length() != 0) {
					this.postProcessData(graphData);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
}
