/*
 * Sends one notification mail per alert. doAction localizes the profile's subject and content
 * templates, fills their macros from the alert, turns the text into simple HTML and passes it to
 * sendAlertMail. sendAlertMail also keeps the product's mail-configured flag in step with the
 * outcome. updateActionStatus then records that result against every recipient address.
 */
package com.zoho.za.ueba.server.alert.alertaction.email;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.mail.MailAction;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.notification.EMailDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.alert.alertaction.AlertAction;
import com.zoho.za.ueba.server.alert.processmanager.AlertMacroGroups;
import com.zoho.za.ueba.server.alert.processmanager.AlertMap;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class EMailAlertAction implements AlertAction {

    /**
     * Holds the templates, recipients, priority and role name, and is read again by
     * updateActionStatus so the status lists the addresses used.
     */
    EMailDetails emailDetails;

    public EMailAlertAction(EMailDetails emailDetails) {
        this.emailDetails = emailDetails;
    }

    @Override
    public boolean doAction(AlertMap alertMap) {
        String subject = emailDetails.getSubject(),
                mailcontent = emailDetails.getContent();

        AlertProfile alertProfile = AlertProfileManager.getInstance().getAlertProfile(alertMap.getProfileId());

        ADSResourceBundle rb = null;
        try {
            // The bundle follows the alert profile's locale and serves macro text, the closing
            // line and the error-message lookup.
            rb = UEBAI18N.getInstance().getBundle(new Locale(alertProfile.getLocale()));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        // Subject and content each take the macro list of their own group, chosen by the profile's
        // type.
        List<String> macrosLst = AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getMailSubjectMacroGroup(alertProfile.getAlertProfileType().type()).getId());
        subject = AlertUtil.replaceMacrosForNotification(subject, alertMap, alertMap.getAnomaly(), alertProfile, macrosLst, TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), rb, true, emailDetails.getRoleName());

        macrosLst = AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getMailContentMacroGroup(alertProfile.getAlertProfileType().type()).getId());
        mailcontent = AlertUtil.replaceMacrosForNotification(mailcontent, alertMap, alertMap.getAnomaly(), alertProfile, macrosLst, TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), rb, true, emailDetails.getRoleName());
        // Converts the filled text to HTML to match ENABLE_HTML_FORMAT: newlines become line
        // breaks and the bold markers become tags. quoteReplacement keeps the replacement text
        // literal.
        mailcontent = mailcontent.replaceAll("\n", Matcher.quoteReplacement("<br>"));
        mailcontent = mailcontent.replaceAll("###bopen", Matcher.quoteReplacement("<b>"));
        mailcontent = mailcontent.replaceAll("###bclose", Matcher.quoteReplacement("</b>"));
        // The closing line is appended after macro replacement, so it is never itself replaced.
        mailcontent = mailcontent + "<br><br>" + rb.getString("ueba.common.mail_regards_ueba_team");

        boolean status = false;
        try {
            status = sendAlertMail(subject, mailcontent, rb);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }

    @Override
    public void updateActionStatus(AlertMap alertMap, JSONObject actionStatusObject, boolean status) {
        // Joins To and CC with commas and then splits the result, so a To value holding several
        // comma-separated addresses yields each one. For example, To a,b with CC {c} gives three
        // entries, all with the same status.
        StringBuilder emailAddress = new StringBuilder(emailDetails.getTo());
        if (emailDetails.getCC() != null) {
            for (String ccAddress : emailDetails.getCC()) {
                emailAddress.append(",").append(ccAddress);
            }
        }
        String[] address = emailAddress.toString().split(",");
        AlertUtil.setActionStatusToAlert(address, actionStatusObject, "MAIL_NOTIFICATION_STATUS", status);
    }

    private boolean sendAlertMail(String subject, String content, ADSResourceBundle rb) {
        Map<String, Object> mailSettings = NotificationSettings.getInstance().getMailServerSettings();
        ProductConstants productConstantsInstance = ProductConstants.getInstance();
        try {
            JSONObject mail = new JSONObject();
            mail.put("FROM_MAIL_ID", mailSettings.get("FROM_MAIL_ID"));
            mail.put("TO_ADDRESSES", emailDetails.getTo());

            String[] cc = emailDetails.getCC();
            if(cc != null) {
                // CC is optional, and the key is left out when there are no CC addresses.
                mail.put("CC_ADDRESS", cc);
            }
            mail.put("ENABLE_HTML_FORMAT", true);
            mail.put("SUBJECT", subject);
            mail.put("MESSAGE", content);
            mail.put("PRIORITY", emailDetails.getPriority());

            MailAction.sendMail(mail, new JSONObject(mailSettings));
            // A successful send marks mail as configured, in both the system params and the
            // in-memory flag, only when the flag was not already set.
            if (!productConstantsInstance.isMailConfigured) {
                GeneralUtil.updateSystemParams("IS_MAIL_CONFIGURED", "true");
                productConstantsInstance.isMailConfigured = true;
            }
            return true;
        } catch (Exception e) {
            // The exception message is used as a bundle key, and the localized text is what gets
            // logged and compared below.
            String exceptionMessage = rb.getString(e.getMessage());
            LogWriter.EXCEPTION.log(Level.SEVERE, "Exception in sending Alert Mail : {0}", exceptionMessage);
            LogWriter.EXCEPTION.log(Level.FINE, "Test Log, Exception in sending Alert Mail : {0}", LogWriter.getStackTrace(e));

            // Only this message, and only while mail is marked configured, clears the flag; other
            // failures leave it unchanged.
            if (exceptionMessage.equalsIgnoreCase("Invalid username or password") && productConstantsInstance.isMailConfigured) {
                GeneralUtil.updateSystemParams("IS_MAIL_CONFIGURED", "false");
                productConstantsInstance.isMailConfigured = false;
            }
            return false;
        }
    }
}
