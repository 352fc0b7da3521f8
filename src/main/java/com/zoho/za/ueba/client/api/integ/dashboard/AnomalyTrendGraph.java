/*
 * Produces a datetime line chart with two series, users and entities, each holding the
 * anomaly-count trend over the startTime–endTime window in params. A default line-graph object
 * from Log360UEBADashboardUtil is filled with localized series names and the COORDINATES_DATA of
 * each trend.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyTrendGraph implements DashboardComponent {

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

		JSONObject dataObject = new JSONObject();
		try {

			ClientRequest cReq = new ClientRequest(request, null);
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);

			// Replaces the empty object, so a later failure still returns this default chart
			// without series.
			dataObject = Log360UEBADashboardUtil.linegraphDefaultData("", rb.getString("ueba.dashboard.anomaly_count"),
					new JSONArray(), "datetime", -1);

			// get users and entities anomaly count trend data
			JSONObject usersTrendData = DashboardUsersHandler.anamolyCountTrendsData(-1l, params.getLong("startTime"),
					params.getLong("endTime"), cReq);
			JSONObject entitiesTrendData = DashboardEntitiesHandler.anamolyCountTrendsData(params.getLong("startTime"),
					params.getLong("endTime"), cReq);

			// Series order is fixed, users then entities; a trend lacking COORDINATES_DATA makes
			// get throw and drops both series.
			JSONArray seriesData = new JSONArray();
			seriesData.put(new JSONObject().put("name", rb.getString("ueba.dashboard.users.users"))
					.put("data", usersTrendData.get("COORDINATES_DATA")));
			seriesData.put(new JSONObject().put("name", rb.getString("ueba.dashboard.entities.entities"))
					.put("data", entitiesTrendData.get("COORDINATES_DATA")));

			dataObject.put("series", seriesData);
			// Sets the chart's global useUTC option to false so timestamps are not treated as UTC.
			dataObject.put("global", new JSONObject().put("useUTC", false));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return dataObject;
	}
}
