/*
 * Reshapes one log record in place for display. normalizeLogData first rewrites severity, formats
 * TIME for the locale, drops internal fields and renames IENAME to EVENTNAME. It then renames
 * columns to their localized display names and finally masks two identity values inside the
 * RAWLOG_NS JSON. The order matters because the exclusions and the rename match raw key names,
 * which the display-name step may replace. Each step catches and logs its own exceptions, so a
 * failure in one still lets the later steps run.
 */
package com.zoho.za.ueba.client.api.es.esdataprocess;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.es.esdataprocess.logseverities.SysLogSeverity;
import com.zoho.za.ueba.client.api.es.esdataprocess.logseverities.WindowsLogSeverity;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.StringUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESDataAnalyzer {
    
     private ESDataAnalyzer() {
    }
    
    /**
     * Removed from every record; TZDIFF is also removed, but only for Windows hosts.
     */
    private static final String[] EXCLUDE_FIELDS = {"HOSTID", "DATE", "isAlreadyDumped"};
    private static final String[] WINDOWS_EXECLUDES = {"TZDIFF"};

    public static void normalizeLogData(JSONObject logData, ClientRequest cReq) {
        processLogFields(logData, cReq);
        processLogKeys(logData, cReq.getRb());
        maskAwsKeys(logData);
    }
		
    private static void processLogFields(JSONObject logData, ClientRequest cReq) {
        try {
            Object severityText = logData.opt("SEVERITY");
            Object devicetype = logData.opt("HOSTTYPE");
            if (severityText != null) {
                processSeverityField(logData, severityText, devicetype, cReq.getRb());
            }

            // TIME must be present and numeric, otherwise get or parseLong throws and the
            // exclusions and rename below are skipped for this record.
            logData.put("TIME", DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(logData.get("TIME").toString())), cReq.getLocale()));
            excludsFields(logData, devicetype);

            JSONObject changeKeys = new JSONObject();
            changeKeys.put("IENAME", "EVENTNAME");
            changeKeyname(logData, changeKeys);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * A non-numeric SEVERITY returns early and stays untouched; a numeric one is removed and, when
     * a host type is known, written back as a number or as localized text.
     */
    private static void processSeverityField(JSONObject logData, Object severityText, Object devicetype, ADSResourceBundle rb) {
        int severity;
        try {
            severity = Integer.parseInt(severityText.toString());
            logData.remove("SEVERITY");
        } catch (Exception e) {
            return;
        }
        if (devicetype != null) {
            // Windows is detected here by a case-insensitive substring test, while excludsFields
            // needs an exact case-insensitive match before dropping TZDIFF.
            if (devicetype.toString().toLowerCase().contains("windows")) {
                WindowsLogSeverity sev = WindowsLogSeverity.getType(severity);
                severityText = (sev == WindowsLogSeverity.OTHERS) ? severityText : sev;
            } else {
                SysLogSeverity sev = SysLogSeverity.getType(severity);
                severityText = (sev == SysLogSeverity.OTHERS) ? severityText : sev;
            }
            // For OTHERS the original text is kept, and if it equals the parsed number's decimal
            // form the number itself is stored: "3" gives 3, but "03" fails the check and is
            // looked up as ueba.log_severity.03. Otherwise the key is built from the constant's
            // string form in lower case.
            logData.put("SEVERITY", (severityText.toString().equals(String.valueOf(severity))) ? severity : rb.getString(("ueba.log_severity." + severityText).toLowerCase()));
        }
    }
    /**
     * A value stored under a column name moves to that column's display text; columns whose
     * display text equals the name stay as they are, and a missing UEBA_SUB_CATEGORY_ID throws
     * before any renaming.
     */
    private static void processLogKeys(JSONObject logData, ADSResourceBundle rb) {
        try {
            Long subcategoryId = logData.getLong("UEBA_SUB_CATEGORY_ID");
            JSONArray columns = ReportUtil.getColumnsofSubcategory(subcategoryId);
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                String name = column.get("COLUMN_NAME").toString();
                String dislayName = rb.getString(column.get("COLUMN_DISPLAY_NAME").toString());
                if (!name.equals(dislayName)) {
                    Object value = logData.opt(name);
                    if (value != null) {
                        logData.remove(name);
                        logData.put(dislayName, value);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private static void excludsFields(JSONObject logData, Object devicetype) {
        //common excludes
        excludsFields(logData, EXCLUDE_FIELDS);
        if (devicetype != null) {
            if (devicetype.toString().equalsIgnoreCase("Windows")) {
                excludsFields(logData, WINDOWS_EXECLUDES);
            }
        }
    }
    private static void excludsFields(JSONObject logData, String[] fields) {
        for (String field : fields) {
            if (logData.has(field)) {
                logData.remove(field);
            }
        }
    }

    /**
     * The value is copied to the new name before the old key is removed, so any existing value
     * under the new name is overwritten.
     */
    private static void changeKeyname(JSONObject logData, JSONObject changeKeys) {
        try {
            Iterator iter = changeKeys.keys();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                Object value = logData.opt(key);
                if (value != null) {
                    logData.put(changeKeys.optString(key, null), value);
                    logData.remove(key);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * A non-empty RAWLOG_NS is always re-serialized, even without a useridentity object; text that
     * is not a JSON object throws and the field stays unchanged.
     */
    private static void maskAwsKeys(JSONObject logData) {
        try {
            String rawValue = logData.optString("RAWLOG_NS");
            if (!rawValue.equals("")) {
                JSONObject rawobj = new JSONObject(rawValue);
                JSONObject maskValue = rawobj.optJSONObject("useridentity");
                if (maskValue != null) {
                    // Values longer than 6 characters go to StringUtil.maskString with 3; shorter
                    // or missing ones become the character '-'.
                    maskValue.put("accesskeyid", (maskValue.optString("accesskeyid").length() > 6) ? StringUtil.maskString(maskValue.optString("accesskeyid"), 3) : '-');
                    maskValue.put("principalid", (maskValue.optString("principalid").length() > 6) ? StringUtil.maskString(maskValue.optString("principalid"), 3) : '-');
                    rawobj.put("useridentity", maskValue);
                }
                logData.put("RAWLOG_NS", rawobj.toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
