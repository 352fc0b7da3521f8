// Stand-in for the product framework's JSONUtil: conversions between org.json values, rows, properties
// and Java arrays.
package com.manageengine.ads.fw.common.util;

import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil
{
	/**
	 * The array's items as strings (null items stay null).
	 */
	public static String[] getStringArray(JSONArray array)
	{
		if (array == null)
		{
			return new String[0];
		}
		String[] result = new String[array.length()];
		for (int i = 0; i < array.length(); i++)
		{
			result[i] = array.isNull(i) ? null : String.valueOf(array.get(i));
		}
		return result;
	}

	/**
	 * The first object of the array whose key holds the value (compared as text), or null.
	 */
	public static JSONObject getJSONObject(JSONArray array, String key, Object value)
	{
		if (array == null)
		{
			return null;
		}
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.has(key) && String.valueOf(obj.get(key)).equals(String.valueOf(value)))
			{
				return obj;
			}
		}
		return null;
	}

	/**
	 * The properties as a JSON object of strings.
	 */
	public static JSONObject getJSONObject(Properties props)
	{
		JSONObject result = new JSONObject();
		if (props != null)
		{
			Enumeration<?> names = props.propertyNames();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				result.put(name, props.getProperty(name));
			}
		}
		return result;
	}

	/**
	 * The array's items as Longs (numbers or numeric strings).
	 */
	public static Long[] toLongArray(JSONArray array)
	{
		if (array == null)
		{
			return new Long[0];
		}
		Long[] result = new Long[array.length()];
		for (int i = 0; i < array.length(); i++)
		{
			result[i] = array.isNull(i) ? null : Long.valueOf(String.valueOf(array.get(i)).trim());
		}
		return result;
	}

	/**
	 * The row as a JSON object: one key per column, JSONObject.NULL for null values.
	 */
	public static JSONObject rowToJSON(Row row)
	{
		JSONObject result = new JSONObject();
		if (row == null)
		{
			return result;
		}
		List<String> columns = row.getColumns();
		for (String column : columns)
		{
			Object value = row.get(column);
			result.put(column, value == null ? JSONObject.NULL : value);
		}
		return result;
	}

	/**
	 * Appends every item of the source to the target, which is also returned.
	 */
	public static JSONArray concatJSONArray(JSONArray target, JSONArray source)
	{
		if (target != null && source != null)
		{
			for (int i = 0; i < source.length(); i++)
			{
				target.put(source.get(i));
			}
		}
		return target;
	}
}
