package com.zoho.za.ueba.client.api.settings.notificationtemplate;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * The <code>NotificationTemplatesConstants</code>, hold all the constants need in Notification Templates (UEBA)
 */
public class NotificationTemplatesConstants extends com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants
{
	/**
	 * private constructor, this class only holds constants.
	 */
	private NotificationTemplatesConstants() {}

	// module id constants
	public static final String MODULE_ID = "MODULE_ID";
	/**
	 * Module ids follow the request parameter MODULE_ID, which the API layer reads as a long.
	 */
	public static final long REPORT_MODULE_ID = 1;
	public static final long ALERT_MODULE_ID = 2;

	// Default values
	public static final Long COMPRESS_ATTACHMENTS_ID = 1L;
	public static final Long DONT_ATTACH_EMPTY_FILES_ID = 2L;
	/**
	 * The TYPE_* codes run 0 to 3 and line up in order with the "Alert based on" names and i18n
	 * keys below.
	 */
	public static final int TYPE_MODULE_REPORT = 0;
	public static final int TYPE_ENTITY = 1;
	public static final int TYPE_REPORT = 2;
	public static final int TYPE_CARD = 3;
	public static final Long DEFAULT_MAIL_SEVERITY = 1L;
	/**
	 * The notification options use 0, 1 and 2; 2 is the default.
	 */
	public static final Integer DONT_NOTIFY_REPORTS_OPTION = 0;
	public static final Integer NOTIFY_ALL_REPORTS_OPTION = 1;
	public static final Integer DEFAULT_NOTIFICATION_OPTION = 2;

	//Alert based on
	public static final String MODULE_REPORT = "Module Report";
	public static final String ENTITY = "Entity";
	public static final String REPORT = "Report";
	public static final String CARD = "Card";

	public static final String MODULE_REPORT_KEY = "ueba.notification_template.type.module_report";
	public static final String ENTITY_KEY = "ueba.notification_template.type.entity";
	public static final String REPORT_KEY 		  = "ueba.notification_template.type.report";
	public static final String CARD_KEY = "ueba.notification_template.type.card";

	// common variables
	public static final String TABLE = "ADSNotificationTemplates";
	public static final String SHARE_TABLE = "ADSNotificationTemplatesShare";
	public static final String NOTIFICATION_TEMPLATE_ID = "NOTIFICATION_TEMPLATE_ID";
	public static final String NOTIFICATION_TEMPLATES = "NOTIFICATION_TEMPLATES";
	public static final String TEMPLATE = "TEMPLATE";
	public static final String TEMPLATE_INFO = "TEMPLATE_INFO";
	public static final String TEMPLATE_ID = "TEMPLATE_ID";
	public static final String TEMPLATE_IDS = "TEMPLATE_IDS";
	public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
	public static final String TEMPLATE_DESC = "TEMPLATE_DESC";
	public static final String MODULE = "MODULE";
	public static final String MODULES = "MODULES";
	public static final String MODE = "MODE";
	public static final String MODES = "MODES";
	public static final String TO_MAIL = "TO_MAIL";
	public static final String CC_MAIL = "CC_MAIL";
	public static final String MAIL_SUBJECT = "MAIL_SUBJECT";
	public static final String SUBJECT = "SUBJECT";
	public static final String CONTENT = "CONTENT";
	public static final String EDITOR_MODE = "EDITOR_MODE";
	public static final String ATTACHMENT_DETAILS = "ATTACHMENT_DETAILS";
	public static final String MAIL_ATTACHMENT = "MAIL_ATTACHMENT";
	public static final String ALERT_BASED_ON = "ALERT_BASED_ON";
	public static final String ALERT_OPTION = "ALERT_OPTION";
	public static final String ALERT_OPTIONS = "ALERT_OPTIONS";
	public static final String NOTIFICATION_OPTION = "NOTIFICATION_OPTION";
	public static final String NOTIFICATION_OPTIONS_ID = "NOTIFICATION_OPTIONS_ID";
	public static final String MACROS = "MACROS";
	public static final String ATTACHMENT_FORMATS = "ATTACHMENT_FORMATS";
	public static final String NOTIFICATION_TEMPLATE_CONFIG = "NOTIFICATION_TEMPLATE_CONFIG";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String MOBILE_NO = "MOBILE_NO";
	public static final String EDITOR_OPTIONS = "EDITOR_OPTIONS";
	public static final String RT_EDITOR_OPTIONS = "RT_EDITOR_OPTIONS";
	public static final String CLIENT_VALUE = "CLIENT_VALUE";
	public static final String UNIQUE_NAME = "UNIQUE_NAME";
	public static final String IS_TEMPLATE_ASSIGNED = "IS_TEMPLATE_ASSIGNED";
	public static final String SHARED_USER_IDS = "SHARED_USER_IDS";
	public static final String SHARED_USERS = "SHARED_USERS";
	public static final String SHARED_USERS_NAME = "SHARED_USERS_NAME";
	public static final String DELETED_TEMPLATES = "DELETED_TEMPLATES";

	// Default messages
	public static final String DEFAULT_MAIL_SUBJECT = "ueba.alert.default_mail_subject";
	public static final String DEFAULT_REPORT_SCHEDULE_MAIL_SUBJECT = "ueba.notification_template.schedule_report_subject";
	public static final String DEFAULT_REPORT_SCHEDULE_SMS_CONTENT = "ueba.notification_template.report_sms_content";
	public static final String DEFAULT_ALERT_SMS_CONTENT = "ueba.notification_template.alert_sms_content";


	/**
	 * <p>
	 * The possible mail priority values for notification templates.
	 * </p>
	 */
	public enum MailPriority
	{
		LOW(0,"Low"),
		MEDIUM(1,"Medium"),
		HIGH(2,"High"),
		;
		private int value;
		private String priority;

		private MailPriority(int value, String priority)
		{
			this.value = value;
			this.priority = priority;
		}

		public int getValue()
		{
			return this.value;
		}

		public String getPriority()
		{
			return this.priority;
		}

		/**
		 * Any value other than 0 or 2, negatives included, maps to MEDIUM, so this never returns
		 * null; for example 1, 5 and -1 all give MEDIUM.
		 */
		public static MailPriority getMailPriority(int value)
		{
			MailPriority mailPriority = null;
			switch(value)
			{
				case 0: mailPriority = LOW;
						break;
				case 2: mailPriority = HIGH;
					    break;
				default:mailPriority = MEDIUM;
			}

			return mailPriority;
		}
	}

	/**
	 * <p>
	 * The <code>AlertOption</code>, the options an alert can be based on, with their i18n keys.
	 *
	 */
	public enum AlertOption
	{
		ENTITY(1,"ueba.alert.entity"),
		REPORT(2,"ueba.alert.report"),
		RISK_CARD(3,"ueba.alert.risk_card");

		/**
		 * <p>
		 * Private member to hold the value of this enum member.
		 * <p>
		 */
		private int value;

		private String key;

		/**
		 * <p>
		 * This static final field hold the instance of all <code>AlertOption</code> enum values
		 * </p>
		 */
		private static final Map<Integer, AlertOption> LOOKUP = new HashMap<>();

		// Initializing lookup
		static {
			AlertOption list[] = AlertOption.values();
			for(AlertOption option : list )
			{
				// Key is the int value autoboxed to Integer, so a lookup by int value finds the
				// option; for example 3 gives RISK_CARD.
				LOOKUP.put(option.getValue(), option);
			}
		}

		/**
		 * <p>
		 * This method is the constructor which initialise the set of enum values.
		 *
		 * @param roleValue to hold the value of {@link #value}
		 * @param roleKey to hold the value of {@link #key}
		 */
		private AlertOption(int roleValue, String roleKey)
		{
			this.value = roleValue;
			this.key = roleKey;
		}

		/**
		 * <p>
		 * This method returns the enum member for the given value.
		 * </p>
		 *
		 * @param value hold the {@code int} value of the option.
		 *
		 * @return the matching {@link AlertOption}, or null if none
		 */
		public static  AlertOption getAlertOption(int value)
		{

			// Unlike MailPriority, an unknown value such as 0 or 4 gives null here, so callers
			// must check for it.
			return LOOKUP.get(value);

		}

		/**
		 * <p>
		 * This method returns the value for particular enum value.
		 * </p>
		 *
		 * @return {@link #value}
		 */
		public int getValue()   // To get the value of enum values
		{
			return value;
		}

		/**
		 * <p>
		 * This method returns the i18n key for particular enum value.
		 * </p>
		 *
		 * @return {@link #key}
		 */
		public String getKey()   // To get the value of the key
		{
			return key;
		}

		/**
		 * Builds one entry per option in declaration order, each pairing SERVER_VALUE (the int)
		 * with CLIENT_VALUE (the localized label); for example the first entry holds 1 and the
		 * text for "ueba.alert.entity".
		 */
		public static JSONArray getMap(ClientRequest clientRequest)
		{
			JSONArray mapArray = new JSONArray();

			try
			{
				ADSResourceBundle rb = clientRequest.getRb();
				for(AlertOption option : AlertOption.values())
				{
					mapArray.put(new JSONObject()
							.put("SERVER_VALUE", option.value)
							.put(CLIENT_VALUE, rb.getString(option.key)));
				}
				return mapArray;
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// On any failure, such as a missing resource key, the whole list is dropped and
				// null is returned instead of a partial array.
				return null;
			}
		}
	}
}
