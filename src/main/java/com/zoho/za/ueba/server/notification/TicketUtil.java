/*
 * Reads incident tool configuration through the persistence layer. fetchServerName takes the first
 * configured server URL and shortens it to its leading host part. fetchConfiguredToolName returns
 * the tool name found by joining the tool-to-configuration table with the tool table.
 */
package com.zoho.za.ueba.server.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketUtil
{
	public static String extractServerNameFromURL(String url)
	{
		if (url == null)
		{
			return null;
		}

		String serverName = url;
		String regex = "(.*?)\\..*?\\.?com";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(url);

		if (matcher.find())
		{
			serverName = matcher.group(1);
		}

		return serverName;
	}

	public static String fetchServerName()
	{
		String serverName = null;

		try
		{
			// Failures are logged and turn into a null result, the same as when the table has no
			// rows.
			DataObject dataObject = CommonUtil.getPersistence().get(getServerNameQuery());

			if (!dataObject.isEmpty())
			{
				Row configurationRow = dataObject.getFirstRow("ADSIncidentToolConfiguration");
				serverName = extractServerNameFromURL((String) configurationRow.get("SERVER_NAME"));
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return serverName;
	}

	/**
	 * Unlike fetchServerName, database errors propagate to the caller, and an empty result becomes
	 * an empty Optional.
	 */
	public static Optional<String> fetchConfiguredToolName() throws DataAccessException
	{
		SelectQuery query = getToolNameQuery();
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		if (dataObject.isEmpty())
		{
			return Optional.empty();
		}
		return Optional.of((String) dataObject.getFirstRow("ADSIncidentManagementCenter").get("TOOL_NAME"));
	}

	private static SelectQuery getServerNameQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentToolConfiguration"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "SERVER_NAME"));
		return query;
	}

	private static SelectQuery getToolNameQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentToolVsConfig"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "TOOL_ID"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_ID"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"));
		// Joins the two tables on TOOL_ID so the tool name can be read from the first
		// ADSIncidentManagementCenter row.
		query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentManagementCenter", new String[] { "TOOL_ID" }, new String[] { "TOOL_ID" }, 1));
		return query;
	}

}
