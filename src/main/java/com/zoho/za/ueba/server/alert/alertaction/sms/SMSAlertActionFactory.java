/*
 * Builds SMS alert actions for each alert profile from the SMS notification templates stored in
 * the database. populateDetails runs one joined query and, for each alert profile row in the
 * result, builds one SMSDetails per mapped template, holding the mobile numbers, the SMS text and
 * the owner's role name. createActions turns a profile's stored list into SMSAlertAction objects.
 * The profile id set is static, but the details map belongs to the instance, so createActions
 * works only on an instance whose populateDetails has run.
 */
package com.zoho.za.ueba.server.alert.alertaction.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.notification.SMSDetails;
import com.zoho.za.ueba.server.alert.alertaction.AlertAction;
import com.zoho.za.ueba.server.alert.alertaction.AlertActionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SMSAlertActionFactory implements AlertActionFactory {

	private static final String ACTION_KEY = "ueba.common.sms";
	/**
	 * Static and replaced on each populateDetails call, so isActionConfigured reports the ids from
	 * whichever instance populated last.
	 */
	private static Set<Long> profileIds = new HashSet<>();
	/**
	 * An instance field, unlike the email factory's, so each factory instance keeps its own
	 * details.
	 */
	private Map<Long, List<SMSDetails>> details = new HashMap<>();
	
	@Override
	public String getActionKey() {
		return ACTION_KEY;
	}

	@Override
	public Set<AlertAction> createActions(Long profileId) {
		Set<AlertAction> alertActions = new HashSet<>();
		// Expects populateDetails on this same instance to have stored a list for profileId; each
		// SMSDetails becomes one action.
		List<SMSDetails> smsDetails = details.get(profileId);
		smsDetails.forEach(smsDetail -> {
			alertActions.add(new SMSAlertAction(smsDetail));
		});
		return alertActions;
	}

	@Override
	public void populateDetails() {
		// Fresh collections replace the old ones; if a step fails, the catch keeps whatever was
		// stored before the failure.
		profileIds = new HashSet<>();
		details = new HashMap<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(getSMSDetailsQuery());
			Iterator<?> alertProfiles = dataObject.getRows("UEBAAlertProfile");
			while(alertProfiles.hasNext()) {
				Row alertProfile = (Row)alertProfiles.next();
				long alertProfileId = (long)alertProfile.get("ALERT_PROFILE_ID");
				// These are unboxing casts: a null value throws, the catch logs it, and later
				// profiles get no entry.
				long userId =  (long)alertProfile.get("USER_ID");
				profileIds.add(alertProfileId);
				details.put(alertProfileId, getSMSDetails( dataObject,  alertProfileId, userId));
			}
		} catch (Exception exception) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}
	}

	@Override
	public Set<Long> getConfiguredProfileIds() {
		return profileIds;
	}
	@Override
	public Set<Long> getConfiguredProfileIdsFromDB(){
		// This local set hides the static field; ids are read from a fresh query, and the stored
		// set is left unchanged. Any exception is logged, and the ids gathered so far are
		// returned.
		Set<Long> profileIds = new HashSet<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(getSMSDetailsQuery());
			Iterator<?> iterator = dataObject.getRows("UEBAAlertProfileVsNotificationTemplate");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				profileIds.add((Long)row.get("ALERT_PROFILE_ID"));
			}
		}catch (Exception exception) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}
		return profileIds;
	}
	
	public static boolean isActionConfigured(Long profileId) {
		// Reads the static set from the last populate run, not the database.
		return profileIds.contains(profileId);
	}

	private static List<SMSDetails> getSMSDetails(DataObject dataObject, long alertProfileId, long userId) throws DataAccessException {
		
		List<SMSDetails> smsDetails = new ArrayList<SMSDetails>();
		
		Iterator<?> alertProfileVsNotificationTemplates = dataObject.getRows("UEBAAlertProfileVsNotificationTemplate",new Criteria(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "ALERT_PROFILE_ID"), alertProfileId,0));
		while(alertProfileVsNotificationTemplates.hasNext()) {
			Row alertProfileVsNotificationTemplateRow = (Row)alertProfileVsNotificationTemplates.next();
			Long notificationTemplateId = (Long)alertProfileVsNotificationTemplateRow.get("NOTIFICATION_TEMPLATE_ID");
			
			// Every recipient row of the template is used as a destination; unlike email, there is
			// no recipient-type split.
			Iterator<?> smsRecipients = dataObject.getRows("ADSNotificationTemplatesVsSmsRcpts",new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "NOTIFICATION_TEMPLATE_ID"), notificationTemplateId,0));
			List<String> smsToList = new ArrayList<String>();
			while(smsRecipients.hasNext()) {
				Row smsRecipient = (Row)smsRecipients.next();
				smsToList.add((String) smsRecipient.get("MOBILE_NO"));
			}
			// An empty array, not null, when the template has no recipients; sending to it then
			// does nothing.
			String smsTo[] = smsToList.toArray(new String[0]);
			// The text comes from the template's SMS-content row in the same DataObject.
			String smsContent = (String)dataObject.getRow("ADSNotificationTemplatesSmsContent",new Criteria(Column.getColumn("ADSNotificationTemplatesSmsContent", "NOTIFICATION_TEMPLATE_ID"), notificationTemplateId,0)).get("CONTENT");
			// The role name comes from the profile owner's USER_ID, so every template of one
			// profile carries the same role name.
			smsDetails.add(new SMSDetails(notificationTemplateId, smsTo,smsContent, UEBATechnicianHandler.getUserRoleName(userId)));
		}
		return smsDetails;
	}
	private static SelectQuery getSMSDetailsQuery() {
		// The query starts from the mapping table, so profiles without a mapped template never
		// appear.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAAlertProfileVsNotificationTemplate"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "*"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesSmsContent", "*"));
		
		// The joins link each mapping row to its profile and template, and each template to its
		// SMS content and SMS recipients, so getSMSDetails needs no further queries.
		selectQuery.addJoin(new Join("UEBAAlertProfileVsNotificationTemplate", "UEBAAlertProfile", new String[] { "ALERT_PROFILE_ID" },new String[] { "ALERT_PROFILE_ID" }, 1));
		selectQuery.addJoin(new Join("UEBAAlertProfileVsNotificationTemplate", "ADSNotificationTemplates", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsContent", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsSmsRcpts", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));

		// The query keeps only templates whose NOTIFICATION_MODE uses the SMS or MAIL_SMS mode
		// values, so a MAIL_SMS template shows up in both factories.
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"),
				new int[] { NotificationTemplatesConstants.Mode.SMS.getValue(),NotificationTemplatesConstants.Mode.MAIL_SMS.getValue() },8));
		return selectQuery;
	}

}
