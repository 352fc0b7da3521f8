/*
 * Form names and the field keys sent with them for usage tracking. The private constructor
 * prevents instances.
 */
package com.zoho.za.ueba.common.constants;

public class MeTrackFormName {

	private MeTrackFormName(){
		
	}

	/**
	 * Public static but not final, so any code can reassign this form name at run time; every
	 * other member is final.
	 */
	public static String input_configurations = "input_configurations";
	
	
	/**
	 * Form names such as UEBAStatistics sit beside the upper-case field keys that go with them.
	 */
	public static final String UEBA_STATISTICS = "UEBAStatistics";
	public static final String INNER_MODEL_COUNT = "INNER_MODEL_COUNT";
	public static final String ENTITY_TYPE_COUNT = "ENTITY_TYPE_COUNT";
	/**
	 * Several values differ from their constant names, for example USERS is "UsersCount" and COUNT
	 * is "Volume", so use the value when matching stored data.
	 */
	public static final String USERS = "UsersCount";
	public static final String ENTITIES = "EntitiesCount";
	public static final String TIME = "Time";
	public static final String COUNT = "Volume";
	public static final String PATTERN = "Pattern";
	public static final String LICENSE_DETAILS = "LicenseDetails";
	public static final String AUDIT_EVENT = "AuditEvents";
	public static final String AUDIT_EVENT_COUNT = "AUDIT_EVENT_COUNT";
	public static final String SCHEDULED_REPORTS = "ScheduledReports";
	public static final String CUSTOM_REPORT_DETAILS = "customReportDetails";
	public static final String RSC_UPDATION = "RSC_Updation";
	public static final String ALERT_PROFILE_DETAILS = "AlertProfileDetails";
	/**
	 * Like input_configurations, the two top-level tracking form names start with "input_".
	 */
	public static final String UEBA_USEAGE_STATISTICS = "input_UEBAUsageStatistics";
	public static final String VIEWED_REPORTS = "ViewedReports";
	public static final String EXPORTED_REPORTS = "ExportedReports";
	public static final String DOMAIN_DETAILS = "DomainDetails";
	public static final String PERSONALIZE_SETTINGS = "PersonalizeSettings";
	public static final String PRODUCT_SETTING_DETAILS = "ProductSetting";
	public static final String EVENT_DETAILS = "EventDetails";
	public static final String UEBA_FEATURE_TRACKING = "input_UEBAFeatureTracking";
	/**
	 * Feature names, most paired with a name that ends in "Details" and is written as one
	 * camel-case word.
	 */
	public static final String DASHBOARD = "Dashboard";
	public static final String DASHBOARD_DETAILS = "DashboardDetails";
	public static final String REPORTS = "Reports";
	public static final String REPORTS_DETAILS = "ReportsDetails";
	public static final String ALERTS = "Alerts";
	public static final String ALERTS_DETAILS = "AlertsDetails";
	public static final String SETTINGS = "Settings";
	public static final String SETTINGS_DETAILS = "SettingsDetails";
	public static final String SUPPORT = "Support";
	public static final String REPORTMAX = "ReportMax";
	public static final String REPORTMAX_DETAILS = "ReportMaxDetails";
	public static final String GLOBAL_SEARCH = "GlobalSearch";
	public static final String LICENSE = "License";
	public static final String NOTIFICATIONS = "Notifications";
	public static final String NOTIFICATIONS_DETAILS = "NotificationsDetails";
	public static final String PROFILE_INFO = "ProfileInfo";
	public static final String JUMP_TO = "JumpTo";
	public static final String RAWCONFIG = "RawConfig";
	public static final String RUNQUERY = "RunQuery";
	public static final String RTA_ENABLED_SUBCATEGORIES = "RTAEnabledSubcategories";
	
}
