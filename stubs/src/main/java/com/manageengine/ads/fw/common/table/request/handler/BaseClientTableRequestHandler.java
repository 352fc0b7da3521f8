// Stand-in for the product framework's BaseClientTableRequestHandler: a UI table request (the client's
// JSON: TABLE_NAME, STARTFROM (1-based), LIMIT, SORTBY, SORTTYPE (0 = ascending), SEARCH, CUSTOM_STRUCTURE,
// ...) with the locale it is answered in.
package com.manageengine.ads.fw.common.table.request.handler;

import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;

import org.json.JSONObject;

public class BaseClientTableRequestHandler extends JSONObject
{
	private final Locale locale;

	private final TableUniqueIdentifier tableIdentifier;

	public BaseClientTableRequestHandler(JSONObject requestJSON, Locale locale)
	{
		super();
		if (requestJSON != null)
		{
			for (String key : requestJSON.keySet())
			{
				put(key, requestJSON.opt(key));
			}
		}
		this.locale = locale;
		String tableName = optString("TABLE_NAME", null);
		if (tableName == null)
		{
			tableName = optString("NAME", null);
		}
		this.tableIdentifier = new TableUniqueIdentifier(tableName, optJSONObject("CUSTOM_STRUCTURE"));
	}

	public Locale getLocale()
	{
		return locale;
	}

	public TableUniqueIdentifier getTableIdentifier()
	{
		return tableIdentifier;
	}

	/**
	 * 1-based index of the first row asked for.
	 */
	public int getStartIndex()
	{
		return Math.max(1, optInt("STARTFROM", 1));
	}

	/**
	 * Rows per page; -1 (all) when not given.
	 */
	public int getLimit()
	{
		return optInt("LIMIT", -1);
	}
}
