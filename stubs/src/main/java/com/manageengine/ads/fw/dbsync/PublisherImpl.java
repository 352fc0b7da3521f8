// Stand-in for the host framework's default DB-sync publisher: turns a row of a synced table into an
// event row of its module (DBSyncModulesContainer), with the module's column names and value mapping,
// and stamps it with this installation's sequence number (PRODUCT_SEQ_NUMBER) so it is not applied
// back here. Subclasses build rows themselves with createRow / addColumn / addRowtoEvent.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.service.util.ProductUniqueSeqGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherImpl implements Publisher
{
	private JSONArray eventRows = new JSONArray();
	private JSONObject currentRow;

	@Override
	public void addRow(Row row) throws Exception
	{
		List<String> columns = new ArrayList<String>();
		for (Object column : row.getColumns())
		{
			columns.add(column.toString());
		}
		publish(row, columns, row.getOperationIndex());
	}

	@Override
	public void addRow(Row row, List<String> columnList) throws Exception
	{
		publish(row, columnList, row.getOperationIndex());
	}

	private void publish(Row row, List<String> columnList, int operation) throws Exception
	{
		String tableName = row.getOriginalTableName();
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(tableName);
		if (moduleName == null)
		{
			return;
		}
		// a row read as it stands (no pending operation) is published as an add
		createRow(moduleName, operation == Row.OPERATION_NONE ? 1 : operation);
		for (String columnName : columnList)
		{
			JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
			if (details == null)
			{
				continue;
			}
			Object value = row.get(columnName);
			Object original = row.getOriginalValue(columnName);
			Object mapped = DBSyncModulesContainer.getColumnValue(tableName, columnName, value == null ? null : value.toString(), details);
			Object mappedOriginal = DBSyncModulesContainer.getColumnValue(tableName, columnName, original == null ? null : original.toString(), details);
			addColumn(details.optString("MODULE_COLUMN_NAME", columnName), mapped == null ? null : mapped.toString(), mappedOriginal == null ? null : mappedOriginal.toString());
		}
		addRowtoEvent();
	}

	/**
	 * Starts a new event row of the module; operation 1 add, 2 update, 3 delete.
	 */
	protected void createRow(String moduleName, int operation)
	{
		currentRow = new JSONObject();
		currentRow.put("MODULE_NAME", moduleName);
		currentRow.put("OPERATION", operation);
		currentRow.put("COLUMNS", new JSONArray());
	}

	protected void addColumn(String name, String value, String originalValue)
	{
		if (currentRow == null)
		{
			throw new IllegalStateException("createRow must come before addColumn");
		}
		JSONObject column = new JSONObject();
		column.put("NAME", name);
		column.put("VALUE", value == null ? JSONObject.NULL : value);
		column.put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue);
		currentRow.getJSONArray("COLUMNS").put(column);
	}

	protected void addRowtoEvent()
	{
		if (currentRow == null)
		{
			return;
		}
		JSONObject stamp = new JSONObject().put("NAME", "PRODUCT_SEQ_NUMBER").put("VALUE", ProductUniqueSeqGenerator.getCurrentSeqNumber()).put("ORIGINAL_VALUE", JSONObject.NULL);
		currentRow.getJSONArray("COLUMNS").put(stamp);
		eventRows.put(currentRow);
		currentRow = null;
	}

	@Override
	public JSONObject getEventToPublish()
	{
		if (eventRows.length() == 0)
		{
			return null;
		}
		JSONObject event = new JSONObject();
		event.put("EVENT_ID", UUID.randomUUID().toString());
		event.put("SOURCE", ProductUniqueSeqGenerator.getCurrentSeqNumber());
		event.put("CREATED_TIME", System.currentTimeMillis());
		event.put("ROWS", eventRows);
		eventRows = new JSONArray();
		return event;
	}
}
