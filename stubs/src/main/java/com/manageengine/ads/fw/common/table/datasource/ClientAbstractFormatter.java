// Stand-in for the product framework's ClientAbstractFormatter: turns a UI table's configured columns
// into the caller's column objects (T) and formats result rows (Map<T, value>) into the client's JSON,
// running each column's transformer. The subclass decides the column objects, keys and transformers.
package com.manageengine.ads.fw.common.table.datasource;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.table.converter.DataConverter;
import com.manageengine.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientAbstractFormatter<T>
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * The columns of the table in client order; a column with a TRANSFORMER_ID has its transformer
	 * recorded (and the columns it reads added).
	 */
	public List<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode, JSONException
	{
		return getColumnList(tableIdentifier, null, null);
	}

	public List<T> getColumnList(TableUniqueIdentifier tableIdentifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode, JSONException
	{
		ArrayList<T> columnList = new ArrayList<T>();
		JSONArray definitions = ClientTableStructureProviderImpl.getProvider(tableIdentifier.getTableName()).getColumns(tableIdentifier);
		for (int i = 0; i < definitions.length(); i++)
		{
			JSONObject definition = definitions.getJSONObject(i);
			if (!isValidColumn(definition))
			{
				continue;
			}
			T column = getNewColumn(definition);
			if (!verifySkipListAndAllowedList(column, skipList, allowedList))
			{
				continue;
			}
			Object transformerId = definition.opt("TRANSFORMER_ID");
			if (transformerId != null && transformerId != JSONObject.NULL && !transformerId.toString().isEmpty())
			{
				Long id = Long.valueOf(transformerId.toString());
				checkAndAddtransformerCache(tableIdentifier.getUniqueId(), column, id);
				fillDependentColumns(id, columnList);
			}
			handleInsert(columnList, column);
		}
		return columnList;
	}

	/**
	 * Each row as {key name: value}, values passed through their column's transformer, which gets
	 * {conversionLocale, timeZone, dateFormat, tableName} and the additional arguments.
	 */
	public JSONArray getTransformedData(List<? extends Map<T, Object>> rows, Locale locale, TimeZone timeZone, String dateFormat, String uniqueId, JSONObject additional) throws JSONException
	{
		Map<Object, Object> additionalArgs = new HashMap<Object, Object>();
		if (additional != null)
		{
			for (String key : additional.keySet())
			{
				additionalArgs.put(key, additional.get(key));
			}
		}
		additionalArgs.put("conversionLocale", locale);
		additionalArgs.put("timeZone", timeZone);
		additionalArgs.put("dateFormat", dateFormat);
		additionalArgs.put("tableName", uniqueId);
		JSONArray result = new JSONArray();
		for (Map<T, Object> row : rows)
		{
			JSONObject out = new JSONObject();
			for (Map.Entry<T, Object> cell : row.entrySet())
			{
				String key = getCustomResultKeyName(cell.getKey());
				if (key == null)
				{
					continue;
				}
				Object value = cell.getValue();
				DataConverter<T, Object> transformer = getTransformer(cell.getKey(), uniqueId);
				if (transformer != null)
				{
					try
					{
						value = transformer.convert(value, row, additionalArgs);
					}
					catch (Exception e)
					{
						LOGGER.log(Level.WARNING, "Transformer of " + key + " failed", e);
					}
				}
				out.put(key, value == null ? JSONObject.NULL : value);
			}
			result.put(out);
		}
		return result;
	}

	protected abstract DataConverter<T, Object> getTransformer(T data, String uniqueId);

	protected abstract String getCustomResultKeyName(T data);

	protected abstract boolean checkAndAddtransformerCache(String uniqueId, T data, Long transformerID);

	protected abstract T getNewColumn(JSONObject singleObject) throws JSONException;

	protected boolean isValidColumn(JSONObject singleObject) throws JSONException
	{
		return singleObject.has("COLUMNNAME");
	}

	/**
	 * Adds the columns the transformer reads; none by default.
	 */
	protected void fillDependentColumns(Long transformID, ArrayList<T> columnList) throws BaseStatusCode
	{
	}

	protected boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowedList)
	{
		return (skipList == null || !skipList.contains(column)) && (allowedList == null || allowedList.contains(column));
	}

	protected void handleInsert(ArrayList<T> orgColumnList, T column)
	{
		orgColumnList.add(column);
	}
}
