// Stand-in for the host framework's registry of DB-sync modules: which table belongs to which module,
// how its columns are named and valued in sync events, and which classes publish and apply events.
// Read from <server.home>/conf/dbsync-modules.json:
//   { "PUBLISHER_CLASS": "...", "EXECUTOR_CLASS": "...",
//     "SUBSCRIBERS": [ { "NAME": "peer", "URL": "http://127.0.0.1:8410/dbsync" } ],
//     "MODULES": [ { "MODULE_NAME": "TechnicianSync", "TABLE_NAME": "AaaLogin", "KEY_COLUMNS": ["NAME"],
//                    "COLUMNS": [ { "COLUMN_NAME": "NAME", "MODULE_COLUMN_NAME": "NAME",
//                                   "VALUE_MAP": { "<local value>": "<module value>" } } ] } ] }
// A module without TABLE_NAME is only received: its rows are applied by the executor, nothing is
// published for it. A missing file means no modules: nothing is published. The file is read again
// whenever it changes.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncModulesContainer
{
	private static final Logger LOGGER = Logger.getLogger(DBSyncModulesContainer.class.getName());

	private static JSONObject configuration;

	private static long loadedModified = -1;

	private DBSyncModulesContainer()
	{
	}

	static synchronized JSONObject getConfiguration()
	{
		String home = System.getProperty("server.home");
		File file = new File(home + File.separator + "conf" + File.separator + "dbsync-modules.json");
		long modified = home != null && file.isFile() ? file.lastModified() : 0L;
		if (configuration == null || modified != loadedModified)
		{
			configuration = new JSONObject();
			loadedModified = modified;
			if (modified != 0L)
			{
				try
				{
					configuration = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "Cannot read DB-sync modules from " + file, e);
				}
			}
		}
		return configuration;
	}

	static JSONArray getModules()
	{
		JSONArray modules = getConfiguration().optJSONArray("MODULES");
		return modules == null ? new JSONArray() : modules;
	}

	static JSONObject getModule(String moduleName)
	{
		JSONArray modules = getModules();
		for (int i = 0; i < modules.length(); i++)
		{
			JSONObject module = modules.getJSONObject(i);
			if (module.optString("MODULE_NAME").equalsIgnoreCase(moduleName))
			{
				return module;
			}
		}
		return null;
	}

	/**
	 * Table name -> module name, for every configured module.
	 */
	public static Map<String, String> getTableModuleMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		JSONArray modules = getModules();
		for (int i = 0; i < modules.length(); i++)
		{
			JSONObject module = modules.getJSONObject(i);
			if (module.has("TABLE_NAME"))
			{
				map.put(module.getString("TABLE_NAME"), module.getString("MODULE_NAME"));
			}
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * The sync details of a column of a synced table (COLUMN_NAME, MODULE_COLUMN_NAME, VALUE_MAP), or
	 * null when the column is not synced.
	 */
	public static JSONObject getColumnSyncDetails(String tableName, String columnName)
	{
		JSONArray modules = getModules();
		for (int i = 0; i < modules.length(); i++)
		{
			JSONObject module = modules.getJSONObject(i);
			if (!module.optString("TABLE_NAME").equalsIgnoreCase(tableName))
			{
				continue;
			}
			JSONArray columns = module.optJSONArray("COLUMNS");
			for (int j = 0; columns != null && j < columns.length(); j++)
			{
				JSONObject column = columns.getJSONObject(j);
				if (column.optString("COLUMN_NAME").equalsIgnoreCase(columnName))
				{
					JSONObject details = new JSONObject(column.toString());
					if (!details.has("MODULE_COLUMN_NAME"))
					{
						details.put("MODULE_COLUMN_NAME", details.getString("COLUMN_NAME"));
					}
					details.put("MODULE_NAME", module.getString("MODULE_NAME"));
					return details;
				}
			}
		}
		return null;
	}

	/**
	 * The value a column has in sync events: mapped through the column's VALUE_MAP when it has an
	 * entry for the value, else the value itself.
	 */
	public static Object getColumnValue(String tableName, String columnName, String value, JSONObject columnSyncDetails)
	{
		if (value == null || columnSyncDetails == null)
		{
			return value;
		}
		JSONObject valueMap = columnSyncDetails.optJSONObject("VALUE_MAP");
		if (valueMap != null && valueMap.has(value))
		{
			return valueMap.get(value).toString();
		}
		return value;
	}

	/**
	 * A new publisher of the configured class (PUBLISHER_CLASS), or the default one.
	 */
	public static Publisher getPublisher()
	{
		String className = getConfiguration().optString("PUBLISHER_CLASS", "");
		if (!className.isEmpty())
		{
			try
			{
				return (Publisher) Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot create publisher " + className, e);
			}
		}
		return new PublisherImpl();
	}

	/**
	 * A new executor of the configured class (EXECUTOR_CLASS), or the default one.
	 */
	static ExecutorImpl getExecutor()
	{
		String className = getConfiguration().optString("EXECUTOR_CLASS", "");
		if (!className.isEmpty())
		{
			try
			{
				return (ExecutorImpl) Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot create executor " + className, e);
			}
		}
		return new ExecutorImpl();
	}

	/**
	 * Publishes every current row of the tables of the named modules as one event each, into the
	 * DB-sync log.
	 */
	public static void publishExistingData(String[] moduleNames)
	{
		for (String moduleName : moduleNames)
		{
			JSONObject module = getModule(moduleName);
			if (module == null)
			{
				LOGGER.log(Level.INFO, "DB-sync module {0} is not configured", moduleName);
				continue;
			}
			String tableName = module.getString("TABLE_NAME");
			try
			{
				DataObject dataObject = DataAccess.get(tableName, (Criteria) null);
				Publisher publisher = getPublisher();
				Iterator<?> rows = dataObject.getRows(tableName);
				int count = 0;
				while (rows.hasNext())
				{
					publisher.addRow((Row) rows.next());
					count++;
				}
				DBSyncLogHandler.addEvent(publisher.getEventToPublish());
				LOGGER.log(Level.INFO, "Published {0} existing rows of {1} ({2})", new Object[] { count, tableName, moduleName });
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot publish existing data of " + moduleName, e);
			}
		}
	}
}
