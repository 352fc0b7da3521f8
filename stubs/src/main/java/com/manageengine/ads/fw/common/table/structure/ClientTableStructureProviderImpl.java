// Stand-in for the product framework's ClientTableStructureProviderImpl: the columns of a UI table,
// from its ADSUITableDetails row (NAME) and ADSUIColumnConfigurations rows (TABLEID, ordered by INDEX).
// A table may name a provider subclass in ADSUITableDetails.STRUCTURE_CLASS; subclasses override
// getColumnDefinition / customizeColumnDefinition.
package com.manageengine.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableStructureProviderImpl
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * The structure provider of the table: an instance of its STRUCTURE_CLASS, else of this class.
	 */
	public static ClientTableStructureProviderImpl getProvider(String tableName)
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("ADSUITableDetails", new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0));
			if (!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("ADSUITableDetails");
				Object className = row.getColumns().contains("STRUCTURE_CLASS") ? row.get("STRUCTURE_CLASS") : null;
				if (className != null && !className.toString().trim().isEmpty())
				{
					return (ClientTableStructureProviderImpl) Class.forName(className.toString().trim()).getDeclaredConstructor().newInstance();
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot load the structure provider of " + tableName, e);
		}
		return new ClientTableStructureProviderImpl();
	}

	/**
	 * The table's ADSUITableDetails row and its ADSUIColumnConfigurations rows (INDEX order).
	 */
	protected DataObject getTableDataObject(TableUniqueIdentifier tableIdentifier) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
		query.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));
		query.addSelectColumn(Column.getColumn("ADSUITableDetails", "*"));
		query.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[] { "TABLEID" }, new String[] { "TABLEID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableIdentifier.getTableName(), 0));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations", "INDEX"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations", "CONFIG_ID"), true));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * The column definitions of the table as the client gets them.
	 */
	public JSONArray getColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		try
		{
			return getColumnDefinition(tableIdentifier, getTableDataObject(tableIdentifier));
		}
		catch (BaseStatusCode e)
		{
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the columns of " + tableIdentifier, e);
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
		}
	}

	/**
	 * {TABLE_NAME, UNIQUE_ID, COLUMNS}.
	 */
	public JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		JSONObject structure = new JSONObject();
		structure.put("TABLE_NAME", tableIdentifier.getTableName());
		structure.put("UNIQUE_ID", tableIdentifier.getUniqueId());
		structure.put("COLUMNS", getColumns(tableIdentifier));
		return structure;
	}

	/**
	 * Every configured column, then the ones customizeColumnDefinition adds.
	 */
	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode
	{
		JSONArray columns = new JSONArray();
		Iterator<?> rows = dobj.getRows("ADSUIColumnConfigurations");
		while (rows.hasNext())
		{
			columns.put(JSONUtil.rowToJSON((Row) rows.next()));
		}
		JSONArray additional = customizeColumnDefinition(tableIdentifier, dobj);
		if (additional != null)
		{
			for (int i = 0; i < additional.length(); i++)
			{
				columns.put(additional.get(i));
			}
		}
		return columns;
	}

	/**
	 * Extra columns of the request's custom structure; none by default.
	 */
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode
	{
		return null;
	}
}
