// Stand-in for the product framework's ProductDataProvider: what the framework asks the product about
// its accounts and its web server connector. The product's subclass (registered as the
// "productDataProvider" plug-in, see ADSPlugins) answers.
package com.manageengine.ads.fw.util;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ProductDataProvider
{
	/**
	 * The product's data provider plug-in.
	 */
	public static ProductDataProvider getInstance()
	{
		return (ProductDataProvider) ADSPlugins.getPlugin("productDataProvider");
	}

	/**
	 * Comma-separated mail addresses of the administrators, or null.
	 */
	public String getAllAdminsMailAddress()
	{
		return null;
	}

	/**
	 * The product's built-in accounts: [{USER_NAME, SERVICE_NAME, DOMAIN_NAME, DEFAULT_PASSWORD,
	 * IS_DEFAULT_ADMIN, ...}].
	 */
	public JSONArray getAllDefaultAccounts()
	{
		return new JSONArray();
	}

	/**
	 * Lets the product change the attributes of a web server connector the framework writes.
	 */
	public void updateConnectionRow(JSONObject conRow)
	{
	}
}
