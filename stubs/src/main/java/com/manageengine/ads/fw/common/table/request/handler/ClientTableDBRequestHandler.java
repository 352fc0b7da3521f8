// Stand-in for the product framework's ClientTableDBRequestHandler: a UI table request answered from
// the database.
package com.manageengine.ads.fw.common.table.request.handler;

import java.util.Locale;

import org.json.JSONObject;

public class ClientTableDBRequestHandler extends BaseClientTableRequestHandler
{
	public ClientTableDBRequestHandler(JSONObject requestJSON, Locale locale)
	{
		super(requestJSON, locale);
	}
}
