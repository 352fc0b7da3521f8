/*
 * Returns per-subcategory anomaly statistics for the window in params, sorted as requested,
 * together with the sort column and order actually applied so the client can show them.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AnomalyReportStatisticsTable extends DashboardBarGraph implements DashboardComponent {

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

		JSONObject tableData = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, null);
			// Missing keys fall back to AnomaliesCount, descending; the values are passed on as
			// given.
			String sortColumn = params.optString("sortColumn", "AnomaliesCount");
			String sortOrder = params.optString("sortOrder", "desc");

			// get sub category based statistics
			tableData.put("reportStatistics", DashboardTrendsHandler.subcategoriesStatistics(params.getLong("startTime"),
					params.getLong("endTime"), sortColumn, sortOrder, cReq));
			// Echoed after the statistics, so if that lookup throws neither key is present.
			tableData.put("sortColumn", sortColumn);
			tableData.put("sortOrder", sortOrder);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
}
