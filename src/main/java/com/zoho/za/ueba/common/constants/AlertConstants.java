/*
 * String keys and numeric codes for alert profiles, alerts, their thresholds, assignment, notes,
 * notification status and alert types. The private constructor prevents instances.
 */
package com.zoho.za.ueba.common.constants;

public class AlertConstants 
{
    /**
     * Largest threshold interval value allowed, 99; the unit is left to the code that uses it.
     */
    public static final int MAX_THRESHOLD_INTERVAL_TIME = 99;
    
	/**
	 * Keys for an alert profile's id, name and description.
	 */
	public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID";
	public static final String ALERT_PROFILE_NAME = "ALERT_PROFILE_NAME";
	public static final String ALERT_PROFILE_DESCRIPTION = "ALERT_PROFILE_DESCRIPTION";
	
	
	
	/**
	 * Keys for fields of a single alert, including the anomaly details it carries and its
	 * threshold settings.
	 */
	public static final String ALERT_ID = "ALERT_ID";
	public static final String ALERT_SEVERITY = "ALERT_SEVERITY";
	public static final String ALERT_GENERATED_TIME = "ALERT_GENERATED_TIME";
	public static final String ALERT_MESSAGE = "ALERT_MESSAGE";
	public static final String UEBA_ML_TIME_ZONE_ID = "UEBA_ML_TIME_ZONE_ID";
	public static final String UEBA_CONVERSION_FIELDS = "UEBA_CONVERSION_FIELDS";
	public static final String UEBA_ENTITY_NAME = "UEBA_ENTITY_NAME";
	public static final String ENTITY_TYPE = "ENTITY_TYPE";
	public static final String UEBA_FIELD_LIST = "UEBA_FIELD_LIST";
	public static final String UEBA_SEASONALITY_TYPE = "UEBA_SEASONALITY_TYPE";
	public static final String UEBA_AGGREGATION_TYPE = "UEBA_AGGREGATION_TYPE";
	public static final String UEBA_OBTAINED_FIELD = "UEBA_OBTAINED_FIELD";
	public static final String UEBA_EXPECTED_VALUE = "UEBA_EXPECTED_VALUE";
	public static final String UEBA_ACTUAL_VALUE = "UEBA_ACTUAL_VALUE";
	public static final String UEBA_ANOMALY_TYPE = "UEBA_ANOMALY_TYPE";
	public static final String UEBA_SUB_CATEGORY_ID = "UEBA_SUB_CATEGORY_ID";
	public static final String ALERT_MESSAGE_KEYS = "ALERT_MESSAGE_KEYS";
	public static final String ALERT_TYPE = "ALERT_TYPE";
	public static final String IS_THRESHOLD_ALERT = "IS_THRESHOLD_ALERT";
	public static final String THRESHOLD_ANOMALY_IDS = "THRESHOLD_ANOMALY_IDS";
	public static final String THRESHOLD_COUNT = "THRESHOLD_COUNT";
	public static final String THRESHOLD_INTERVAL = "THRESHOLD_INTERVAL";
	public static final String ASSIGNED_TO_ID = "ASSIGNED_TO_ID";
	public static final String ASSIGNED_TO_NAME = "ASSIGNED_TO_NAME";
	public static final String THRESHOLD_RISK_SCORE = "THRESHOLD_RISK_SCORE";
	public static final String IS_MAIL_ACTION_CONFIGURED = "IS_MAIL_ACTION_CONFIGURED";
	public static final String IS_SMS_ACTION_CONFIGURED = "IS_SMS_ACTION_CONFIGURED";
	public static final String ALERT_STATUS = "ALERT_STATUS";
	/**
	 * Keys for notes attached to an alert and for who wrote each note and when.
	 */
	public static final String NOTES = "NOTES";
	public static final String NOTE_ID = "NOTE_ID";
	public static final String NOTE = "NOTE";
	public static final String TIME_OF_NOTE = "TIME_OF_NOTE";
	public static final String TECHNICIAN_ID = "TECHNICIAN_ID";
	public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";
	public static final String TIME = "TIME";
	/**
	 * ALERT_TABLE_ differs from ALERT_TABLE only by its trailing underscore.
	 */
	public static final String ALERT_TABLE = "AlertTable";
	public static final String ALERT_TABLE_ = "AlertTable_";
	public static final String ALERT_INDEX = "ALERT_INDEX";
	/**
	 * Keys for the action status and the per-channel notification status; SUCCESS and FAILURE
	 * below are the status strings.
	 */
	public static final String ACTION_STATUS = "ACTION_STATUS";
	public static final String ACTION_STATUS_OBJECT = "ACTION_STATUS_OBJECT";
	public static final String MAIL_NOTIFICATION_STATUS = "MAIL_NOTIFICATION_STATUS";
	public static final String TICKET_NOTIFICATION_STATUS = "TICKET_NOTIFICATION_STATUS";
	public static final String SMS_NOTIFICATION_STATUS = "SMS_NOTIFICATION_STATUS";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
	/**
	 * Numeric alert type codes 0, 1 and 2, which match by name the display names ENTITY, REPORT
	 * and CARD and the message keys below.
	 */
	public static final int TYPE_ENTITY = 0;
	public static final int TYPE_REPORT = 1;
	public static final int TYPE_CARD = 2;
	public static final String ENTITY = "Entity";
	public static final String REPORT = "Report";
	public static final String CARD = "Card";
	/**
	 * Dotted message keys, one per alert type, separate from the plain display names above.
	 */
	public static final String ENTITY_KEY = "ueba.alert.type.entity_alert";
	public static final String REPORT_KEY = "ueba.alert.type.report_alert";
	public static final String CARD_KEY = "ueba.alert.type.card_alert";
	public static final String THRESHOLD_TYPE = "THRESHOLD_TYPE";
	public static final String USER_ID = "USER_ID";

	/**
	 * Private, so the class serves only as a holder of constants.
	 */
	private AlertConstants()
	{
		
	}

}
