/*
 * Serves the peer-grouping settings and cluster screens as servlet endpoints; each public method
 * handles one request and writes one JSON reply. Each handler wraps the request and response in a
 * ClientRequest and reads its inputs, either from a URL-decoded JSON string in the "req" parameter
 * or from plain request parameters. It then delegates the work to PeerGroupsHandler,
 * PeerGroupsUtil or AttributeHandler and writes the returned JSON through
 * ClientRequest.writeResponse. Changes to settings and attributes are also written to the
 * technician audit, after the reply has been sent. Any exception is logged with its stack trace
 * and never rethrown.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one shared instance can serve concurrent requests; everything a
 * handler needs comes from its own request and response.
 */
public class PeerGroupsAPI {
	/**
	 * Marked volatile so the double-checked locking in getInstance never hands another thread a
	 * reference to a partly constructed object.
	 */
	private static volatile PeerGroupsAPI instance = null;

	/**
	 * Returns the lazily created singleton. The first null check skips locking once the instance
	 * exists, and the lock is taken only while it is still unset.
	 */
	public static PeerGroupsAPI getInstance() {
		if (instance == null) {
			synchronized (PeerGroupsAPI.class) {
				// Checked again inside the lock because two threads can both pass the outer check;
				// only the first to get the lock creates the instance.
				if (instance == null)
					instance = new PeerGroupsAPI();
			}
		}
		return instance;
	}

	/**
	 * Reports one peer-grouping flag, chosen by the caller through PG_TYPE, and echoes that name
	 * back as the key of the reply.
	 */
	public void getPGStatus(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			// If the "req" parameter is absent, URLDecoder.decode throws NullPointerException; the
			// catch below logs it and this method writes no reply.
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			String paramKey = requestJson.optString("PG_TYPE");
			// Keying the reply with the requested name lets the client read several flags through
			// the same endpoint without tracking which call returned which flag.
			JSONObject status = new JSONObject().put(paramKey,PeerGroupsHandler.getPGStatus(paramKey));
			cReq.writeResponse(status.toString());
		}catch(Exception e) {
			// Failures are only logged; the client gets whatever the response held before the
			// exception, which is nothing if it came before writeResponse.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Takes no request payload; the domain list is localised with the caller's locale, and the
	 * count of enabled attributes is added to the same object.
	 */
	public void getConfiguredDomains(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject configuredDomains  = PeerGroupsUtil.getConfiguredDomains(cReq.getLocale());
			// The count is added so the client can show how many attributes are selected without
			// making a second call.
			configuredDomains.put("SELECTED_ATTRIBUTES_COUNT",PeerGroupsHandler.noOfAttributesEnabled());
			cReq.writeResponse(configuredDomains.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Returns one page of a domain's attribute table. DOMAIN_ID, tableparams and tablenavigate are
	 * read with strict getters, so if any of them is missing, JSON parsing throws and no reply is
	 * written.
	 */
	public void getAttributesTableData(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long domainId  = requestJson.getLong("DOMAIN_ID");
			// tableparams and tablenavigate are passed through unchanged; what they hold is up to
			// PeerGroupsUtil.
			JSONObject tableParams = requestJson.getJSONObject("tableparams");
			JSONObject tableNavigate  = requestJson.getJSONObject("tablenavigate");
			JSONObject attributeDetails = PeerGroupsUtil.getAttributesTableData(domainId,tableParams,tableNavigate,cReq);
			cReq.writeResponse(attributeDetails.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Turns peer grouping on or off and audits the change. Which audit action is recorded follows
	 * the status text returned by the handler, not the request.
	 */
	public void enableDisablePeerGrouping(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// Only the presence of the key matters: {"IS_DYNAMIC_PG_ENABLED": false} still sets
			// isDynamicPg to true, and the key's value is left for the handler to read from
			// requestJson.
			Boolean isDynamicPg = false;
			if(requestJson.has("IS_DYNAMIC_PG_ENABLED")) {
				isDynamicPg = true;
			}
			JSONObject status = PeerGroupsHandler.enableDisablePeerGrouping(requestJson,isDynamicPg);
			cReq.writeResponse(status.toString());
			// Disable is the default action; it is replaced only when the status text shows that
			// grouping was enabled.
			TechinicianAuditActions peerGroupSettings = TechinicianAuditActions.DISABLE_PEERGROUP_SETTINGS;
			// Uses contains rather than equals, so any status text that has this resource-key
			// prefix counts as an enable; every other status is audited as a disable.
			if(status.get("status").toString().contains("ueba.peer_groups.enable")){
				peerGroupSettings = TechinicianAuditActions.ENABLE_PEERGROUP_SETTINGS;
			}
			// Recorded after the reply is written, so an audit failure is logged but does not
			// change what the client already received; the audit status is always SUCCESS on this
			// path.
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.PEER_GROUPING, peerGroupSettings,
					TechinicianAuditStatus.SUCCESS, status.get("status"));
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Saves the peer-group settings, then reports whether the save succeeded together with the
	 * updated count of enabled attributes.
	 */
	public void savePGSettings(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject status = new JSONObject().put("isSuccess",PeerGroupsHandler.savePGSettings(requestJson));
			requestJson.getBoolean("isEnabled");
			// Same key as in getConfiguredDomains, so the client can update the selected-attribute
			// count from either reply.
			status.put("SELECTED_ATTRIBUTES_COUNT",PeerGroupsHandler.noOfAttributesEnabled());
			cReq.writeResponse(status.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Applies the caller's SELECTED_ATTRIBUTES array as the default domain attributes. isSuccess
	 * is true whenever the handler returns without throwing; a thrown error leaves the client with
	 * no reply.
	 */
	public void selectStaticPGAttributes(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONArray attributes = requestJson.getJSONArray("SELECTED_ATTRIBUTES");
			// getJSONArray throws if SELECTED_ATTRIBUTES is missing or is not an array, so the
			// handler is never called with a null list.
			PeerGroupsHandler.selectDefaultDomainAttributes(attributes);
			JSONObject status = new JSONObject().put("isSuccess",true);
			cReq.writeResponse(status.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the static-groups popup for one attribute in one domain.
	 */
	public void staticGroupsPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// Parsing the string form of each value accepts both a JSON number and a quoted
			// number, so 12 and "12" both give 12L.
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			String attributeName = requestJson.get("ATTRIBUTE_ID").toString();
			JSONObject popupData = PeerGroupsUtil.staticGroupsPopup(domainId,attributeId,attributeName,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns one page of the static-groups table for a domain and attribute, using the same
	 * paging inputs as the other table endpoints.
	 */
	public void staticGroupsTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			JSONObject tableParams = requestJson.getJSONObject("tableparams");
			JSONObject tableNavigate = requestJson.getJSONObject("tablenavigate");
			JSONObject popupData = PeerGroupsUtil.getStaticGroupsTableData(domainId,attributeId,tableParams,tableNavigate,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the static-users popup. Whether the attribute is linked is looked up on the server
	 * from its id, not taken from the request.
	 */
	public void staticUsersPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			String attributeName = requestJson.get("ATTRIBUTE_ID").toString();
			// The linked flag is worked out before the call so PeerGroupsUtil can build the popup
			// for linked or direct attributes from the same inputs.
			boolean isLinkedAttribute = PeerGroupsUtil.isLinkedAttribute(attributeId);
			JSONObject popupData = PeerGroupsUtil.staticUsersPopup(isLinkedAttribute,domainId,attributeId,attributeName,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Needs no request payload; PeerGroupsUtil reads anything it needs, such as locale or user,
	 * from the ClientRequest.
	 */
	public void staticGroupsAttributesPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject popupData = PeerGroupsUtil.staticAttributesPopup(cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the popup listing the members of one static group, identified by group, domain and
	 * attribute ids.
	 */
	public void staticMemberGroupsPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long groupId  = Long.parseLong(requestJson.get("GROUP_ID").toString());
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			JSONObject popupData = PeerGroupsUtil.staticMemberGroupsPopup(groupId,domainId,attributeId,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Builds the popup listing the groups one entity belongs to, for the given domain and
	 * attribute.
	 */
	public void staticUserMemberOfGroupsPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long entityId  = Long.parseLong(requestJson.get("ENTITY_ID").toString());
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			JSONObject popupData = PeerGroupsUtil.staticUsersMemberGroupPopup(entityId,domainId,attributeId,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}



	/**
	 * Paged table version of the entity's member-of popup; the three ids and both paging objects
	 * must all be present or parsing throws.
	 */
	public void staticUserMemberTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long entityId  = Long.parseLong(requestJson.get("ENTITY_ID").toString());
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			JSONObject tableParams = requestJson.getJSONObject("tableparams");
			JSONObject tableNavigate  = requestJson.getJSONObject("tablenavigate");
			JSONObject popupData = PeerGroupsUtil.getStaticMemberTableData(entityId,domainId,attributeId,tableParams,tableNavigate,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Paged table of a static group's members, with the same id and paging inputs as the group
	 * member popup.
	 */
	public void staticGroupMemberTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long groupId  = Long.parseLong(requestJson.get("GROUP_ID").toString());
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			JSONObject tableParams = requestJson.getJSONObject("tableparams");
			JSONObject tableNavigate = requestJson.getJSONObject("tablenavigate");
			JSONObject popupData = PeerGroupsUtil.getStaticMemberGroupsTableData(groupId,domainId,attributeId,tableParams,tableNavigate,cReq);
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the static-users table, choosing its data source by whether the attribute is linked.
	 */
	public void staticUsersTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			Long domainId  = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			Boolean isLinkedAttribute = PeerGroupsUtil.isLinkedAttribute(attributeId);
			JSONObject tableParams = requestJson.getJSONObject("tableparams");
			JSONObject tableNavigate  = requestJson.getJSONObject("tablenavigate");
			JSONObject popupData;
			// Linked attributes use getStaticUsersTableData; any other attribute uses
			// getDirectStaticUsersTableData, with the same arguments in both cases.
			if(isLinkedAttribute) {
				popupData = PeerGroupsUtil.getStaticUsersTableData(domainId,attributeId,tableParams,tableNavigate,cReq);
			}else {
				 popupData = PeerGroupsUtil.getDirectStaticUsersTableData(domainId,attributeId,tableParams,tableNavigate,cReq);
			}
			cReq.writeResponse(popupData.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}



	/**
	 * Adds a custom user attribute for a domain from plain request parameters rather than a "req"
	 * JSON body, then audits the result.
	 */
	public void addCustomAttribute(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			// A missing or non-numeric DOMAIN_ID makes parseLong throw, so nothing is added and
			// nothing is audited.
			Long domainId  = Long.parseLong(request.getParameter("DOMAIN_ID"));
			String ldapName  = request.getParameter("LDAP_NAME");
			String displayName  = request.getParameter("DISPLAY_NAME");
			// The domain's details are looked up first so AttributeHandler gets them together with
			// the LDAP name, display name and the fixed object type "user".
			JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
			JSONObject attributeData = AttributeHandler.getAttributeData(ldapName, displayName, domainDetails, "user",domainId);
			TechinicianAuditStatus result = TechinicianAuditStatus.FAILED;
			// Success is an exact match on the success resource key; any other status is audited
			// as FAILED. If "status" is missing, get throws before any reply is written.
			if(attributeData.get("status").equals("ueba.peer_groups.custom_attribute.added_sucessfully")) {
				result = TechinicianAuditStatus.SUCCESS;
			}
			// The reply is written before the audit so the client sees the outcome even if
			// recording the audit fails.
			cReq.writeResponse(attributeData.toString());
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.PEER_GROUPING, TechinicianAuditActions.ADD_CUSTOM_ATTRIBUTE,
					result, attributeData.get("status"));
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Changes only an attribute's display name; success is judged, as with adding, by an exact
	 * match on the status key.
	 */
	public void editAttribute(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			Long domainId  = Long.parseLong(request.getParameter("DOMAIN_ID"));
			Long attributeId  = Long.parseLong(request.getParameter("ATTRIBUTE_ID"));
			String displayName  = request.getParameter("DISPLAY_NAME");
			// The domain id is passed along with the attribute id, so the edit is scoped to the
			// attribute in that domain.
			JSONObject attributeData = PeerGroupsUtil.editAttributeDisplayName(attributeId,displayName,domainId);
			TechinicianAuditStatus result = TechinicianAuditStatus.FAILED;
			if(attributeData.get("status").equals("ueba.peer_groups.attribute.edited_sucessfully")) {
				result = TechinicianAuditStatus.SUCCESS;
			}
			cReq.writeResponse(attributeData.toString());
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.PEER_GROUPING, TechinicianAuditActions.EDIT_CUSTOM_ATTRIBUTE,
					result, attributeData.get("status"));
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Deletes an attribute by id within a domain and audits the result; unlike add and edit, it
	 * reads its ids from the "req" JSON body.
	 */
	public void deleteAttribute(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject requestJson = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			// Both ids are read before the delete runs, so a bad id stops the request before
			// anything is changed.
			Long attributeId  = Long.parseLong(requestJson.get("ATTRIBUTE_ID").toString());
			Long domainId = Long.parseLong(requestJson.get("DOMAIN_ID").toString());
			JSONObject attributeData = PeerGroupsUtil.deleteAttribute(attributeId,domainId);
			TechinicianAuditStatus result = TechinicianAuditStatus.FAILED;
			if(attributeData.get("status").equals("ueba.peer_groups.attribute.deleted_sucessfully")) {
				result = TechinicianAuditStatus.SUCCESS;
			}
			cReq.writeResponse(attributeData.toString());
			TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.PEER_GROUPING, TechinicianAuditActions.DELETE_CUSTOM_ATTRIBUTE,
					result, attributeData.get("status"));
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Returns the dynamic peer-grouping flag by passing the fixed key "IS_DYNAMIC_PG_ENABLED" to
	 * the same status lookup that getPGStatus uses.
	 */
	public void getDynamicPGStatus(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			JSONObject status = new JSONObject().put("IS_DYNAMIC_PG_ENABLED",PeerGroupsHandler.getPGStatus("IS_DYNAMIC_PG_ENABLED"));
			cReq.writeResponse(status.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the behaviour popup for one peer cluster. The cluster model id from the request is
	 * first mapped to a peer-group model id for the dynamic or static model.
	 */
	public void peerBehaviorPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			Long subCategoryId  = Long.parseLong(request.getParameter("SUB_CATEGORY_ID"));
			Long clusterModelId  = Long.parseLong(request.getParameter("CLUSTER_MODEL_ID"));
			// Boolean.parseBoolean gives true only for "true", ignoring case; a missing or other
			// value gives false, which selects the static model.
			Boolean isDynamicPg  = Boolean.parseBoolean(request.getParameter("IS_DYNAMIC_PG_MODEL"));
			// The model id is resolved before the remaining parameters are parsed, so a bad
			// CLUSTER_INDEX or template id still fails the request before any reply is written.
			Long pgModelId = PeerGroupsUtil.getPgModelId(clusterModelId,isDynamicPg);
			Long clusterIndex  = Long.parseLong(request.getParameter("CLUSTER_INDEX"));
			Long templateDocId  = Long.parseLong(request.getParameter("UEBA_PG_CLUSTER_TEMPLATE_DOC_ID"));
			String domainName = request.getParameter("DOMAIN_NAME");
			String pivotField = request.getParameter("UEBA_PG_PIVOT_FIELD");
			JSONObject resultObject = PeerGroupsUtil.peerBehaviorPopup(subCategoryId,pgModelId,clusterIndex,templateDocId,pivotField,cReq,isDynamicPg,domainName);
			cReq.writeResponse(resultObject.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Paged table of the members of one cluster, resolved through the same model-id mapping as
	 * peerBehaviorPopupData.
	 */
	public void peerMembersTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			Long clusterModelId  = Long.parseLong(request.getParameter("CLUSTER_MODEL_ID"));
			Boolean isDynamicPg  = Boolean.parseBoolean(request.getParameter("IS_DYNAMIC_PG_MODEL"));
			Long pgModelId = PeerGroupsUtil.getPgModelId(clusterModelId,isDynamicPg);
			Long clusterIndex  = Long.parseLong(request.getParameter("CLUSTER_INDEX"));
			String pivotField = request.getParameter("UEBA_PG_PIVOT_FIELD");
			// Here the paging objects come straight from plain parameters without URL-decoding,
			// unlike the handlers that read them from the "req" body.
			JSONObject tableParams = new JSONObject(request.getParameter("tableparams"));
			JSONObject tableNavigate  = new JSONObject(request.getParameter("tablenavigate"));
			String domainName = request.getParameter("DOMAIN_NAME");
			JSONObject resultObject = PeerGroupsUtil.getPeerMemberTableData(pgModelId,clusterIndex,pivotField,tableParams,tableNavigate,cReq,isDynamicPg,domainName);
			cReq.writeResponse(resultObject.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Returns the cluster details popup only if the calling user passes ReportUtil.isValidReport
	 * for the requested report; otherwise it returns a localised access-denied message.
	 */
	public void clusterDetailsPopupData(HttpServletRequest request,HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request,response);
			ADSResourceBundle rb = cReq.getRb();
			Long reportId  = Long.parseLong(request.getParameter("reportId"));
			long userId = cReq.getUserId();
			// The user id comes from the ClientRequest rather than from a parameter, so the check
			// always applies to the signed-in caller.
			Boolean isValid = ReportUtil.isValidReport(reportId, userId);
			if(isValid) {
				JSONObject resultObject = PeerGroupsUtil.clusterDetailsPopup(reportId,cReq);
				cReq.writeResponse(resultObject.toString());
			}
			else {
				// The denial is sent as a normal JSON reply under "error", so the client tells it
				// apart from data by that key.
				cReq.writeResponse(new JSONObject().put("error", rb.getString("ueba.statuscode.displaytext.accessdenied")).toString());
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	} 

	/**
	 * Returns the dynamic clusters table for a report after the same access check. It always
	 * reports whether initial training is done, and it adds table data only once training is
	 * complete.
	 */
	public void clustersTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			JSONObject resultObject = new JSONObject();
			ClientRequest cReq = new ClientRequest(request,response);
			ADSResourceBundle rb = cReq.getRb();
			Long reportId  = Long.parseLong(request.getParameter("reportId"));
			long userId = cReq.getUserId();
			Boolean isValid = ReportUtil.isValidReport(reportId, userId);
			if(isValid) {
				int subCategoryId = Integer.parseInt(request.getParameter("SUB_CATEGORY_ID"));
				// CLUSTER_MODEL_ID and tablenavigate are read only after this check passes, so
				// before training completes the request may leave them out.
				boolean isInitialTrainingCompleted = PeerGroupsUtil.isInitialTrainingCompleted(subCategoryId);
				resultObject.put("IS_PG_CLUSTER_INITIAL_TRAINING_COMPLETED",isInitialTrainingCompleted);
				if(isInitialTrainingCompleted) {
					Long clusterModelId  = Long.parseLong(request.getParameter("CLUSTER_MODEL_ID"));
					// true selects the dynamic peer-group model for this cluster model id.
					Long pgModelId = PeerGroupsUtil.getPgModelId(clusterModelId,true);
					JSONObject tableNavigate  = new JSONObject(request.getParameter("tablenavigate"));
					// An empty JSONObject stands in for table parameters, so only tablenavigate
					// from the request affects the dynamic table.
					JSONObject tableData = PeerGroupsUtil.getClustersTableData(pgModelId,new JSONObject(),tableNavigate,cReq);
					resultObject.put("DYNAMIC_TABLE_DATA",tableData);
				}
			}
			else {
				resultObject.put("error", rb.getString("ueba.statuscode.displaytext.accessdenied")).toString();
			}
			cReq.writeResponse(resultObject.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Static counterpart of clustersTableData: same access and training checks, but it resolves
	 * the static model and passes the caller's tableparams through.
	 */
	public void staticClustersTableData(HttpServletRequest request,HttpServletResponse response) {
		try {
			JSONObject resultObject = new JSONObject();
			ClientRequest cReq = new ClientRequest(request,response);
			ADSResourceBundle rb = cReq.getRb();
			Long reportId  = Long.parseLong(request.getParameter("reportId"));
			long userId = cReq.getUserId();
			Boolean isValid = ReportUtil.isValidReport(reportId, userId);
			if(isValid) {
				int subCategoryId = Integer.parseInt(request.getParameter("SUB_CATEGORY_ID"));
				boolean isInitialTrainingCompleted = PeerGroupsUtil.isInitialTrainingCompleted(subCategoryId);
				resultObject.put("IS_PG_CLUSTER_INITIAL_TRAINING_COMPLETED",isInitialTrainingCompleted);
				if(isInitialTrainingCompleted) {
					Long clusterModelId  = Long.parseLong(request.getParameter("CLUSTER_MODEL_ID"));
					Long pgModelId = PeerGroupsUtil.getPgModelId(clusterModelId,false);
					JSONObject tableNavigate  = new JSONObject(request.getParameter("tablenavigate"));
					JSONObject tableParams  = new JSONObject(request.getParameter("tableparams"));
					JSONObject tableData = PeerGroupsUtil.getStaticClustersTableData(pgModelId,tableParams,tableNavigate,cReq);
					resultObject.put("STATIC_TABLE_DATA",tableData);
				}
			}
			else {
				resultObject.put("error", rb.getString("ueba.statuscode.displaytext.accessdenied")).toString();
			}
			// One reply covers all three outcomes: access denied with an "error" key, training not
			// finished with only the flag, or the flag together with STATIC_TABLE_DATA.
			cReq.writeResponse(resultObject.toString());
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

}
