// Stand-in for the product framework's incident-settings API (/RestAPI/WC/Incident, registered as
// "Incident"): reads and saves the ticketing tool's configuration in ADSIncidentManagementCenter (the
// tool), ADSIncidentToolConfiguration (SERVER_NAME, CONNECTION_STATUS, SUBJECT and MESSAGE formats,
// AUTH_TOKEN) and ADSIncidentToolVsConfig; one tool is configured at a time.
// saveConfiguration: the REQUEST parameter's JSON {TOOL_NAME, TOOL_DISPLAY_KEY (default TOOL_NAME),
// SERVER_NAME, SUBJECT, MESSAGE, OAUTH_STATE}; the token is the one the tool's OAuth callback keeps in
// the cache under the part of OAUTH_STATE before '-' (else the saved one stays). The connection to
// <SERVER_NAME>/api/v3/requests is tested with the token first: any HTTP answer but 401/403 is a
// connection; only then is the configuration saved. Then each "incidentManagementListener" of
// ADSPlugins is called with the outcome. Answers {"status", "message"}.
// getConfiguration: {"isConfigured"} and, when configured, the saved values (the token only as
// "isTokenSaved").
package com.manageengine.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.ads.fw.util.ADSPlugins;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IncidentAPI
{
	private static final Logger LOGGER = Logger.getLogger(IncidentAPI.class.getName());

	private static final String TOOL = "ADSIncidentManagementCenter";

	private static final String CONFIGURATION = "ADSIncidentToolConfiguration";

	private static final String TOOL_VS_CONFIG = "ADSIncidentToolVsConfig";

	private static final IncidentAPI INSTANCE = new IncidentAPI();

	public static IncidentAPI getInstance()
	{
		return INSTANCE;
	}

	public void getConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		DataObject dataObject = DataAccess.get(getConfigurationQuery());
		JSONObject answer = new JSONObject().put("isConfigured", dataObject.containsTable(CONFIGURATION));
		if (dataObject.containsTable(CONFIGURATION))
		{
			Row tool = dataObject.getFirstRow(TOOL);
			Row configuration = dataObject.getFirstRow(CONFIGURATION);
			answer.put("TOOL_NAME", tool.get("TOOL_NAME")).put("TOOL_DISPLAY_KEY", tool.get("TOOL_DISPLAY_KEY"));
			answer.put("SERVER_NAME", configuration.get("SERVER_NAME")).put("CONNECTION_STATUS", configuration.get("CONNECTION_STATUS"));
			answer.put("SUBJECT", configuration.get("SUBJECT")).put("MESSAGE", configuration.get("MESSAGE"));
			answer.put("isTokenSaved", configuration.get("AUTH_TOKEN") != null);
		}
		write(response, answer);
	}

	public void saveConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject input = new JSONObject(request.getParameter("REQUEST"));
		String toolName = input.getString("TOOL_NAME");
		String serverName = input.getString("SERVER_NAME").trim();
		String state = input.optString("OAUTH_STATE", "");
		Object token = state.isEmpty() ? null : CacheHandler.get(state.split("-")[0]);
		DataObject saved = DataAccess.get(getConfigurationQuery());
		if (token == null && saved.containsTable(CONFIGURATION))
		{
			token = saved.getFirstRow(CONFIGURATION).get("AUTH_TOKEN");
		}
		String message = testConnection(serverName, token == null ? null : token.toString());
		boolean status = message == null;
		if (status)
		{
			DataAccess.delete(new DeleteQueryImpl(TOOL_VS_CONFIG));
			DataAccess.delete(new DeleteQueryImpl(CONFIGURATION));
			DataObject tools = DataAccess.get(TOOL, new Criteria(Column.getColumn(TOOL, "TOOL_NAME"), toolName, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.constructDataObject();
			Row tool = tools.containsTable(TOOL) ? tools.getFirstRow(TOOL) : new Row(TOOL);
			if (!tools.containsTable(TOOL))
			{
				tool.set("TOOL_NAME", toolName);
				tool.set("TOOL_DISPLAY_KEY", input.optString("TOOL_DISPLAY_KEY", toolName));
				DataAccess.generateValues(tool);
				dataObject.addRow(tool);
			}
			Row configuration = new Row(CONFIGURATION);
			configuration.set("SERVER_NAME", serverName);
			configuration.set("CONNECTION_STATUS", Boolean.TRUE);
			configuration.set("SUBJECT", input.optString("SUBJECT", null));
			configuration.set("MESSAGE", input.optString("MESSAGE", null));
			configuration.set("AUTH_TOKEN", token);
			DataAccess.generateValues(configuration);
			dataObject.addRow(configuration);
			Row link = new Row(TOOL_VS_CONFIG);
			link.set("TOOL_ID", tool.get("TOOL_ID"));
			link.set("CONFIG_ID", configuration.get("CONFIG_ID"));
			dataObject.addRow(link);
			DataAccess.add(dataObject);
			LOGGER.log(Level.INFO, "Ticketing tool {0} configured at {1}", new Object[] { toolName, serverName });
		}
		for (Object listener : ADSPlugins.getPlugins("incidentManagementListener"))
		{
			((IncidentManagementListener) listener).onSave(request, toolName, status);
		}
		write(response, new JSONObject().put("status", status).put("message", status ? "success" : message));
	}

	/**
	 * Null when the tool's server answers, else why not.
	 */
	private static String testConnection(String serverName, String token)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(serverName.replaceAll("/+$", "") + "/api/v3/requests").openConnection();
			try
			{
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Accept", "application/json");
				if (token != null)
				{
					connection.setRequestProperty("authtoken", token);
				}
				int code = connection.getResponseCode();
				return code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ? "The server refused the token: HTTP " + code : null;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			LOGGER.log(Level.INFO, "Ticketing tool server " + serverName + " not reached", e);
			return "The server " + serverName + " could not be reached: " + e;
		}
	}

	private static SelectQuery getConfigurationQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(TOOL));
		query.addSelectColumn(Column.getColumn(TOOL, "*"));
		query.addSelectColumn(Column.getColumn(TOOL_VS_CONFIG, "*"));
		query.addSelectColumn(Column.getColumn(CONFIGURATION, "*"));
		query.addJoin(new Join(TOOL, TOOL_VS_CONFIG, new String[] { "TOOL_ID" }, new String[] { "TOOL_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join(TOOL_VS_CONFIG, CONFIGURATION, new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		return query;
	}

	private static void write(HttpServletResponse response, JSONObject answer) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(answer.toString());
	}
}
