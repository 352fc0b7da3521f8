package com.zoho.za.ueba.client.api.integ.dashboard;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A widget of the integrated product dashboard. GetDashboardAPI loads the class named in the
 * component's CLASS_NAME, creates it with its no-argument constructor and asks it for its data.
 */
public interface DashboardComponent
{
	/**
	 * @param request the dashboard request (session, locale)
	 * @param params the widget request: startTime and endTime in epoch milliseconds, componentId
	 *        and the layout keys
	 * @return the widget's data model (chart or table data)
	 */
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params);
}
