package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONObject;

/**
 * Shared donut styling: an inner size of 50% turns the pie into a ring, and labels, legend and
 * credits are hidden.
 */
public class DashboardPieGraph{

	/**
	 * post process graph data
	 *
	 * @param graphData json object
	 */
	public void postProcessData(JSONObject graphData) {
		try {
			// construct the y axis data
			graphData.put("yAxis", Log360UEBADashboardUtil
					.costructyAxisData("linear", graphData.opt("ytitle"), false));

			// turn off legend
			graphData.put("legend", new JSONObject().put("enabled", false));
			graphData.put("credits", new JSONObject().put("enabled", false));
			
			// set height property for chart
			graphData.put("chart", new JSONObject().put("type", "pie").put("height", 335));
			
			//plot options
			JSONObject pieJSON = new JSONObject();
			pieJSON.put("dataLabels", new JSONObject().put("enabled", false));
			pieJSON.put("innerSize", "50%");
			graphData.put("plotOptions", new JSONObject().put("pie", pieJSON));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
