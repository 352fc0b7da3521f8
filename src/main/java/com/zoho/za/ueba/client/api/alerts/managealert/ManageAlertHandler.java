/*
 * Serves the alert screens by reading alert documents from Elasticsearch indices matching
 * ueba_alerts_* and anomaly documents from ueba_anomalies_*, turning them into JSON for the list,
 * popups and detail view, and changing or deleting them through update-by-query and
 * delete-by-query requests. An alert is addressed by a string of the form index###id, which is
 * split on "###" wherever the numeric id is needed. Non-administrators are limited to alerts whose
 * USER_ID or ASSIGNED_TO_ID equals their own user id, checked either in Java after a fetch or
 * inside the query that constructQueryForUserAuthorization builds. Deleting alerts also removes
 * matching rows from the UEBAAlertActionStatus table, which getAlertActionsStatus reads to report
 * notification results.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.AlertsDataAnalyzer;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.report.EntityType;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; every method builds its own retriever or query, so no state
 * is shared between calls.
 */
public class ManageAlertHandler {
	/**
	 * Returned by updateAlert and deleteALert for any failure, including a caught exception; 0
	 * means success.
	 */
	private static final int STATUS_CODE_FAILURE = 1;
	
	/**
	 * Package-private and empty; nothing here needs an instance.
	 */
	ManageAlertHandler() { }
	
	/**
	 *  fetch Alerts data from ES for the id
	 * @param alertIndexwithId
	 * @param includes include which fields from ES
	 * @param excludes exclude which fields from ES
	 * @return
	 */
	private static JSONObject alertObject(String alertIndexwithId,String[] includes,String[] excludes) {
		JSONObject alertObject = new JSONObject();
		// index_id[0] is the index to search and index_id[1] the document id; a string without
		// "###" makes index_id[1] throw, and that exception is not caught here.
		String[] index_id = alertIndexwithId.split("###");
		ESRetriever esRetriever = new ESRetriever(index_id[0]);
		esRetriever.setQuery(ESQueryUtil.getIdsQueryBuilder(index_id[1]));
		esRetriever.setIncludeAndExcludeFields(includes, excludes);
		List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
		// If the id matches no document, get(0) throws and the exception reaches the caller,
		// because the try block below begins only after this line.
		Map<String,Object> source = searchHits.get(0).getSourceAsMap();
		try
		{
			// Copies every returned source field as is, so the includes and excludes passed to the
			// retriever decide which keys the result has.
			for (Object key : source.keySet()) 
			{
				alertObject.put(key.toString(), source.get(key.toString()));
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertObject;
	}

	/**
	 * Used to get the list of Alerts in JSON format
	 * @param from
	 * @param size
	 * @param cReq
	 * @return
	 */
	static JSONArray getAlerts(int from, int size, ClientRequest cReq) {
		// Sorting on ALERT_GENERATED_TIME descending puts the newest alerts first, and setRange
		// below pages through them, e.g. from=20, size=10 returns the 21st to 30th newest alerts.
		ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");
		esRetriever.addSortField("ALERT_GENERATED_TIME", false);
		esRetriever.setIncludeAndExcludeFields(new String[] { 
				"UEBA_SEASONALITY_TYPE",  "UEBA_AGGREGATION_TYPE",
				"UEBA_ENTITY_NAME", "ENTITY_ID", "ENTITY_TYPE", "ALERT_SEVERITY", "ALERT_MESSAGE",
				"ALERT_MESSAGE_KEYS", "ALERT_GENERATED_TIME", "UEBA_ML_TIME_ZONE_ID", "UEBA_EXPECTED_VALUE", "UEBA_CONVERSION_FIELDS", "UEBA_FIELD_LIST",
				"UEBA_ACTUAL_VALUE", "UEBA_OBTAINED_FIELD", "UEBA_SUB_CATEGORY_ID", "UEBA_ANOMALY_TYPE",
				"ANOMALY_TYPE"},null);
		esRetriever.setRange(from, size);
		BoolQueryBuilder bquery=new BoolQueryBuilder();
		// Only alerts whose ALERT_STATUS is one of these two values are listed.
		List<Integer> value = new ArrayList<Integer>();
		value.add(1);
		value.add(2);
		// Restrict to alert statuses 1 and 2
		bquery.must(ESQueryUtil.getTermsQueryBuilder("ALERT_STATUS",value));
		// Do not show data for entities which are marked as hidden
		List<Long> entityIDList = DashboardUtil.getHiddenEntityIds();
		// The mustNot clause drops alerts of any entity id that DashboardUtil reports as hidden.
		bquery.mustNot(ESQueryUtil.getTermsQueryBuilder("ENTITY_ID",entityIDList));

		// Non-administrators only see alerts they own or are assigned to
		if(!UEBATechnicianHandler.isAdministrator()){
			// A bool with only should clauses matches when at least one of them does, so wrapping
			// it in must requires USER_ID or ASSIGNED_TO_ID to equal the caller's id.
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.should(ESQueryUtil.getTermQueryBuilder("USER_ID", cReq.getUserId()));
			query.should(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", cReq.getUserId()));
			bquery.must(query);
		}
		esRetriever.setQuery(bquery);
		List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
		// The raw hits become display rows in prepareAlertsList, which also carries each hit's
		// index###id key.
		return prepareAlertsList(searchHits,cReq);
	}

	/**
	 * Builds the "more details" popup from the DASHBOARD_ANOMALY_DATA template: the template's
	 * popup_data object is returned with a modal_content holding the template header and footer
	 * and a body whose eventDetails are the key/value rows from alertPopupData. If anything
	 * throws, the object returned is whatever popupData held then, an empty object if the template
	 * lookup failed.
	 */
	static JSONObject alertMoreDetailsPopupData(String alertIndexwithId,ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try
		{
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData("DASHBOARD_ANOMALY_DATA",cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header",popupDetails.getJSONObject("modal_header"));
			modalcontent.put("modal_body", new JSONObject().put("eventDetails",alertPopupData( alertIndexwithId,cReq)));
			modalcontent.put("modal_footer",popupDetails.getJSONObject("modal_footer"));
			// popupData is the object held inside popupDetails, so modal_content is added to the
			// template's own popup_data.
			popupData.put("modal_content",modalcontent);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}


	
	static JSONArray alertPopupData(String alertIndexwithId,ClientRequest cReq) {
		// Only these fields are fetched; USER_ID is among them so ownership can be checked, and it
		// is removed right after.
		JSONObject alertObject = alertObject( alertIndexwithId,new String[] { "ALERT_PROFILE_ID", "ALERT_PROFILE_NAME","ALERT_SEVERITY", "ALERT_TYPE",
				"ALERT_MESSAGE", "ALERT_MESSAGE_KEYS", "IS_THRESHOLD_ALERT", "THRESHOLD_COUNT",
				"THRESHOLD_INTERVAL", "THRESHOLD_TYPE", "RISK_SCORE", "THRESHOLD_RISK_SCORE",
				"ALERT_STATUS","ASSIGNED_TO_ID", "ASSIGNED_TO_NAME", "ALERT_GENERATED_TIME","ENTITY_ID", "UEBA_ENTITY_NAME", "ENTITY_TYPE",
				"SUB_CATEGORY_ID", "CARD_ID", "USER_ID" },null);
		// A missing owner or assignee reads as -1, which never equals a real user id, so such an
		// alert is shown only to administrators; e.g. caller 5, owner 3, assignee 5 passes the
		// check.
		long ownerId = alertObject.optLong("USER_ID", -1);
		alertObject.remove("USER_ID");
		// Non-administrators only see alerts they own or are assigned to
		if(!cReq.isAdmin() && ownerId != cReq.getUserId() && alertObject.optLong("ASSIGNED_TO_ID", -1) != cReq.getUserId()) {
			// An unauthorized caller gets an empty array rather than an error, so the popup body
			// simply shows no rows.
			return new JSONArray();
		}
		// Normalize alert message and entity name
		AlertsDataAnalyzer.normalizeData(alertObject,new String[] {"ALERT_MESSAGE","UEBA_ENTITY_NAME"},cReq);
		// USER_ID was removed above, so the owner id never reaches the popup rows.
		return prepareAlertKeyValuePair(alertObject);

	}
	
	/**
	 * prep Alerts List view data in json format
	 * @param searchHits
	 * @param cReq
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray prepareAlertsList(List<SearchHit> searchHits,ClientRequest cReq)
	{
		// Builds one row per hit in search order; any exception ends the loop and the rows built
		// so far are returned.
		JSONArray alertsArray = new JSONArray();
		try {
			for(SearchHit hit : searchHits) {
				Map<String,Object> source = hit.getSourceAsMap();
				JSONObject alertObj = new JSONObject();
				// This index###id value is what the client sends back later as alertIndexwithId to
				// the popup, detail, update and delete methods.
				alertObj.put("INDEX_AND_ID", hit.getIndex()+"###"+hit.getId());
				alertObj.put("ALERT_SEVERITY", source.get("ALERT_SEVERITY"));
				// The same source map is passed to prepareAnomalyMessageData next, so the entity
				// type is copied under UEBA_ENTITY_TYPE first, -1 when ENTITY_TYPE is absent.
				source.put("UEBA_ENTITY_TYPE", source.getOrDefault("ENTITY_TYPE",-1));
				AnomalyMessageUtil.prepareAnomalyMessageData(source,"ALERT_MESSAGE",cReq.getTimeZone(), cReq.getRb(),cReq.getRoleName());
				// ENTITY_ID goes through toString and parseLong so an Integer or Long from the
				// source both work; a missing id becomes -1.
				String  alertMessage = ManageAlertUtil.getFormattedAlertMsg((String)source.get("ALERT_MESSAGE"), (ArrayList<String>)source.get("ALERT_MESSAGE_KEYS"), cReq.getRb(),Long.parseLong(source.getOrDefault("ENTITY_ID",-1).toString()), cReq.getRoleName());
				alertObj.put("ALERT_MESSAGE",alertMessage);
				// The generated time is formatted in the caller's locale, and the cast expects the
				// source to hold it as a Long.
				alertObj.put("ALERT_GENERATED_TIME", DateTimeUtil.formatDate((Long)source.get("ALERT_GENERATED_TIME"), cReq.getLocale()));
				alertsArray.put(alertObj);
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertsArray;
	}


	/**
	 * return alert object in JSONArray format with 'key', 'value' keys from JSONOBject
	 * @param alertObject
	 * @return
	 */
	private static JSONArray prepareAlertKeyValuePair(JSONObject alertObject ){
		// Turns each field into a {"key","value"} pair, e.g. {"ALERT_STATUS":1} becomes
		// [{"key":"ALERT_STATUS","value":1}]; pairs follow the order of the object's key iterator,
		// and an exception returns the pairs built so far.
		JSONArray array = new JSONArray();
		try
		{
			Iterator itr = alertObject.keys();
			while(itr.hasNext())
			{
				Object key = itr.next();
				JSONObject object = new JSONObject();
				object.put("key", key);
				object.put("value",alertObject.get(key.toString()));
				array.put(object);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return array;
	}

	/**
	 * Get Alert based on alert index with id for the alert id 
	 * @param alertIndexwithId
	 * @param cReq
	 * @return
	 */
	static JSONObject getAlertObject(String alertIndexwithId, ClientRequest cReq) {

		// Fetches every field; the ownership check just below reads USER_ID and ASSIGNED_TO_ID
		// with getLong outside the try block, so a document without them throws to the caller.
		JSONObject alertData = alertObject( alertIndexwithId,null,null);
		if(!cReq.isAdmin() && alertData.getLong("USER_ID") != cReq.getUserId()  && alertData.getLong("ASSIGNED_TO_ID") != cReq.getUserId()) {
			return new JSONObject();
		}
		try{
			Long alertId = Long.parseLong(alertIndexwithId.split("###")[1]);
			// NOTES is taken out of the alert as a list of maps and put back as the string form of
			// the formatted notes array.
			alertData.put("NOTES",ManageAlertUtil.notesArray((ArrayList<Map<String, Object>>)alertData.remove("NOTES"),cReq.getLocale()).toString());
			JSONObject actionStatus = getAlertActionsStatus(alertId);
			// NOTIFICATION_STATUS is added only when the alert has a row in UEBAAlertActionStatus;
			// otherwise the key is absent.
			if(actionStatus.length()>0)
				alertData.put("NOTIFICATION_STATUS", actionStatus.toString());

			long entityId = alertData.getLong("ENTITY_ID");
			// Get the AD entityId and entity name from userIdentityMapping Table , if entity is approved
			JSONObject adEntityDetails = UserIdentityMappingHandler.getADEntityDetailsFromEntityId(entityId);
			JSONObject entityDetails = EntitiesUtil.getEntityAndDomainName(entityId);String	entityName = entityDetails.optString("ENTITY_NAME","-");
			// The mask field name is derived from the numeric ENTITY_TYPE, so this must run before
			// ENTITY_TYPE is replaced by its localized name further down.
			String fieldName = DataMaskUtil.getFieldName(alertData.getInt("ENTITY_TYPE"));
			String	adEntityName = entityName;
			if(adEntityDetails.isEmpty()){
				alertData.put("ENTITY_ID", entityId);
				alertData.put("IS_APPROVED", false);
			}else{
				entityId = adEntityDetails.getLong("AD_ENTITY_ID");
				alertData.put("ENTITY_ID", entityId);
				// The tooltip is the masked domain and entity name joined by a backslash, built
				// from the alert's own entity, not the mapped one.
				alertData.put("tooltipText", DataMaskUtil.getHashValue(entityDetails.optString("DOMAIN_NAME","-"), "HOSTNAME",cReq.getRoleName())+"\\"+DataMaskUtil.getHashValue(entityName,fieldName,cReq.getRoleName()));
				alertData.put("IS_APPROVED", true);
				adEntityName = adEntityDetails.getString("ENTITY_NAME");
			}
			// SESSION_ENTRY_ID is rewritten only when present, and it uses the possibly remapped
			// entityId and the IS_APPROVED flag set above, so it must come after that block.
			long sessionEntryId = alertData.optLong("SESSION_ENTRY_ID",-1);
			if(sessionEntryId != - 1){
				alertData.put("SESSION_ENTRY_ID", UserIdentityMappingHandler.getSessionIdForEntity(sessionEntryId, entityId,alertData.optLong("TIME",-1),alertData.optBoolean("IS_APPROVED"),alertData.optLong("CARD_ID",-1)));
			}
			// ALERT_PROFILE_NAME is treated as a resource bundle key; a missing key throws, and
			// the catch below then returns the alert with only the fields changed so far.
			alertData.put("ALERT_PROFILE_NAME", cReq.getRb().getString(alertData.get("ALERT_PROFILE_NAME").toString()));
			alertData.put("ENTITY_NAME", DataMaskUtil.getHashValue( adEntityName,fieldName,cReq.getRoleName()));
			// ENTITY_TYPE is removed and put back as the localized name of its EntityType.
			alertData.put("ENTITY_TYPE", cReq.getRb().getString(EntityType.getType(Integer.parseInt(alertData.remove("ENTITY_TYPE").toString())).getNameKey()));
			// An ASSIGNED_TO_ID of -1 marks an unassigned alert, the same value the unassign
			// scripts write.
			if(alertData.getLong("ASSIGNED_TO_ID")==-1){
				alertData.put("ASSIGNED_TO_NAME", cReq.getRb().getString("ueba.alerts.unassigned"));
			}
			// Every occurrence of the raw entity name in the message is replaced with the masked,
			// possibly mapped, name, e.g. "alice logged in" with a mapped name shown masked
			// instead of "alice".
			alertData.put("ALERT_MESSAGE", alertData.get("ALERT_MESSAGE").toString().replace(entityName, DataMaskUtil.getHashValue(adEntityName,fieldName,cReq.getRoleName())));

		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertData;
	}

	
	/**
	 * Returns the JSON built by DashboardTrendsHandler for the given anomaly ids, or an empty
	 * string if anything throws, so callers get an Object rather than a fixed type.
	 */
	static Object anomaliesPopupdata(JSONArray anomalyids, int start, int rangeValue, boolean scrollDown, ClientRequest cReq) {
		try {
			String[] anomalyIds = new String[anomalyids.length()];
			for (int i = 0; i < anomalyids.length(); i++) {
				anomalyIds[i] = anomalyids.get(i).toString();
			}
			ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
			esRetriever.setQuery(new BoolQueryBuilder().must(ESQueryUtil.getIdsQueryBuilder(anomalyIds)));
			esRetriever.setIncludeAndExcludeFields(new String[] { "UEBA_SEASONALITY_TYPE",  "UEBA_AGGREGATION_TYPE", 
																"UEBA_ML_TIME_ZONE_ID", "UEBA_EXPECTED_VALUE", "UEBA_CONVERSION_FIELDS", "UEBA_FIELD_LIST",
																"UEBA_ACTUAL_VALUE", "UEBA_OBTAINED_FIELD", "UEBA_SUB_CATEGORY_ID", "UEBA_SUB_CATEGORY_NAME", 
																"UEBA_ANOMALY_TYPE", "UEBA_ANOMALY_MESSAGE", "UEBA_BASE_MODEL_ID", 
																"UEBA_SCORE","TIME", "UEBA_ENTITY_TYPE" , "UEBA_ENTITY_NAME"},null);
			// start and rangeValue page through the matched anomalies the same way as the alert
			// list.
			esRetriever.setRange(start, rangeValue);
			// On scroll only the modal body is built, for appending to an open popup; otherwise
			// the full popup is built and its header adjusted.
			if (scrollDown) {
				return DashboardTrendsHandler.prepareAnomaliesPopupModalbody(esRetriever.executeAndRetrieveHits(), cReq);
			} else {
				JSONObject popupData = DashboardTrendsHandler.prepareAnomaliesPopup(esRetriever.executeAndRetrieveHits(), cReq);
				JSONObject modalContent = popupData.optJSONObject("modal_content");
				if (modalContent != null) {
					JSONObject modalHeader = modalContent.getJSONObject("modal_header");
					modalHeader.put("popup_title", cReq.getRb().getString("ueba.dashboard.threshold"));
					// The risk_score slot of the header shows the total number of matched
					// anomalies, not the page size.
					modalHeader.put("risk_score", esRetriever.getTotalHits());
					modalContent.put("no_data_text", "ueba.alert.anomalies_data_not_available");
				}
				return popupData;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return "";
	}
	/**
	 * Update Alert information for alert ids.
	 * 
	 * @param cReq
	 * @param reqObject
	 * @param responseBuilder
	 * @return
	 */
	static int updateAlert(ClientRequest cReq, JSONObject reqObject, ResponseBuilder responseBuilder) {
		// Collects the numeric alert ids, builds one painless script from UPDATE_FIELD and
		// UPDATE_VALUE, and applies it to all listed alerts in one update-by-query; returns 0 on
		// success and STATUS_CODE_FAILURE otherwise.
		boolean queryStatus;
		try {
			Long userId = cReq.getUserId();
			JSONArray alertIds = reqObject.getJSONArray("ALERTID");
			String updateField = reqObject.optString("UPDATE_FIELD",null);
			List<Object> alertIdsList = new ArrayList<>();
			JSONObject script = new JSONObject();
			for (int i = 0; i < alertIds.length(); i++) {
				String alertIndexwithId = alertIds.getString(i);
				String[] index_id = alertIndexwithId.split("###");
				alertIdsList.add(Long.parseLong(index_id[1]));
			}
			// A missing UPDATE_FIELD leaves updateField null, and switching on a null string
			// throws NullPointerException, which the catch below turns into STATUS_CODE_FAILURE.
			switch (updateField) {
			case "ASSIGNEE":
				Long assignTo = reqObject.getLong("UPDATE_VALUE");
				// The name goes inside a single-quoted painless string, so backslashes and single
				// quotes are escaped, e.g. O'Neil becomes O\'Neil.
				String assignToName = GeneralUtil.getUserName(assignTo, true).replace("\\", "\\\\").replace("'", "\\'");
				// A non-administrator may only unassign (-1) or assign to themselves, and the
				// script repeats the ownership test per document; any other target fails before
				// anything is sent.
				if(!cReq.isAdmin()){
					if(assignTo == -1){
						script.put("source", "if (ctx._source.ASSIGNED_TO_ID == " + userId + " || ctx._source.USER_ID == " + userId + ") { ctx._source.ASSIGNED_TO_ID = -1; ctx._source.remove('ASSIGNED_TO_NAME') }");
						script.put("lang", "painless");
					}else if(assignTo.equals(userId)){
						script.put("source", "if (ctx._source.ASSIGNED_TO_ID == " + userId + " || ctx._source.USER_ID == " + userId + ") { ctx._source.ASSIGNED_TO_ID="+ assignTo +"; ctx._source.ASSIGNED_TO_NAME='"+ assignToName +"' }");
						script.put("lang", "painless");
					}else{
						return STATUS_CODE_FAILURE;
					}
				}else{
					if (assignTo == -1) {
						script.put("source", "ctx._source.ASSIGNED_TO_ID = -1; ctx._source.remove('ASSIGNED_TO_NAME')");
						script.put("lang", "painless");
					}else if(!assignToName.equals("")){
						script.put("source", "ctx._source.ASSIGNED_TO_ID="+ assignTo +"; ctx._source.ASSIGNED_TO_NAME='"+ assignToName+"'");
						script.put("lang", "painless");
					} else {
						return STATUS_CODE_FAILURE;
					}
				}
				break;
			case "STATUS":
				int status = reqObject.getInt("UPDATE_VALUE");
				script.put("source", "ctx._source.ALERT_STATUS=" + status + ";");
				script.put("lang", "painless");
				break;
			case "SEVERITY":
				String severity = reqObject.get("UPDATE_VALUE").toString();
				// Severity is stored as the ordinal of the AlertSeverity constant named by
				// UPDATE_VALUE.
				script.put("source", "ctx._source.ALERT_SEVERITY=" + AlertSeverity.getSeverity(severity).ordinal() + ";");
				script.put("lang", "painless");
				break;
			case "NOTES":
				// Notes use only the first alert id: its existing notes and owner are read so the
				// response can return the full list with the new note without reading the alert
				// again.
				JSONObject alertData = alertObject( alertIds.getString(0),new String[] { "NOTES", "USER_ID", "ASSIGNED_TO_ID" },null);
				if(!cReq.isAdmin() && alertData.optLong("USER_ID", -1) != userId && alertData.optLong("ASSIGNED_TO_ID", -1) != userId) {
					return STATUS_CODE_FAILURE;
				}
				// The new note is added to this local copy only for the response; the stored
				// document is changed by the script built next.
				List<Map<String,Object>> notesList = (List<Map<String,Object>>)alertData.get("NOTES");
				String userName = GeneralUtil.getUserName(userId,true);
				notesList.add(ManageAlertUtil.noteMap(userId, userName, reqObject.get("UPDATE_VALUE").toString()));
				String noteString=ManageAlertUtil.getNoteArrayString(userId, userName, reqObject.get("UPDATE_VALUE").toString());
				script.put("source", "ctx._source.NOTES.add(" + noteString + ");");
				script.put("lang", "painless");
				JSONObject response = new JSONObject();
				response.put("NOTES", ManageAlertUtil.notesArray(notesList, cReq.getLocale()));
				// Only the NOTES case sets a response body; the other cases leave responseBuilder
				// untouched.
				responseBuilder.setResponse(response);
				break;
			}
			// Administrators match alerts by ALERT_ID alone; others use the bool from
			// constructQueryForUserAuthorization, so alerts they neither own nor hold are left
			// unchanged.
			if(cReq.isAdmin()){
				queryStatus =  ESIndexer.updateByQuery("ueba_alerts_*", new JSONObject().put("terms", new JSONObject().put("ALERT_ID", new JSONArray(alertIdsList))), script);
			}else{
				queryStatus =  ESIndexer.updateByQuery("ueba_alerts_*", new JSONObject().put("bool", constructQueryForUserAuthorization(userId, alertIdsList)), script);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return STATUS_CODE_FAILURE;
		}
		return queryStatus ? 0 : STATUS_CODE_FAILURE;
	}

	/**
	 * Unassign alerts which were assigned to deleted technicians
	 * @param userIds List of technician userids
	 * @return Status of updation
	 */
	public static boolean unAssignAlerts(List<Long> userIds) {
		try {
			// Clears the assignee on every alert assigned to any of the given user ids, using the
			// same script as an unassign.
			LogWriter.ALERT.log(Level.INFO, "UnAssign alerts associated with deleted technician(s) : {0}",
					userIds.toString());
			JSONObject map = new JSONObject();
			map.put("ASSIGNED_TO_ID", new JSONArray(userIds));
			JSONObject script = new JSONObject();
			script.put("source", "ctx._source.ASSIGNED_TO_ID = -1; ctx._source.remove('ASSIGNED_TO_NAME')");
			script.put("lang", "painless");			
			return ESIndexer.updateByQuery("ueba_alerts_*", new JSONObject().put("terms", map), script);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Map alerts owned by deleted technicians to the default admin (user id 1)
	 * 
	 * @param userIds
	 *            List of technician userids
	 * @return Status of updation
	 */
	public static boolean mapAlertsToDefaultAdmin(List<Long> userIds) {
		try {
			LogWriter.ALERT.log(Level.INFO, "Map alerts to Default admin associated with deleted technician(s) : {0}",
					userIds.toString());
			JSONObject map = new JSONObject();
			map.put("USER_ID", new JSONArray(userIds));
			JSONObject script = new JSONObject();
			// Every alert owned by one of the given users is moved to user id 1; the Javadoc names
			// this the default admin.
			script.put("source", "ctx._source.USER_ID = 1");
			script.put("lang", "painless");
			return ESIndexer.updateByQuery("ueba_alerts_*", new JSONObject().put("terms", map),  script);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

		}
		return false;
	}

	/**
	 * Deletion of alert performed by it's alertIds.
	 * @param cReq
	 * @param alertIds
	 * @return 0 on success, 1 on failure
	 */
	static int deleteALert(ClientRequest cReq, JSONArray alertIds)
	{
		try
		{
			List<Object> alertIdsList = new ArrayList<>();
			// The ids arrive as index###id strings and only the numeric id part is kept.
			LogWriter.ALERT.log(Level.INFO, "Deleting alerts, alert Ids:{0}", alertIds.toString());
			for (int i = 0; i < alertIds.length(); i++) {
				String alertIndexwithId = alertIds.getString(i);
				String[] index_id = alertIndexwithId.split("###");
				alertIdsList.add(Long.parseLong(index_id[1]));
			}
			Long userId = cReq.getUserId();
			// Non-administrators can delete only alerts they own or are assigned to; the
			// action-status rows below are removed only for those alerts.
			List<Object> deletableIds = cReq.isAdmin() ? alertIdsList : authorizedAlertIds(userId, alertIdsList);
			boolean status = cReq.isAdmin() ? ESIndexer.deleteByQuery("ueba_alerts_*", new JSONObject().put("terms", new JSONObject().put("ALERT_ID", new JSONArray(alertIdsList)))) : ESIndexer.deleteByQuery("ueba_alerts_*",  new JSONObject().put("bool", constructQueryForUserAuthorization(userId, alertIdsList)));
		
			// Action status rows are removed only when the delete request succeeded and at least
			// one id qualifies, so the table never gets a criteria with an empty id list from
			// here.
			if(status && !deletableIds.isEmpty())
			{
				/* Delete Alert Action Status rows in `UEBAAlertActionStatus` table of this alert*/
				deleteAlertActionStatusRows(null, deletableIds);
			}
		}catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return STATUS_CODE_FAILURE;
		}
		return 0;
		
	}

	/**
	 * Runs the same ownership bool as the delete as a search and returns the matching document
	 * ids; the page size equals the number of requested ids so every match fits, and each hit id
	 * is parsed as the numeric alert id.
	 */
	private static List<Object> authorizedAlertIds(Long userId, List<Object> alertIdsList) {
		ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");
		esRetriever.setQuery(QueryBuilders.wrapperQuery(new JSONObject().put("bool", constructQueryForUserAuthorization(userId, alertIdsList)).toString()));
		esRetriever.setIncludeAndExcludeFields(new String[] { "ALERT_ID" }, null);
		esRetriever.setRange(0, alertIdsList.size());
		List<Object> ids = new ArrayList<>();
		for (SearchHit hit : esRetriever.executeAndRetrieveHits()) {
			ids.add(Long.parseLong(hit.getId()));
		}
		return ids;
	}

	/**
	 * Deleting Alerts of deleted Alert Profiles
	 * @param profileIds
	 * @return
	 */
	public static boolean deleteProfileAlerts(JSONArray profileIds) {
		try {
			LogWriter.ALERT.log(Level.INFO, "Deleting alerts associated with profileId(s) : {0}", profileIds.toString());
			JSONObject map = new JSONObject();
			// Matches alerts whose ALERT_PROFILE_ID is any of the given ids, with no ownership
			// check.
			map.put("ALERT_PROFILE_ID", profileIds);
			boolean status = ESIndexer.deleteByQuery("ueba_alerts_*", new JSONObject().put("terms", map));
			if(status)
			{
				/* Delete Alert Action Status rows in `UEBAAlertActionStatus` table of these profile Id*/
				deleteAlertActionStatusRows(JSONUtil.JSONArrayToList(profileIds), null);
			}
			return status;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Method which gives the alert action status of specified alert id
	 * @param alertId
	 * @return JSONObject of the form {"SUCCESS":[], "FAILURE" :[]} - successful and failed action attempts
	 */
	private static JSONObject getAlertActionsStatus(Long alertId) {
		JSONObject status = new JSONObject();
		try {
			// Reads the UEBAAlertActionStatus row for this alert; with no row the result stays an
			// empty object, which getAlertObject takes to mean no notification status.
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertActionStatus"));
			query.addSelectColumn(Column.getColumn("UEBAAlertActionStatus", "*"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAAlertActionStatus", "ALERT_ID"), alertId, 0));
			JSONObject object = new JSONObject();
			DBRetriever.executeQueryRelAPI(query, object);
			if(object.length()>0)
			{
				JSONArray successArray=new JSONArray(), failureArray=new JSONArray();
				// ACTION_STATUS_OBJECT holds a JSON string keyed by action, each value carrying
				// optional SUCCESS and FAILURE arrays that are merged across actions, e.g.
				// {"a":{"SUCCESS":[x]},"b":{"FAILURE":[y]}} yields {"SUCCESS":[x],"FAILURE":[y]}.
				JSONObject statusObject = new JSONObject(object.optString("ACTION_STATUS_OBJECT", null));
				Iterator<String> keys = statusObject.keys();
				while(keys.hasNext())
				{
					JSONObject actionStatus = statusObject.getJSONObject(keys.next());
					JSONArray successList = actionStatus.optJSONArray("SUCCESS");
					JSONArray failureList = actionStatus.optJSONArray("FAILURE");
					if(successList!=null)
					{
						com.manageengine.ads.fw.common.util.JSONUtil.concatJSONArray(successArray, successList);
					}
					if(failureList!= null)
					{
						com.manageengine.ads.fw.common.util.JSONUtil.concatJSONArray(failureArray, failureList);
					}
				}
				status.put("SUCCESS", successArray).put("FAILURE", failureArray);
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return status;
	}

	/**
	 * Method which deletes the rows in UEBAAlertActionStatus table which matches either the alert profile id or alert id
	 * @param profileIds - optional - List of profile ids
	 * @param alertIds - optional - List of alert ids
	 */
	private static void deleteAlertActionStatusRows(List<Object> profileIds, List<Object> alertIds) {
		// Either list may be null; each non-null list adds an IN-list criterion, and the two are
		// merged through DBUtil.combineCriteria when both are given.
		DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAAlertActionStatus");
		Criteria criteria=null;
		if(profileIds!=null)
		{
			criteria = new Criteria(Column.getColumn("UEBAAlertActionStatus", "ALERT_PROFILE_ID"), profileIds.toArray(), 8);
		}
		if(alertIds!= null)
		{
			criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAAlertActionStatus", "ALERT_ID"), alertIds.toArray(), 8));
		}
		deleteQuery.setCriteria(criteria);
		try {
			// A failing delete is logged and not reported, so callers that have already deleted
			// the alerts still report success.
			CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Returns the body of a bool query, without the outer "bool" key, that callers wrap
	 * themselves; e.g. userId 7 and ids [11,12] give must: [terms ALERT_ID [11,12], bool should
	 * [term USER_ID 7, term ASSIGNED_TO_ID 7]], which matches a listed alert only when user 7 owns
	 * it or holds it.
	 */
	public static JSONObject constructQueryForUserAuthorization(Long userId, List<Object> alertIdsList){
		JSONObject map = new JSONObject();
		JSONObject alertIdterms = new JSONObject().put("terms", new JSONObject().put("ALERT_ID", new JSONArray(alertIdsList)));
		JSONObject userIdterm  =new JSONObject().put("term", new JSONObject().put("USER_ID", userId));
		JSONObject assignToIdterm = new JSONObject().put("term", new JSONObject().put("ASSIGNED_TO_ID", userId));
		JSONArray usertermshould = new JSONArray();
		usertermshould.put(userIdterm);
		usertermshould.put(assignToIdterm);
		JSONObject bool = new JSONObject().put("bool", new JSONObject().put("should", usertermshould));		
		map.put("must", new JSONArray().put(alertIdterms).put(bool));
		return map;
	}
	
}
