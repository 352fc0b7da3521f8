/*
 * Sends one SMS template to its recipients when an alert fires. doAction looks up the alert's
 * profile, loads a resource bundle for the profile's locale, and replaces the macros in the
 * template text using the alert, its anomaly, the product time zone and the role name. It then
 * sends the text to each number. updateActionStatus records the outcome against the template's
 * recipient numbers.
 */
package com.zoho.za.ueba.server.alert.alertaction.sms;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.sms.SMSHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.notification.SMSDetails;
import com.zoho.za.ueba.server.alert.alertaction.AlertAction;
import com.zoho.za.ueba.server.alert.processmanager.AlertMacroGroups;
import com.zoho.za.ueba.server.alert.processmanager.AlertMap;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

public class SMSAlertAction implements AlertAction {
	
	/**
	 * Holds the recipients, template text and role name built by SMSAlertActionFactory.
	 */
	SMSDetails smsDetails;
	
	public SMSAlertAction(SMSDetails smsDetails) {
		this.smsDetails = smsDetails;
	}
	
	@Override
	public boolean doAction(AlertMap alertMap) {
		
		String smsContent = smsDetails.getSmsContent();
		AlertProfile alertProfile = AlertProfileManager.getInstance().getAlertProfile(alertMap.getProfileId());
		ADSResourceBundle resourceBundle = null;
		try {
			// If loading the bundle fails, the error is logged and a null bundle is passed to the
			// macro replacement.
			resourceBundle = UEBAI18N.getInstance().getBundle(new Locale(alertProfile.getLocale()));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// The macro list is chosen from the profile type's mail-content macro group; SMS text uses
		// that same group.
		List<String> macrosList = AlertUtil.ALERT_MACROS.get(AlertMacroGroups.getMailContentMacroGroup(alertProfile.getAlertProfileType().type()).getId());
		smsContent = AlertUtil.replaceMacrosForNotification(smsContent, alertMap, alertMap.getAnomaly(), alertProfile, macrosList, TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), resourceBundle, false, smsDetails.getRoleName());
		boolean status = false;
		try {
			// Any exception during sending is logged and counts as a failed send, so doAction
			// returns false.
			status = sendAlertSMS(smsContent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		LogWriter.ALERT.log(Level.INFO, "SMSAlertAction stats:{0} for alertId:{1}",
				new Object[] { status, alertMap.get("ALERT_ID") });
		return status;
	}

	@Override
	public void updateActionStatus(AlertMap alertMap, JSONObject actionStatusObject, boolean status) {
		String[] address = smsDetails.getSmsTo();
		AlertUtil.setActionStatusToAlert(address, actionStatusObject, "SMS_NOTIFICATION_STATUS", status);
	}
	private boolean sendAlertSMS(String smsContent) {
		// When SMS is not set up, nothing is sent and the action reports failure.
		if (!SMSHandler.isSMSConfigured()) {
			return false;
		}
		boolean allSMSSent = true;
		// Each number is tried even after an earlier one fails. The result is true only if every
		// send returns the sent status message, so an empty recipient list gives true.
		for (String mobileNo : smsDetails.getSmsTo()) {
			String statusMsg =  SMSHandler.sendSMS(mobileNo, smsContent);
			if (!statusMsg.equals("ads.common.text.smssent")) {
				allSMSSent = false;
			}
		}
		return allSMSSent;
	}

}
