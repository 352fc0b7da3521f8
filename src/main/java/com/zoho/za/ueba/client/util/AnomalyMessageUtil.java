/*
 * Turns stored UEBA anomaly records into localized HTML message text, masking entity names and
 * field values for a role. prepareAnomalyMessageData is the entry point. It seeds a placeholder
 * map from DashboardUtil and picks a time, count, pattern, old-format or plain path, which fills
 * the map and sometimes the record. It then expands the chosen template through MapFormat and
 * writes the result back into the record. The record map is shared mutable state: helpers
 * overwrite keys such as UEBA_ACTUAL_VALUE with display text, so a record should go through this
 * only once. Most steps catch and log exceptions and return whatever they built so far.
 */
package com.zoho.za.ueba.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.html.HtmlEscapers;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.util.MapFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyMessageUtil {

	/**
	 * Returns the placeholder map, while the formatted message goes into data under messageString.
	 * If a step throws, the exception is only logged, data keeps its old message and the partly
	 * filled map is returned.
	 */
	public static Map prepareAnomalyMessageData(Map<String, Object> data, String messageString, TimeZone clientTimeZone, ADSResourceBundle rb, String roleName) {
		Map<String, String> hashMap = new HashMap<String, String>();
		try {
			Boolean isOldAnomalyMessageFormat  = false;
			hashMap = DashboardUtil.anomalyHashMap(rb);
			// A missing UEBA_ANOMALY_TYPE defaults to -1, which is non-zero, so such a record can
			// still reach the old-format branch; a non-numeric value throws and ends processing.
			int anomalyType = Integer.parseInt(String.valueOf(data.getOrDefault("UEBA_ANOMALY_TYPE", -1)));
			String messageValue ="";
			// Records with an ML time zone id use the typed builders, and types other than 1, 2
			// and 3 add nothing beyond the seeded placeholders.
			if(data.getOrDefault("UEBA_ML_TIME_ZONE_ID", null) != null) {
				switch (anomalyType) {
				case 1:
					/*Time Based anomaly*/
					prepareTimeBasedMessage(data, hashMap, clientTimeZone, rb, roleName);
					break;
				case 2:
					/*Count Based anomaly*/
					prepareCountBasedMessage(data, hashMap, rb, roleName);
					break;
				case 3:
					/*Pattern Based anomaly*/
					preparePatternBasedMessage(data, hashMap, clientTimeZone, rb, roleName);
					break;
				default:
					break;
				}
			}
			/*Old Anomaly Message Format*/
			else if(anomalyType != 0 && Integer.parseInt(String.valueOf(data.getOrDefault("ANOMALY_TYPE", -1))) != 0) {
				// Alert messages are masked as raw text here, while any other old-format message
				// is expanded first and rebuilt from its key/value entries at the end.
				if(messageString.equals("ALERT_MESSAGE")) {
					messageValue = maskOldAlertMessage((String) data.getOrDefault(messageString, ""), Integer.parseInt(String.valueOf(data.get("UEBA_ENTITY_TYPE"))), 
							EntitiesUtil.getEntityName(Long.parseLong(data.get("ENTITY_ID").toString()), "-"), roleName);
				}
				else {
					isOldAnomalyMessageFormat = true;
				}
			}
			/*Plain anomaly message*/
			else {
				preparePlainAnomalyMessage(data, hashMap, rb, roleName);
			}

			// This also covers an alert message that masks down to an empty string, in which case
			// the stored text is used instead.
			if(messageValue.isEmpty())
				messageValue = (String) data.getOrDefault(messageString, "");

			String anomalyMessage = MapFormat.format(messageValue, hashMap);
			// Masking runs after expansion because maskOldFormatAnomalyMessage parses the finished
			// message into entries. A missing entity id defaults to -1.
			if(isOldAnomalyMessageFormat)
				anomalyMessage = maskOldFormatAnomalyMessage(anomalyMessage, anomalyType, Integer.parseInt(String.valueOf(data.get("UEBA_ENTITY_TYPE"))), roleName, Long.parseLong(data.getOrDefault("UEBA_ENTITY_ID", -1L).toString())) ;
			data.put(messageString, anomalyMessage);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return hashMap;
	}

	/**
	 * Fills placeholders for count anomalies, appending the localized events word to both counts,
	 * so 42 becomes "42 " plus the ueba.dashboard.events text. Entity type is read with an Integer
	 * cast, so another numeric type throws ClassCastException, which is logged and leaves the map
	 * partly filled.
	 */
	public static Map prepareCountBasedMessage(Map<String, Object> data, Map<String, String> hashMap, ADSResourceBundle rb, String roleName) {
		try {

			String expectedValue = (String) data.get("UEBA_EXPECTED_VALUE");
			String actualValue = data.get("UEBA_ACTUAL_VALUE") + " " + rb.getString("ueba.dashboard.events");
			hashMap.put("ACTUAL_VALUE", actualValue);
			int entityType = (Integer)data.getOrDefault("UEBA_ENTITY_TYPE", -1);
			// Entity type -2 gets no mask field name, but the default -1 still asks DataMaskUtil
			// for one.
			String filedName = (entityType != -2) ? DataMaskUtil.getFieldName(entityType) : "" ;
			// The name is HTML-escaped before masking, so the hash is computed over the escaped
			// text.
			String entityName = StringEscapeUtils.escapeHtml((String) data.getOrDefault("UEBA_ENTITY_NAME", ""));
			hashMap.put("ENTITY_TYPE", ReportUtil.getUserHostLabel(entityType, rb));
			hashMap.put("ENTITY_NAME", ((entityName != "") ? DataMaskUtil.getHashValue(entityName , filedName, roleName) : entityName));
			hashMap.put("EXPECTED_VALUE", expectedValue + " " + rb.getString("ueba.dashboard.events"));
			String seasonalType = (String) data.getOrDefault("UEBA_SEASONALITY_TYPE", "");
			// Seasonal anomalies get a localized seasonality label and an aggregation label
			// wrapped as "(" + localized text + ")"; an empty aggregation stays empty.
			if(!seasonalType.equals("")){
				hashMap.put("SEASONAL_TYPE", rb.getString(seasonalType));
				String aggregationType = (String) data.getOrDefault("UEBA_AGGREGATION_TYPE", ""); 
				if(aggregationType != "")
					aggregationType = "(" + rb.getString(aggregationType) + ")";
				hashMap.put("AGGREGATION_TYPE", aggregationType);
			}
			else {
				// Non-seasonal records instead get a fixed HTML template stored as a placeholder
				// value under UEBA_ANOMALY_MESSAGE.
				hashMap.put("UEBA_ANOMALY_MESSAGE", "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br>{ueba.dashboard.count_exceed}</p></div>");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return hashMap;
	}

	/**
	 * preparePatternMatchedSequence replaces UEBA_ACTUAL_VALUE in data with plain text, so the
	 * record cannot be fed through here twice. prepareBaseModelPattern also stores FEATURE_LIST in
	 * data.
	 */
	public static Map preparePatternBasedMessage(Map<String, Object> data, Map<String, String> hashMap, TimeZone clientTimeZone, ADSResourceBundle rb, String roleName) {
		try {

			hashMap.put("BASE_MODEL_PATTERN", prepareBaseModelPattern(data, rb));
			hashMap.put("MATCHED_SEQUENCE", preparePatternMatchedSequence(data, clientTimeZone, rb, roleName));		
			hashMap.put("EXPECTED_VALUE", preparePatternExpectedSequence(data, clientTimeZone, rb, roleName));


		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return hashMap;
	}

	/**
	 * Walks UEBA_FIELD_LIST in order, taking each value from the JSON object in UEBA_ACTUAL_VALUE,
	 * and brackets UEBA_OBTAINED_FIELD: fields [A, B, C], obtained B, values a and b give "a ->
	 * [b]". One string is time-converted and masked, then stored as ACTUAL_VALUE and returned. A
	 * second, unconverted and unmasked string replaces UEBA_ACTUAL_VALUE. Both are HTML-escaped
	 * and stored even if an exception cuts the loop short.
	 */
	public static String preparePatternMatchedSequence(Map<String, Object> data, TimeZone clientTimeZone, ADSResourceBundle rb, String roleName) {
		StringBuilder matchedSequence = new StringBuilder();
		StringBuilder orgMatchedSequence = new StringBuilder();
		String hostType = (String) data.getOrDefault("HOSTTYPE", null);
		boolean isWindows = false;
		try {
			JSONObject actualJsonObject = new JSONObject((String) data.get("UEBA_ACTUAL_VALUE"));
			// Severity is converted before the loop, so both strings show the display form. Host
			// type "windows" in any case selects the Windows scale, and anything else, including
			// null, selects the syslog scale.
			if(actualJsonObject.has("SEVERITY")) {
				if(hostType != null && hostType.equalsIgnoreCase("windows")) {
					isWindows = true;
				}
				int severity = actualJsonObject.getInt("SEVERITY");			
				actualJsonObject.put("SEVERITY",isWindows ? WindowsSeverityConverter.convertForDisplay(severity) : SysLogSeverityConverter.convertForDisplay(severity));
			}
			JSONArray fieldListJSONArray = new JSONArray((String) data.get("UEBA_FIELD_LIST"));
			String obtainedField = (String) data.get("UEBA_OBTAINED_FIELD");
			JSONObject conversionFields = new JSONObject((String) data.get("UEBA_CONVERSION_FIELDS"));

			for(int i=0;i < fieldListJSONArray.length();i++) {
				String fieldName = fieldListJSONArray.getString(i);
				String fieldValue = actualJsonObject.optString(fieldName);
				String actualValue = actualJsonObject.optString(fieldName);
				// The first field without a value stops the walk, so any text already built ends
				// in " -> ".
				if(fieldValue.isEmpty())
					break;
				String conversionType = conversionFields.optString(fieldName);
				// Fields marked timeConversion hold START_LIMIT/END_LIMIT JSON and are shown as a
				// range through getUiTime, only in the display string.
				if(conversionType.equals("timeConversion")) {
					fieldValue = getUiTime(fieldValue, clientTimeZone, rb, (String) data.getOrDefault("UEBA_ML_TIME_ZONE_ID", null)).getString("timeDuration");
				}
				if(DataMaskUtil.getMaskedFields().contains(fieldName)){
					fieldValue = DataMaskUtil.getHashValue(fieldValue, fieldName, roleName);
				}

				// Reaching the obtained field ends the walk, so later fields in the list are never
				// shown.
				if(obtainedField.equals(fieldName)) {
					matchedSequence.append("[").append(HtmlEscapers.htmlEscaper().escape(fieldValue)).append("]");
					orgMatchedSequence.append("[").append(HtmlEscapers.htmlEscaper().escape(actualValue)).append("]");
					break;
				}else {
					matchedSequence.append(HtmlEscapers.htmlEscaper().escape(fieldValue));
					orgMatchedSequence.append(HtmlEscapers.htmlEscaper().escape(actualValue));
					matchedSequence.append(" -> ");
					orgMatchedSequence.append(" -> ");
				}			
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		data.put("ACTUAL_VALUE", String.valueOf(matchedSequence));
		data.put("UEBA_ACTUAL_VALUE", String.valueOf(orgMatchedSequence));
		return String.valueOf(matchedSequence);
	}

	/**
	 * UEBA_EXPECTED_VALUE is a JSON array of expected values for the obtained field. data
	 * EXPECTED_VALUE gets the array text, time-converted if needed and otherwise raw and unmasked.
	 * The returned text is the masked list form such as "[x, y]", HTML-escaped. A rare-pattern
	 * marker skips conversion and returns an empty string. A null expected value throws on
	 * contains, so nothing is stored and an empty string is returned.
	 */
	public static String preparePatternExpectedSequence(Map<String, Object> data, TimeZone clientTimeZone, ADSResourceBundle rb, String roleName) {
		String visualisationSequence = "";
		String anomalyMsgSequence = "";
		try {		
			visualisationSequence = (String) data.get("UEBA_EXPECTED_VALUE");
			if(!visualisationSequence.contains("ueba.dashboard.rare_pattern_txt")) {
				String obtainedField = (String) data.get("UEBA_OBTAINED_FIELD");
				JSONObject translationJsonObject = new JSONObject((String)data.get("UEBA_CONVERSION_FIELDS"));
				String conversionType = translationJsonObject.optString(obtainedField);
				// The conversion type is looked up for the obtained field alone, since every
				// expected entry is a value of that field.
				if(conversionType.equals("timeConversion")) {
					JSONObject timeSequence = matchedSequenceTimeConversion(data, clientTimeZone, rb);
					anomalyMsgSequence = timeSequence.getString("anomalyMsgSequence");
					visualisationSequence = timeSequence.getString("visualisationSequence");
				} else {
					ArrayList arrayList = new ArrayList();
					JSONArray expectedJsonArray = new JSONArray(visualisationSequence);
					for(int i = 0; i < expectedJsonArray.length(); i++) {
						String value = String.valueOf(expectedJsonArray.get(i));
						if(DataMaskUtil.maskedFields.contains(obtainedField)) {
							value = DataMaskUtil.getHashValue(value, obtainedField, roleName);
						}
						arrayList.add(value);
					}
					anomalyMsgSequence = arrayList.toString();
				}
			}
			data.put("EXPECTED_VALUE", visualisationSequence);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return StringEscapeUtils.escapeHtml(anomalyMsgSequence);
	}

	/**
	 * Converts each START_LIMIT/END_LIMIT entry of UEBA_EXPECTED_VALUE into a getUiTime range
	 * string. The result holds the JSON array text under visualisationSequence and the
	 * JSONUtil.JSONArrayToList form under anomalyMsgSequence. After an exception these keys may be
	 * absent, so the caller's getString throws and is logged there.
	 */
	public static JSONObject matchedSequenceTimeConversion(Map<String, Object> data, TimeZone clientTimeZone, ADSResourceBundle rb) {
		JSONObject expectedTime = new JSONObject();
		try {
			String matchedSequence = (String) data.get("UEBA_EXPECTED_VALUE");
			JSONArray array = new JSONArray();
			JSONArray expectedJsonArray = new JSONArray(matchedSequence);
			for(int i = 0; i < expectedJsonArray.length(); i++) {
				array.put(i, getUiTime(String.valueOf(expectedJsonArray.get(i)), clientTimeZone, rb, (String) data.getOrDefault("UEBA_ML_TIME_ZONE_ID", null)).getString("timeDuration"));
			}
			expectedTime.put("visualisationSequence", array.toString());
			expectedTime.put("anomalyMsgSequence", JSONUtil.JSONArrayToList(array).toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return expectedTime;

	}

	/**
	 * Joins the localized feature names with " -> ", so ["Logon", "Process"] gives "Logon ->
	 * Process" and an empty list gives an empty string.
	 */
	public static String prepareBaseModelPattern(Map<String, Object> data, ADSResourceBundle rb) {
		StringBuilder baseModelPattern = new StringBuilder();
		try {			
			JSONArray featureList = getBaseModelFeatureList(data, rb);
			int featureListLength = featureList.length();
			for (int i=0; i<featureListLength; i++) {
				baseModelPattern.append(featureList.get(i));
				if (i != featureListLength-1) {
					baseModelPattern.append(" -> ");
				}
			}
			data.put("FEATURE_LIST", featureList.toString());	
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return String.valueOf(baseModelPattern);
	}

	/**
	 * Maps each field in UEBA_FIELD_LIST to a localized display name, keeping the list order. One
	 * query loads the columns linked through the report and sub-category mappings for
	 * UEBA_SUB_CATEGORY_ID. Each field is matched in memory by pivot column name and sub-category,
	 * and fields with no row keep their raw name. On error the names gathered so far are returned.
	 */
	public static JSONArray getBaseModelFeatureList(Map<String, Object> data, ADSResourceBundle rb) {
		JSONArray featureList = new JSONArray();
		try {
			String subcategoryId = String.valueOf(data.get("UEBA_SUB_CATEGORY_ID"));
			JSONArray jsonArray = new JSONArray(String.valueOf(data.get("UEBA_FIELD_LIST")));
			String[] fieldArray = JSONUtil.toStringArray(jsonArray);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAColumns"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAColumns","COLUMN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAColumns","COLUMN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAColumns","COLUMN_DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev","UEBA_REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping","UEBA_REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAPivotColumns","COLUMN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAPivotColumns","SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAPivotColumns","COLUMN_NAME"));
			selectQuery.addJoin(new Join("UEBAColumns", "UEBAReportColumnsReRev", new String[]{"COLUMN_ID"},new String[] {"COLUMN_ID"}, 1));
			selectQuery.addJoin(new Join("UEBAReportColumnsReRev", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"},new String[] {"UEBA_REPORT_ID"}, 1));
			selectQuery.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[]{"COLUMN_ID"},new String[] {"COLUMN_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping","SUB_CATEGORY_ID"), Long.parseLong(subcategoryId), 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for(int i=0; i<fieldArray.length; i++) {
				String columnDisplayName = fieldArray[i];
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), fieldArray[i], 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subcategoryId, 0));
				// getRow searches the DataObject already fetched, so the loop issues no further
				// queries.
				Row row = dataObject.getRow("UEBAColumns",criteria);
				if(row!=null) {
					columnDisplayName = rb.getString((String) row.get("COLUMN_DISPLAY_NAME"));
				}
				featureList.put(columnDisplayName);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return featureList;
	}

	/**
	 * Writes the actual range to the map and over UEBA_ACTUAL_VALUE in data, with the untranslated
	 * meridian keys in actualTimeMeridian. Actual and entity placeholders are set first because
	 * the localized expected text at the end is expanded against this map.
	 */
	public static Map prepareTimeBasedMessage(Map<String, Object> data, Map<String, String> hashMap, TimeZone clientTimeZone, ADSResourceBundle rb, String roleName) {
		try {
			JSONObject actualtimeObject = getUiTime((String)data.get("UEBA_ACTUAL_VALUE"), clientTimeZone, rb, (String)data.getOrDefault("UEBA_ML_TIME_ZONE_ID", null));
			String actualValue = actualtimeObject.getString("timeDuration");
			hashMap.put("ACTUAL_VALUE", actualValue);
			data.put("UEBA_ACTUAL_VALUE",actualValue);
			data.put("actualTimeMeridian", actualtimeObject.getJSONObject("timeMeridian"));

			int entityType = (Integer)data.getOrDefault("UEBA_ENTITY_TYPE", -1);
			// Here the default entity type -1 gets no mask field name, whereas the count and plain
			// builders test for -2.
			String fieldName = (entityType != -1) ? DataMaskUtil.getFieldName(entityType) : "";
			String entityName = StringEscapeUtils.escapeHtml((String) data.getOrDefault("UEBA_ENTITY_NAME", ""));
			hashMap.put("ENTITY_TYPE", ReportUtil.getUserHostLabel(entityType, rb));
			hashMap.put("ENTITY_NAME", ((entityName != "") ? DataMaskUtil.getHashValue(entityName, fieldName, roleName) : ""));
			String expectedValue = (String) data.get("UEBA_EXPECTED_VALUE");
			// A missing or empty expected value means a monthly seasonal anomaly and gets that
			// fixed text.
			if(expectedValue == null || expectedValue.isEmpty()) {
				hashMap.put("EXPECTED_VALUE", rb.getString("ueba.dashboard.time_seasonal_monthly_anomaly_txt"));
			} else if(!expectedValue.contains("ueba.dashboard.weekend_anomaly_txt") && !expectedValue.contains("time_seasonal_monthly_anomaly_txt")) {
				JSONObject expectedtimeObject = getUiTime(expectedValue, clientTimeZone, rb, (String)data.getOrDefault("UEBA_ML_TIME_ZONE_ID", null));
				expectedValue = expectedtimeObject.getString("timeDuration");
				hashMap.put("EXPECTED_VALUE", expectedValue);
				data.put("UEBA_EXPECTED_VALUE", expectedValue);
				data.put("expectedTimeMeridian", expectedtimeObject.getJSONObject("timeMeridian"));
			}else {
				// The whole expected value serves as the resource key, and its placeholders are
				// then filled from the map built above.
				expectedValue = rb.getString(expectedValue);
				hashMap.put("EXPECTED_VALUE", MapFormat.format(expectedValue, hashMap));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return hashMap;
	}

	/**
	 * Renders a START_LIMIT/END_LIMIT object, in milliseconds, as "start to end": limits 3600000
	 * and 7200000 give "1:00 X to 2:00 X", X being the localized ueba.common.am text. timeMeridian
	 * keeps the untranslated keys. On any error an empty object is returned, so callers' getString
	 * throws.
	 */
	public static JSONObject getUiTime(String timeString, TimeZone clientTimeZone, ADSResourceBundle rb, String anomalyTimeZoneId) {

		JSONObject timeDuration = new JSONObject();

		try {

			// Limits are used as they are, without a time zone shift
			long timeZoneDiff = 0L;
			JSONObject timeObject = new JSONObject(timeString);
			String startTime = get12HourFormat(timeObject.getLong("START_LIMIT") + timeZoneDiff);
			String endTime = get12HourFormat(timeObject.getLong("END_LIMIT") + timeZoneDiff);
			// The meridian key is the second space-separated token of get12HourFormat output and
			// is replaced with its localized text.
			String startMeridian = startTime.split(" ")[1] ;
			String endMeridian = endTime.split(" ")[1] ;
			startTime = startTime.replace(startMeridian, rb.getString(startMeridian));
			endTime = endTime.replace(endMeridian, rb.getString(endMeridian));
			timeDuration.put("timeDuration", startTime + " " + "to" + " " + endTime);
			timeDuration.put("timeMeridian", new JSONObject().put("startMeridian", startMeridian).put("endMeridian", endMeridian));

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return timeDuration;
	}


	/**
	 * Client UTC+05:30 against UTC, neither with DST, gives 19800000. getDSTSavings reports a
	 * zone's saving whether or not it applies on a given date. A null zone throws, and 0 is
	 * returned.
	 */
	public static long getTimeZoneDiff(TimeZone clientTimeZone, TimeZone anomalyTimeZoneId) {

		long diff = 0;
		try {


			diff = clientTimeZone.getRawOffset() - anomalyTimeZoneId.getRawOffset() + clientTimeZone.getDSTSavings() - anomalyTimeZoneId.getDSTSavings();

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return diff;
	}

	/**
	 * Formats milliseconds since midnight as "h:mm" plus a meridian resource key. 48600000 gives
	 * hour 13, minute 30, so "1:30 ueba.common.pm"; 0 gives "12:00 ueba.common.am"; noon stays 12
	 * with pm. Hours past 23 wrap through modulo 24 after the minutes are taken.
	 */
	public static String get12HourFormat(long timeInMills) {

		String time = "";
		try {

			int hourOfDay = (int) (timeInMills / (3600 * 1000L));
			int minutesOfDay = (int) ((timeInMills - 3600 * 1000L * hourOfDay) / (60 * 1000L));
			hourOfDay = hourOfDay % 24;
			Object hour = hourOfDay > 12 ? hourOfDay % 12 : hourOfDay == 0 ? 12 : hourOfDay ;
			// Only zero minutes are padded, so 65 minutes past midnight becomes "1:5".
			Object minute = minutesOfDay == 0 ? "00" : minutesOfDay ;
			Object meridian = hourOfDay > 11 ? "ueba.common.pm" : "ueba.common.am" ;
			time = hour + ":" + minute + " " + meridian ;	    
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return time;
	}

	/**
	 * DashboardUtil splits the expanded message into key/value entries, and pattern anomalies
	 * (type 3) have their sequence masked before the entries are re-rendered as HTML.
	 */
	private static String maskOldFormatAnomalyMessage(String message, int anomalyType, int entityType, String roleName, Long entityId) {
		JSONArray jsonArray = DashboardUtil.getAnomalyMessageFormat(message, entityId, roleName);
		String maskingValue = "";
		if(anomalyType == 3)
			maskingValue = maskExpectedValue(jsonArray, roleName, false);
		message = getHtmlAnomalyMessage(jsonArray, maskingValue, anomalyType, entityType, roleName);
		return message;
	}

	/**
	 * Renders each entry as bold "key :" then value, ending in "<br>"; an empty key leaves only a
	 * space. For non-pattern types the first value is masked by entity type. For type 3 the second
	 * value is replaced by maskingValue. Type 1 with entry User/bob gives "<b>User :</b> " plus
	 * bob's mask and "<br>".
	 */
	private static String getHtmlAnomalyMessage(JSONArray messageArray, String maskingValue, int anomalyType, int entityType, String roleName) {
		String message ="";
		for(int i=0; i<messageArray.length();i++) {
			JSONObject json = messageArray.getJSONObject(i);
			String key = json.getString("key");
			String value = json.getString("value");
			if(anomalyType != 3 && i == 0) {
				value = DataMaskUtil.getHashValue(value, DataMaskUtil.getFieldName(entityType), roleName);
			}
			key = key.equals("") ? key : ("<b>"+key+" :</b>" );
			message += key+" "+((i == 1 && anomalyType == 3) ? maskingValue : value )+"<br>";
		}
		return message;
	}

	/**
	 * Appends "key: value" per entry, with the second value replaced by maskingValue, then adds
	 * suffixStr. Entries are followed by a space when there are at most two and by ", " otherwise,
	 * so three entries end "k2: v2, " before the suffix.
	 */
	private static String getFormatAlertMessage(String prefixStr, JSONArray messageArray, String maskingValue, String suffixStr) {
		for(int i = 0; i < messageArray.length(); i++) {
			JSONObject json = messageArray.getJSONObject(i);
			prefixStr += json.getString("key")+": "+((i == 1) ? maskingValue : json.getString("value")) + ((messageArray.length() <= 2) ? " " : ", ");
		}
		prefixStr = prefixStr.concat(suffixStr);
		return prefixStr;
	}

	/**
	 * The pattern section runs from the placeholder to the last ']' (or '}' if the message has no
	 * ']'). It is split on ", " into at most three parts, each split on " : " into key and value,
	 * and a part without a colon gets an empty key. That section is masked and rebuilt between the
	 * untouched prefix and suffix. Then the entity name is replaced by its mask unless the name is
	 * empty or "-" (the caller's getEntityName default), the message is empty, or masking changes
	 * nothing.
	 */
	private static String maskOldAlertMessage(String alertMessage, int entityType, String entityName, String roleName) {
		if(alertMessage.contains("{ueba.dashboard.pattern}")) {
			char ch = '}';
			if(alertMessage.contains("]"))
				ch = ']';
			String str = alertMessage.substring(alertMessage.indexOf("{ueba.dashboard.pattern}"),alertMessage.lastIndexOf(ch)+1);
			String[] array = str.split(", ",3);
			JSONArray json = new JSONArray();
			for(int i = 0; i < array.length; i++) {
				JSONObject obj = new JSONObject();
				String[] pattern = new String[2];
				if(array[i].contains(":"))
					pattern = array[i].split(" : ",2);
				else{
					pattern[0] = "";
					pattern[1] = array[i];
				}
				obj.put("key", pattern[0]);
				obj.put("value", pattern[1]);
				json.put(obj);
			}

			String maskingValue = maskExpectedValue(json, roleName, false);
			alertMessage = getFormatAlertMessage(alertMessage.substring(0,alertMessage.indexOf("{ueba.dashboard.pattern}")), json, maskingValue, alertMessage.substring(alertMessage.lastIndexOf(ch)+1));
		}
		String maskEntityName = DataMaskUtil.getHashValue(entityName, DataMaskUtil.getFieldName(entityType), roleName);
		if(!entityName.equals("") && !entityName.equals("-") && !alertMessage.equals("") && !maskEntityName.equals(entityName)) {
			alertMessage = alertMessage.replace(entityName, maskEntityName);
		}

		return alertMessage;
	}

	/**
	 * Field names come from index 0, as a comma-separated string in visualisation mode or
	 * otherwise the first entry's "->"-separated value, and values come from index 1 split on
	 * "->". The last value is bracketed if it isn't already. Each value is masked with the field
	 * at the same index, so the base model needs at least as many entries, and "[-]" is kept as
	 * is. Results are joined with " -> ". Outside visualisation mode, fewer than two entries give
	 * an empty string.
	 */
	public static String maskExpectedValue(JSONArray pattern, String roleName, Boolean isVisualisation) {
		String maskingValue =  "";
		if(pattern.length() >= 2 || isVisualisation) {
			String[] baseModel;
			String[] actualValue;
			if(isVisualisation) {
				baseModel = pattern.getString(0).split(",");
				actualValue = pattern.getString(1).split("->");
			}
			else{
				baseModel = pattern.getJSONObject(0).getString("value").split("->");
				// Splitting on "->" keeps the surrounding spaces, so "a -> [b]" yields "a " and "
				// [b]".
				actualValue = pattern.getJSONObject(1).getString("value").split("->");
			}
			if(!actualValue[actualValue.length - 1].contains("["))
				actualValue[actualValue.length - 1] = "["+actualValue[actualValue.length - 1]+"]";
			for(int i = 0; i < actualValue.length; i++) {
				String value = "";
				if(!actualValue[i].equals("[-]")) {
					value = DataMaskUtil.getHashValue(actualValue[i], baseModel[i], roleName);
				} else {
					value = actualValue[i];
				}
				maskingValue = maskingValue.equals("") ? value : (maskingValue + " -> " + value);
			}
		}
		return maskingValue;
	}	

	/**
	 * Sets the entity label and, when the escaped name is non-empty, its mask under
	 * UEBA_ENTITY_NAME. It then writes a generic HTML template into data under
	 * UEBA_ANOMALY_MESSAGE. prepareAnomalyMessageData reads the template from data afterwards, so
	 * a call for that key expands this template instead of the stored message.
	 */
	public static void preparePlainAnomalyMessage(Map<String, Object> data, Map<String, String> hashMap, ADSResourceBundle rb, String roleName){
		try {
			int entityType = (Integer)data.getOrDefault("UEBA_ENTITY_TYPE", -1);
			String filedName = ((entityType != -2) ? DataMaskUtil.getFieldName(entityType) : "");
			hashMap.put("ENTITY_TYPE", ReportUtil.getUserHostLabel(entityType, rb));
			String entityName = StringEscapeUtils.escapeHtml((String) data.getOrDefault("UEBA_ENTITY_NAME", ""));
			if(!entityName.isEmpty())
				hashMap.put("UEBA_ENTITY_NAME", DataMaskUtil.getHashValue(entityName , filedName, roleName));
			data.put("UEBA_ANOMALY_MESSAGE", "<b>{ENTITY_TYPE} :</b> {UEBA_ENTITY_NAME}<br>{ueba.dashboard.anomaly_detected_txt}</p></div>");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
