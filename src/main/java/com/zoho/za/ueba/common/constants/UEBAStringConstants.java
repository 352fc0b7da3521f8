/*
 * Gathers the string literals the UEBA code shares: request and table parameter names, map and CSV
 * keys, column and field names, dotted localization keys, MIME types and HTML message templates
 * whose brace placeholders name other constants here. The class holds no state and no logic. Each
 * value is a compile-time constant, so it is matched by exact, case-sensitive text, and changing a
 * literal changes every place that reads it.
 */
package com.zoho.za.ueba.common.constants;

public class UEBAStringConstants {
	/**
	 * The private constructor keeps the class from being instantiated, so its members are reached
	 * only through the class name.
	 */
	private UEBAStringConstants() {}

	public static final String START_LIMIT = "START_LIMIT";
	public static final String END_LIMIT = "END_LIMIT";
	/**
	 * These two are dotted localization keys for the meridian labels. They are kept apart from the
	 * plain am and pm values below, which are raw text rather than keys.
	 */
	public static final String MERIDIAN_LOCALE_AM = "ueba.common.am";
	public static final String MERIDIAN_LOCALE_PM = "ueba.common.pm";
	public static final String AM = "am";
	public static final String PM = "pm";
	public static final String DB_UEBA_MODULE_NAME = "Log360Analytics";
	/**
	 * This is table option text naming the MySQL MyISAM storage engine, and it only has meaning
	 * for a database that accepts that option.
	 */
	public static final String CREATE_TABLE_OPTION = "TYPE=MyISAM";
	public static final String STATUS = "status";
	public static final String MAX = "MAX";
	public static final String ID = "id";
	public static final String VALUE = "value";
	public static final String COMPARATOR = "comparator";
	public static final String ANALYZE = "Analyze";
	public static final String TRAINING = "Training";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String CARD_ID = "cardId";
	public static final String TABLE_DATA_ONLY = "tableDataOnly";
	public static final String TABLEPARAMS = "tableparams";
	public static final String TECHNICIAN_DETAILS= "technicianDetails";
	
	//params for configuring table/
	public static final String TABLENAVIGATE="tablenavigate";
	/**
	 * These are parameter names for table paging, sorting and search. ASC and DESC are the SQL
	 * sort-order keywords. Each name is matched by its exact text, so sortColumn and SORT_COLUMN
	 * would be different keys.
	 */
	public static final String SORT_COLUMN="sortColumn";
	public static final String SORT_ORDER="sortOrder";
	public static final String SUMMARY_LIST="summaryList";
	public static final String START="start";
	public static final String FROM="from";
	public static final String FROM_OFFSET="fromOffset";
	public static final String RANGE = "range";
	public static final String RANGE_VALUE="rangevalue";
	public static final String TOTAL_COUNT="totalcount";
	public static final String SEARCH_CLASS_NAMES="searchClassNames";
	public static final String SORT_ACTION="sortAction";
	public static final String SEARCHDATA="searchData";
	public static final String ASC="ASC";
	public static final String DESC="DESC";
	public static final String SEARCH_VALUE="searchValue";
	public static final String SEARCH_COLUMN="searchColumn";
	public static final String SEARCH_OP="searchOperator";
	public static final String SEARCH_STRING="searchString";
	
	//params for bucket mapping
	public static final String TIMEZONE = "timeZone";
	
	//params for add to watchlist
	public static final String HOST_TYPE_WINDOWS = "Windows";
	/**
	 * The host type values are capitalized display forms, unlike the lower-case entity types host
	 * and user further down.
	 */
	public static final String HOST_TYPE_UNIX = "Unix";
	/**
	 * ALL and Watchlisted are entity filter values. isWatchlisted, entityId and entryId are key
	 * names, not filter values.
	 */
	public static final String ALL_ENTITY = "ALL";
	public static final String WATCHLISTED_ENTITY = "Watchlisted";
	public static final String IS_WATCHLISTED = "isWatchlisted";
	public static final String ENTITY_ID = "entityId";
	public static final String ENTRY_ID="entryId";
	
	//csv fields
	public static final String ENTITY_NAME_COMMON = "entityName";
	/**
	 * These key names are camel case, while ENTITY_NAME and ENTITY_TYPE below are upper case, so
	 * they are separate keys.
	 */
	public static final String ENTITY_TYPE_COMMON = "entityType";
	
	public static final String ANOMALY_MESSAGE="ANOMALY_MESSAGE";
	public static final String ANOMALY_COUNT="ANOMALY_COUNT";
	public static final String ANOMALY_TYPE="anomalyType";
	public static final String COUNT="count";
	public static final String RANGE_STRING="rangeString";
	public static final String RANGE_MIN="rangeMin";
	/**
	 * The value is rangemax in lower case, while RANGE_MIN is rangeMin, so a lookup built in one
	 * style will not find the other.
	 */
	public static final String RANGE_MAX = "rangemax";
	public static final String EVENT_COUNT="EVENT_COUNT";
	public static final String HOST_STATUS="HOST_STATUS";
	public static final String STATUS_MSG="STATUS_MSG";
	public static final String LAST_MESSAGE_TIME="LAST_MESSAGE_TIME";
	/**
	 * The value is just SUFFIX, without the MASK part that the field name carries.
	 */
	public static final String MASK_SUFFIX = "SUFFIX";
	
	/**
	 * This is the comma delimiter. Passed to String.split it acts as a regular expression, and a
	 * single comma there matches only literal commas.
	 */
	public static final String SPLIT_COMMA=",";
	public static final String TAB = "tab";
	public static final String ENTITIES = "Entities";
	public static final String USERS = "Users";
	public static final String ENTITY_NAME="ENTITY_NAME";
	public static final String ENTITY_TYPE="ENTITY_TYPE";
	public static final String BUCKET_NAME = "requestParameters_bucketName";
	public static final String ACTUAL_VALUE = "ACTUAL_VALUE";
	public static final String ACTUAL_TIME_MERIDIAN = "actualTimeMeridian";
	public static final String EXPECTED_TIME_MERIDIAN = "expectedTimeMeridian";
	/**
	 * This value wraps the key from the next constant in braces and starts with a space. Appending
	 * it to a count such as 12 gives 12 {ueba.dashboard.events}, the same brace form the templates
	 * below use for localized text.
	 */
	public static final String EVENTS_MAP_STRING=" {ueba.dashboard.events}";
	public static final String EVENTS_DISPLAY_STRING="ueba.dashboard.events";
	public static final String EXPECTED_VALUE="EXPECTED_VALUE";
	public static final String MATCHED_SEQUENCE="MATCHED_SEQUENCE";
	public static final String FEATURE_LIST="FEATURE_LIST";
	public static final String SEASONAL_TYPE = "SEASONAL_TYPE";
	public static final String AGGREGATION_TYPE="AGGREGATION_TYPE";
	public static final String BASE_MODEL_PATTERN = "BASE_MODEL_PATTERN";
	public static final String TIME = "TIME";
	public static final String FREQUENCY = "FREQUENCY";
	public static final String ANOMALY_ID = "ANOMALY_ID";
	public static final String CUSTOM_REPORTS_KEY = "ueba.module.custom";
	public static final String SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
	public static final String MINUTE = "MINUTE";
	/**
	 * The leading space lets the value follow a number directly: concatenating 12 and this value
	 * gives 12 events.
	 */
	public static final String EVENTS = " events";
	public static final String EVENT_INDEX = "EVENT_INDEX";
	/**
	 * In these message templates, upper-case placeholders such as {ENTITY_TYPE} or
	 * {EXPECTED_VALUE} carry the same text as constants in this class, while dotted ones such as
	 * {ueba.dashboard.expected} have the shape of the localization keys here. Each template ends
	 * with closing p and div tags that it never opens, so it is only complete after markup that
	 * opens them.
	 */
	public static final String TIME_BASED_ANOMALY = "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}</p></div>";    
	public static final String COUNT_BASED_ANOMALY = "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br>{ueba.dashboard.count_exceed}</p></div>";   
	/**
	 * The pattern templates show BASE_MODEL_PATTERN and MATCHED_SEQUENCE instead of entity type
	 * and name. The mismatch form adds the expected value, and the rare form adds a fixed text
	 * key.
	 */
	public static final String PATTERN_BASED_ANOMALY_MISMATCH = "<b>{ueba.dashboard.pattern} :</b> {BASE_MODEL_PATTERN}<br><b>{ueba.dashboard.obtained} :</b> {MATCHED_SEQUENCE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}</p></div>";    
	public static final String PATTERN_BASED_ANOMALY_RARE = "<b>{ueba.dashboard.pattern} :</b> {BASE_MODEL_PATTERN}<br><b>{ueba.dashboard.obtained} :</b> {MATCHED_SEQUENCE}<br>{ueba.dashboard.rare_pattern_txt}</p></div>";	
	/**
	 * The seasonal form adds SEASONAL_TYPE and AGGREGATION_TYPE between two text keys, so it needs
	 * more values filled in than the plain count form.
	 */
	public static final String SEASONAL_COUNT_BASED_ANOMALY = "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br> {ueba.dashboard.seasonal_exceed_pre_text} {SEASONAL_TYPE} {ueba.dashboard.seasonal_exceed_post_text} {AGGREGATION_TYPE}</p></div>";
	/**
	 * Unlike the other templates, this one uses the placeholder UEBA_ENTITY_NAME, so a value for
	 * it must be supplied under that exact name.
	 */
	public static final String PLAIN_ANOMALY = "<b>{ENTITY_TYPE} :</b> {UEBA_ENTITY_NAME}<br>{ueba.dashboard.anomaly_detected_txt}</p></div>";
	
	/**
	 * This holds the minutes in a day as text: 24 hours times 60 minutes gives 1440. Because it is
	 * a String, it must be parsed, for example with Integer.parseInt, before any arithmetic.
	 */
	public static final String MINUTES_OF_A_DAY = "1440";
	
	public static final String LOG360_RUN_STATUS="LOG360_RUN_STATUS";
	public static final String ELA_RUN_STATUS="ELA_RUN_STATUS";
	public static final String ADAP_RUN_STATUS="ADAP_RUN_STATUS";	
	public static final String CSP_RUN_STATUS="CSP_RUN_STATUS";
	public static final String PAM360_RUN_STATUS="PAM360_RUN_STATUS";
	
	/**
	 * These are MIME types with a UTF-8 charset, in the form a Content-Type header takes. The
	 * first is JSON and the second is HTML.
	 */
	public static final String CONTENT_TYPE = "application/json;charset=utf-8";
	public static final String CONTENT_TYPE_HTML = "text/html;charset=utf-8";
	public static final String TABLEVIEWMANAGER="TableViewManager";
	
	//schedule
	public static final String LAST_DAY = "LAST_DAY";
	public static final String WEEKENDS = "WEEKENDS";

	/**
	 * These hold names of settings, not the settings themselves; PASSWORD, for one, is only the
	 * key text.
	 */
	public static final String DOMAIN = "DOMAIN";
	public static final String PASSWORD = "PASSWORD";
	public static final String REDIS_PORT = "REDIS_PORT";
	public static final String ENABLE_REDIS = "ENABLE_REDIS";
	//Overall Anomalies
	public static final String ANOMALY_CATALOG_LIST="anomalyCatalogList";
	public static final String CARD_CATALOG_LIST = "cardCatalogList";
	public static final String CARD_DETAILS_LIST = "cardDetailsList";
	public static final String HEURISTIC_CARD_MAP = "heuristicCardMap";
	/**
	 * These labels contain spaces and are readable text rather than identifiers, unlike the
	 * camel-case list keys just above.
	 */
	public static final String LAST_ANALYZE_TIME = "Last Analyze Time";
	public static final String ANOMALIES_DETECTED = "Anomalies Detected";
	public static final String INGESTED_EVENTS = "Ingested Events";
	public static final String TIME_SLICE = "timeSlice";

	public static final String ANALYZE_SCHEDULE_NAME = "AnalyzeSchedule";
	public static final String TRAINING_SCHEDULE_NAME = "TrainingSchedule";
	public static final String FIELDS = "fields";
	public static final String TIME_FIELD = "TimeField";
	public static final String USER_FIELD = "UserField";
	public static final String HOST_FIELD = "HostField";

	// constants for query column
	public static final String TABLE_COL="TABLE_COL";
	public static final String COL_VALUE="COL_VALUE";
	public static final String LOG_COL="LOG_COL";
	public static final String QUERY_CONSTANT="QUERY_CONSTANT";

	//query columns
	public static final String HOSTNAME="HOSTNAME";
	public static final String USERNAME="USERNAME";
	public static final String CS_USERNAME="cs_username";
	public static final String USER_NAME = "User Name";
	public static final String CALLER="CALLER";
	
	/**
	 * These are string entity types. UebaConstants keeps separate int codes for the same kinds, 0
	 * for user and 1 for host, and has no domain code.
	 */
	public static final String ENTITY_TYPE_HOST = "host";
	public static final String ENTITY_TYPE_USER = "user";
	public static final String ENTITY_TYPE_DOMAIN = "domain";

	//rawlog query constants
	public static final String MESSAGE = "MESSAGE";
	public static final String REQUESTPARAMETERS = "REQUESTPARAMETERS";
	public static final String RAWLOG = "RAWLOG";
	public static final String ERRORMESSAGE = "ERRORMESSAGE";
	public static final String STATEMENT = "STATEMENT";
	/**
	 * The value PROTOPAYLOAD_STATUS_MESSAGE differs from the field name, and SOURCE_IP_ADDREESS
	 * below holds the label IP Address rather than a column name.
	 */
	public static final String STATUS_MESSAGE = "PROTOPAYLOAD_STATUS_MESSAGE";
	public static final String COMMANDEXECUTED = "COMMANDEXECUTED";
	public static final String SOURCE_IP = "SOURCE_IP";
	public static final String SOURCE_IP_ADDREESS = "IP Address";
	
	public static final String ADMIN = "admin";
	public static final String AUDITOR = "auditor";

	public static final String NOTIFICATION_NAME = "NOTIFICATION_NAME";
	public static final String ES_JAVA_OPTS = "ES_JAVA_OPTS";

	public static final String EXCLUDECARDS = "excludeCards";

	public static final String POPUP_DATA = "popup_data";
	public static final String MODAL_CONTENT = "modal_content";
	public static final String MODAL_HEADER = "modal_header";
	public static final String MODAL_BODY = "modal_body";
	public static final String MODAL_FOOTER = "modal_footer";
	public static final String POPUP_TITLE = "popup_title";

	public static final String USER_KEY = "ueba.common.user";
	public static final String HOST_KEY =  "ueba.common.host";

	public static final String TIME_ANOMALY_KEY = "ueba.reports.time_anomaly";
	public static final String COUNT_ANOMALY_KEY = "ueba.reports.count_anomaly";
	public static final String PATTERN_ANOMALY_KEY = "ueba.reports.pattern_anomaly";
	public static final String NON_ML_ANOMALY_KEY = "ueba.reports.non_ml_anomaly";
	public static final String PATTERN_ENTITY_BREAKPOINT = "PATTERN_ENTITY_BREAKPOINT";
	public static final String USERS_GROUPS = "USERS/GROUPS";
    public static final String PHOTO_PATH = "PHOTO_PATH";

    public static final String ALERT_ACTIONS = "ALERT_ACTIONS";
    public static final String NO_OF_ALERT = "NO_OF_ALERT";
    /**
     * The severity names are in display case, and each pairs with a dotted key below: ATTENTION
     * with ATTENTION_KEY, and the same for Trouble and Critical.
     */
    public static final String ATTENTION = "Attention";
    public static final String TROUBLE = "Trouble";
    public static final String CRITICAL = "Critical";
    public static final String ATTENTION_KEY = "ueba.alert.severity.attention";
    public static final String TROUBLE_KEY = "ueba.alert.severity.trouble";
    public static final String CRITICAL_KEY = "ueba.alert.severity.critical";
    
    /**
     * These status text keys use the ads prefix rather than ueba. They name the same three
     * statuses that UebaConstants numbers as CLOSED 0, OPEN 1 and IN_PROGRESS 2.
     */
    public static final String CLOSED_KEY = "ads.common.text.status.closed";
    public static final String OPEN_KEY = "ads.common.text.status.open";
    public static final String IN_PROGRESS_KEY = "ads.common.text.status.in_progress";
    
    /**
     * There are two pairs of threshold keys with different texts, ueba.alert.threshold.smart
     * versus ueba.alert.smart_threshold. The field names are close, but the values are not
     * interchangeable.
     */
    public static final String THRESHOLD_SMART_KEY = "ueba.alert.threshold.smart";
    public static final String THRESHOLD_MANUAL_KEY = "ueba.alert.threshold.manual";
    public static final String NOT_APPLICABLE = "ueba.common.na";

    public static final String SMART_THRESHOLD_KEY = "ueba.alert.smart_threshold";
    public static final String MANUAL_THRESHOLD_KEY = "ueba.alert.manual_threshold";

    public static final String TOTAL = "Total";
    public static final String ENTITY = "Entity";
    public static final String REPORT = "Report";
    public static final String CARD = "Card";
    public static final String REPORT_DETAILS = "Report details";
    public static final String CARD_DETAILS = "Card details";
    
    public static final String TICKETING_TOOL_NAME = "Ticketing Tool Name";
    public static final String TICKETING_TOOL_PROFILES_COUNT = "Ticketing Tool Profiles Count";
    public static final String LAST_UPDATE = "lastupdate";

	public static final String DATA_MASK_SALT = "DATA_MASK_SALT";
	public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";

	/**
	 * The export type tokens are upper case, so a comparison with lower-case input such as csv
	 * fails unless it ignores case.
	 */
	public static final String EXPORT_TYPE_CSV = "CSV";
	public static final String EXPORT_TYPE_PDF = "PDF";
	public static final String EXPORT_TYPE_XLS = "XLS";
	public static final String EXPORT_TYPE_HTML = "HTML";
	public static final String INDEX_NAME = "INDEX_NAME";

	/**
	 * The value ENTITY_INVALID differs from the field name UEBA_INVALID_ENTITY, so matching code
	 * must use the value.
	 */
	public static final String UEBA_INVALID_ENTITY = "ENTITY_INVALID";
	
	public static final String USER_NAME_KEY = "ueba.column_disply_name.user_name";

}
