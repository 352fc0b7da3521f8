/*
 * Converts one raw alert record, held as a JSONObject, into a display-ready record by changing the
 * object in place. normalizeData runs three steps in a fixed order. First, processAlertObject
 * replaces numeric codes, ids and timestamps with localized text and names. Second, the excluded
 * keys are removed. Third, the remaining column keys are renamed to their localized display names.
 * Exclusion runs before renaming, so each exclude entry is matched against internal column keys.
 * The first and third steps catch and log their own exceptions, so a failure leaves the record
 * partly converted and does not reach the caller.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.alert.profilemanager.AlertStatus;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsDataAnalyzer {

	public static void normalizeData(JSONObject alertObject, String[] excludes, ClientRequest cReq) {
		processAlertObject(alertObject, cReq);
		excludsFields(alertObject, excludes);
		processAlertFieldKeys(alertObject, cReq.getRb());
	}

	public static void processAlertObject(JSONObject alertObject, ClientRequest cReq) {
		ADSResourceBundle rb = cReq.getRb();
		try {
			// ALERT_MESSAGE_KEYS is removed here and passed in as the message arguments, so it
			// never reaches the output. The cast expects an ArrayList<String>. ENTITY_ID is read
			// with -1 as the fallback, before it is removed below.
			alertObject.put("ALERT_MESSAGE", ManageAlertUtil.getFormattedAlertMsg(alertObject.optString("ALERT_MESSAGE", null), (ArrayList<String>) alertObject.remove("ALERT_MESSAGE_KEYS"), rb, Long.valueOf(alertObject.optLong("ENTITY_ID", -1l)), cReq.getRoleName()));
			alertObject.put("ALERT_SEVERITY", rb.getString(AlertSeverity.getSeverity(alertObject.getInt("ALERT_SEVERITY")).getNameKey()));
			alertObject.put("ALERT_TYPE", rb.getString(AlertProfileTypes.getProfileType(alertObject.getInt("ALERT_TYPE")).getTypeStrKey()));
			alertObject.put("ALERT_STATUS", rb.getString(AlertStatus.getAlertStatus(alertObject.getInt("ALERT_STATUS")).getNameKey()));
			alertObject.put("ALERT_GENERATED_TIME", DateTimeUtil.formatDate(alertObject.getLong("ALERT_GENERATED_TIME"), cReq.getLocale()));
			// The raw numeric type is kept because ENTITY_TYPE is overwritten with a label on the
			// next line. ENTITY_NAME still needs the number to choose its mask field.
			int entityType = alertObject.getInt("ENTITY_TYPE");
			alertObject.put("ENTITY_TYPE", ReportUtil.getUserHostLabel(entityType, rb));
			// These ids are removed from the output, and their values drive the name lookups
			// below.
			Object profileId = alertObject.remove("ALERT_PROFILE_ID");
			Object entityId = alertObject.remove("ENTITY_ID");
			Object cardId = alertObject.remove("CARD_ID");
			Object subcategoryid=alertObject.remove("SUB_CATEGORY_ID");
			// optLong gives 0 when the key is absent or not numeric, and the check further down
			// leaves a 0 interval unchanged.
			Long thresholdInterval = alertObject.optLong("THRESHOLD_INTERVAL");
			if (profileId != null) {
				alertObject.put("ALERT_PROFILE_NAME", ManageProfileUtil.getProfileName(Long.parseLong(profileId.toString()), rb, rb.getString(alertObject.optString("ALERT_PROFILE_NAME", null))));
			}
			if (entityId == null) {
				alertObject.put("ENTITY_NAME", "-");
			} else {
				alertObject.put("ENTITY_NAME", DataMaskUtil.getHashValue(EntitiesUtil.getEntityName(Long.parseLong(entityId.toString()), "-"), DataMaskUtil.getFieldName(entityType), cReq.getRoleName()));
			}
			if (cardId != null) {
				alertObject.put("CARD_NAME", ManageAlertUtil.getCardName(Long.parseLong(cardId.toString()), rb, null));
			}
			if (alertObject.optBoolean("IS_THRESHOLD_ALERT")) {
				// Type 2 maps to the smart label. Any other value maps to manual, including an
				// absent type, because optInt then gives 0.
				alertObject.put("THRESHOLD_TYPE", alertObject.optInt("THRESHOLD_TYPE") == 2 ? rb.getString("ueba.alert.threshold.smart") : rb.getString("ueba.alert.threshold.manual"));
			}
			if (subcategoryid != null ) {
				// The cast expects an Integer. Any other stored type throws, and the catch below
				// then skips every later conversion.
				SubCategory subCategory=CollectionManager.getInstance().getSubcategory((Integer)subcategoryid);
				if(subCategory !=null){
					String subCategoryName=subCategory.getSubCategoryName();
					// Only names with this prefix are resolved as resource keys; other names are
					// used as they are.
					if(subCategoryName.startsWith("ueba.sub_category."))
					{
						subCategoryName= rb.getString(subCategoryName + ".sub_category_report_name"); 
					}
					alertObject.put("SUB_CATEGORY",subCategoryName);
				}
			}
			if (!thresholdInterval.equals(0l)) {
				// Converts milliseconds to whole minutes with integer division, so 150000 ms
				// becomes 150000 / 60000 = 2 minutes and the remaining 30 seconds are dropped.
				alertObject.put("THRESHOLD_INTERVAL", (thresholdInterval / (60 * 1000)) + " " + rb.getString("ueba.common.calendar.minutes"));
			}
			alertObject.remove("ASSIGNED_TO_ID");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void processAlertFieldKeys(JSONObject alertObject, ADSResourceBundle rb) {
		try {
			JSONArray columns = ManageAlertUtil.alertsColumns();
			for (int i = 0; i < columns.length(); i++) {
				JSONObject column = columns.getJSONObject(i);
				String name = column.get("COLUMN_NAME").toString();
				String dislayName = rb.getString(column.get("COLUMN_DISPLAY_NAME").toString());
				// A column whose localized name equals its internal name keeps its key. Otherwise
				// the value moves to the display-name key. opt returns null for a missing key, so
				// absent columns are never added.
				if (!name.equals(dislayName)) {
					Object value = alertObject.opt(name);
					if (value != null) {
						alertObject.remove(name);
						alertObject.put(dislayName, value);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void excludsFields(JSONObject logData, String[] fields) {
		for (String field : fields) {
			if (logData.has(field)) {
				logData.remove(field);
			}
		}
	}
}
