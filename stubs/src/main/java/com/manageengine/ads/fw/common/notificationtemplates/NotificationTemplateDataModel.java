// Stand-in for the product framework's NotificationTemplateDataModel: the UI table of notification
// templates, read from ADSNotificationTemplates (left-joined to ADSNotificationTemplatesModules). The
// columns are the table's ADSUIColumnConfigurations rows (COLUMN_TABLENAME, COLUMNNAME); each row is
// answered as {"<TABLE>_<COLUMN>": value}; SORTBY names such a key, SORTTYPE 0 sorts ascending,
// STARTFROM (1-based) and LIMIT page it. Subclasses narrow it through getDefaultCriteria and
// addSearchCriteria.
package com.manageengine.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.manageengine.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.manageengine.ads.fw.common.table.constants.SearchType;
import com.manageengine.ads.fw.common.table.model.ADSUITableModel;
import com.manageengine.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.manageengine.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.manageengine.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateDataModel implements ADSUITableModel
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	protected static final String TEMPLATE_TABLE = "ADSNotificationTemplates";

	protected static final String MODULE_TABLE = "ADSNotificationTemplatesModules";

	@Override
	public void execute(ClientRequestHandler clientRequestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder)
	{
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try
		{
			BaseClientTableRequestHandler tableRequest = loadRequestHandler(requestJSON, clientRequestHandler.getLocale());
			preAction(clientRequestHandler, tableRequest, responseBuilder);
			ClientTableDataAdapter adapter = loadAdapter(clientRequestHandler, tableRequest);
			initializeDataAdapters(clientRequestHandler, tableRequest, adapter, responseBuilder);
			selectColumnsForTable(clientRequestHandler, tableRequest, adapter);
			addSortColumnsForTable(clientRequestHandler, tableRequest, adapter);
			updateAdapterSettings(clientRequestHandler, tableRequest, adapter);
			addCriteriaForTable(clientRequestHandler, tableRequest, adapter, responseBuilder);
			finalizeSelectQuery(clientRequestHandler, tableRequest, adapter, responseBuilder);
			JSONArray rows = loadResult(clientRequestHandler, tableRequest, adapter, responseBuilder);
			JSONArray processed = postProcessResult(clientRequestHandler, tableRequest, adapter, responseBuilder, rows);
			if (processed != null)
			{
				rows = processed;
			}
			JSONArray customized = customizeSearchResults(clientRequestHandler, tableRequest, rows);
			if (customized != null)
			{
				rows = customized;
			}
			responseBuilder.setResponse(rows);
			responseBuilder.setTotalCount(adapter.getTotalCount());
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(BaseStatusCode.SUCCESS));
			postAction(clientRequestHandler, tableRequest, responseBuilder);
		}
		catch (BaseStatusCode e)
		{
			responseBuilder.setStatus(e);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Notification template table request failed", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR));
		}
	}

	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode
	{
		return new ClientTableDBRequestHandler(requestJSON, locale);
	}

	@Override
	public void preAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
	}

	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler) throws BaseStatusCode
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATE_TABLE));
		query.addJoin(new Join(TEMPLATE_TABLE, MODULE_TABLE, new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.LEFT_JOIN));
		return new ClientTableDBDataAdapter(query);
	}

	@Override
	public void initializeDataAdapters(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder)
	{
	}

	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter) throws BaseStatusCode, JSONException
	{
		ClientTableDBDataAdapter adapter = (ClientTableDBDataAdapter) dataAdapter;
		Set<String> selected = new HashSet<String>();
		adapter.addSelectColumn(TEMPLATE_TABLE, "NOTIFICATION_TEMPLATE_ID");
		selected.add(TEMPLATE_TABLE + "_NOTIFICATION_TEMPLATE_ID");
		if (baseClientTableRequestHandler.getTableIdentifier().getTableName() == null)
		{
			return;
		}
		JSONArray columns = ClientTableStructureProviderImpl.getProvider(baseClientTableRequestHandler.getTableIdentifier().getTableName()).getColumns(baseClientTableRequestHandler.getTableIdentifier());
		for (int i = 0; i < columns.length(); i++)
		{
			JSONObject column = columns.getJSONObject(i);
			String table = column.optString("COLUMN_TABLENAME", null);
			String name = column.optString("COLUMNNAME", null);
			if (table != null && name != null && (table.equals(TEMPLATE_TABLE) || table.equals(MODULE_TABLE)) && selected.add(table + "_" + name))
			{
				adapter.addSelectColumn(table, name);
			}
		}
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter) throws BaseStatusCode, JSONException
	{
		String sortBy = baseClientTableRequestHandler.optString("SORTBY", null);
		boolean ascending = baseClientTableRequestHandler.optInt("SORTTYPE", 0) == 0;
		ClientTableDBDataAdapter adapter = (ClientTableDBDataAdapter) dataAdapter;
		if (sortBy != null && sortBy.startsWith(TEMPLATE_TABLE + "_") && !sortBy.startsWith(MODULE_TABLE + "_"))
		{
			adapter.addSortColumn(TEMPLATE_TABLE, sortBy.substring(TEMPLATE_TABLE.length() + 1), ascending);
		}
		else if (sortBy != null && sortBy.startsWith(MODULE_TABLE + "_"))
		{
			adapter.addSortColumn(MODULE_TABLE, sortBy.substring(MODULE_TABLE.length() + 1), ascending);
		}
		adapter.addSortColumn(TEMPLATE_TABLE, "NOTIFICATION_TEMPLATE_ID", ascending);
	}

	@Override
	public void updateAdapterSettings(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter)
	{
		((ClientTableDBDataAdapter) dataAdapter).setRange(baseClientTableRequestHandler.getStartIndex(), baseClientTableRequestHandler.getLimit());
	}

	@Override
	public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode
	{
		ClientTableDBDataAdapter adapter = (ClientTableDBDataAdapter) dataAdapter;
		ClientTableDBRequestHandler tableRequest = (ClientTableDBRequestHandler) baseClientTableRequestHandler;
		adapter.addCriteria(getDefaultCriteria(clientRequestHandler, tableRequest));
		if (tableRequest.has("SEARCH"))
		{
			addSearchCriteria(clientRequestHandler, tableRequest, adapter, SearchType.AND);
		}
	}

	/**
	 * Criteria every request of the table gets; none by default.
	 */
	public Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return null;
	}

	/**
	 * The search boxes (SEARCH.SEARCH_DATA [{ID: "<TABLE>_<COLUMN>", VALUE}]) as "contains" criteria.
	 */
	public void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException
	{
		JSONArray searchData = tableRequestHandler.getJSONObject("SEARCH").optJSONArray("SEARCH_DATA");
		if (searchData == null)
		{
			return;
		}
		Criteria search = null;
		for (int i = 0; i < searchData.length(); i++)
		{
			JSONObject condition = searchData.getJSONObject(i);
			String id = condition.optString("ID", null);
			String value = condition.optString("VALUE", null);
			if (id == null || value == null || value.isEmpty() || id.indexOf('_') < 0)
			{
				continue;
			}
			String table = id.startsWith(MODULE_TABLE + "_") ? MODULE_TABLE : id.substring(0, id.indexOf('_'));
			String column = id.substring(table.length() + 1);
			Criteria criteria = new Criteria(Column.getColumn(table, column), value, 12, false);
			search = search == null ? criteria : (searchType == SearchType.OR ? search.or(criteria) : search.and(criteria));
		}
		emberTableAdapter.addCriteria(search);
	}

	@Override
	public void finalizeSelectQuery(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder)
	{
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException
	{
		try
		{
			return dataAdapter.fetchRows();
		}
		catch (JSONException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot read the notification templates", e);
			throw BaseStatusCode.getBaseStatusCode(BaseStatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public JSONArray postProcessResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException
	{
		return resultJsonArray;
	}

	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, JSONArray searchResultJSONArray) throws BaseStatusCode
	{
		return searchResultJSONArray;
	}

	@Override
	public void postAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
	}
}
