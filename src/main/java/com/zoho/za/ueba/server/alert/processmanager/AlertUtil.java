/*
 * Builds the text and values for alert notifications from stored macro definitions, an alert's
 * map, its anomaly JSON and its alert profile. Macro names are loaded from the UEBAMacros and
 * UEBAMacrosMapping tables, either grouped into the shared ALERT_MACROS map or as a
 * name-to-display-name map. Templates with %NAME% tokens are filled in one of two ways:
 * replaceMacrosForNotification writes localized final text (HTML-safe for email), while
 * replaceMacrosandFormatForAlertMessage writes "{key}" and "###value###" placeholders and collects
 * the keys for later lookup. getMacroMapForTicketingTool fills the same macros into a JSON object
 * instead of a template. Entity names come from UEBAUniqueEntitiesTable and are passed through
 * DataMaskUtil for the caller's role.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.CardBased;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.report.AnomalyType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertUtil {

    /**
     * Only static members, so instances are never needed.
     */
    private AlertUtil()
    {

    }   
	/**
	 * Matches a %NAME% token, where NAME is letters, digits or underscores; group 1 holds the name
	 * without the percent signs, e.g. "%RISK_SCORE%" gives "RISK_SCORE".
	 */
	private static final Pattern PATTERN = Pattern.compile("\\%(\\w+)\\%");
    
    /**
     * Every one of these bundle keys is added to the caller's key list whenever an alert message
     * template embeds UEBA_ANOMALY_MESSAGE, so the caller can resolve them later.
     */
    public static final List<String> ANOMALY_MSGKEYS = Arrays.asList("ueba.dashboard.users.user","ueba.dashboard.entities.entity","ueba.dashboard.pattern","ueba.dashboard.obtained","ueba.dashboard.expected","ueba.dashboard.threshold","ueba.dashboard.rare_pattern_txt","ueba.dashboard.weekend_anomaly_txt","ueba.dashboard.events","ueba.dashboard.seasonal_exceed_pre_text","ueba.dashboard.seasonal_exceed_post_text","ueba.dashboard.interval","ueba.dashboard.daily","ueba.dashboard.monthly","ueba.common.calendar.every_hour","ueba.common.calendar.every_6_hours","ueba.common.calendar.every_12_hours","ueba.common.calendar.every_24_hours","ueba.dashboard.time_seasonal_monthly_anomaly_txt");
	/**
	 * Maps a macro group id to its macro names. Filled only by populateAlertMacros; it is a plain
	 * static HashMap shared by all callers.
	 */
	public static final Map<Integer, List<String>> ALERT_MACROS = new HashMap<>();

    /**
     * Loads every macro name into ALERT_MACROS under its group id. The map is never cleared, so
     * each call appends to the lists already there. A database failure is logged and leaves the
     * map partly filled, and the closing info line is still written.
     */
    public static void populateAlertMacros() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAMacrosMapping"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
		Join join = new Join("UEBAMacrosMapping", "UEBAMacros", new String[] { "MACRO_ID" }, new String[] { "MACRO_ID" },
				1);
		selectQuery.addJoin(join);
		// Rows come in ascending group id order, so all names of one group are read together and
		// appended in row order.
		selectQuery
				.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
		Connection conn = null;
		DataSet dataSet = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			while (dataSet.next()) {
				// The group id is parsed from the value's string form, so any numeric column type
				// maps to an Integer key.
				Integer macrsGroupID = Integer
						.parseInt(dataSet.getValue("MACRO_GROUP_ID").toString());
				// The list for a group is created on the first row of that group and reused for
				// the rows after it.
				List<String> list = ALERT_MACROS.get(macrsGroupID);
				if (list == null) {
					list = new ArrayList<>();
					ALERT_MACROS.put(macrsGroupID, list);
				}
				list.add(dataSet.getAsString("MACRO_NAME"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			// Runs on success and on failure, so the data set and connection are released either
			// way.
			DBUtil.closeDataSetAndConnection(dataSet, conn);
		}
		LogWriter.ALERT.info("Alert Macros Map populated");
    }
    
    /**
     * Returns macro name to display name for the macros linked to the all-macros group. On a
     * failure the error is logged and whatever was read so far is returned, possibly an empty map.
     * A name that appears twice keeps the display name of its last row.
     */
    public static Map<String, String> getAllAlertMacros() {
		Map<String, String> alertMap = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAMacros"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAMacros", "DISPLAY_NAME"));
		Join join = new Join("UEBAMacros", "UEBAMacrosMapping", new String[] { "MACRO_ID" }, new String[] { "MACRO_ID" },
				1);
		selectQuery.addJoin(join);
		selectQuery
				.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
		selectQuery
				.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "PRIORITY"), true));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"),
						AlertMacroGroups.getAllAlertMacrosGroup().getId(),
						0));
		// try-with-resources closes the data set and then the connection, even when reading a row
		// throws.
		try(Connection conn = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn)) {
			while (dataSet.next()) { 
				String name = dataSet.getAsString("MACRO_NAME");
				String displayName = dataSet.getAsString("DISPLAY_NAME");
				alertMap.put(name, displayName);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return alertMap;
    }
    
    /**
     * Converts a severity value into search form. Categories named "ueba.category.windows" use the
     * Windows converter; every other category uses the syslog converter.
     */
    public static Object getSeverityValue(Integer categoryID, Object value) {
		String categoryName = CollectionManager.getInstance().getCategory(categoryID).getCategoryName();
		if (categoryName.equals("ueba.category.windows")) {
			value = WindowsSeverityConverter.convertForSearch(value);
		} else {
			value = SysLogSeverityConverter.convertForSearch(value);
		}
		return value;
	} 
    /**
     * Records values under alertActionsStatus[actionStatusKey]["SUCCESS" or "FAILURE"], chosen by
     * status. Example: value {"a","b"}, status true and no entry yet gives {actionStatusKey:
     * {"SUCCESS": ["a","b"]}}. A value is skipped when it already occurs in the array's JSON text.
     * Errors are logged, not thrown.
     */
    public static void setActionStatusToAlert(String[] value, JSONObject  alertActionsStatus, String actionStatusKey, Boolean status) {

        try {
            JSONObject actionStatus = alertActionsStatus.optJSONObject(actionStatusKey);

            // The new inner object is put into the outer one before it is filled, so later changes
            // to it show in alertActionsStatus.
            if (actionStatus == null) {
                actionStatus = new JSONObject();
                alertActionsStatus.put(actionStatusKey, actionStatus);
            }
            JSONArray array = actionStatus.optJSONArray(status ? "SUCCESS" : "FAILURE");
            if (array == null) {
                array = new JSONArray();
            }
            String arrayString = array.toString();
            for(String str : value){
                if(!arrayString.contains(str)){
                    array.put(str);
                }
            }
            // The array is put back because a newly created array is not yet linked to
            // actionStatus.
            actionStatus.put(status ? "SUCCESS" : "FAILURE", array);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }  

    /**
     * Splits on ";" and trims each part, e.g. "a; b ;c" gives [a, b, c]. An empty string gives one
     * empty element, and a null input is logged and gives an empty list.
     */
    public static List<Object> formList(String str) {
		List<Object> resultedList = new ArrayList<>();
		try {
			String[] val = str.split(";");
			for (String s : val) {
				resultedList.add(s.trim());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultedList;
    }
    
    /**
     * Turns an HTML anomaly message into one plain line. Splits on "<br>", drops "<b>", "</b>" and
     * "</p></div>", then joins the parts with ", ". Example: "<b>User</b>: x<br>Count:
     * 5</p></div>" gives "User: x, Count: 5".
     */
    public static String processAnoamlyMessage(String anomalyMessage) {
		String[] anom = anomalyMessage.split("<br>");
		StringBuffer finalString = new StringBuffer();
		for (String s : anom) {
			finalString.append(s.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("</p></div>", ""));
			finalString.append(", ");
		}
		String str = finalString.toString();
		// split always returns at least one part, so there is always a trailing ", " to cut; an
		// empty message gives "".
		return str.substring(0, str.length() - 2);
    }
    
    /**
     * Same as processAnoamlyMessage, but bold tags become the markers ###bopen and ###bclose. The
     * markers contain no '<' or '>', so they are not changed by the escaping done for email in
     * replaceMacrosForNotification.
     */
    public static String processAnoamlyMessageHTML(String anomalyMessage) {
		String[] anom = anomalyMessage.split("<br>");
        StringBuffer finalString = new StringBuffer();
        for (String s : anom) {
            finalString.append(s.replaceAll("<b>", "###bopen").replaceAll("</b>", "###bclose")
                    .replaceAll("</p></div>", ""));
            finalString.append(", ");
        }
        String str = finalString.toString();
        return str.substring(0, str.length() - 2);
    }
    
    /**
     * Replaces each %NAME% token in content with its final, localized value. Tokens missing from
     * macros, values that are null or empty, and values whose lookup throws all become "-". For
     * email, values have '<' and '>' escaped, and newlines are turned into "<br/>" only after all
     * replacements, so those tags are not escaped. The result is trimmed.
     */
    public static String replaceMacrosForNotification(String content, AlertMap alertMap, JSONObject anomaly,
			AlertProfile profile, List<String> macros, TimeZone timeZone, ADSResourceBundle bundle, boolean isEmail, String role) {
        StringBuffer finalContent = new StringBuffer();
		Matcher m = PATTERN.matcher(content);
		while (m.find()) {
			String token = m.group(1);
			if (!macros.contains(token)) {
				// quoteReplacement keeps '$' and '\' literal in the replacement text.
				m.appendReplacement(finalContent, Matcher.quoteReplacement("-"));
				continue;
			}
			Object replacement = null;
			try {
				switch (token) {
				case "ENTITY_NAME": 
					// The AD entity id comes from the anomaly. If missing, the alert's
					// AD_ENTITY_ID is used only when it differs from ENTITY_ID: AD 42 and entity 7
					// give 42, while both 7 leave -1, so only the entity's own row is used.
					long adEntityId = anomaly.optLong("AD_ENTITY_ID", -1);
					if (adEntityId == -1) {
						adEntityId = (((Long) alertMap.getOrDefault("AD_ENTITY_ID", -1l))
									.longValue() != ((Long) alertMap.getOrDefault("ENTITY_ID", -1l)).longValue())
										? ((Long) alertMap.getOrDefault("AD_ENTITY_ID", -1l)).longValue()
										: adEntityId;
						}
					replacement = getMaskedEntityName(((Long)alertMap.get("ENTITY_ID")), adEntityId, role);
					break;
				case "UEBA_SUB_CATEGORY_NAME":
					String key = anomaly.optString("UEBA_SUB_CATEGORY_NAME");
					// Sub-category bundle keys get the report-name suffix and are localized; any
					// other value is inserted verbatim.
					if (key.startsWith("ueba.sub_category.")) {
						key += ".sub_category_report_name";
						replacement = bundle.getString(key);
					} else {
						replacement = key;
					}
					break;
				case "UEBA_ANOMALY_MESSAGE":
					// The message is prepared on a map copy of the anomaly with the caller's time
					// zone and role, then flattened into HTML-marker or plain form.
					Map<String, Object> anomalyMap = JSONUtil.JSONObjectToMap(anomaly);
					String anomalyMsg = (String)anomalyMap.getOrDefault("UEBA_ANOMALY_MESSAGE", null);
					if (anomalyMsg != null) {
						AnomalyMessageUtil.prepareAnomalyMessageData(anomalyMap, "UEBA_ANOMALY_MESSAGE", timeZone, bundle, role);
						anomalyMsg = (String) anomalyMap.get("UEBA_ANOMALY_MESSAGE");
						if (isEmail) {
							replacement = processAnoamlyMessageHTML(anomalyMsg);
						} else {
							replacement = processAnoamlyMessage(anomalyMsg);
						}
					}
					break;
				case "UEBA_ANOMALY_TYPE":
					key = AnomalyType.getAnomalyType(anomaly.getInt("UEBA_ANOMALY_TYPE")).getNameKey();
					replacement = bundle.getString(key);
					break;
				case "THRESHOLD_COUNT":
					replacement = alertMap.get("THRESHOLD_COUNT");
					break;
				case "THRESHOLD_INTERVAL":
					Object val = alertMap.get("THRESHOLD_INTERVAL");
					// Milliseconds to whole minutes by integer division, e.g. 300000 gives 5 and
					// 90000 gives 1. The cast needs an Integer; any other type throws, is logged,
					// and the token becomes "-".
					if (val != null)
						replacement = ((int)val )/ (60000L);						 
					break;
				case "CARD_NAME" : 
					// The cast to CardBased throws for other profile types, which leaves the token
					// as "-".
					replacement = bundle.getString(((CardBased) profile.getAlertProfileType()).getCardNameKey());
					break;
				case "RISK_SCORE":
					replacement = alertMap.get("RISK_SCORE");
					break;
				case "THRESHOLD_RISK_SCORE":
					replacement = ((CardBased) profile.getAlertProfileType()).getRiskScoreThreshold();
					break;
				case "ALERT_PROFILE_NAME":
					// The profile name is used as a bundle key.
					replacement = bundle.getString(profile.getProfileName()); 
					break;
				case "ALERT_SEVERITY":
					key = profile.getSeverity().getNameKey();
					replacement = bundle.getString(key);
					break;
				case "ALERT_GENERATED_TIME":
					replacement = DateTimeUtil
							.formatDate(((Long)alertMap.get("ALERT_GENERATED_TIME")));
					break;
				case "ALERT_TYPE":
					replacement = bundle.getString(profile.getAlertProfileType().type().getTypeStrKey());
					break;
				case "TIME":
					replacement = DateTimeUtil.formatDate(Long.parseLong(anomaly.get("TIME")
							.toString()));
					break;
				case "THRESHOLD_TYPE":
					if (alertMap.containsKey("IS_THRESHOLD_ALERT")) {
						// threshold type 2 is the smart threshold
						replacement = profile.getThresholdType() == 2
						? bundle.getString("ueba.alert.smart_threshold")
								: bundle.getString("ueba.alert.manual_threshold");
					} else {
						// For alerts without the IS_THRESHOLD_ALERT key, the anomaly's own
						// THRESHOLD_TYPE field is used, as in the default case.
						replacement = anomaly.opt(token);
					}
					break;
				default:
					// Any other allowed macro is read from the anomaly field of the same name; a
					// missing field gives "-".
					replacement = anomaly.opt(token);
					break;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}

			if (replacement == null || replacement.toString().isEmpty()) {
				// "-" has no '$' or '\', so it is safe to pass without quoting.
				m.appendReplacement(finalContent, "-");
			} else {
				String replacementValue = replacement.toString();
				if (isEmail) {
					replacementValue = replacementValue.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				}
				m.appendReplacement(finalContent, Matcher.quoteReplacement(replacementValue));
			}
		}
		// appendTail copies the text after the last token, or all of content when no token
		// matched.
		m.appendTail(finalContent); // append the rest of the contents
        String formatedString = finalContent.toString();
		if (isEmail) {
			formatedString = formatedString.replaceAll("\n", Matcher.quoteReplacement("<br/>"));
        }
        return formatedString.trim();
    }
	
	/**
	 * Builds a message template instead of final text. Values that need localizing become "{key}",
	 * and each key is appended to the caller's keysList, which can then hold duplicates. Times
	 * become "###epoch###" with the raw stored value. Unlike the notification variant, unknown
	 * macros and non-threshold THRESHOLD_TYPE become "-", and nothing is HTML-escaped.
	 */
	public static String replaceMacrosandFormatForAlertMessage(String content, AlertMap alertMap, JSONObject anomaly,
			AlertProfile profile, List<String> keysList, List<String> macros) {
		StringBuffer finalContent = new StringBuffer();
		Matcher m = PATTERN.matcher(content);
		while (m.find()) {
			String token = m.group(1);
			if (!macros.contains(token)) {
				m.appendReplacement(finalContent, Matcher.quoteReplacement("-"));
				continue;
			}
			Object replacement = null;
			try {
				switch (token) {
				case "ENTITY_NAME":
					String key = "UEBA_ENTITY_NAME";
					// The entity name is left as the placeholder {UEBA_ENTITY_NAME}; no entity
					// lookup or masking is done here.
					replacement = "{"+key+"}";
					keysList.add(key); 
					break;
				case "UEBA_SUB_CATEGORY_NAME":
					key = anomaly.optString("UEBA_SUB_CATEGORY_NAME");
					if (key.startsWith("ueba.sub_category.")) {
						key += ".sub_category_report_name";
					}
					replacement = "{"+key+"}";
					keysList.add(key);
					break;
				case "UEBA_ANOMALY_MESSAGE":
					String anomalyMsg = anomaly.optString("UEBA_ANOMALY_MESSAGE", null);
					if (anomalyMsg != null) { 
						// The raw message is flattened without preparation, so all ANOMALY_MSGKEYS
						// are added for the caller to resolve.
						replacement = processAnoamlyMessage(anomalyMsg); 
						keysList.addAll(ANOMALY_MSGKEYS); 
					}
					break;
				case "UEBA_ANOMALY_TYPE":
					key = AnomalyType.getAnomalyType(anomaly.getInt("UEBA_ANOMALY_TYPE")).getNameKey();
					replacement = "{"+key+"}";
					keysList.add(key);
					break;
				case "THRESHOLD_COUNT":
					replacement = alertMap.get("THRESHOLD_COUNT");
					break;
				case "THRESHOLD_INTERVAL":
					Object val = alertMap.get("THRESHOLD_INTERVAL");
					if (val != null)
						replacement = ((int)val )/ (60000L);						 
					break;
				case "CARD_NAME" : 
					key = ((CardBased) profile.getAlertProfileType()).getCardNameKey();
					replacement = "{"+key+"}";
					keysList.add(key);
					break;
				case "RISK_SCORE":
					replacement = alertMap.get("RISK_SCORE");
					break;
				case "THRESHOLD_RISK_SCORE":
					replacement = ((CardBased) profile.getAlertProfileType()).getRiskScoreThreshold();
					break;
				case "ALERT_PROFILE_NAME":
					replacement = profile.getProfileName();
					// The profile name goes into the placeholder and the key list as a bundle key.
					replacement = "{"+profile.getProfileName()+"}";
					keysList.add(profile.getProfileName());
					break;
				case "ALERT_SEVERITY":
					key = profile.getSeverity().getNameKey();
					replacement = "{"+key+"}";
					keysList.add(key);
					break;
				case "ALERT_GENERATED_TIME":
					// The ### markers wrap the raw alert time, e.g. "###1700000000000###", so it
					// can be formatted later; a missing value gives "###null###".
					replacement = "###"+alertMap.get("ALERT_GENERATED_TIME")+"###";
					break;
				case "ALERT_TYPE":
					key = profile.getAlertProfileType().type().getTypeStrKey();
					replacement = "{"+key+"}";
					keysList.add(key);
					break;
				case "TIME":
					replacement = "###"+anomaly.get("TIME")+"###";
					break;
				case "THRESHOLD_TYPE":
					if (alertMap.containsKey("IS_THRESHOLD_ALERT")) { 
						key = profile.getThresholdType() == 2
						? "ueba.alert.smart_threshold" : "ueba.alert.manual_threshold";
					replacement = "{"+key+"}";
					keysList.add(key);
					} else {
						replacement = "-";
					}
					break;
				default:
					replacement = "-";
					break;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}

			if (replacement == null || replacement.toString().isEmpty()) {
				m.appendReplacement(finalContent, "-");
			} else {
				String replacementValue = replacement.toString(); 
				m.appendReplacement(finalContent, Matcher.quoteReplacement(replacementValue));
			}
		}
		m.appendTail(finalContent); // append the rest of the contents
        String formatedString = finalContent.toString();
        return formatedString.trim();
    }
    
    /**
     * Resolves every macro at once into a JSON object for a ticketing tool, localized with the
     * profile's locale, using the product time zone for the anomaly message. An exception stops
     * the filling, and the keys added so far are still returned. With org.json, putting a null
     * value adds no key, so absent alert fields are simply missing.
     */
    public static JSONObject getMacroMapForTicketingTool(AlertMap alertObject, String role) {
		JSONObject macroMap = new JSONObject();
		try {
			AlertProfile profile = AlertProfileManager.getInstance()
					.getAlertProfile(alertObject.getProfileId());
			JSONObject anomaly = alertObject.getAnomaly();
			ADSResourceBundle bundle = UEBAI18N.getInstance().getBundle(new Locale(profile.getLocale()));
			String val;
			long adEntityId = anomaly.optLong("AD_ENTITY_ID", -1);
			if (adEntityId == -1) {
				// Same AD entity fallback as the ENTITY_NAME macro: the alert's AD_ENTITY_ID is
				// used only when it differs from ENTITY_ID.
				adEntityId = (((Long) alertObject.getOrDefault("AD_ENTITY_ID", -1l))
						.longValue() != ((Long) alertObject.getOrDefault("ENTITY_ID", -1l)).longValue())
							? ((Long) alertObject.getOrDefault("AD_ENTITY_ID", -1l)).longValue()
							: adEntityId;
			}
			macroMap.put("ENTITY_NAME", getMaskedEntityName(((Long)alertObject.get("ENTITY_ID")), adEntityId, role));
			val = anomaly.optString("UEBA_SUB_CATEGORY_NAME");
			if (val.startsWith("ueba.sub_category.")) {
				val = bundle.getString(val + ".sub_category_report_name");
			} 
			macroMap.put("UEBA_SUB_CATEGORY_NAME", val);
			Map<String, Object> anomalyMap = JSONUtil.JSONObjectToMap(anomaly);
			String anomalyMsg = (String)anomalyMap.getOrDefault("UEBA_ANOMALY_MESSAGE", null);
			if (anomalyMsg != null) {
				AnomalyMessageUtil.prepareAnomalyMessageData(anomalyMap, "UEBA_ANOMALY_MESSAGE", TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), bundle, role);
				anomalyMsg = (String) anomalyMap.get("UEBA_ANOMALY_MESSAGE");
				// HTML entities in the flattened message are unescaped, since ticket text is not
				// HTML.
				macroMap.put("UEBA_ANOMALY_MESSAGE", StringEscapeUtils.unescapeHtml(processAnoamlyMessage(anomalyMsg)));
			}
			// optInt gives 0 when the type is missing; the key is added only when getAnomalyType
			// returns a type.
			AnomalyType anomalyType = AnomalyType.getAnomalyType(anomaly.optInt("UEBA_ANOMALY_TYPE"));
			if (anomalyType != null) {
				macroMap.put("UEBA_ANOMALY_TYPE", bundle.getString(anomalyType.getNameKey()));
			}
			macroMap.put("THRESHOLD_COUNT", alertObject.get("THRESHOLD_COUNT"));
			Integer interval = (Integer)alertObject.get("THRESHOLD_INTERVAL");
			if (interval != null) {
				macroMap.put("THRESHOLD_INTERVAL", (interval)/ (60000L));						 
			}
			// Card name and risk score threshold are added only for CARD profiles, which avoids
			// the CardBased cast failing.
			if (profile.getAlertProfileType().type() == AlertProfileTypes.CARD) {
				macroMap.put("CARD_NAME",
						bundle.getString(((CardBased) profile.getAlertProfileType()).getCardNameKey()));
			}
			macroMap.put("RISK_SCORE", alertObject.get("RISK_SCORE"));
			if (profile.getAlertProfileType().type() == AlertProfileTypes.CARD) {
				macroMap.put("THRESHOLD_RISK_SCORE",
						((CardBased) profile.getAlertProfileType()).getRiskScoreThreshold());
			}
			macroMap.put("ALERT_PROFILE_NAME", bundle.getString(profile.getProfileName()));
			macroMap.put("ALERT_PROFILE_DESCRIPTION", bundle.getString(profile.getProfileDescription()));
			val = profile.getSeverity().getNameKey();
			macroMap.put("ALERT_SEVERITY", bundle.getString(val));
			Long alertGeneratedTime = (Long) alertObject.get("ALERT_GENERATED_TIME");
			if (alertGeneratedTime != null) {
				val = DateTimeUtil.formatDate(alertGeneratedTime);
				macroMap.put("ALERT_GENERATED_TIME", val);
			}
			macroMap.put("ALERT_TYPE", bundle.getString(profile.getAlertProfileType().type().getTypeStrKey()));
			// An empty anomaly skips TIME; a non-empty one without TIME throws here and ends the
			// filling.
			if (!anomaly.isEmpty()) {
				val = DateTimeUtil.formatDate((Long.parseLong(anomaly.get("TIME").toString())));
				macroMap.put("TIME", val);
			}
			if (alertObject.containsKey("IS_THRESHOLD_ALERT")) {
				macroMap.put("THRESHOLD_TYPE", profile.getThresholdType() == 2
						? bundle.getString("ueba.alert.smart_threshold")
						: bundle.getString("ueba.alert.manual_threshold"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return macroMap;
    }

    /**
     * Returns the masked display name of an entity. With an AD user row the form is "user
     * (domain\name)", each part hashed by DataMaskUtil for the role, and the domain uses the
     * HOSTNAME field type. Without it, only the name is hashed. An empty lookup result gives "".
     */
    private static String getMaskedEntityName(Long entityId, Long adEntityId, String role) {
		JSONObject entitiesRow = getEntitiesRow(entityId, adEntityId);
		String entityName = entitiesRow.optString("ENTITY_NAME","");
		String entityType = entitiesRow.optString("ENTITY_TYPE","");
		
		if (entityType.isEmpty()) {
			return "";
		} else {
			String fieldType = DataMaskUtil.getFieldName(Integer.parseInt(entityType));
			String domainName = entitiesRow.optString("DOMAIN_NAME","");
			String adUser = entitiesRow.optString("AD_USER","");
			if(!adUser.isEmpty()) {
				return DataMaskUtil.getHashValue(adUser,fieldType,role) +
						" (" + DataMaskUtil.getHashValue(domainName,"HOSTNAME",role) + "\\" + DataMaskUtil.getHashValue(entityName,fieldType,role) + ")";
			} else {
				return DataMaskUtil.getHashValue(entityName, fieldType, role);
			}
		}
    }
    
    /**
     * Fetches the entity row and, when adEntityId is not -1, the AD entity row in one persistence
     * call, then reads each row from the result. The entity row gives ENTITY_NAME, ENTITY_TYPE and
     * DOMAIN_NAME, and the AD row gives AD_USER and domainName. If the entity row is absent or any
     * read throws, the error is logged and an empty object is returned.
     */
    public static JSONObject getEntitiesRow(Long entityId, Long adEntityId)  {
		JSONObject returnObject = new JSONObject(); 
		try { 
			Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId,0); 
			if(adEntityId != -1) { 
				entityCriteria = entityCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), adEntityId,0));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable",entityCriteria ); 
			Row uniqueEntitiesRow = dataObject.getRow("UEBAUniqueEntitiesTable",
					new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId,0));  
			returnObject.put("ENTITY_NAME",uniqueEntitiesRow.get("ENTITY_NAME").toString());
			returnObject.put("ENTITY_TYPE",uniqueEntitiesRow.get("ENTITY_TYPE"));
			returnObject.put("DOMAIN_NAME",uniqueEntitiesRow.get("DOMAIN_NAME").toString());
			// With adEntityId -1 only the entity row was fetched, so this lookup finds no row
			// unless entityId is also -1, and AD_USER stays unset.
			uniqueEntitiesRow = dataObject.getRow("UEBAUniqueEntitiesTable",
					new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), adEntityId,0));  
			if(uniqueEntitiesRow !=null) {
				returnObject.put("AD_USER",uniqueEntitiesRow.get("ENTITY_NAME"));
				returnObject.put("domainName",uniqueEntitiesRow.get("DOMAIN_NAME"));
			}
		}catch(Exception e) { 
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			returnObject = new JSONObject();
		} 
		return returnObject; 
	}
   
}
