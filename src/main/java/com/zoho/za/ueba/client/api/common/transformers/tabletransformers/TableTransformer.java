package com.zoho.za.ueba.client.api.common.transformers.tabletransformers;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A cell transformer of the table views. A column whose configured transformer names a class in
 * this package gets a new instance per cell, and the cell object it returns replaces the one
 * built by EmberTableConfig.
 */
public interface TableTransformer
{
	/**
	 * @param col the cell built so far (columnValue, columnType, ...)
	 * @param colMap the column's configuration
	 * @param rowMap the row's values by column alias, plus fieldName and ROLENAME
	 * @param rb the request's resource bundle
	 * @return the cell to show
	 */
	public JSONObject updateColumnObject(JSONObject col, HashMap colMap, HashMap rowMap, ADSResourceBundle rb);
}
