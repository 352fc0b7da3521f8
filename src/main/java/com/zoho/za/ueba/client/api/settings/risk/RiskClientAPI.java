/*
 * Serves the risk-score card settings screen over HTTP. Each method wraps the servlet request and
 * response in a ClientRequest, reads its inputs from request parameters, calls a static
 * RiskHandler method and writes the returned JSON back as text. A single shared instance is
 * created lazily on first use. Every method catches any exception and logs it as severe instead of
 * rethrowing it.
 */
package com.zoho.za.ueba.client.api.settings.risk;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.AnalyticsInfo;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiskClientAPI {
	/**
	 * volatile makes the fully constructed instance visible to threads that read it in getInstance
	 * without taking the lock.
	 */
	private static volatile RiskClientAPI instance = null;

	/**
	 * Double-checked locking: the first check skips the lock once the instance exists, and the
	 * second check stops two threads that both saw null from each creating one.
	 */
	public static RiskClientAPI getInstance() {

		if (instance == null) {
			synchronized (RiskClientAPI.class) {
				if (instance == null) {
					instance = new RiskClientAPI();
				}
			}
		}
		return instance;
	}

	public void rscTopCards(HttpServletRequest request, HttpServletResponse response) {

		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject cardMapper = RiskHandler.rscTopCards(cReq);
			cReq.writeResponse(cardMapper.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	public void rscLayoutData(HttpServletRequest request, HttpServletResponse response) {

		try {
			ClientRequest cReq = new ClientRequest(request, response);
			// parseInt throws NumberFormatException when CARD_ID is absent or not numeric, and the
			// catch below logs it.
			Integer cardId = Integer.parseInt(request.getParameter("CARD_ID"));
			JSONArray layoutTableData = RiskHandler.rscLayoutData(cardId, cReq);
			cReq.writeResponse(layoutTableData.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void rscCardsDetails(HttpServletRequest request, HttpServletResponse response) {

		try {
			ClientRequest cReq = new ClientRequest(request, response);

			JSONObject rscCardsDetails = RiskHandler.rscCardsDetails(cReq);
			cReq.writeResponse(rscCardsDetails.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void anomalyCardsPopup(HttpServletRequest request, HttpServletResponse response) {

		try {
			ClientRequest cReq = new ClientRequest(request, response);
			Integer topCardId = Integer.parseInt(request.getParameter("CARD_ID"));
			// Unlike tableparams and tablenavigate, excludeCards is required, because the
			// JSONArray constructor cannot parse an absent value.
			JSONArray excludeCards = new JSONArray(request.getParameter("excludeCards"));
			String tableInputParamsString = request.getParameter("tableparams");
			String tableNavigateString = request.getParameter("tablenavigate");
			JSONObject tableInputParams = null;
			JSONObject tableNavigate = null;
			// An absent tableparams or tablenavigate becomes an empty JSONObject in the checks
			// below, so the handler never receives null for either one.
			if (tableInputParamsString != null) {
				tableInputParams = new JSONObject(request.getParameter("tableparams"));
			}
			if (tableNavigateString != null) {
				tableNavigate = new JSONObject(request.getParameter("tablenavigate"));
			}
			if (tableInputParams == null) {
				tableInputParams = new JSONObject();
			}
			if (tableNavigate == null) {
				tableNavigate = new JSONObject();
			}
			JSONObject resultObj = RiskHandler.anomalyCardsPopupTableData(topCardId, excludeCards, tableInputParams, tableNavigate, cReq);
			cReq.writeResponse(resultObj.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	public void updateRSCValues(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			// The req parameter is URL-decoded as UTF-8 before it is parsed as JSON, and the card
			// id, mappings and contextual flag are all read from it.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			ClientRequest cReq = new ClientRequest(request, response);
			Integer topCardId = inputJSONObject.getInt("CARD_ID");
			JSONObject rscDetailObject = inputJSONObject.getJSONObject("cardMappings");
			// The contextual flag is saved as a system parameter before the handler runs. It
			// therefore stays saved even if the RSC update then reports failure or throws, while a
			// missing key throws here, before the handler runs.
			GeneralUtil.updateSystemParams("IS_CONTEXTUAL_ENABLED", inputJSONObject.get("IS_CONTEXTUAL_ENABLED").toString());
			JSONObject resultObj = RiskHandler.updateRSCValues(topCardId, rscDetailObject, cReq);
			cReq.writeResponse(resultObj.toString());
			
			// The audit entry is recorded after the response is written, so its outcome follows
			// the handler's status flag and cannot change what the client received.
			if(resultObj.getBoolean("status")) {
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.RSC, TechinicianAuditActions.UPDATE_RSC, TechinicianAuditStatus.SUCCESS,
						"ueba.techAudit.details.rsc_update_success");
			}else {
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.RSC, TechinicianAuditActions.UPDATE_RSC, TechinicianAuditStatus.FAILED,
						"ueba.techAudit.details.rsc_update_failed");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	public void isRiskUpdateCompletes(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			JSONObject resultObj = new JSONObject();
			// status is the negation of isRiskTablesUpdate(): it is false while that call returns
			// true, and true otherwise.
			resultObj.put("status", !AnalyticsInfo.isRiskTablesUpdate());
			ClientRequest cReq = new ClientRequest(request, response);
			cReq.writeResponse(resultObj.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
