// Stand-in for the product framework's TableUniqueIdentifier: which UI table a request is for (its
// ADSUITableDetails NAME) and the request's custom structure (CUSTOM_STRUCTURE: UNIQUE_ID and
// REQUEST_PARAMS), e.g. a per-user column layout.
package com.manageengine.ads.fw.common.table;

import org.json.JSONObject;

public class TableUniqueIdentifier
{
	private final String tableName;

	private final String uniqueId;

	private final JSONObject customStructureRequest;

	public TableUniqueIdentifier(String tableName, JSONObject customStructure)
	{
		this.tableName = tableName;
		String id = customStructure == null ? null : customStructure.optString("UNIQUE_ID", null);
		this.uniqueId = id != null ? id : tableName;
		this.customStructureRequest = customStructure == null ? null : customStructure.optJSONObject("REQUEST_PARAMS");
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * UNIQUE_ID of the custom structure, else the table's name.
	 */
	public String getUniqueId()
	{
		return uniqueId;
	}

	/**
	 * REQUEST_PARAMS of the custom structure, or null when the request has none.
	 */
	public JSONObject getCustomStructureRequest()
	{
		return customStructureRequest;
	}

	@Override
	public String toString()
	{
		return tableName + "/" + uniqueId;
	}
}
