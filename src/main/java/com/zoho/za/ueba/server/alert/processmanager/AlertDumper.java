/*
 * Turns queued alert maps into Elasticsearch documents. dump looks up the alert profile by the
 * map's profile id. prepareAlertMap then renders the alert message from macros and, for report and
 * entity profiles, copies anomaly fields into the map. putGeneralAlertInfo adds profile, status,
 * id and time keys, and dumpAlert indexes the map into a per-day index. All methods share the
 * static indexer, so init must run before any dump, and flushBulkProcessor pushes out pending
 * documents at shutdown.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.alert.alertaction.email.EMailAlertActionFactory;
import com.zoho.za.ueba.server.alert.alertaction.sms.SMSAlertActionFactory;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileType;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertStatus;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.json.JSONObject;

public class AlertDumper {

	/**
	 * Shared by every dump call and null until init runs, so init must come first.
	 */
	private static ESIndexer alertIndexer;
	/**
	 * Package-visible so AlertProcessor can read and reset it when a processing run completes.
	 */
	static AtomicLong dumpedAlertsCount = new AtomicLong(0);

	static void init() {
		alertIndexer = new ESIndexer("alertIndexListener");
	}

	/**
	 * Returns the result of dumpAlert, logs the generated ALERT_ID either way, and counts only
	 * successes.
	 */
	public static boolean dump(AlertMap alertMap) {
		Long alertProfileId = alertMap.getProfileId();
		AlertProfile alertProfile = AlertProfileManager.getInstance().getAlertProfile(alertProfileId);
		prepareAlertMap(alertMap, alertProfile);
		if (dumpAlert(alertMap)) {
			LogWriter.ALERT.log(Level.INFO, "Alert dumped to ES alertId:{0} for alert profile {1}",
					new Object[] { alertMap.get("ALERT_ID"), alertProfile.getProfileId() });
			dumpedAlertsCount.incrementAndGet();
			return true;
		}
		LogWriter.ALERT.log(Level.INFO, "Alert dump to ES failed fro alertId:{0} for alert profile {1}",
				new Object[] { alertMap.get("ALERT_ID"), alertProfile.getProfileId() });
		return false;
	}

	/**
	 * Exceptions from rendering are logged and swallowed, leaving the message keys unset. The
	 * finally block still adds the general keys, so dumpAlert always finds ALERT_ID and
	 * ALERT_GENERATED_TIME.
	 */
	private static void prepareAlertMap(AlertMap alertMap, AlertProfile alertProfile) {
		try {
			AlertProfileType type = alertProfile.getAlertProfileType();
			String alertMessage = alertProfile.getAlertMessage();
			// Passed to the macro replacement and stored afterwards as ALERT_MESSAGE_KEYS.
			List<String> keyList = new ArrayList<>();
			// Report and entity alerts carry an anomaly, whose fields both feed the macros and are
			// copied into the map. Every other type, such as card alerts, renders with a null
			// anomaly against the card message macro set.
			if (type.type().equals(AlertProfileTypes.REPORT) || type.type().equals(AlertProfileTypes.ENTITY)) {
				JSONObject anomaly = alertMap.getAnomaly();
				prepareAnomlyAlertMap(alertMap, anomaly);
				alertMessage = AlertUtil.replaceMacrosandFormatForAlertMessage(alertMessage, alertMap, anomaly,
						alertProfile, keyList,
						AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getAlertMsgMacroGroup(type.type()).getId()));
			} else {
				alertMessage = AlertUtil.replaceMacrosandFormatForAlertMessage(alertMessage, alertMap, null,
						alertProfile, keyList,
						AlertUtil.ALERT_MACROS.get(AlertMacroGroups.CARD_ALERT_MESSAGE.getId()));
			}
			alertMap.put("ALERT_MESSAGE", alertMessage);
			alertMap.put("ALERT_MESSAGE_KEYS", keyList);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			putGeneralAlertInfo(alertMap, alertProfile);
		}
	}

	/**
	 * Copies identifying anomaly fields under shorter keys. The required getters throw on a
	 * missing or non-numeric field; the exception is logged and copying stops there, so keys put
	 * earlier remain and later ones are absent.
	 */
	public static void prepareAnomlyAlertMap(AlertMap alertMap, JSONObject anomaly) {
		try {
			alertMap.put("ANOMALY_ID", alertMap.getAnomalyId());
			alertMap.put("ANOMALY_TYPE", anomaly.getInt("UEBA_ANOMALY_TYPE"));
			alertMap.put("ENTITY_ID", anomaly.getLong("UEBA_ENTITY_ID"));
			alertMap.put("BASE_MODEL_ID", anomaly.getLong("UEBA_BASE_MODEL_ID"));
			alertMap.put("ENTITY_TYPE", anomaly.getInt("UEBA_ENTITY_TYPE"));
			alertMap.put("SUB_CATEGORY_ID", anomaly.getInt("UEBA_SUB_CATEGORY_ID"));
			// With a null default, INNER_MODEL_ID is stored as null when the anomaly lacks it.
			alertMap.put("INNER_MODEL_ID", anomaly.optString("UEBA_INNER_MODEL_ID", null));

			// Only anomalies carrying a time-zone key get the detailed UEBA_ fields; others keep
			// just the identifiers above.
			if (!anomaly.has("UEBA_ML_TIME_ZONE_ID")) {
				return;
			}
			alertMap.put("UEBA_ANOMALY_TYPE", anomaly.getInt("UEBA_ANOMALY_TYPE"));
			alertMap.put("UEBA_ENTITY_NAME", anomaly.getString("UEBA_ENTITY_NAME"));
			alertMap.put("UEBA_SUB_CATEGORY_ID", anomaly.getInt("UEBA_SUB_CATEGORY_ID"));
			// The time zone stored is the system parameter, not the anomaly's own value; the
			// anomaly key only gates this block.
			alertMap.put("UEBA_ML_TIME_ZONE_ID", GeneralUtil.getSysParams("TIMEZONE_ID"));
			// Missing optional fields default to the text of an empty JSON object, an empty array
			// or an empty string, so the document always has these keys.
			alertMap.put("UEBA_OBTAINED_FIELD", anomaly.optString("UEBA_OBTAINED_FIELD", "{}"));
			alertMap.put("UEBA_CONVERSION_FIELDS", anomaly.optString("UEBA_CONVERSION_FIELDS", "{}"));
			alertMap.put("UEBA_SEASONALITY_TYPE", anomaly.optString("UEBA_SEASONALITY_TYPE", ""));
			alertMap.put("UEBA_AGGREGATION_TYPE", anomaly.optString("UEBA_AGGREGATION_TYPE", ""));
			alertMap.put("UEBA_EXPECTED_VALUE", anomaly.optString("UEBA_EXPECTED_VALUE", ""));
			alertMap.put("UEBA_ACTUAL_VALUE", anomaly.optString("UEBA_ACTUAL_VALUE", "{}"));
			alertMap.put("UEBA_FIELD_LIST", anomaly.optString("UEBA_FIELD_LIST", "[]"));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Severity, type and status are stored as enum ordinals, so reordering those enums changes how
	 * stored alerts read back.
	 */
	private static void putGeneralAlertInfo(AlertMap alertMap, AlertProfile alertProfile) {
		alertMap.put("ALERT_PROFILE_ID", alertProfile.getProfileId());
		alertMap.put("ALERT_PROFILE_NAME", alertProfile.getProfileName());
		alertMap.put("ALERT_SEVERITY", alertProfile.getSeverity().ordinal());
		alertMap.put("ALERT_TYPE", alertProfile.getAlertProfileType().type().ordinal());
		alertMap.put("IS_MAIL_ACTION_CONFIGURED",
				EMailAlertActionFactory.isActionConfigured(alertProfile.getProfileId()));
		alertMap.put("IS_SMS_ACTION_CONFIGURED",
				SMSAlertActionFactory.isActionConfigured(alertProfile.getProfileId()));
		alertMap.put("ALERT_STATUS", AlertStatus.OPEN.ordinal());
		alertMap.put("NOTES", new ArrayList<>());
		alertMap.put("ASSIGNED_TO_ID", -1);
		alertMap.put("USER_ID", alertProfile.getUserId());
		// A fresh unique id on every call; it becomes the Elasticsearch document id and the value
		// dump logs.
		alertMap.put("ALERT_ID", EsIndices.ALERT_INDEX.generateUniqueId());
		// Also selects the daily index in dumpAlert, which casts it back to Long.
		alertMap.put("ALERT_GENERATED_TIME", System.currentTimeMillis());
	}

	/**
	 * The index name is the alert index base name followed by the generation date in MM-dd-yyyy
	 * form, so alerts from one calendar day share an index. The whole map becomes the document
	 * source under the ALERT_ID id, and the chosen index is then recorded on the map. Returns true
	 * once the document is handed to the indexer.
	 */
	public static boolean dumpAlert(AlertMap alertMap) {
		String alertName = EsIndices.ALERT_INDEX.getIndexName()
				+ DateTimeUtil.formatDate(((Long) alertMap.get("ALERT_GENERATED_TIME")), "MM-dd-yyyy");
		alertIndexer.indexDocument(new ESIndexer.Document(alertName, "_doc", alertMap.get("ALERT_ID").toString())
				.setSource(new JSONObject(alertMap)));
		alertMap.setAlertIndex(alertName);
		return true;
	}

	/**
	 * Flushes pending documents and blocks until indexing finishes; the processor calls this once
	 * the queue is empty after a stop signal.
	 */
	public static void flushBulkProcessor() {
		alertIndexer.flush();
		alertIndexer.waitForCompletion();
	}
}
