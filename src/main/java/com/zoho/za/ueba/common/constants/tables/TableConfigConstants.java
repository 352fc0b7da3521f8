/*
 * Holds string constants, each named after a table, that other code can reference instead of
 * retyping the text. The class has only static fields and a private constructor, so it is never
 * instantiated.
 */
package com.zoho.za.ueba.common.constants.tables;

public class TableConfigConstants 
{

    /**
     * Private so the class cannot be instantiated; the constants are reached only through the
     * class name.
     */
    private TableConfigConstants()
    {

    }
    /**
     * Values are matched as written, and their casing is mixed: some start upper-case and some
     * lower-case. Callers should use the constant rather than retype the string.
     */
    public static final String ALERT_PROFILES_TABLE = "AlertProfilesTable";
    /**
     * The value does not always repeat the constant's name; here the constant says users selection
     * but the text is EntitySelectUserTable. Search by value when tracing where a table key is
     * used.
     */
    public static final String ALERT_USERS_SELECTION_TABLE = "EntitySelectUserTable";
    public static final String ALERT_HOST_SELECTION_TABLE = "EntitySelectHostTable";
    public static final String TECHNICIANS_TABLE = "TechniciansDetails";
    public static final String PG_USERS_TABLE = "PeerMembersUsersTable";
    public static final String PG_CLUSTERS_TABLE = "DynamicPGClustersTable";
    public static final String AD_GROUP_ALERTS_TABLE = "adGroupsAlertsTable";
    /**
     * These two values join words with an underscore, unlike the camel-case values around them.
     */
    public static final String AD_USERS_WATCHLIST_TABLE = "adUsers_WatchListTable";
    public static final String AD_GROUPS_WATCHLIST_TABLE = "adGroups_WatchListTable";
    public static final String AD_GROUP_USERS_TABLE = "adGroupUsersTable";
    public static final String AD_USERS_TABLE = "adUsersTable";
    public static final String ADGROUPSTABLE= "adGroupsTable";
    public static final String STATIC_PG_CLUSTERS_TABLE = "StaticPGClustersTable";
    public static final String PG_ATTRIBUTES_TABLE = "StaticPeerGroupsAttributesTable";
    public static final String STATIC_GROUPS_TABLE = "StaticGroupsTable";

    public static final String STATIC_USERS_TABLE = "StaticUsersTable";
    public static final String ANOMALY_MODELS_TABLE = "AnomalyModelsTable";

    public static final String TECHNICIAN_REPORT_SHARE = "TechnicianReportShare";
    public static final String STATIC_ATTRIBUTE_TABLE = "StaticAttributesTable";
    public static final String DIRECT_USERS_TABLE = "DirectUsersTable";

    public static final String UIM_TABLE = "UIMTable";
    public static final String UIM_UNVERIFIED_USERS_TABLE = "uimUnVerifiedUsersTable";
    public static final String VERIFIED_USERS_TABLE = "verifiedUsersTable";
    /**
     * Several values differ only in a prefix, such as the unverified-users tables here and at the
     * two lines above. A near-identical string picks a different table.
     */
    public static final String MAPPING_CONFIGURATION_UNVERIFIED_USERS_TABLE = "mappingConfigurationUnVerifiedUsersTable";
    public static final String UNMAPPED_USERS_TABLE= "unMappedUsersTable";
    public static final String MAPPED_USERS_TABLE= "mappedUsersTable";

    public static final String MAPPING_CONFIGURATION_TABLE = "mappingConfigurationTable";
    public static final String ANOMALIES_DETAILS_TABLE = "anomaliesDetailsTable";

    public static final String SHARE_NOTIFICATION_TEMPLATES_TECHNICIAN_TABLE = "shareNotificationTemplatesTechniciansTable";

    /**
     * The last constant; any new one belongs inside the class braces below.
     */
    public static final String RTA_ACTIONS_TABLE = "RTAActionsTable";

}
