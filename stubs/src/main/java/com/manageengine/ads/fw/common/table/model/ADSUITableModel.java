// Stand-in for the product framework's ADSUITableModel: the data model of a UI table (named by its
// ADSUITableDetails row). The framework calls execute for each request; a model built on the framework's
// pipeline runs the steps below in order from execute.
package com.manageengine.ads.fw.common.table.model;

import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.manageengine.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ADSUITableModel
{
	void execute(ClientRequestHandler clientRequestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder);

	BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode;

	void preAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode;

	ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler) throws BaseStatusCode;

	void initializeDataAdapters(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder);

	void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter) throws BaseStatusCode, JSONException;

	void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter) throws BaseStatusCode, JSONException;

	void updateAdapterSettings(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter);

	void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode;

	void finalizeSelectQuery(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder);

	JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

	JSONArray postProcessResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException;

	JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, JSONArray searchResultJSONArray) throws BaseStatusCode;

	void postAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode;
}
