// Stand-in for the host framework's ticket creation in the configured ticketing tool. The tool is the
// one configured in ADSIncidentManagementCenter / ADSIncidentToolVsConfig / ADSIncidentToolConfiguration
// (SERVER_NAME: the tool's base URL; optional AUTH_TOKEN, SUBJECT and MESSAGE templates). The ticket's
// subject and description are the templates with each <delimiter>MACRO<delimiter> replaced by the
// macro's value; it is POSTed to <SERVER_NAME>/api/v3/requests as the form field input_data
// {"request":{"subject","description"}} with the authtoken header when a token is configured.
package com.manageengine.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IncidentManagementUtil
{
	private static final Logger LOGGER = Logger.getLogger(IncidentManagementUtil.class.getName());

	private static volatile String macroDelimiter = "%";

	private IncidentManagementUtil()
	{
	}

	/**
	 * The text around macro names in the subject and message templates, e.g. "%" for %ENTITY_NAME%.
	 */
	public static void setMacroStartAndEndDelimiter(String delimiter)
	{
		if (delimiter != null && !delimiter.isEmpty())
		{
			macroDelimiter = delimiter;
		}
	}

	/**
	 * Creates a ticket from the macro values; moduleId names the product module the ticket comes from
	 * and is recorded with it. Never throws: the outcome is in the returned status.
	 */
	public static TicketStatus createTicket(JSONObject macroMap, int moduleId)
	{
		try
		{
			Row configuration = getToolConfiguration();
			if (configuration == null)
			{
				return new TicketStatus(false, null, "No ticketing tool is configured");
			}
			String serverName = String.valueOf(configuration.get("SERVER_NAME")).trim();
			String subjectTemplate = optional(configuration, "SUBJECT");
			String messageTemplate = optional(configuration, "MESSAGE");
			String authToken = optional(configuration, "AUTH_TOKEN");
			String subject = subjectTemplate != null ? replaceMacros(subjectTemplate, macroMap) : defaultSubject(macroMap);
			String description = messageTemplate != null ? replaceMacros(messageTemplate, macroMap) : defaultMessage(macroMap);

			JSONObject request = new JSONObject();
			request.put("subject", subject);
			request.put("description", description);
			request.put("udf_fields", new JSONObject().put("module_id", moduleId));
			JSONObject input = new JSONObject().put("request", request);
			String body = "input_data=" + URLEncoder.encode(input.toString(), "UTF-8");

			URL url = new URL(serverName.replaceAll("/+$", "") + "/api/v3/requests");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try
			{
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setRequestProperty("Accept", "application/json");
				if (authToken != null && !authToken.isEmpty())
				{
					connection.setRequestProperty("authtoken", authToken);
				}
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				int code = connection.getResponseCode();
				InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
				String text = in == null ? "" : read(in);
				if (code < 200 || code >= 300)
				{
					LOGGER.log(Level.INFO, "Ticket not created: HTTP {0} {1}", new Object[] { code, text });
					return new TicketStatus(false, null, "HTTP " + code + (text.isEmpty() ? "" : ": " + text));
				}
				JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
				JSONObject responseStatus = answer.optJSONObject("response_status");
				boolean success = responseStatus == null || "success".equalsIgnoreCase(responseStatus.optString("status"));
				JSONObject created = answer.optJSONObject("request");
				String ticketId = created == null ? null : created.optString("id", null);
				LOGGER.log(Level.INFO, "Ticket {0} created in {1}: {2}", new Object[] { ticketId, serverName, subject });
				return new TicketStatus(success, ticketId, success ? "success" : String.valueOf(responseStatus));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Ticket creation failed", e);
			return new TicketStatus(false, null, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	static String replaceMacros(String template, JSONObject macroMap)
	{
		String text = template;
		for (String key : macroMap.keySet())
		{
			Object value = macroMap.opt(key);
			text = text.replace(macroDelimiter + key + macroDelimiter, value == null || value == JSONObject.NULL ? "-" : value.toString());
		}
		return text;
	}

	private static String defaultSubject(JSONObject macroMap)
	{
		String subCategory = macroMap.optString("UEBA_SUB_CATEGORY_NAME", "");
		String entity = macroMap.optString("ENTITY_NAME", "");
		String subject = (subCategory + (subCategory.isEmpty() || entity.isEmpty() ? "" : " - ") + entity).trim();
		return subject.isEmpty() ? "Alert" : subject;
	}

	private static String defaultMessage(JSONObject macroMap)
	{
		StringBuilder message = new StringBuilder();
		for (String key : macroMap.keySet())
		{
			message.append(key).append(": ").append(macroMap.opt(key)).append('\n');
		}
		return message.toString();
	}

	private static Row getToolConfiguration() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
		query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID" }, new String[] { "TOOL_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN));
		DataObject dataObject = DataAccess.get(query);
		if (dataObject.isEmpty() || !dataObject.containsTable("ADSIncidentToolConfiguration"))
		{
			return null;
		}
		Row row = dataObject.getFirstRow("ADSIncidentToolConfiguration");
		Object server = row.get("SERVER_NAME");
		return server == null || server.toString().trim().isEmpty() ? null : row;
	}

	private static String optional(Row row, String column)
	{
		try
		{
			Object value = row.get(column);
			return value == null || value.toString().trim().isEmpty() ? null : value.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		try (InputStream stream = in)
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = stream.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, count);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The outcome of a ticket creation.
	 */
	public static class TicketStatus
	{
		private final boolean status;
		private final String ticketId;
		private final String message;

		public TicketStatus(boolean status, String ticketId, String message)
		{
			this.status = status;
			this.ticketId = ticketId;
			this.message = message;
		}

		public boolean getStatus()
		{
			return status;
		}

		public String getTicketId()
		{
			return ticketId;
		}

		public String getMessage()
		{
			return message;
		}
	}
}
