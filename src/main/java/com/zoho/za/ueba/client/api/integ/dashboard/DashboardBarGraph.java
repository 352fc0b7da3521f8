package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONObject;

/**
 * Shared bar-chart styling: a linear y axis titled from "ytitle", a fixed height of 335, and no
 * legend or credits.
 */
public class DashboardBarGraph {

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

			// set height property for chart
			graphData.put("chart", new JSONObject().put("height", 335));

			// turn off legend
			graphData.put("legend", new JSONObject().put("enabled", false));

			// credits turnoff
			graphData.put("credits", new JSONObject().put("enabled", false));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
