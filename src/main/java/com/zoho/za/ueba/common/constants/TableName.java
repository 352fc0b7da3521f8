/*
 * Holds string constants, each giving the exact, case-sensitive spelling of a table name that
 * other code reads through a field instead of a literal. The class has no state or behaviour
 * beyond these values and cannot be instantiated, so it works only as a namespace for static
 * access such as TableName.UEBA_REPORTS. Every field is a compile-time constant, so its value is
 * copied into each class that reads it when that class is compiled. A changed value therefore
 * reaches a caller only after that caller is recompiled too.
 */
package com.zoho.za.ueba.common.constants;

/**
 * Each field is public static final and set from a string literal or from other constants here.
 * That lets any of them serve as a case label in a switch over a String, or as an annotation
 * value.
 */
public class TableName {


    /**
     * The value need not match the field name: the field says CUSTOM_ATTRIBUTES but the string is
     * only "UEBACustom". Searches for a table name should go by the string value, not by the
     * identifier.
     */
    public static final String UEBA_CUSTOM_ATTRIBUTES = "UEBACustom";
    public static final String AAAACCOUNT = "AaaAccount";
    public static final String ADS_PRODUCTS = "ADSProducts";
    public static final String ADS_PRODUCT_DETAILS = "ADSProductDetails";
    /**
     * Unlike most of its neighbours, this value has no prefix and is all upper case. String.equals
     * is case-sensitive, so a name read from elsewhere matches only with this exact spelling.
     */
    public static final String UEBA_SYSTEM_PARAMS = "SYSTEMPARAMS";
    public static final String TECHNICIAN_AUDIT = "TechnicianAudit";
    public static final String AAA_ROLE = "AaaRole";
    public static final String AAA_AUTHORIZED_ROLE = "AaaAuthorizedRole";
    public static final String AAA_LOGIN = "AaaLogin";
    public static final String ADS_ROLES = "ADSRoles";
    public static final String ADS_ACTIONS = "ADSActions";
    public static final String ADS_ROLE_VS_ACTIONS = "ADSRoleVsActions";
    public static final String ADS_ACTION_TYPES = "ADSActionTypes";
    public static final String ADS_TECHNICIAN_DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";
    public static final String UEBA_REPORTS= "UEBAReports";
    public static final String USER_UEBA_REPORTS= "UserUEBAReports";
    public static final String UEBA_LOGIN_TRACK_INFO = "UEBALoginTrackInfo";
    public static final String UEBA_TABLE_VIEW_CONFIG = "UEBATableViewConfig";
    public static final String UEBA_REPORT_CV_MAPPING = "UEBAReportCVMapping";
    public static final String UEBA_CV_CONFIG = "UEBACVConfig";
    public static final String UEBA_TABLE_NAVIGATE_CONFIGURATION = "UEBATableNavigateConfiguration";
    public static final String UEBA_COLUMN_CONFIGURATION = "UEBAColumnConfiguration";
    public static final String EMBER_TABLE_ACTIONS_LIST = "EmberTableActionsList";
    /**
     * The field and value differ in number: the identifier says ACTION_MAPPING while the string
     * says "ActionsMapping". Code that builds the name by hand instead of reading this field must
     * use the string form.
     */
    public static final String EMBER_TABLE_ACTION_MAPPING = "EmberTableActionsMapping";
    public static final String UEBA_CUSTOM_REPORTS = "UEBACustomReports";
    public static final String QUERY_MAPPING= "QueryMapping";
    public static final String ANALYTICS_CONFIGURATION= "AnalyticsConfiguration";
    public static final String QUERY_MAPPING_VS_COMPONENT_PARSER_MAP= "QueryMappingVsComponentParserMap";
    /**
     * HOSTS_TABLE further down holds the same string, so either field yields the same name. The
     * two are independent constants, though: editing one leaves the other unchanged, so both must
     * be edited together to stay equal.
     */
    public static final String HOST_DETAILS= "HostDetails";
    public static final String UEBA_POPUP_CONFIGURATIONS= "UEBAPopupConfigurations";
    public static final String UEBA_BASE_MODEL_TABLE = "ModelTable";
    public static final String UEBA_INNER_MODEL_TABLE = "InnerModelTable";
    public static final String UEBA_CLUSTER_MODEL_TABLE = "ClusterModelTable";
    public static final String UEBA_CLUSTER_INNER_MODEL_TABLE = "ClusterInnerModelTable";
    public static final String UEBA_PG_MODEL_TABLE = "UEBAPGModelTable";
    public static final String UEBA_CLUSTER_MODEL_ENTITY_MAPPING = "UEBAClusterModelEntityMapping";
    public static final String UEBA_ENTITY_CLUSTER_INDEX_MAPPING = "UEBAEntityClusterIndexMapping";
    public static final String UEBA_PGMODEL_STATICCLUSTER_POWER_MAPPING = "UEBAPGModelStaticClusterPowerMapping";
    public static final String SUB_CATEGORY = "SubCategory";
    public static final String UEBA_CONFIGURED_DOMAINS = "UEBAConfiguredDomains";
    public static final String UEBA_UNCONFIGURED_DOMAINS = "UEBAUnConfiguredDomains";
    public static final String ADS_DOMAIN_CONFIGURATION = "ADSDomainConfiguration";
    public static final String ADS_FOREST_CONFIGURATION= "ADSForestConfiguration";
    public static final String AD_CLOUD_DOMAIN_CONFIGURATION = "ADCloudDomainConfiguration";
    public static final String UEBA_ALLENTITIES_TABLE_DETAILS = "UEBAAllEntitiesTableDetails";
    /**
     * Same string as UEBA_UNIQUE_ENTITES_TABLE further down. The two fields are independent
     * constants that compare equal with String.equals only while their values stay identical.
     */
    public static final String UEBA_UNIQUEENTITIES_TABLE= "UEBAUniqueEntitiesTable";
    public static final String UEBA_DELETED_DOMAIN_USER_DETAILS= "UEBADeletedDomainUserDetails";
    public static final String UEBA_EVENT_USER_MAPPING= "UEBAEventUserMapping";
    public static final String UEBA_USERS_LOG_TABLE_COLUMNSMAP= "UEBAUsersLogTableColumnsMap";
    public static final String UEBA_HOSTS_LOG_TABLE_COLUMNSMAP= "UEBAHostsLogTableColumnsMap";
    public static final String UEBA_LOG_ATTRIBUTE_MAP= "UEBALogAttributeMap";
    /**
     * Same value as UEBA_AD_USER_DETAILS further down, which is also the field that
     * AD_USER_DETAILS_PREFIX is built from. Editing only this field would leave the prefix
     * following the other one.
     */
    public static final String AD_USER_DETAILS = "UEBAADUserDetails";
    public static final String ADS_AD_SYNCHRONIZATION = "ADSADSynchronization";
    public static final String ADS_ADSYNC_OBJECTS = "ADSADSyncObjects";
    public static final String UEBA_DOMAIN_GROUPS = "UEBADomainGroupDetails";
    public static final String UEBA_DATA_MASK_FIELDS = "UEBADataMaskFields";
    public static final String UEBA_DOMAIN_GROUP_MEMBERS = "UEBADomainGroupMemberDetails";
    public static final String ADS_ADSYNC_OBJECT_ATTRIBUTES = "ADSADSyncObjAttributes";
    public static final String ADS_DATE_TIME_FORMAT = "ADSDateTimeFormat";
    public static final String UEBA_ADSYNC_OBJECTS = "UEBAADSyncObjects";
    public static final String UEBA_ADSYNC_OBJECT_ATTRIBUTES = "UEBAADSyncObjAttributes";
    public static final String HOSTS_TABLE = "HostDetails";
    public static final String UEBA_STATIC_GROUP_BY_ATTRIBUTES = "UEBAStaticGroupByAttributes";
    public static final String UEBA_STATIC_GROUPS = "UEBAStaticGroups";
    public static final String UEBA_STATIC_GROUP_MEMBER_DETAILS = "UEBAStaticGroupMemberDetails";
    public static final String UEBA_STATIC_GROUP_CLUSTER_INDEX_MAPPING = "UEBAStaticGroupClusterIndexMapping";
    public static final String UEBA_CARD_CARD_MAPPER = "UEBACardCardMapper";
    public static final String UEBA_ALLUSERS_TABLE_DETAILS = "UEBAAllUsersTableDetails";
    public static final String UEBA_UNIQUEUSERS_TABLE= "UEBAUniqueUsersTable";
    public static final String UEBA_LOG_TABLE_COLUMNSMAP= "UEBALogTableColumnsMap";
    public static final String MODULE_TABLE = "ModuleTable";
    public static final String CATEGORY_TABLE= "CategoryTable";
    public static final String SUB_CATEGORY_GROUP= "SubCategoryGroup";
    public static final String UEBA_CV_BASE_MODEL_MAPPING= "UEBACVBaseModelMapping";
    public static final String UEBA_SPLIT_MODEL_MAPPING= "UEBASplitModelMapping";
    public static final String UEBA_BASE_MODEL_CONFIG= "UEBABaseModelConfig";
    public static final String UEBA_VIEWS= "UEBAViews";
    public static final String UEBA_VIEW_SUB_CATEGORY_MAPING = "UEBAViewSubCategoryMapping";
    public static final String UEBA_REPORT_SUB_CATEGORY_MAPING = "UEBAReportSubCategoryMapping";
    public static final String UEBA_REPORT_COLUMNS= "UEBAReportColumns";
    /**
     * This value differs from UEBA_REPORT_COLUMNS above only by the "ReRev" suffix. The lower-case
     * tail of the field name stands as written, so references must use UEBA_REPORT_COLUMNS_rerev
     * exactly.
     */
    public static final String UEBA_REPORT_COLUMNS_rerev= "UEBAReportColumnsReRev";
    public static final String UEBA_CV_COLUMNS= "UEBACVColumns";
    public static final String UEBA_COLUMNS= "UEBAColumns";
    public static final String UEBA_PIVOT_COLUMNS= "UEBAPivotColumns";
    public static final String UEBA_CUSTOM_REPORT_VIEW_DETAILS= "UEBACustomReportViewDetails";
    public static final String UEBA_USER_CARD_HISTORY= "UEBAUserCardHistory";
    public static final String UEBA_CARD_ANOMALY_MAPPER= "UEBACardAnomalyMapper";
    public static final String UEBA_CARD_CATALOG= "UEBACardCatalog";
    public static final String UEBA_CARD_BASEMODEL_MAPPING = "UEBACardBaseModelMapping";
    public static final String UEBA_CARD_DETAILS= "UEBACardDetails";
    public static final String RSC_UPDATE_INFO = "RSCUpdateInfo";
    public static final String UEBA_UNIQUE_ENTITES_TABLE= "UEBAUniqueEntitiesTable";
    public static final String UEBA_AD_USER_DETAILS= "UEBAADUserDetails";
    /**
     * Built from UEBA_AD_USER_DETAILS plus an underscore, giving "UEBAADUserDetails_". As a
     * concatenation of constants it is itself a compile-time constant, folded into a single
     * literal and inlined like the others. Appending a suffix, as in AD_USER_DETAILS_PREFIX + "x",
     * yields "UEBAADUserDetails_x".
     */
    public static final String AD_USER_DETAILS_PREFIX = UEBA_AD_USER_DETAILS + "_";
    public static final String LOG360_UEBA_DASHBOARD_COMPONENTS="Log360UEBADashboardComponents";
    public static final String UEBA_ENTITY_NOTES="UEBAEntityNotes";
    public static final String USER_PERSONAL_DETAILS= "UEBAUsersPersonal";
    public static final String UEBA_REPORTS_SCHEDULE= "UEBAReportsSchedule";
    public static final String UEBA_SCHEDULES_REPORTS_MAPPING= "UEBASchedulesReportsMapping";
    public static final String UEBA_REPORTS_SCHEDULE_OPERATIONS= "UEBAReportsScheduleOperations";
    public static final String UEBA_DATA_MIGRATION_INFO= "UEBADataMigrationInfo";
    public static final String UEBA_TRANSLATION_DETAILS= "UEBATranslationDetails";
    public static final String USER_BASED_ALERT_FIELDS= "UEBAUserBasedAlertFields";
    public static final String ALERTS_COLUMN_MAP= "UEBAAlertsColumnMap";
    public static final String UEBA_FREQUENTLY_VIEWED_REPORTS= "UEBAFrequentlyViewedReports";
    public static final String UEBA_NEW_FEATURE = "UEBANewFeature";
    public static final String UEBA_HELP_FEATURE = "UEBAHelpFeature";
    public static final String ADS_PRODUCT_SETTINGS = "ADSProductSettings";
    public static final String I18N_TRANSLATION = "I18NTranslation";
    public static final String UVH_CONSTANTS = "UVHConstants";
    /**
     * This value keeps underscores and upper case, so it is a different string from
     * RSC_UPDATE_INFO's "RSCUpdateInfo". The two fields do not name the same thing and are not
     * interchangeable.
     */
    public static final String RSC_UPDATION_INFO = "RSC_UPDATION_INFO";
    /**
     * This value is all lower case, so "modeltable" and UEBA_BASE_MODEL_TABLE's "ModelTable" are
     * unequal under String.equals and equal only under equalsIgnoreCase. Pick the field whose
     * exact spelling the lookup needs.
     */
    public static final String MODEL_TABLE = "modeltable";
    public static final String METRACK_EXPORTED_REPORTS = "METrackerExportedReports";
    public static final String ALERT_ACTION_STATUS = "UEBAAlertActionStatus";
    public static final String ADS_AD_SYNC_RESULTS = "ADSADSyncResults";
    public static final String UEBA_REPORT_MODELS = "UEBAReportModels";
    /**
     * The value reads "ReportsSource" where the field name has REPORT_SOURCE. Match on the string
     * when comparing against names obtained elsewhere.
     */
    public static final String UEBA_REPORT_MODEL_VS_REPORT_SOURCE = "UEBAReportModelVsReportsSource";
    public static final String UEBA_COMPONENTS_REPORTS = "UEBAComponentsReports";
    public static final String UEBA_COMPONENTS_COLUMNS = "UEBAComponentsColumns";
    public static final String UEBA_PASSWROD_SALT_DETAILS = "UEBAPasswordAndSaltDetails";
    public static final String DISK_USAGE_TIMESERIES = "DiskUsageTimeseries";
    public static final String UEBA_METRACKER_RESTAPI_MAPPING = "UEBAMETrackerRestApiMapping";
    public static final String UEBA_METRACKER_COUNT = "UEBAMETrackerCount";
    public static final String ADS_IAM_AD_ATTRIBUTES = "ADSIAMADAttributes";
    public static final String UEBA_UIM_CONFIGURATION = "UEBAUIMConfiguration";
    public static final String UEBA_UIM_DETAILS = "UEBAUIMDetails";
    public static final String UEBA_UNIQUE_ENTITY_AD_ENTITY_MAPPING = "UEBAUniqueEntityADEntityMapping";
    public static final String TICKETING_TOOL_ALERT_PROFILES = "TicketingToolAlertProfiles";
    public static final String UEBA_ALERT_PROFILE = "UEBAAlertProfile";
	/**
	 * The constants from here to the end are tab-indented but are ordinary members of the same
	 * class with the same modifiers. This value ends in "ManagementCenter", which the identifier
	 * leaves out.
	 */
	public static final String ADS_INCIDENT_CENTER="ADSIncidentManagementCenter";
	public static final String ADS_INCIDENT_TOOL_DETAILS="ADSIncidentToolVsConfig";
	public static final String ADS_INCIDENT_TOOL_CONFIGURATION = "ADSIncidentToolConfiguration";
	public static final String ADS_SECRET_KEYS = "ADSSecretKeys";
	/**
	 * The value begins "UEBAScheduleReportsVs", reversing the REPORTS_SCHEDULE order in the field
	 * name, while the next constant's value keeps "ReportsSchedule". Match by value rather than by
	 * the pattern of the names.
	 */
	public static final String UEBA_REPORTS_SCHEDULE_VS_NOTIFICATION_OPTION = "UEBAScheduleReportsVsScheduleNotificationOptions";
	public static final String UEBA_REPORTS_SCHEDULE_NOTIFICATION_OPTIONS = "UEBAReportsScheduleNotificationOptions";
	public static final String UEBA_SCHEDULE_REPORTS_VS_NOTIFICATION_TEMPLATES = "UEBAScheduleReportsVsNotificationTemplate";
	public static final String UEBA_ALERTS_BASIS_VS_NOTIFICATION_TEMPLATES = "UEBAAlertsBasisVsADSNotificationTemplates";
	public static final String ADS_DISK_SPACE_ALERT_SETTINGS = "ADSDiskSpaceAlertSettings";
	public static final String ADS_MAIL_SETTINGS = "ADSMailSettings";
	public static final String ADS_CONNECTION_SECURITY = "ADSConnectionSecurity";

	/**
	 * The private, empty constructor stops other classes from creating instances, so the class is
	 * reachable only through its static fields. Code inside this class could still call it.
	 */
	private TableName() {
	}

}
