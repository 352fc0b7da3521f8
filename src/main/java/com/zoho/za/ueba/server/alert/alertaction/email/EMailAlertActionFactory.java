/*
 * Turns the email notification templates stored in the database into email alert actions for each
 * alert profile. populateDetails runs one joined query and, for each alert profile row in the
 * result, builds one EMailDetails per mapped template, holding the To and Cc addresses, subject,
 * content, priority and the owner's role name. It stores these in two static collections.
 * createActions turns a profile's stored list into EMailAlertAction objects, and
 * getConfiguredProfileIds and isActionConfigured read the same collections, so populateDetails has
 * to run first. getConfiguredProfileIdsFromDB reruns the query and leaves the stored collections
 * untouched.
 */
package com.zoho.za.ueba.server.alert.alertaction.email;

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
import com.zoho.za.ueba.common.notification.EMailDetails;
import com.zoho.za.ueba.server.alert.alertaction.AlertAction;
import com.zoho.za.ueba.server.alert.alertaction.AlertActionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMailAlertActionFactory implements AlertActionFactory {
	
	private static final String ACTION_KEY = "ueba.common.email";
	/**
	 * Profile ids found by the last populateDetails run; static, so every instance shares it and
	 * the static isActionConfigured reads it.
	 */
	private static Set<Long> profileIds = new HashSet<Long>();
	/**
	 * Email settings per profile from the last populate run, one EMailDetails per template mapped
	 * to that profile.
	 */
	private static Map<Long, List<EMailDetails>> details = new HashMap<>();
	
	@Override
	public String getActionKey() {
		return ACTION_KEY;
	}

	@Override
	public Set<AlertAction> createActions(Long profileId) {
		// Expects populateDetails to have stored a list for profileId; the list is used directly,
		// and an empty list yields an empty set of actions.
		List<EMailDetails> eMailDetails = details.get(profileId);
		Set<AlertAction> alertActions = new HashSet<>();
		eMailDetails.forEach(eMailDetail->{
			alertActions.add(new EMailAlertAction(eMailDetail));
		});
		return alertActions;
	}

	@Override
	public void populateDetails() {
		populateProfileIdsAndMailDetails();
	}

	@Override
	public Set<Long> getConfiguredProfileIds() {
		return profileIds;
	}

	@Override
	public Set<Long> getConfiguredProfileIdsFromDB() {
		// This local set hides the static field: ids come from a fresh query on the mapping table,
		// so the result can differ from the stored set until populateDetails runs again. If a
		// DataAccessException occurs, the ids gathered up to that point, possibly none, are
		// returned.
		Set<Long> profileIds = new HashSet<>();
		DataObject dataObject;
		try {
			dataObject = CommonUtil.getPersistence().get(getMailDetailsQuery());
			Iterator<?> rows = dataObject.getRows("UEBAAlertProfileVsNotificationTemplate");
			while(rows.hasNext()) {
				Row mailRow = (Row)rows.next();
				Long alertProfileId = (Long)mailRow.get("ALERT_PROFILE_ID");
				profileIds.add(alertProfileId);
			}
		} catch (DataAccessException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return profileIds;
	}
	private static void populateProfileIdsAndMailDetails() {
		// The old collections are replaced rather than cleared, so a set handed out earlier by
		// getConfiguredProfileIds keeps its old contents. If a step fails, the catch keeps
		// whatever was stored before the failure.
		profileIds = new HashSet<Long>();
		details = new HashMap<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(getMailDetailsQuery());
			Iterator<?> alertProfiles = dataObject.getRows("UEBAAlertProfile");
			while(alertProfiles.hasNext()) {
				Row alertProfile = (Row)alertProfiles.next();
				// These are unboxing casts: a null value throws, and the broad catch below logs it
				// and ends the loop, so later profiles get no entry.
				long alertProfileId = (long)alertProfile.get("ALERT_PROFILE_ID");
				long userId =  (long)alertProfile.get("USER_ID");
				profileIds.add(alertProfileId);
				// Each profile's list is built from the same DataObject, so no further database
				// reads happen per profile.
				details.put(alertProfileId, getEmailDetails( dataObject,  alertProfileId, userId));
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	private static List<EMailDetails> getEmailDetails(DataObject dataObject, long alertProfileId, long userId) throws DataAccessException {
		
		List<EMailDetails> eMailDetails = new ArrayList<>();
		
		// The filter names the ALERT_PROFILE_ID column of the mapping table itself, since the
		// rows are matched in memory against that table.
		Iterator<?> alertProfileVsNotificationTemplates = dataObject.getRows("UEBAAlertProfileVsNotificationTemplate",new Criteria(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "ALERT_PROFILE_ID"), alertProfileId,0));
		while(alertProfileVsNotificationTemplates.hasNext()) {
			Row alertProfileVsNotificationTemplateRow = (Row)alertProfileVsNotificationTemplates.next();
			long notificationTemplateId = (long)alertProfileVsNotificationTemplateRow.get("NOTIFICATION_TEMPLATE_ID");
			
			Iterator<?> mailRecipients = dataObject.getRows("ADSNotificationTemplatesVsEmailRcpts",new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "NOTIFICATION_TEMPLATE_ID"), notificationTemplateId,0));
			// To addresses are joined with commas and the trailing comma is cut off below; for
			// example, rows a@x and b@x give "a@x,b@x," and then "a@x,b@x". With no To rows the
			// value stays an empty string.
			String toMail = "";
			List<String> ccMailList = new ArrayList<>();
			while(mailRecipients.hasNext()) {
				Row mailRecipient = (Row)mailRecipients.next();
				if((int)mailRecipient.get("RECIPIENT_TYPE") == NotificationTemplatesConstants.RecipientType.TO.getValue()) {
					toMail = toMail + mailRecipient.get("EMAIL_ID") +",";
				}else {
					ccMailList.add((String) mailRecipient.get("EMAIL_ID"));
				}
			}
			if(!toMail.isEmpty()) {
				toMail = toMail.substring(0, toMail.length() - 1);
			}
			// Stays null, rather than an empty array, when the template has no Cc rows.
			String ccMail[] = null;
			if(!ccMailList.isEmpty()) {
				ccMail = ccMailList.toArray(new String[0]);
			}
			// Subject, content and the stored priority number all come from the template's
			// mail-content row.
			Row mailDetails = dataObject.getRow("ADSNotificationTemplatesMailContent",new Criteria(Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"), notificationTemplateId,0));
			String subject = (String) mailDetails.get("SUBJECT");
			String content = (String) mailDetails.get("CONTENT");
			int priorityValue = (int) mailDetails.get("PRIORITY");
			// The stored int is mapped to the client-side MailPriority enum, and that enum's
			// getPriority value is what EMailDetails receives.
			com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants.MailPriority mailPriority = com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants.MailPriority.getMailPriority(priorityValue);
			// The role name comes from the profile owner's USER_ID, so every template of one
			// profile carries the same role name.
			eMailDetails.add(new EMailDetails(notificationTemplateId,toMail, ccMail, subject, content, mailPriority.getPriority(),UEBATechnicianHandler.getUserRoleName(userId)));
		}
		return eMailDetails;
	}
	
	public static boolean isActionConfigured(Long profileId) {
		// Reflects only the last populateDetails run, not the current database state.
		return profileIds.contains(profileId);
	}
	private static SelectQuery getMailDetailsQuery() {
		// The query starts from the mapping table, so only profiles with at least one mapped
		// template can appear in the result.
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfileVsNotificationTemplate"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "USER_ID"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "*"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "UNIQUE_ID"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "SUBJECT"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "CONTENT"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "PRIORITY"));
		// The joins link each mapping row to its profile and template, and each template to its
		// mail content and email recipients, so one DataObject holds every table that
		// getEmailDetails reads.
		query.addJoin(new Join("UEBAAlertProfileVsNotificationTemplate", "UEBAAlertProfile", new String[] { "ALERT_PROFILE_ID" },new String[] { "ALERT_PROFILE_ID" }, 1));
		query.addJoin(new Join("UEBAAlertProfileVsNotificationTemplate", "ADSNotificationTemplates", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesMailContent", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsEmailRcpts", new String[] { "NOTIFICATION_TEMPLATE_ID" },new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1));

		// The query keeps only templates whose NOTIFICATION_MODE uses the MAIL or MAIL_SMS mode
		// values; SMS-only templates are left out.
		query.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"),
				new int[] { NotificationTemplatesConstants.Mode.MAIL.getValue(),NotificationTemplatesConstants.Mode.MAIL_SMS.getValue() },8));
		return query;
	}

	
}
