/*
 * Names and settings used with Elasticsearch: index name prefixes and wildcard patterns, buffer,
 * search and fetch sizes, timing values, document field keys, snapshot repository names, date
 * patterns and anomaly type names. The private constructor prevents instances.
 */
package com.zoho.za.ueba.common.constants;

public class ESConstants
{
    
    /**
     * Default type and name prefix for log indices.
     */
    public static final String DEFAULT_LOGINDEX_TYPE = "logs";
    public static final String DEFAULT_LOGINDEX_NAME_PREFIX = "logs_";

    /**
     * Sizes for bulk indexing buffers, bulk searches and fetches.
     */
    public static final int BULKINDEXBUFFER                  = 20000;
    public static final int DEFAULT_BULK_SEARCH_SIZE         = 5000;
    public static final int DEFAULT_FETCH_SIZE               = 10000;
    /**
     * Start delay and polling interval for the persisted queue poller.
     */
    public static final long PERSISTEDQUEUE_POLLER_START_DELAY = 10000;
    public static final long PERSISTEDQUEUE_POLLER_INTERVAL    = 1000;
    /**
     * 5 * 60 * 1000 is 300000, the same value as DEFAULT_SEARCH_CACHE_TTL.
     */
    public static final long INDEX_NAMES_REFRESH_TIME         = 5 * 60 * 1000;
    public static final long DEFAULT_SEARCH_CACHE_TTL        = 300000;
    public static final long DEFAULT_GREENSTATUS_TIMEOUT     = 30000;

    
    /**
     * Index families come in two forms: a bare prefix ending in "_" to which a suffix is appended
     * to name one index, and the same prefix ending in "_*" to match every index of that family.
     * For example, "ueba_anomalies_" and "ueba_anomalies_*".
     */
    public static final String UEBA_EVENT_DETAILS_PREFIX = "ueba_event_details_";
    public static final String UEBA_EVENT_DETAILS_INDEX_PREFIX = "ueba_event_details_*";
    /**
     * These seasonal and count index patterns are given only in wildcard form.
     */
    public static final String UEBA_COUNTBASED_DATA_PREFIX = "ueba_countdata_*";
    public static final String UEBA_INNERMODEL_IDS_PREFIX = "ueba_innermdlids_*"; 
    public static final String UEBA_MONTHLY_INNERMODEL_IDS_PREFIX = "ueba_monthlyseasonalids_*"; 
    public static final String UEBA_DAILY_INNERMODEL_IDS_PREFIX = "ueba_dailyseasonalids_*"; 
    public static final String UEBA_INTERVAL_INNERMODEL_IDS_PREFIX = "ueba_intervalseasonalids_*"; 
    public static final String UEBA_ANOMALIES_INDEX_PREFIX = "ueba_anomalies_*";
    public static final String UEBA_ANOMALIES_PREFIX = "ueba_anomalies_";
    public static final String UEBA_RETRAIN_DATA_PREFIX = "ueba_retraindata_"; 
    public static final String UEBA_ALERT_INDEX_PREFIX = "ueba_alerts_*";
    public static final String UEBA_ALERT_PREFIX = "ueba_alerts_";
    /**
     * A single fixed index name, with no prefix or wildcard.
     */
    public static final String UEBA_DATAMASK_INDEX = "ueba_datamask";
	
    /**
     * Prefix and wildcard pairs for the pg cluster aggregation and template indices; the names are
     * used as spelled.
     */
    public static final String UEBA_PG_CLUSTER_AGGREAGTION_INDEX = "ueba_pgclusteraggregationdata_";
    public static final String UEBA_PG_CLUSTER_AGGREAGTION_INDEX_PREFIX = "ueba_pgclusteraggregationdata_*";
    public static final String UEBA_PG_CLUSTER_TEMPLATES_INDEX = "ueba_pgclustertemplates_";
    public static final String UEBA_PG_CLUSTER_TEMPLATES_INDEX_PREFIX = "ueba_pgclustertemplates_*";

    /**
     * Field names for record timing.
     */
    public static final String TIME                     = "TIME";
    public static final String DECODED_TIME             = "DECODED_TIME";
    public static final String EVENT_TIME               = "EVENT_TIME";
    /**
     * LAST_AUDIT_ID and AUDIT_ID below both hold "Audit ID".
     */
    public static final String LAST_AUDIT_ID            = "Audit ID";

    /**
     * Field keys for scores and pg cluster model data stored on anomaly documents.
     */
    public static final String UEBA_SCORE = "UEBA_SCORE";
    public static final String UEBA_SCORE_BEFORE_REVISION = "UEBA_SCORE_BEFORE_REVISION";
    public static final String UEBA_PG_PERCENT_DIFFERENCE = "UEBA_PG_PERCENT_DIFFERENCE";
    public static final String UEBA_PG_CLUSTER_MODEL_ID = "UEBA_PG_CLUSTER_MODEL_ID";
    public static final String UEBA_PG_CLUSTER_INDEX = "UEBA_PG_CLUSTER_INDEX";
    public static final String UEBA_PG_MESSAGE = "UEBA_PG_MESSAGE";
    public static final String UEBA_PG_PIVOT_FIELD = "UEBA_PG_PIVOT_FIELD";
    public static final String UEBA_PG_MODEL_TOTAL_RECORDS = "UEBA_PG_MODEL_TOTAL_RECORDS";
    public static final String UEBA_PG_CLUSTER_TOTAL_RECORDS = "UEBA_PG_CLUSTER_TOTAL_RECORDS";
    public static final String UEBA_PG_MODEL_ID = "UEBA_PG_MODEL_ID";
    public static final String UEBA_PG_IS_DYNAMIC = "UEBA_PG_IS_DYNAMIC";
    public static final String UEBA_PG_GROUP_IDS = "UEBA_PG_GROUP_IDS";
    public static final String UEBA_PG_DOMAIN_NAME = "UEBA_PG_DOMAIN_NAME";

    
    /**
     * Field keys describing an anomaly: its category, model and entity ids, actual and expected
     * values, seasonality and time parts. Several repeat values from AlertConstants.
     */
    public static final String UEBA_DISCRETIZED_COUNT = "UEBA_DISCRETIZED_COUNT";
    public static final String UEBA_ANOMALY_TYPE = "UEBA_ANOMALY_TYPE";
    public static final String UEBA_CATEGORY_ID = "UEBA_CATEGORY_ID";
    public static final String UEBA_SUB_CATEGORY_ID = "UEBA_SUB_CATEGORY_ID";
    public static final String UEBA_SUB_CATEGORY_NAME = "UEBA_SUB_CATEGORY_NAME";
    public static final String UEBA_SUB_CATEGORY_GROUP_ID = "UEBA_SUB_CATEGORY_GROUP_ID";
    public static final String UEBA_ANOMALY_MESSAGE = "UEBA_ANOMALY_MESSAGE";
    public static final String UEBA_ML_TIME_ZONE_ID = "UEBA_ML_TIME_ZONE_ID";
    public static final String UEBA_CONVERSION_FIELDS = "UEBA_CONVERSION_FIELDS";
    public static final String UEBA_FIELD_LIST = "UEBA_FIELD_LIST";
    public static final String UEBA_OBTAINED_FIELD = "UEBA_OBTAINED_FIELD";
    public static final String UEBA_PRODUCT_ID = "UEBA_PRODUCT_ID";
    public static final String UEBA_BASE_MODEL_ID = "UEBA_BASE_MODEL_ID";
    public static final String UEBA_INNER_MODEL_ID = "UEBA_INNER_MODEL_ID";
    public static final String UEBA_ENTITY_ID = "UEBA_ENTITY_ID";
    public static final String UEBA_ENTITY_NAME = "UEBA_ENTITY_NAME";
    public static final String UEBA_ENTITY_TYPE = "UEBA_ENTITY_TYPE";
    public static final String UEBA_ACTUAL_VALUE = "UEBA_ACTUAL_VALUE";
    public static final String UEBA_SEASONALITY_TYPE = "UEBA_SEASONALITY_TYPE";
    public static final String UEBA_AGGREGATION_TYPE = "UEBA_AGGREGATION_TYPE";
    public static final String UEBA_EXPECTED_VALUE = "UEBA_EXPECTED_VALUE";
    public static final String UEBA_EVENT_DETAILS = "UEBA_EVENT_DETAILS";
    public static final String UEBA_ANOMALY_TIME = "UEBA_ANOMALY_TIME";
    public static final String UEBA_HOUR_OF_DAY = "UEBA_HOUR_OF_DAY";
    public static final String UEBA_DAY_OF_WEEK = "UEBA_DAY_OF_WEEK";
    public static final String UEBA_DAY_OF_YEAR = "UEBA_DAY_OF_YEAR";
    public static final String UEBA_SEASONAL_ANOMALY = "UEBA_SEASONAL_ANOMALY";
    public static final String UEBA_INDEX_DOC_ID = "UEBA_INDEX_DOC_ID";
    public static final String UEBA_PG_CLUSTER_TEMPLATE_DOC_ID = "UEBA_PG_CLUSTER_TEMPLATE_DOC_ID";
	
    /**
     * Keys and sort directions used in queries and result maps.
     */
    public static final String IS_ALREADY_DUMPED        = "isAlreadyDumped";
    public static final String KEY_STRING       = "key";
    public static final String COUNT_STRING     = "count";
    public static final String ASC                      = "ASC";
    public static final String DESC                     = "DESC";
    public static final String UPDATED                  = "updated";

    /**
     * Lower-case names of time units.
     */
    public static final String YEAR_STRING      = "year";
    public static final String MONTH_STRING     = "month";
    public static final String DAY_STRING       = "day";
    public static final String HOUR_STRING      = "hour";
    public static final String MINUTE_STRING    = "minute";
    public static final String SECOND_STRING    = "second";

    /**
     * Field names of a log record.
     */
    public static final String HOSTID                   = "HOSTID";
    public static final String IENAME                   = "IENAME";
    public static final String EVENTNAME                = "EVENTNAME";
    public static final String SEVERITY                 = "SEVERITY";
    public static final String HOSTTYPE                 = "HOSTTYPE";
    public static final String MESSAGE                  = "MESSAGE";
    public static final String MSGFIELD                 = "MSGFIELD";
    public static final String TZDIFF                   = "TZDIFF";
    public static final String DATE                     = "DATE";
    

    /**
     * Field names carrying spaces, as they appear in audit records.
     */
    public static final String AUDIT_ID             = "Audit ID";
    public static final String USER_ACCOUNTID       = "User Account ID";
    public static final String RESOURCE_ID          = "Resource ID";
    public static final String SUB_HOST_TYPE        = "SUBHOSTTYPE";
    public static final String WINDOWS              = "Windows";

    public static final String REPO                  = "repo";
    public static final String REPOSITORYNAME        = "esarchive";
    /**
     * Joins to "/_snapshot/esarchive", the snapshot API path for the repository named just above.
     */
    public static final String REPOSITORY_FULLNAME   = "/_snapshot/"+REPOSITORYNAME;
    /**
     * Date formats ordered month-day-year and year-month-day.
     */
    public static final String DATE_PATTERN          = "MM-dd-yyyy";
    public static final String CURRENT_DATE_PATTERN  = "yyyy-MM-dd";

    public static final String ES_ARCHIVE_DAYS          = "ES_ARCHIVE_DAYS";

    /**
     * Names of anomaly types, plus keys for an anomaly type's display name and type.
     */
    public static final String MONTHLY_ANOMALY = "MONTHLY_ANOMALY";
    public static final String DAILY_ANOMALY = "DAILY_ANOMALY";
    public static final String INTERVAL_ANOMALY = "INTERVAL_ANOMALY";
    public static final String COUNT_ANOMALY = "COUNT_ANOMALY";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String ANOMALY_TYPE = "ANOMALY_TYPE";
    
    
    /**
     * Private, so the class serves only as a holder of constants.
     */
    private ESConstants(){}
}
