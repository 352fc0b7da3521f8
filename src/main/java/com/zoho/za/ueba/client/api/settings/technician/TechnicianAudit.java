/*
 * Persists one row per technician action into the TechnicianAudit table. Three enums name the
 * category, the action and the outcome, and only their label keys are stored, so those columns
 * hold resource keys rather than display text. The session-based method reads the login name and
 * ID from the HttpSession. The logon methods take them as arguments or gather them through
 * GeneralUtil. Both writing methods then resolve a role key and a domain name and fill the same
 * columns. Trailing details become a JSON object made of a key and its arguments. Each public
 * method catches and logs exceptions instead of throwing them.
 */
package com.zoho.za.ueba.client.api.settings.technician;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAudit {
	
    
    /**
     * Feature area written to AUDIT_CATEGORY. value holds an English name and label holds a
     * resource key, and getLabel returns the key that is stored. GNRL_SETTINGS and
     * GENERAL_SETTINGS share the English name General Settings but carry different keys, so rows
     * written under each stay apart. USER_IDENTITY_MAPPING uses a key outside the
     * ueba.techaudit.label prefix.
     */
    public enum TechinicianAuditCategory{
    	
        SCHEDUE_REPORT ("Schedule Reports", "ueba.techaudit.label.scheduleReports"),
        EXPORT ("Export", "ueba.techaudit.label.export"),
        REPORT_SETTINGS ("Report Settings", "ueba.techaudit.label.reportSettings"),
        REPORT_SHARE ("Share report", "ueba.techaudit.label.shareReport"),
        TECH_MGMT ("Technician Management", "ueba.techaudit.label.techmgmt"),
        GNRL_SETTINGS ("General Settings", "ueba.techaudit.label.gnrlSettings"),
        AUDIT_SETTINGS_MGMT ("Audit Settings Management", "ueba.techaudit.label.audtSetngMgmt"),
        LICENSE ("License", "ueba.techaudit.label.license"),
        LOGON ("LOGON", "ueba.techaudit.label.logon"),
        SECURITY_SETTINGS ("Security Settings", "ueba.techaudit.label.gdprSettings"),
        MANAGE_PROFILE("Manage profiles", "ueba.techaudit.label.manage_alert_profiles"),
        RSC("Risk score customization", "ueba.techaudit.label.rsc"),
        MANAGE_ENTITY("Manage Entity", "ueba.techaudit.label.manage_entity"),
        ANOMALY_MODEL("Anomaly Model", "ueba.techaudit.label.anomaly_model"),
        AUTO_DOWNLOAD("Auto Download", "ueba.techaudit.label.auto_download"),
        LOGON_SETTINGS("Logon Settings", "ueba.techaudit.label.logon_settings"),
        GENERAL_SETTINGS("General Settings", "ueba.techaudit.label.general_settings"),
        PEER_GROUPING("PeerGroup Settings", "ueba.techaudit.label.peergroup_settings"),
        USER_IDENTITY_MAPPING("User Identity Mapping", "ueba.uim.user_identity_mapping"),
        NOTIFICATION_TEMPLATE("Notification Template", "ueba.techaudit.label.notification_template"),
        RTA("Real Time Anomaly Detection", "ueba.techaudit.label.real_time_anomaly_detection");
    	
    	String value;
        String label;
        /**
         * Each constant passes its English name first and its resource key second; swapping them
         * would store the English text as the category.
         */
        TechinicianAuditCategory ( String value, String label ) {
        	this.value 	= value;
        	this.label 	= label;
        }
        String getLabel() {
        	return this.label;
        }
   }
    
    /**
     * Specific operation written to AUDIT_EVENT. Several constants share one English value, such
     * as each Enable/Disable pair and the two watchlist actions. Every label key in the list is
     * distinct, so stored rows still tell the actions apart.
     */
    public enum TechinicianAuditActions{
        
        TECH_MGMT_CHNGE_PWD ("Changing Password", "ueba.techauditAction.label.chnge_pwd"),
        TECH_MGMT_ADD_TECH ("Adding Technician", "ueba.techauditAction.label.add_tech"),
        TECH_MGMT_DEL_TECH ("Deleting Technician", "ueba.techauditAction.label.delete_tech"),
        TECH_MGMT_EDIT_TECH ("Editing Technician", "ueba.techauditAction.label.edit_tech"),
        TECH_MGMT_ENABLE_TECH ("Enable/Disable Technician", "ueba.techauditAction.label.enable_tech"),
        TECH_MGMT_DISABLE_TECH ("Enable/Disable Technician", "ueba.techauditAction.label.disable_tech"),
        MAIL_SERVER ("Configuring Mail server", "ueba.techauditAction.label.mail_server_settings"),
        SMS_SERVER ("Configuring SMS server", "ueba.techauditAction.label.sms_server_settings"),
        NOTIFICATION_SETTINGS ("Configuring Notification Settings", "ueba.techauditAction.label.notification_settings"),
        CONFIGURE_BUSINESS_HOUR ("Configuring Business hour", "ueba.techauditAction.label.configure_business_hour"),
        PRODUCT_SETTINGS ("Updating Product settings", "ueba.techauditAction.label.product_settings"),
        PRIVACY_SETTINGS ("Updating Privacy settings", "ueba.techauditAction.label.privacy_settings"),
        PERSONALIZE_SETTINGS ("Updating Personalize settings", "ueba.techauditAction.label.personalize_settings"),
        NTSERVICE_INSTALLATION ("Service installation", "ueba.techauditAction.label.service_installation"),
        NTSERVICE_UNINSTALLATION ("Service uninstallation", "ueba.techauditAction.label.service_uninstallation"),
        AUDIT_SETTINGS_EDIT ("Audit Settings Edited", "ueba.techauditAction.label.audtSetttingsEdited"),
        UPGRADE_LICENSE("Upgrading License", "ueba.techauditAction.label.Upgradinglicense"),
        ADD_CUSTOM_REPORT("Adding Custom Report", "ueba.techauditAction.label.add_customReport"),
        UPDATE_CUSTOM_REPORT("Updating Custom Report", "ueba.techauditAction.label.update_customReport"),
        DELETE_CUSTOM_REPORT("Deleting Custom Report", "ueba.techauditAction.label.delete_customReport"),
        ENABLE_CUSTOM_REPORT("Enable/Disable Custom Report", "ueba.techauditAction.label.enable_customReport"),
        DISABLE_CUSTOM_REPORT("Enable/Disable Custom Report", "ueba.techauditAction.label.disable_customReport"),
        REPORT_CATEGORY_ENABLE ("Enable/Disable Report Category", "ueba.techauditAction.label.enable_report_category"),
        REPORT_CATEGORY_DISABLE ("Enable/Disable Report Category","ueba.techauditAction.label.disable_report_category"),
        REPORT_SUBCATEGORY_ENABLE ("Enable/Disable Report Subcategory","ueba.techauditAction.label.enable_report_subcategory"),
        REPORT_SUBCATEGORY_DISABLE ("Enable/Disable Report Subcategory","ueba.techauditAction.label.disable_report_subcategory"),
        REPORT_ENABLE ("Enable/Disable Report","ueba.techauditAction.label.enable_report"),
        REPORT_DISABLE ("Enable/Disable Report","ueba.techauditAction.label.disable_report"),
        REPORT_PG_ENABLE("Enable/Disable PG for Report","ueba.techauditAction.label.enable_pg_for_report"),
        REPORT_PG_DISABLE("Enable/Disable PG for Report","ueba.techauditAction.label.disable_pg_for_report"),
        ADD_TO_WATCHLIST("Enable/Disable Report","ueba.techauditAction.label.add_to_watchlist"),
        REMOVE_FROM_WATCHLIST("Enable/Disable Report","ueba.techauditAction.label.remove_from_watchlist"),
        ADD_DOMAIN("Adding Domain", "ueba.techauditAction.label.add_domain"),
        CUSTOM_REPORT_SHARE("Custom Report Share", "ueba.techauditAction.label.custom_report_share"),
        UPDATE_DOMAIN("Updating Domain", "ueba.techauditAction.label.update_domain"),
        DELETE_DOMAIN("Deleting Domain", "ueba.techauditAction.label.delete_domain"),
        CONFIGURE_DOMAIN("Configure Domain", "ueba.techauditAction.label.configure_domain"),
        DOMAIN_SYNC("Domain Sync", "ueba.techauditAction.label.domain_sync"),
        EXPORT_REPORT("Export Report","ueba.techauditAction.label.export_report"),
        ADD_SCHEDULE_REPORT("Adding Schedule Report", "ueba.techauditAction.label.add_scheduleReport"),
        UPDATE_SCHEDULE_REPORT("Updating Schedule Report", "ueba.techauditAction.label.update_scheduleReport"),
        DELETE_SCHEDULE_REPORT("Deleting Schedule Report", "ueba.techauditAction.label.delete_scheduleReport"),
        ENABLE_SCHEDULE_REPORT("Enable/Disable Schedule Report", "ueba.techauditAction.label.enable_scheduleReport"),
        DISABLE_SCHEDULE_REPORT("Enable/Disable Schedule Report", "ueba.techauditAction.label.disable_scheduleReport"),
        LOGON_lOGIN("Login attempted","ueba.techauditAction.label.Loginattempted"),
        LOGON_LOGOUT("Logout","ueba.techauditAction.label.logout"),
        ADD_ALERT_PROFILE("Adding Alert Profile", "ueba.techauditAction.label.add_alert_profile"),
        UPDATE_ALERT_PROFILE("Updating Alert Profile", "ueba.techauditAction.label.update_alert_profile"),
        DELETE_ALERT_PROFILE("Deleting Alert Profile", "ueba.techauditAction.label.delete_alert_profile"),
        ENABLE_ALERT_PROFILE("Enable Alert Profile", "ueba.techauditAction.label.enable_alert_profile"),
        DISABLE_ALERT_PROFILE("Disable Alert Profile", "ueba.techauditAction.label.disable_alert_profile"),
        GET_ALERT_PROFILE_DATA("Get Alert Profile Data", "ueba.techauditAction.label.get_alert_profile_data"),
        SAVE_TICKETING_TOOL_CONFIGURATION("Save Ticketing Tool Configuration", "ueba.techauditAction.label.save_ticketing_tool_configuration"),
        UPDATE_TICKETING_TOOL_ALERT_PROFILES("Update Ticketing Tool Alert Profiles", "ueba.techauditAction.label.update_ticketing_tool_alert_profiles"),
        GDPR_SETTINGS_EDIT ("Editing GDPR Settings", "ueba.techauditAction.label.edit_gdprsettings"),
        UPDATE_RSC("Update Risk Score customization", "ueba.techauditAction.label.update_rsc"),
        HIDE_ENTITY("Hide Entity", "ueba.techauditAction.label.hide_entity"),
        SHOW_ENTITY("Show Entity", "ueba.techauditAction.label.show_entity"),
        ADD_NOTE("Added Note", "ueba.techauditAction.label.add_note"),
        EDIT_NOTE("Edited Note", "ueba.techauditAction.label.edit_note"),
        DELETE_NOTE("Deleted Note", "ueba.techauditAction.label.delete_note"),
        DELETE_ANOMALY_MODEL("Delete Anomaly Model", "ueba.techauditAction.label.delete_anomaly_model"),
        ENABLE_ANOMALY_MODEL("Enable Anomaly Model", "ueba.techauditAction.label.enable_anomaly_model"),
        DISABLE_ANOMALY_MODEL("Disable Anomaly Model", "ueba.techauditAction.label.disable_anomaly_model"),
        CREATE_ANOMALY_MODEL("Create Anomaly Model", "ueba.techauditAction.label.create_anomaly_model"),
        EDIT_ANOMALY_MODEL("Edit Anomaly Model", "ueba.techauditAction.label.update_anomaly_model"),
        SHARE_ANOMALY_MODEL("Share Anomaly Model", "ueba.techauditAction.label.share_anomaly_model"),
        DOWNLOADED_LOGS("Downloaded Logs", "ueba.techauditAction.label.downloaded_log"),
        GENERAL_SETTINGS_MODIFICATION("General Logon Settings Modification", "ueba.techauditAction.label.general_settings_modification"),
        TFA_MODE_CONFIGURATION("Two Factor Mode Configuration", "ueba.techauditAction.label.tfa_settings_mode.configuration"),
        TFA_SETTINGS_MODIFICATION("Two Factor Settings Modification", "ueba.techauditAction.label.tfa_settings.modification"),
        SAVE_IDENTIFIER("Save Identifier","ueba.techauditAction.label.save_identifier"),
        EDIT_IDENTIFIER("Edit Identifier","ueba.techauditAction.label.edit_identifier"),
        DELETE_IDENTIFIER("Delete Identifier","ueba.techauditAction.label.delete_identifier"),
        CREATE_MAPPING_CONFIGURATION("Create Mapping Configuration","ueba.techauditAction.label.create_mapping_configuration"),
        EDIT_MAPPING_CONFIGURATION("Edit Mapping Configuration","ueba.techauditAction.label.edit_mapping_configuration"),
        DELETE_MAPPING_CONFIGURATION("Delete Mapping Configuration","ueba.techauditAction.label.delete_mapping_configuration"),
        ENABLE_MAPPING_CONFIGURATION("Enable Mapping Configuration","ueba.techauditAction.label.enable_mapping_configuration"),
        DISABLE_MAPPING_CONFIGURATION("Disable Mapping Configuration","ueba.techauditAction.label.disable_mapping_configuration"),
        APPROVE_USER("Approve User","ueba.techauditAction.label.approve_user"),
        REJECT_USER("Reject User","ueba.techauditAction.label.reject_user"),
        ADD_NOTIFICATION_TEMPLATE("Adding Notification Template", "ueba.techauditAction.label.add_notification_template"),
        UPDATE_NOTIFICATION_TEMPLATE("Updating Notification Template", "ueba.techauditAction.label.update_notification_template"),
        DELETE_NOTIFICATION_TEMPLATE("Deleting Notification Template", "ueba.techauditAction.label.delete_notification_template"),
        COPY_NOTIFICATION_TEMPLATE("Copying Notification Template", "ueba.techauditAction.label.copy_notification_template"),
        SHARE_NOTIFICATION_TEMPLATE("Sharing Notification Template", "ueba.techauditAction.label.share_notification_template"),
        ENABLE_PEERGROUP_SETTINGS("Enable Peer Grouping","ueba.techauditAction.label.peergroup_settings.modification.enable"),
        DISABLE_PEERGROUP_SETTINGS("Disable Peer Grouping","ueba.techauditAction.label.peergroup_settings.modification.disable"),
        ADD_CUSTOM_ATTRIBUTE("Add Custom Attribute","ueba.techauditAction.label.peergroup_settings.modification.addAttribute"),
        EDIT_CUSTOM_ATTRIBUTE("Edit Custom Attribute","ueba.techauditAction.label.peergroup_settings.modification.editAttribute"),
        DELETE_CUSTOM_ATTRIBUTE("Delete Custom Attribute","ueba.techauditAction.label.peergroup_settings.modification.deleteAttribute"),
        CONFIGURE_RTA("Configure Real Time Anomaly Detection", "ueba.techauditAction.label.configure_real_time_anomaly_detection"),
        DISABLE_RTA("Disable Real Time Anomaly Detection", "ueba.techauditAction.label.disable_real_time_anomaly_detection"),
        /**
         * The lone semicolon ends the constant list, and the trailing comma before it lets a new
         * constant be appended without editing the previous line.
         */
        ;
        
        String value;
        String label;
        /**
         * Same two-field layout as the category enum; the writers below read only label, through
         * getLabel.
         */
        TechinicianAuditActions ( String value, String label ) {
        	this.value  = value;
        	this.label 	= label;
        }
        String getLabel() {
        	return this.label;
        }
   }
    
    /**
     * Outcome written to STATUS as its label key; getvalue also exposes the English name, which
     * the other two enums have no getter for.
     */
    public enum TechinicianAuditStatus{
    	
        SUCCESS("Success", "ueba.techauditStatus.label.success"),
        FAILED("Failed", "ueba.techauditStatus.label.failed"),
        STARTED("Started", "ueba.techauditStatus.label.started"), 
        CANCELLED("Cancelled", "ueba.techauditStatus.label.cancelled")
        ;
    	
    	String value;
        String label;
        TechinicianAuditStatus ( String value, String label ) {
        	this.value 	= value;
        	this.label 	= label;
        }
        String getLabel() {
        	return this.label;
        }
        String getvalue() {
        	return this.value;
        }
    }

    /**
     * Picks the client address and delegates to the overload that takes hostIp. In demo mode, as
     * reported by CommonUtil.isDemo, a random dotted address is recorded instead of the request's
     * client IP. details must hold at least one element, because the overload reads details[0] as
     * the message key. With an empty array that overload logs an exception and writes no row.
     */
    public static void recordTechnicianAudit (HttpServletRequest request, TechinicianAuditCategory auditCategory, TechinicianAuditActions auditEvent, TechinicianAuditStatus status, Object... details) {
        try {
            // The demo check runs first, so in demo mode GeneralUtil.getClientIpAddress is never
            // called on this path.
            recordTechnicianAudit(request, CommonUtil.isDemo().booleanValue() ? getRandomIP() : GeneralUtil.getClientIpAddress(request), auditCategory, auditEvent, status, details);
        }
        catch (Exception e) {
            // Reached only when the address lookup or the demo check throws, since the delegated
            // overload catches its own exceptions.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    // In demo mode a random address stands in for the real client IP
    private static String getRandomIP () {
        // A new SecureRandom is created on each call and held through its Random supertype.
        Random r = new SecureRandom();
        return r.nextInt(256) + "." + r.nextInt(256) + "." + r.nextInt(256) + "." + r.nextInt(256);
    }

    /**
     * Builds and persists one audit row for the technician logged into the request's session,
     * storing hostIp unchanged. The session must hold LOGIN_NAME and LOGIN_ID. If either is
     * missing, calling toString on the null attribute throws, the exception is logged, and nothing
     * is written.
     */
    public static void recordTechnicianAudit (HttpServletRequest request, String hostIp, TechinicianAuditCategory auditCategory, TechinicianAuditActions auditEvent, TechinicianAuditStatus status, Object... details) {
        try {
        	// getSession() creates a new session when none exists, and that new session has
        	// neither login attribute, so the audit then fails in the catch below.
        	HttpSession session = request.getSession();
            String loginName    = session.getAttribute("LOGIN_NAME").toString();
            // LOGIN_ID may be stored as any type whose text parses as a long; non-numeric text
            // throws NumberFormatException and abandons the audit.
            Long loginId        = Long.parseLong(session.getAttribute("LOGIN_ID").toString());
            String roleName 	= GeneralUtil.getRoleName(loginId);
            // A role of "-" is stored as it is. Any other name becomes a lower-cased resource key,
            // so Operator gives ueba.role.operator.
            roleName = (!"-".equals(roleName)) ? "ueba.role."+roleName.toLowerCase() : roleName;
            String domainName   = UEBATechnicianHandler.getDomainNamefromID(loginId, "LOGIN_ID");
            // The built-in authentication domain, matched ignoring case, is replaced by its
            // resource key; every other domain name is stored verbatim.
            domainName = domainName.equalsIgnoreCase("Log360 UEBA Authentication") ? "ueba.domain.log360_ueba_authentication" : domainName;
            // The data object carries the single new row, which the persistence update at the end
            // of the method writes.
            DataObject obj      = new WritableDataObject();
            Row newRow          = new Row("TechnicianAudit");
            newRow.set("USERNAME", loginName);
            newRow.set("TECHNICIAN_ID", loginId);
            newRow.set("ROLE", roleName);
            newRow.set("DOMAIN_NAME", domainName);
            newRow.set("CLIENT_IP", hostIp);
            // Epoch milliseconds taken when the row is built, not a time supplied by the caller.
            newRow.set("AUDIT_TIME", Long.valueOf(System.currentTimeMillis()));
            // The category, event and status columns receive label keys, not the English values.
            newRow.set("AUDIT_CATEGORY", auditCategory.getLabel());
            newRow.set("AUDIT_EVENT", auditEvent.getLabel());
            newRow.set("STATUS", status.getLabel());
            JSONObject detailObj    = new JSONObject();
            JSONArray args          = new JSONArray();
            // Elements after the first become positional arguments, and starting at 1 skips the
            // key. For details ("msg.key", "alice", 3), DETAILS holds key msg.key and args
            // ["alice",3].
            for (int i = 1; i < details.length; ++i) {
                args.put(details[i]);
            }
            // details[0] is read after the loop, so an empty details array throws here and no row
            // is written. A null first element leaves the key field out, because org.json's put
            // removes a key whose value is null.
            detailObj.put("key", details[0]);
            detailObj.put("args", args);
            newRow.set("DETAILS", detailObj.toString());
            obj.addRow(newRow);
            // Writes the row through CommonUtil's persistence handle; a failure here is logged and
            // swallowed like every earlier step.
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch (Exception e) {
            // Failures in session lookup, role or domain resolution, or persistence all end here,
            // and the caller gets no sign that the row was not stored.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Logon variant that takes the login ID from the session and the login name and client IP from
     * GeneralUtil, then delegates. Unlike recordTechnicianAudit, the demo-mode address swap
     * happens inside the delegate, after the real IP has already been looked up.
     */
    public static void recordTechnicianLogonAudit (HttpServletRequest request, TechinicianAuditCategory auditCategory, TechinicianAuditActions auditEvent, TechinicianAuditStatus status, Object... details) {
        try {
        	HttpSession session = request.getSession();
            // LOGIN_ID must be present and numeric; otherwise control goes to the catch below and
            // no row is written.
            recordTechnicianLogonAudit(Long.valueOf(Long.parseLong(session.getAttribute("LOGIN_ID").toString())),
                    GeneralUtil.getLoginName(request), GeneralUtil.getClientIpAddress(request), auditCategory, auditEvent, status, details);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Writes a logon audit row from explicit identity values, so it needs no HttpSession.
     * userName, loginId and host are stored as passed, apart from the demo-mode address swap. The
     * row has the same columns and DETAILS layout as recordTechnicianAudit.
     */
    public static void recordTechnicianLogonAudit (Long loginId, String userName, String host, TechinicianAuditCategory auditCategory,
                                                   TechinicianAuditActions auditEvent, TechinicianAuditStatus status, Object... details) {
        try {
            DataObject obj      = new WritableDataObject();
            // Role and domain are derived the same way as in recordTechnicianAudit, so both paths
            // store the same key forms.
            String roleName 	= GeneralUtil.getRoleName(loginId);
            roleName = (!"-".equals(roleName)) ? "ueba.role."+roleName.toLowerCase() : roleName;
            String domainName   = UEBATechnicianHandler.getDomainNamefromID(loginId, "LOGIN_ID");
            domainName = domainName.equalsIgnoreCase("Log360 UEBA Authentication") ? "ueba.domain.log360_ueba_authentication" : domainName;
            Row newRow          = new Row("TechnicianAudit");
            newRow.set("USERNAME", userName);
            newRow.set("TECHNICIAN_ID", loginId);
            newRow.set("ROLE", roleName);
            newRow.set("DOMAIN_NAME", domainName);
            // The demo swap happens here, so callers pass the real host in either mode.
            newRow.set("CLIENT_IP", CommonUtil.isDemo().booleanValue() ? getRandomIP() : host);
            newRow.set("AUDIT_TIME", Long.valueOf(System.currentTimeMillis()));
            newRow.set("AUDIT_CATEGORY", auditCategory.getLabel());
            newRow.set("AUDIT_EVENT", auditEvent.getLabel());
            newRow.set("STATUS", status.getLabel());
            JSONObject detailObj    = new JSONObject();
            JSONArray args          = new JSONArray();
            // Same layout as the session-based writer: details[0] is the key and the rest are the
            // args, and an empty array aborts the write.
            for (int i = 1; i < details.length; ++i) {
                args.put(details[i]);
            }
            detailObj.put("key", details[0]);
            detailObj.put("args", args);
            newRow.set("DETAILS", detailObj.toString());
            obj.addRow(newRow);
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch (Exception e) {
            // Logged only; the caller cannot tell whether the logon audit was stored.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
