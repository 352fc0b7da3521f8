/*
 * Builds an Elasticsearch query over the alert indices for the alert table, then either returns
 * one page of rows as JSON or, in export mode, keeps a scroll search response. execute drives
 * everything: processRequestObject tags the request, then the query gets a hidden-entity
 * exclusion, search-box clauses from addSearchQuery and access, time, filter and widget clauses
 * from addDefaultCriteriaForEmberTable. Page hits go through getRequestedFieldsFromArray, the
 * shared formatter and customizeSearchResults, which prefixes every key with "AlertTable_". A null
 * ResponseBuilder selects export mode, and the caller then reads alertSearchResponse through its
 * getter. Every other overridden table method is empty or returns null.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.manageengine.ads.fw.common.table.model.ADSUITableModel;
import com.manageengine.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.client.api.common.adsembertable.ADSClientIndexDataFormatter;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertTableModel implements ADSUITableModel
{
	
	/**
	 * Passed as the count argument to the scroll search in the export branch of execute.
	 */
	public static final int ES_MAXCOUNT = 10000;
	
	/**
	 * Assigned only by the export branch of execute, so it holds the last successful export result
	 * for this instance and stays unchanged if the page branch runs or the export fails.
	 */
	private SearchResponse alertSearchResponse;
	
	public SearchResponse getAlertSearchResponse() {
		return alertSearchResponse;
	}
		
	/**
	 * A null responseBuilder means export mode: no page is written and the scroll result is kept
	 * in alertSearchResponse instead.
	 */
	@Override
	public void execute(ClientRequestHandler clientRequestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) 
	{
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try 
		{
			// Writes CUSTOM_STRUCTURE into requestJSON before the request handler below is built
			// from the same object.
			processRequestObject(clientRequestHandler, requestJSON);
			BaseClientTableRequestHandler baseClientTableRequestHandler = new BaseClientTableRequestHandler(requestJSON, clientRequestHandler.getLocale());
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(clientRequestHandler.getLocale());
			ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");
			BoolQueryBuilder bQuery = new BoolQueryBuilder();
			if(responseBuilder != null)
			{
				// STARTFROM is 1-based, so it is shifted to a 0-based offset; for example
				// STARTFROM 21 with LIMIT 20 asks for hits 20 to 39. A missing LIMIT gives
				// optInt's 0.
				esRetriever.setRange(requestJSON.optInt("STARTFROM", 1)-1, requestJSON.optInt("LIMIT"));
			}
			else
			{
				// getInt requires PRODUCT_EXPORT_LIMIT; if it is absent the JSONException lands in
				// the catch below and is only logged.
				esRetriever.setRange(requestJSON.optInt("STARTFROM", 1)-1, requestJSON.getInt("PRODUCT_EXPORT_LIMIT"));
			}
			String sortField = requestJSON.optString("SORTBY", "ALERT_GENERATED_TIME");
			// The client may send the short name TIME, which is mapped to the indexed timestamp
			// field.
			if(sortField.equalsIgnoreCase("TIME")) {
				sortField = "ALERT_GENERATED_TIME";
			}
			// SORTTYPE 0 passes true to addSortField; any other value, including the default 1,
			// passes false.
			int sortType = requestJSON.optInt("SORTTYPE", 1);
			esRetriever.addSortField(sortField, (sortType == 0));
			// ALERT_ID is a secondary sort in the same direction, so alerts with equal primary
			// values keep a fixed order across pages.
			esRetriever.addSortField("ALERT_ID", (sortType == 0));
			// Hidden entities are excluded in both the page and the export branch, because this
			// clause is added before the branch.
			bQuery.mustNot(ESQueryUtil.getTermsQueryBuilder("ENTITY_ID", DashboardUtil.getHiddenEntityIds()));
			Long userId = clientRequestHandler.getUserID();
			// addSearchQuery logs and swallows its own errors, so bad search input only drops the
			// search clauses. addDefaultCriteriaForEmberTable throws, which aborts the whole
			// request.
			addSearchQuery(requestJSON, bQuery, clientRequestHandler, rb);
			addDefaultCriteriaForEmberTable(userId, requestJSON, bQuery);
			if(responseBuilder != null)
			{
				esRetriever.setQuery(bQuery);
				List<SearchHit> searchHits=esRetriever.executeAndRetrieveHits();
				// Turns the raw hits into rows keyed by the table's column list and adds the
				// user's role name to each row.
				LinkedList<HashMap<FieldInfo<String>, Object>> resultList = getRequestedFieldsFromArray(searchHits, baseClientTableRequestHandler.getTableIdentifier(), clientRequestHandler.getLocale(), clientRequestHandler.getTimeZone(), rb, UEBATechnicianHandler.getUserRoleName(userId));
				responseBuilder.setResponse(customizeSearchResults(ADSClientIndexDataFormatter.getInstence().getTransformedData(resultList, clientRequestHandler.getLocale(),clientRequestHandler.getTimeZone(),DateTimeUtil.getDateFormat(),"AlertTable", new JSONObject())));
				// The total is the full match count, not the page size, so the client can work out
				// how many pages there are.
				responseBuilder.setTotalCount(esRetriever.getTotalHits());
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			else
			{
				// Export path: fetch all matching alerts via scroll
				Long startTime = DateTimeUtil.getUTCDate(requestJSON.optString("START_TIME", null)).getTime();
				Long endTime = DateTimeUtil.getUTCDate(requestJSON.optString("END_TIME", null)).getTime();
				// The export uses a scroll query over the same index pattern and bool query. Only
				// ALERT_GENERATED_TIME is used for sorting, with the same SORTTYPE rule as the
				// page branch.
				alertSearchResponse = ESRetriever.executeQueryWithScroll("ueba_alerts_*",bQuery,ES_MAXCOUNT,new String[0],new String[0],"ALERT_GENERATED_TIME",sortType==0,startTime,endTime);
			}
			
		} 
		catch (Exception e)
		{
			// In export mode no status is set, so a failure shows to the caller only as
			// alertSearchResponse being left unchanged.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			if(responseBuilder != null)
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
	}


	/**
	 * execute builds its own BaseClientTableRequestHandler, so this hook is not relied on here.
	 */
	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode 
	{
		return null;
	}


	@Override
	public void preAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode 
	{
	}

	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler) throws BaseStatusCode 
	{
		return null;
	}

	@Override
	public void initializeDataAdapters(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter,
			ResponseBuilder responseBuilder)
	{
	}

	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter)
			throws BaseStatusCode, JSONException
	{
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter)
			throws BaseStatusCode, JSONException
	{
	}

	@Override
	public void updateAdapterSettings(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter)
	{
	}

	@Override
	public void addCriteriaForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter,
			ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode
	{
	}

	@Override
	public void finalizeSelectQuery(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter,
			ResponseBuilder responseBuilder)
	{
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter,
			ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException
	{
		return null;
	}
	@Override
	public JSONArray postProcessResult(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter dataAdapter,
			ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
		return null;
	}
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, JSONArray searchResultJSONArray)
			throws BaseStatusCode {
		return null;
	}
	@Override
	public void postAction(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder)
			throws BaseStatusCode {

	}

	/**
	 * Stores a per-user identifier in the request, for example user 5 gives UNIQUE_ID
	 * "UEBA_VIEW_ALERTS_5" with REQUEST_PARAMS {"USER_ID":5}. Errors are logged and the request
	 * goes on without it.
	 */
	private void processRequestObject(ClientRequestHandler clientRequestHandler, JSONObject requestObj)
	{
		try
		{
			JSONObject requestParams = new JSONObject();
			JSONObject customStructure = new JSONObject();
			String uniqueId = "UEBA_VIEW_ALERTS_"+clientRequestHandler.getUserID();
			requestParams.put("USER_ID", clientRequestHandler.getUserID());
			customStructure.put("UNIQUE_ID", uniqueId);
			customStructure.put("REQUEST_PARAMS", requestParams);
			requestObj.put("CUSTOM_STRUCTURE", customStructure);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	private void addSearchQuery(JSONObject requestObj, BoolQueryBuilder bQuery, ClientRequestHandler clientRequestHandler, ADSResourceBundle rb)
	{
		try
		{
			BoolQueryBuilder searchQuery = new BoolQueryBuilder();
			if(requestObj.has("SEARCH"))
			{
				JSONArray searchData = requestObj.getJSONObject("SEARCH").getJSONArray("SEARCH_DATA");
				String languageSuffix = "_"+UEBAI18N.getLocaleString(clientRequestHandler.getLocale());
				for (int i = 0; i < searchData.length(); i++) 
				{
					JSONObject singleObj = searchData.getJSONObject(i);
					// If ID is missing, optString returns null and replace throws, which ends the
					// search handling for the whole request.
					String key = singleObj.optString("ID", null).replace("AlertTable_", "");
					String value = singleObj.get("VALUE").toString();
					if(value != null && value.length() != 0) {
						switch(key) {
							case "ALERT_STATUS":
								// A status value of -1 adds no status clause, so the search
								// matches every status. Other values are escaped for query syntax
								// before the terms query is built.
								if(!value.equalsIgnoreCase("-1"))
								{	
									value = QueryParser.escape(value);
									searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key, Arrays.asList(value)));
								}
								break;
								
							case "ALERT_PROFILE_ID":
								// Profile text is resolved to matching profile ids using the
								// locale suffix, and the ids are matched exactly.
								List<Long> profileIds = ManageProfileUtil.getProfileIds(value, languageSuffix);
								searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key, profileIds));
								break;
							
							case "ASSIGNED_TO_NAME":
								// The localized "unassigned" text matches ASSIGNED_TO_ID -1. It is
								// the same text getRequestedFieldsFromArray shows when an alert
								// has no assignee name, so searching for what is displayed finds
								// those rows.
								if(value.equalsIgnoreCase(rb.getString("ueba.alerts.unassigned")))
								{
									searchQuery.must(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", -1));
								}
								else
								{
									searchQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder(key, value));
								}
								break;

							case "SUB_CATEGORY_ID":
								// Sub-category names that contain the typed text are resolved to
								// ids before matching.
								List<Long> subcategoryIds = ReportsDisplayUtil.getSubcategoryIds("SUB_CATEGORY_REPORT_NAME", value, "contains", languageSuffix);
								searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key, subcategoryIds));
								break;
								
							case "ENTITY_ID":
								List<Long> entityIds = ManageAlertUtil.getEntityIds(value);
								searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key, entityIds));
								break;
							
							case "CARD_ID":
								List<Long> cardIds = ManageAlertUtil.getCardIds(value, languageSuffix);
								searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key, cardIds));
								break;
								
							// Any other column gets a contains-style wildcard match on its own
							// field.
							default:
								searchQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder(key, value));
								break;
						}
					}
				}
				bQuery.must(searchQuery);
			}
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * getJSONArray requires both filterData and widgetData, and START_TIME and END_TIME are parsed
	 * unconditionally. Missing values therefore throw to execute and fail the request.
	 */
	private void addDefaultCriteriaForEmberTable(Long userId, JSONObject requestObj, BoolQueryBuilder bQuery) throws Exception
	{
		boolean isAdmin = UEBATechnicianHandler.isAdministrator(userId);
		// Administrators get no access clause and see alerts from every profile.
		if(!isAdmin) {
			addUserAccessQuery(userId, isAdmin, bQuery);
		}
		Long startTime = DateTimeUtil.getUTCDate(requestObj.optString("START_TIME", null)).getTime();
		Long endTime = DateTimeUtil.getUTCDate(requestObj.optString("END_TIME", null)).getTime();
		// Restricts results to alerts generated between the two parsed instants, in epoch
		// milliseconds.
		bQuery.must(ESQueryUtil.getRangeQueryBuilder("ALERT_GENERATED_TIME", startTime, endTime));
		JSONArray filterData = requestObj.getJSONArray("filterData");
		JSONArray widgetData = requestObj.getJSONArray("widgetData");
		if(filterData.length() != 0) 
		{
			for(int i=0;i<filterData.length();i++) 
			{
				String key = filterData.getJSONObject(i).optString("key", null);
				JSONArray valueArr = filterData.getJSONObject(i).getJSONArray("value");
				List<Object> value = new ArrayList<Object>();
				// Severity names from the client are converted to enum ordinals, which are the
				// values this field is matched against.
				if(key.equals("ALERT_SEVERITY"))
				{
					for(int j=0;j<valueArr.length();j++) 
					{
						value.add(AlertSeverity.getSeverity(valueArr.getJSONObject(j).get("key").toString()).ordinal());
					}
				}
				else
				{
					for(int j=0;j<valueArr.length();j++) 
					{
						// For other filter keys, the raw "key" values are matched directly against
						// the field of the same name.
						value.add(valueArr.getJSONObject(j).get("key"));
					}
				}
				bQuery.must(ESQueryUtil.getTermsQueryBuilder(key, value));
			}
		}
		if(widgetData.length() != 0) 
		{
			// Only the first widget entry is used, and the value "All" adds no severity clause.
			String value = widgetData.getJSONObject(0).optString("key", null);
			if(!value.equalsIgnoreCase("All"))
			{
				bQuery.must(ESQueryUtil.getTermQueryBuilder("ALERT_SEVERITY", AlertSeverity.getSeverity(value).ordinal()));
			}
		}
		// Without any filter, only alerts with status 1 or 2 are shown
		if(filterData.length() == 0 && widgetData.length() == 0) 
		{
			// Any widget entry, even "All", counts as a filter here and suppresses this default
			// status restriction.
			List<Integer> value = new ArrayList<Integer>();
			value.add(1);
			value.add(2);
			bQuery.must(ESQueryUtil.getTermsQueryBuilder("ALERT_STATUS", value));
		}
	}
	
	/**
	 * The should clauses sit inside a must, so a non-admin sees an alert if it belongs to one of
	 * their visible profiles or is assigned to them. Errors are rethrown unchecked, which fails
	 * the request in execute instead of running the query without this restriction.
	 */
	private void addUserAccessQuery(Long userId, Boolean isAdmin, BoolQueryBuilder bQuery) 
	{
		try 
		{
			// This is only called for non-administrators, so isAdmin is false here.
			JSONArray alertProfiles = ManageProfileUtil.alertProfiles(userId, isAdmin, false);
			BoolQueryBuilder accessQuery = new BoolQueryBuilder();
			List<Long> profileIds = new ArrayList<Long>();
			for(int i=0;i<alertProfiles.length();i++) 
			{
				profileIds.add(alertProfiles.getJSONObject(i).getLong("ALERT_PROFILE_ID"));
			}
			accessQuery.should(ESQueryUtil.getTermsQueryBuilder("ALERT_PROFILE_ID", profileIds));
			accessQuery.should(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", userId));
			bQuery.must(accessQuery);
		}
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * For each hit, the source map is enriched and then reduced to the table's columns plus two
	 * extra keys, ROLENAME and UEBA_SUB_CATEGORY_ID. If a hit throws, the loop stops and the rows
	 * built so far are returned.
	 */
	public  LinkedList<HashMap<FieldInfo<String>, Object>> getRequestedFieldsFromArray(List<SearchHit> searchHits, TableUniqueIdentifier tableUniqueIdentifier, Locale locale, TimeZone clientTimeZone, ADSResourceBundle rb, String roleName)
	{
		LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<HashMap<FieldInfo<String>, Object>>();
		try
		{
			List<FieldInfo<String>> selectFields = ADSClientIndexDataFormatter.getInstence().getColumnList(tableUniqueIdentifier);
			for(SearchHit hit : searchHits)
			{
				Map<String,Object> source = hit.getSourceAsMap();
				// A missing ENTITY_TYPE becomes -1, and the value is copied to UEBA_ENTITY_TYPE
				// for the formatter.
				int entityType = (int) source.getOrDefault("ENTITY_TYPE", -1);
				source.put("UEBA_ENTITY_TYPE", entityType);
				// Builds the display message in place in the source map under ALERT_MESSAGE.
				AnomalyMessageUtil.prepareAnomalyMessageData(source, "ALERT_MESSAGE", clientTimeZone, rb, roleName);
				source.put("ALERT_MESSAGE", source.get("ALERT_MESSAGE"));
				// The stored epoch-millisecond timestamp is replaced by a string formatted for the
				// locale.
				source.put("ALERT_GENERATED_TIME", DateTimeUtil.formatDate((Long)source.get("ALERT_GENERATED_TIME"), locale));
				// Keeps the concrete index and document id together, for example index
				// "ueba_alerts_a" with id "x1" gives "ueba_alerts_a###x1". This is needed because
				// the index pattern can match several indices.
				source.put("INDEX_AND_ID", hit.getIndex()+"###"+hit.getId());
				source.putIfAbsent("ASSIGNED_TO_NAME", rb.getString("ueba.alerts.unassigned"));
				HashMap<FieldInfo<String>, Object> rowMap = new  HashMap<FieldInfo<String>, Object>();
				for(FieldInfo<String> field : selectFields)
				{
					rowMap.put(field, source.get(field.getFieldKey()));
				}
				// These two keys are not in the column list, so they are added explicitly for the
				// client.
				FieldInfo<String> fieldKey = new FieldInfo<String>();
				fieldKey.setFieldKey("ROLENAME");
				rowMap.put(fieldKey, roleName);
				FieldInfo<String> field = new FieldInfo<String>();
				field.setFieldKey("UEBA_SUB_CATEGORY_ID");
				rowMap.put(field, source.get("UEBA_SUB_CATEGORY_ID"));
				resultFromIndex.add(rowMap);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultFromIndex;
	}
	
	/**
	 * Sets isEdit to false on every row, then copies each key with an "AlertTable_" prefix. For
	 * example {"ALERT_ID":5} becomes {"AlertTable_ALERT_ID":5,"AlertTable_isEdit":false}, which
	 * matches the prefix addSearchQuery strips from search IDs.
	 */
	public JSONArray customizeSearchResults(JSONArray resultJsonArray) throws JSONException
	{
		JSONArray finalArr = new JSONArray();
		for(int i=0;i<resultJsonArray.length();i++) 
		{
			JSONObject rowObj = resultJsonArray.getJSONObject(i);
			rowObj.put("isEdit", false);
			JSONObject resultObj = new JSONObject();
			Iterator<String> it = rowObj.keys();
			while(it.hasNext()) 
			{
				String key = it.next();
				String modifiedKey = "AlertTable_"+key;
				resultObj.put(modifiedKey, rowObj.get(key));
			}
			finalArr.put(resultObj);
		}
		return finalArr;
	}
}
