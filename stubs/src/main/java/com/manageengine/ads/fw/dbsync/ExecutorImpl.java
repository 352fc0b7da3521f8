// Stand-in for the host framework's default DB-sync executor: applies one row of a received event to
// the module's table (DBSyncModulesContainer): the module's column names and values are mapped back to
// the table's, operation 1 adds the row, 2 updates the row found by the module's KEY_COLUMNS (adding it
// when missing), 3 deletes it. Product executors override execute and call it for the generic part.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutorImpl
{
	private static final Logger LOGGER = Logger.getLogger(ExecutorImpl.class.getName());

	/**
	 * Returns "success", or the reason the row was not applied.
	 */
	public String execute(JSONObject jsonRow)
	{
		try
		{
			String moduleName = jsonRow.getString("MODULE_NAME");
			JSONObject module = DBSyncModulesContainer.getModule(moduleName);
			if (module == null)
			{
				return "Unknown module " + moduleName;
			}
			String tableName = module.getString("TABLE_NAME");
			int operation = jsonRow.getInt("OPERATION");
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			JSONArray columns = jsonRow.getJSONArray("COLUMNS");
			JSONArray moduleColumns = module.optJSONArray("COLUMNS");
			for (int i = 0; i < columns.length(); i++)
			{
				JSONObject column = columns.getJSONObject(i);
				JSONObject details = findByModuleColumn(moduleColumns, column.optString("NAME"));
				if (details == null)
				{
					continue;
				}
				Object value = column.isNull("VALUE") ? null : column.get("VALUE").toString();
				JSONObject valueMap = details.optJSONObject("VALUE_MAP");
				if (value != null && valueMap != null)
				{
					for (String local : valueMap.keySet())
					{
						if (valueMap.get(local).toString().equals(value))
						{
							value = local;
							break;
						}
					}
				}
				values.put(details.getString("COLUMN_NAME"), value);
			}
			Criteria key = null;
			JSONArray keyColumns = module.optJSONArray("KEY_COLUMNS");
			for (int i = 0; keyColumns != null && i < keyColumns.length(); i++)
			{
				String keyColumn = keyColumns.getString(i);
				Criteria part = new Criteria(Column.getColumn(tableName, keyColumn), values.get(keyColumn), 0);
				key = key == null ? part : key.and(part);
			}
			DataObject existing = key == null ? new WritableDataObject() : DataAccess.get(tableName, key);
			if (operation == 3)
			{
				if (key != null && !existing.isEmpty())
				{
					existing.deleteRows(tableName, key);
					DataAccess.update(existing);
				}
				return "success";
			}
			if (operation == 1 || existing.isEmpty())
			{
				Row row = new Row(tableName);
				for (Map.Entry<String, Object> value : values.entrySet())
				{
					row.set(value.getKey(), value.getValue());
				}
				DataObject toAdd = new WritableDataObject();
				toAdd.addRow(row);
				DataAccess.add(toAdd);
				return "success";
			}
			Row row = existing.getFirstRow(tableName);
			for (Map.Entry<String, Object> value : values.entrySet())
			{
				row.set(value.getKey(), value.getValue());
			}
			existing.updateRow(row);
			DataAccess.update(existing);
			return "success";
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot apply DB-sync row of " + jsonRow.optString("MODULE_NAME"), e);
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	private static JSONObject findByModuleColumn(JSONArray moduleColumns, String name)
	{
		for (int i = 0; moduleColumns != null && i < moduleColumns.length(); i++)
		{
			JSONObject column = moduleColumns.getJSONObject(i);
			if (column.optString("MODULE_COLUMN_NAME", column.optString("COLUMN_NAME")).equalsIgnoreCase(name))
			{
				return column;
			}
		}
		return null;
	}
}
