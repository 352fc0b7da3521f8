/*
 * Holds per-column formatters for the alerts table. Each takes the cell value, the row as a map
 * keyed by FieldInfo, and extra arguments whose conversionLocale entry selects the resource
 * bundle. Values from other columns are fetched by building a FieldInfo carrying only the column
 * key and looking it up in the row map. Most methods catch any exception, log it and return a
 * fallback such as the raw message, an empty string, "-" or "[]". getEntityName has no such guard,
 * so its failures reach the caller.
 */
package com.zoho.za.ueba.client.api.common.transformers;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertUtil;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.alert.profilemanager.AlertStatus;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.report.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertsTableTransformer {

    /**
     * Fills the alert message template using ALERT_MESSAGE_KEYS, the row's ENTITY_ID (-1 when
     * absent) and ROLENAME (empty when absent). If any step fails, the unformatted text is
     * returned; a null alertMsg throws before the try is reached.
     */
    public Object getFormattedMessage (Object alertMsg, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String formatMsg = alertMsg.toString();

        try {
            ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));

            FieldInfo<String> fieldKey = new FieldInfo<>();
            fieldKey.setFieldKey("ALERT_MESSAGE_KEYS");

            FieldInfo<String> key = new FieldInfo<>();
            key.setFieldKey("ENTITY_ID");
            // The stored keys must be an ArrayList, or the cast fails and the raw message is
            // returned.
            List<String> keys = (ArrayList<String>) map.get(fieldKey);

            FieldInfo<String> field = new FieldInfo<>();
            field.setFieldKey("ROLENAME");
            String roleName = map.getOrDefault(field, "").toString();
            formatMsg = ManageAlertUtil.getFormattedAlertMsg (formatMsg, keys, rb, Long.parseLong (map.getOrDefault(key, -1).toString ()), roleName);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return formatMsg;
    }

    public Object getAlerProfileName (Object profileId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String profileName = "-";

        try {
            FieldInfo<String> fieldKey = new FieldInfo<>();
            fieldKey.setFieldKey("ALERT_PROFILE_NAME");

            ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
            // The row's ALERT_PROFILE_NAME, or "-" when absent, is first resolved as a bundle key
            // and then handed on with the parsed profile ID. Any failure leaves the name as "-".
            profileName = ManageProfileUtil.getProfileName (Long.valueOf(Long.parseLong (profileId.toString())), rb, rb.getString ((String) map.getOrDefault(fieldKey, "-")));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return profileName;
    }

    public Object getAlertNotes (Object notes, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        try {
            FieldInfo<String> fieldKey = new FieldInfo<>();
            fieldKey.setFieldKey("ALERT_PROFILE_NAME");
            // notes must be an ArrayList; on failure an empty JSON array string is returned
            // instead.
            return ManageAlertUtil.notesArray ((ArrayList)notes, (Locale)additionalArgs.get ("conversionLocale")).toString ();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
            return "[]";
        }
    }
    
    public Object getResolvedSeverity (Object severityId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String severity = "";

        try {
            FieldInfo<String> fieldKey = new FieldInfo<>();
            fieldKey.setFieldKey("ALERT_SEVERITY");

            ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
            // Ignores severityId and reads ALERT_SEVERITY from the row instead; it must hold an
            // Integer, since a null or other type fails the cast and yields an empty string. The
            // result is the localized name, whereas getSeverity returns the plain name of the
            // value it is passed.
            severity = rb.getString (AlertSeverity.getSeverity ((int) map.get (fieldKey)).getNameKey ());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return severity;
    }
    
    public Object getSeverity (Object severityId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String severity = "";

        try {
            // severityId must be an Integer for the int cast; anything else gives an empty string.
            severity = AlertSeverity.getSeverity ((int) severityId).getName ();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return severity;
    }

    public Object getAlertType (Object typeId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String alertType = "";

        try {
            ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
            // typeId must be an Integer; other types fail the cast and give an empty string.
            alertType = rb.getString (AlertProfileTypes.getProfileType ((Integer) typeId).getTypeStrKey ());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return alertType;
    }

    public Object convertAlertStatus (Object status, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String alertStatus = "";

        try {
            ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
            // status must be an Integer; a failed cast or lookup leaves an empty string.
            alertStatus = rb.getString (AlertStatus.getAlertStatus ((Integer) status).getNameKey ());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return alertStatus;
    }

    public Object getReportName (Object subcategoryId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String reportName = "-";

        try {
            if (subcategoryId != null) {
                ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
                // Names with the ueba.sub_category. prefix are bundle key stems:
                // ueba.sub_category.x is looked up as
                // ueba.sub_category.x.sub_category_report_name. Other names are returned as
                // stored, and a null ID gives "-".
                reportName = CollectionManager.getInstance ().getSubcategory ((Integer) subcategoryId).getSubCategoryName ();

                if (reportName.startsWith("ueba.sub_category.")) {
                    reportName = rb.getString (reportName + ".sub_category_report_name");
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return reportName;
    }

    public Object getCardName (Object cardId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String cardName = "-";

        try {
            if (cardId != null) {
                ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
                // The default "-" is passed along with the parsed ID and the bundle; a null ID
                // skips the lookup and returns "-".
                cardName = ManageAlertUtil.getCardName(Long.parseLong(cardId.toString ()), rb, cardName);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return cardName;
    }

    public Object getEntityName (Object entityId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        FieldInfo<String> field = new FieldInfo<>();
        field.setFieldKey("ROLENAME");
        String roleName = map.getOrDefault(field, "").toString();
        // A non-numeric or null entityId throws here, with nothing in this method to catch it.
        return ManageAlertUtil.getMaskedEntityName (Long.parseLong (entityId.toString ()), roleName);
    }

    public Object getEntityType (Object entityType, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String entityTypeStr = "-";

        try {
            ADSResourceBundle rb = UEBAI18N.getInstance ().getBundle ((Locale) additionalArgs.get ("conversionLocale"));
            // entityType must be an Integer for the int cast; a null value or a failed lookup
            // leaves "-".
            entityTypeStr = rb.getString (EntityType.getType ((int) entityType).getNameKey ());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return entityTypeStr;
    }

}
