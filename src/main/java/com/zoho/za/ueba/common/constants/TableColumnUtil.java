/*
 * Gathers around four hundred string constants in one holder that cannot be instantiated, so other
 * code can refer to fixed identifiers by a checked Java name instead of repeating raw literals.
 * The class has no behaviour and no state beyond these constants: every field is a public static
 * final String assigned a literal, and callers only read them. Because such fields are
 * compile-time constants, the Java compiler copies their values into each class that uses them, so
 * editing a value here only reaches callers that are recompiled. Most constants use their own name
 * as the value, but several differ from their names, and one value is shared by two constants.
 */
package com.zoho.za.ueba.common.constants;

/**
 * Holds only static constants, so an instance would carry nothing; the private constructor below
 * prevents anyone from creating one.
 */
public class TableColumnUtil {
    /**
     * Private, so the class cannot be instantiated from outside. Any subclass constructor must
     * call a superclass constructor, so no class outside this one can extend it either.
     */
    private TableColumnUtil() {
    }

    /**
     * Wherever a value is looked up, it must match character for character, including case.
     * Renaming a Java constant is harmless to stored data, but changing its string changes which
     * key or column every caller addresses.
     */
    public static final String ACTIVE = "ACTIVE";
    public static final String USER_ID = "USER_ID";
    public static final String ACTION_URL = "ACTION_URL";
    public static final String NAME = "NAME";
    /**
     * DOMAIN_NAME, DOMAINNAME just below, DOMAIN_NAMES and the other DOMAIN_ prefixed values are
     * all distinct strings. Code that reads a record under one of them will not find a value
     * stored under another.
     */
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String ROLE_NAME = "ROLE_NAME";
    public static final String ROLE_ID = "ROLE_ID";
    /**
     * Differs from DOMAIN_NAME above only by the missing underscore. Both exist as separate
     * values, so pick the one that matches how the data was written.
     */
    public static final String DOMAINNAME = "DOMAINNAME";
    public static final String CREATED_USER_ID = "CREATED_USER_ID";
    public static final String IMAGE_CLASS_NAME = "IMAGE_CLASS_NAME";
    public static final String REPORT_ENABLED = "REPORT_ENABLED";
    public static final String IS_PG_ENABLED = "IS_PG_ENABLED";
    public static final String REPORT_VISIBLE = "REPORT_VISIBLE";
    /**
     * The UEBA_ prefixed values here and further down keep their underscores in both name and
     * value. UEBAINDEXNAME is the exception: its Java name drops the underscore that its value
     * keeps.
     */
    public static final String UEBA_SCORE = "UEBA_SCORE";
    public static final String UEBA_ANOMALY_MESSAGE = "UEBA_ANOMALY_MESSAGE";
    public static final String TIME = "TIME";
    public static final String MIN = "MIN";
    public static final String AVG = "AVG";
    public static final String UEBA_REPORT_ID = "UEBA_REPORT_ID";
    public static final String CV_ID = "CV_ID";
    public static final String CV_NAME = "CV_NAME";
    public static final String CRITERIA_TYPE = "CRITERIA_TYPE";
    /**
     * The Java name drops the underscore that the value TIMESTAMP_VALUE keeps, so searching the
     * code for that literal will not turn up this constant's name. TIMESTAMP near the end of the
     * class is a separate value.
     */
    public static final String TIMESTAMPVALUE = "TIMESTAMP_VALUE";
    /**
     * As with TIMESTAMPVALUE, the value UEBA_INDEXNAME has an underscore that the Java name lacks.
     * INPUTPARAMS, SUBREPORTCVID and USERSID just below follow the same pattern.
     */
    public static final String UEBAINDEXNAME = "UEBA_INDEXNAME";
    public static final String PARENT_MODEL_ID = "PARENT_MODEL_ID";
    public static final String CHILD_MODEL_ID = "CHILD_MODEL_ID";
    public static final String IS_MODEL_SPLIT = "IS_MODEL_SPLIT";
    /**
     * The only value in the class written in lower case. String lookups with equals are
     * case-sensitive, so "desc" will not match an upper-case spelling. DESCRIPTION further down is
     * an unrelated value.
     */
    public static final String DESCSTR = "desc";
    public static final String INPUTPARAMS = "INPUT_PARAMS";
    public static final String SUBREPORTCVID = "SUBREPORT_CV_ID";
    /**
     * The value is USER_SID, with the S after the underscore, while the Java name reads USERSID.
     * Match the value, not the name, when comparing against literals.
     */
    public static final String USERSID = "USER_SID";
    public static final String ACTIVE_TABLE = "ACTIVE_TABLE";
    /**
     * From here through DISPLAY_HEADER, names and values often differ in where underscores fall.
     * COLUMN_INDEX, for example, yields COLUMNINDEX, while SEARCH_TYPE yields SEARCH_TYPE
     * unchanged. Check each value before writing a literal by hand.
     */
    public static final String PAGELENGTH = "PAGELENGTH";
    public static final String TABLE_VIEW_ID = "TABLE_VIEW_ID";
    public static final String EMPTYTABLEMESSAGE = "EMPTY_TABLE_MESSAGE";
    /**
     * Underscored in Java but joined in the value, so code that compares against a literal must
     * use COLUMNINDEX. INDEX near the end of the class is a separate string and does not match
     * this one.
     */
    public static final String COLUMN_INDEX = "COLUMNINDEX";
    /**
     * SEARCHENABLED here and SEARCH_ENABLED further down are two distinct values. Choosing the
     * wrong constant reads a key that was never set, with no error at compile time.
     */
    public static final String SEARCHENABLED = "SEARCHENABLED";
    /**
     * The value joins SEARCH and ACTION, while the neighbouring SEARCH_TYPE, SEARCH_COLUMN and
     * SEARCH_PLACEHOLDER keep their underscores. The values in this group do not follow one
     * spelling rule.
     */
    public static final String SEARCH_ACTION = "SEARCHACTION";
    public static final String SEARCH_TYPE = "SEARCH_TYPE";
    public static final String SEARCH_COLUMN = "SEARCH_COLUMN";
    public static final String SEARCH_PLACEHOLDER = "SEARCH_PLACEHOLDER";
    public static final String SORTCOLUMN = "SORTCOLUMN";
    public static final String SORTORDER = "SORTORDER";
    /**
     * Like SEARCH_ACTION, the value joins the words, giving SORTACTION. SORTCOLUMN and SORTORDER
     * above are joined in both name and value.
     */
    public static final String SORT_ACTION = "SORTACTION";
    public static final String SHOW_NAVIGATION = "SHOW_NAVIGATION";
    public static final String SHOW_PAGE_NAVIGATION = "SHOW_PAGE_NAVIGATION";
    public static final String PAGE_NAVIGATION_CLICKACTION = "PAGE_NAVIGATION_CLICKACTION";
    public static final String SHOW_RANGE_DROPDOWN = "SHOW_RANGE_DROPDOWN";
    public static final String RANGE_CLICKACTION = "RANGE_CLICKACTION";
    public static final String SHOW_COLUMN_CHOOSER = "SHOW_COLUMN_CHOOSER";
    public static final String RANGE_ARRAY_TYPE = "RANGE_ARRAY_TYPE";
    public static final String TABLE_CSS_CLASS = "TABLE_CSS_CLASS";
    public static final String COLGROUP = "COLGROUP";
    public static final String ROWSELECTIONACTION = "ROWSELECTIONACTION";
    public static final String MAXIMUM_SELECTION_LENGTH = "MAXIMUM_SELECTION_LENGTH";
    /**
     * The value joins BODYTABLE, while the constant name splits it into BODY_TABLE. A key stored
     * elsewhere must match the value's exact spelling to be found through this constant.
     */
    public static final String SEPERATE_BODY_TABLE = "SEPERATE_BODYTABLE";
    public static final String SCROLL_HEIGHT = "SCROLL_HEIGHT";
    /**
     * ENABLE_ROWHOVER and DISPLAY_HEADER below both have joined values, ENABLEROWHOVER and
     * DISPLAYHEADER, despite the underscores in their Java names.
     */
    public static final String ENABLE_ROWHOVER = "ENABLEROWHOVER";
    public static final String DISPLAY_HEADER = "DISPLAYHEADER";
    public static final String DISABLE_GROUP_ACTION = "DISABLE_GROUP_ACTION";
    public static final String ACTION_TYPE = "ACTION_TYPE";
    public static final String ACTION_ID = "ACTION_ID";
    public static final String ACTION_NAME = "ACTION_NAME";
    public static final String METHOD_NAME = "METHOD_NAME";
    public static final String METHOD_VALUE = "METHOD_VALUE";
    public static final String ICON_CLASS = "ICON_CLASS";
    /**
     * TABLE_ID here and TABLEID further down are separate strings. Code built around one of them
     * will not see data keyed by the other.
     */
    public static final String TABLE_ID = "TABLE_ID";
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String MAP_ID = "MAP_ID";
    public static final String CLUSTER_INDEX = "CLUSTER_INDEX";
    public static final String ANOMALY_COUNT = "ANOMALY_COUNT";
    public static final String PG_MODEL_ID = "PG_MODEL_ID";
    public static final String CLUSTER_ID = "CLUSTER_ID";
    public static final String LOG_COLUMN_NAME = "LOG_COLUMN_NAME";
    public static final String TABLE_COLUMN_NAME = "TABLE_COLUMN_NAME";
    public static final String MODULE = "MODULE";
    public static final String MODULE_ID = "MODULE_ID";
    public static final String CATEGORY = "CATEGORY";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    /**
     * SUB_CATEGORY_GROUP_ID further down resolves to this same GROUP_ID string. The two constants
     * therefore name one key, and writing through either one overwrites what was stored through
     * the other.
     */
    public static final String GROUP_ID = "GROUP_ID";
    public static final String DOMAIN_GROUP_ID = "DOMAIN_GROUP_ID";
    public static final String REPORT_CATEGORY_ID = "REPORT_CATEGORY_ID";
    public static final String SUB_CATEGORY = "SUB_CATEGORY";
    /**
     * SUBCATEGORY_ID further down is a different value with no underscore between SUB and
     * CATEGORY. The two are not interchangeable.
     */
    public static final String SUB_CATEGORY_ID = "SUB_CATEGORY_ID";
    public static final String SUB_CATEGORY_REPORT_NAME = "SUB_CATEGORY_REPORT_NAME";
    public static final String REPORT_DEFAULT_VISIBLE = "REPORT_DEFAULT_VISIBLE";
    public static final String CUSTOM_REPORT_VISIBLE = "CUSTOM_REPORT_VISIBLE";
    public static final String PRIORITY = "PRIORITY";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String IS_DISABLED = "IS_DISABLED";
    public static final String FILTER_VISIBLE = "FILTER_VISIBLE";
    public static final String MANDATORY = "MANDATORY";
    public static final String PATTERN_VISIBLE = "PATTERN_VISIBLE";
    public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
    public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    public static final String IS_LINKED_ATTRIBUTE = "IS_LINKED_ATTRIBUTE";
    public static final String ATTRIB_LDAP_NAME = "ATTRIB_LDAP_NAME";
    public static final String PRIORITY_ID = "PRIORITY_ID";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String REPORT_SOURCE_ID = "REPORT_SOURCE_ID";
    public static final String SHARED_TECHNICIANS = "SHARED_TECHNICIANS";
    public static final String SHARE_TO_ALL = "SHARE_TO_ALL";
    public static final String HOST_TYPE = "HOST_TYPE";
    public static final String QUERY_ID = "QUERY_ID";
    public static final String PARAMS = "PARAMS";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String FORMAT_NAME = "FORMAT_NAME";
    public static final String LAST_TRAIN_TIME = "LAST_TRAIN_TIME";
    /**
     * The value is longer than the Java name and spells the middle word out in its own exact
     * lettering. Callers should reference the constant rather than retype the string, since a
     * one-letter difference would address a different key.
     */
    public static final String LAST_AGGR_CLUSTER_TRAIN_TIME = "LAST_AGGRREGATED_CLUSTER_TRAIN_TIME";
    public static final String LAST_ANALYZE_TIME = "LAST_ANALYZE_TIME";
    public static final String DATE_TIME_FORMAT = "DATE_TIME_FORMAT";
    public static final String TIME_ZONE_ID = "TIME_ZONE_ID";
    public static final String IS_REAL_TIME_ML_CONFIGURED = "IS_REAL_TIME_ML_CONFIGURED";
    public static final String COMPONENT_PARSER_ID = "COMPONENT_PARSER_ID";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String TAG_NAME = "TAG_NAME";
    /**
     * Resolves to GROUP_ID, the same string as the GROUP_ID constant above, not to a name built
     * from SUB_CATEGORY. A map keyed by both constants holds only one entry, and a lookup through
     * either returns it.
     */
    public static final String SUB_CATEGORY_GROUP_ID = "GROUP_ID";
    public static final String GROUP_REPORT_NAME = "GROUP_REPORT_NAME";
    public static final String BASE_MODEL_ID = "BASE_MODEL_ID";
    public static final String INNER_MODEL_ID = "INNER_MODEL_ID";
    public static final String CLUSTER_MODEL_ID = "CLUSTER_MODEL_ID";
    public static final String ALGORITHM_ID = "ALGORITHM_ID";
    public static final String ENCODING_SCHEME_ID = "ENCODING_SCHEME_ID";
    public static final String FEATURE_LIST = "FEATURE_LIST";
    public static final String ENTITY_MAPPING = "ENTITY_MAPPING";
    public static final String IS_PREDEFINED_MODEL = "IS_PREDEFINED_MODEL";
    public static final String FEATURE_WEIGHTS = "FEATURE_WEIGHTS";
    public static final String TRAINING_COUNT = "TRAINING_COUNT";
    public static final String PIVOT_FIELD = "PIVOT_FIELD";
    public static final String IS_AGGREGATION_MODEL = "IS_AGGREGATION_MODEL";
    public static final String IS_DYNAMIC_PG_MODEL = "IS_DYNAMIC_PG_MODEL";
    public static final String MODEL_FILE_NAME = "MODEL_FILE_NAME";
    public static final String ENTITY_ID = "ENTITY_ID";
    public static final String SAMACCOUNT_NAME = "SAMACCOUNT_NAME";
    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String OBJECT_SID = "OBJECT_SID";
    /**
     * The value joins USER and PRINCIPAL, the same as the Java name. Any code that builds this key
     * from separate words would have to reproduce that joining to match.
     */
    public static final String USERPRINCIPAL_NAME = "USERPRINCIPAL_NAME";
    public static final String GROUP_MEMBER_OBJECTGUID = "GROUP_MEMBER_OBJECTGUID";
    public static final String MEMBER_ID = "MEMBER_ID";
    public static final String GROUPTYPE = "GROUPTYPE";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String CHANGED_ON = "CHANGED_ON";
    public static final String OBJECT_CLASS = "OBJECT_CLASS";
    public static final String MANAGED_BY_DN = "MANAGED_BY_DN";
    public static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
    public static final String SOURCE = "SOURCE";
    public static final String LOG_COLLECTION_STATUS = "LOG_COLLECTION_STATUS";
    public static final String DNS_NAME = "DNS_NAME";
    public static final String DNS_FULLNAME = "DNS_FULLNAME";
    public static final String LICENSE_CODE = "LICENSE_CODE";
    public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";
    public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";
    public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
    public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
    /**
     * USER_NAME here and USERNAME further down are distinct values. Likewise, USER_ID near the top
     * and USERSID, whose value is USER_SID, differ from each other.
     */
    public static final String USER_NAME = "USER_NAME";
    public static final String ENTITY_TYPE = "ENTITY_TYPE";
    public static final String MODEL_ID = "MODEL_ID";
    public static final String ENTITY_NAME = "ENTITY_NAME";
    public static final String LOGIN_NAME = "LOGIN_NAME";
    /**
     * The three UNESCAPED_ values are separate keys from ENTITY_NAME, DOMAIN_NAME and
     * DISTINGUISHED_NAME. Reading one of the plain forms never returns data stored under its
     * UNESCAPED_ counterpart.
     */
    public static final String UNESCAPED_ENTITY_NAME = "UNESCAPED_ENTITY_NAME";
    public static final String UNESCAPED_DOMAIN_NAME = "UNESCAPED_DOMAIN_NAME";
    public static final String UNESCAPED_DISTINGUISHED_NAME = "UNESCAPED_DISTINGUISHED_NAME";
    public static final String CARD_CATEGORY = "CARD_CATEGORY";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String ENTITY_IP = "ENTITY_IP";
    public static final String PEAK_RISK_SCORE = "PEAK_RISK_SCORE";
    public static final String AVG_RISK_SCORE = "AVG_RISK_SCORE";
    public static final String RISK_SCORE_GAIN = "RISK_SCORE_GAIN";
    public static final String IS_ML = "IS_ML";
    public static final String CARD_ID = "CARD_ID";
    public static final String CARD_NAME = "CARD_NAME";
    public static final String ENTRY_DATE = "ENTRY_DATE";
    public static final String DECAY_FACTOR = "DECAY_FACTOR";
    public static final String RISK_SCORE = "RISK_SCORE";
    public static final String ENTRY_ID = "ENTRY_ID";
    public static final String SESSION_ENTRY_ID = "SESSION_ENTRY_ID";
    public static final String CHILD_ENTRY_ID = "CHILD_ENTRY_ID";
    public static final String ANOMALY_SCORE = "ANOMALY_SCORE";
    public static final String ANOMALY_ID = "ANOMALY_ID";
    /**
     * ANOMALY_TYPE here and ANAMOLY_TYPE further down differ in letter order, so they are two
     * unrelated strings. Choose the constant whose value matches the stored key exactly.
     */
    public static final String ANOMALY_TYPE = "ANOMALY_TYPE";
    public static final String MAPPER_ID = "MAPPER_ID";
    public static final String SESSION_PERIOD = "SESSION_PERIOD";
    public static final String CARDS_COUNT = "CARDS_COUNT";
    public static final String UPDATED_TIME = "UPDATED_TIME";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String INTEGRATED_PRODUCT_NAME = "INTEGRATED_PRODUCT_NAME";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String CHILD_COLUMN_ID = "CHILD_COLUMN_ID";
    /**
     * COLUMN_NAME and COLUMNNAME further down are distinct values, as are COLUMN_TYPE and
     * COLUMN_DISPLAY_TYPE. Matching is on the exact string, not on similar meaning.
     */
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_DISPLAY_NAME = "COLUMN_DISPLAY_NAME";
    public static final String COLUMN_DATA_TYPE = "COLUMN_DATA_TYPE";
    public static final String COLUMN_TYPE = "COLUMN_TYPE";
    public static final String SORT_ENABLED = "SORT_ENABLED";
    /**
     * Differs from SEARCHENABLED near the top only by the underscore. Both constants stay in use
     * as separate keys.
     */
    public static final String SEARCH_ENABLED = "SEARCH_ENABLED";
    public static final String VIEW_ID = "VIEW_ID";
    public static final String VIEW_NAME = "VIEW_NAME";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    /**
     * The letter order here differs from ANOMALY_TYPE above. This constant addresses only keys
     * spelled exactly ANAMOLY_TYPE.
     */
    public static final String ANAMOLY_TYPE = "ANAMOLY_TYPE";
    public static final String REPORT_NAME = "REPORT_NAME";
    public static final String ANALYZE_FREQUENCY = "ANALYZE_FREQUENCY";
    public static final String EMAIL_ID = "EMAIL_ID";
    public static final String PARENT_CARD_ID = "PARENT_CARD_ID";
    public static final String CHILD_CARD_ID = "CHILD_CARD_ID";
    public static final String IS_LATEST = "IS_LATEST";
    public static final String LAST_UPDATE = "LAST_UPDATE";
    public static final String HOST_ID = "HOST_ID";
    public static final String HOST_NAME = "HOST_NAME";
    public static final String HOST_IPADDRESS = "HOST_IPADDRESS";
    public static final String PRODUCT_SEQ_NUMBER = "PRODUCT_SEQ_NUMBER";
    public static final String HOST_IPADDRESS_OLD = "HOST_IPADDRESS_OLD";
    public static final String IS_WATCHLISTED = "IS_WATCHLISTED";
    public static final String IS_HIDDEN = "IS_HIDDEN";
    public static final String FIELD_TYPE = "FIELD_TYPE";
    public static final String FIELD_DATA = "FIELD_DATA";
    public static final String IS_COMPONENT = "IS_COMPONENT";
    public static final String FIELD_POSITION = "FIELD_POSITION";
    public static final String POST_SEPERATOR = "POST_SEPERATOR";
    public static final String FIELD_CSS_CLASS = "FIELD_CSS_CLASS";
    public static final String PARSE_FIELD_DATA = "PARSE_FIELD_DATA";
    public static final String POPUP_ID = "POPUP_ID";
    public static final String POPUP_NAME = "POPUP_NAME";
    public static final String POPUP_COMPONENT_NAME = "POPUP_COMPONENT_NAME";
    public static final String POPUP_TITLE = "POPUP_TITLE";
    public static final String POPUP_TITLE_SUBTEXT = "POPUP_TITLE_SUBTEXT";
    public static final String NEXT_SLIDEDIRECTION = "NEXT_SLIDEDIRECTION";
    public static final String NEXT_SLIDETIME = "NEXT_SLIDETIME";
    public static final String BACK_SLIDEDIRECTION = "BACK_SLIDEDIRECTION";
    public static final String BACK_SLIDETIME = "BACK_SLIDETIME";
    public static final String NEXT_POPUPTOGGLE = "NEXT_POPUPTOGGLE";
    public static final String BACK_POPUPTOGGLE = "BACK_POPUPTOGGLE";
    public static final String BACK_BUTTON = "BACK_BUTTON";
    public static final String DEFAULT_CLOSE = "DEFAULT_CLOSE";
    public static final String SECONDARY_FOOTER = "SECONDARY_FOOTER";
    public static final String SECONDARY_FOOTER_ACTION = "SECONDARY_FOOTER_ACTION";
    public static final String CLOSE_ACTION = "CLOSE_ACTION";
    public static final String FOOTER_ACTION_TEXT = "FOOTER_ACTION_TEXT";
    public static final String SECONDARY_FOOTER_ACTION_TEXT = "SECONDARY_FOOTER_ACTION_TEXT";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String COMPONENT_TYPE = "COMPONENT_TYPE";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String SYNC_SCHEDULE_ID = "SYNC_SCHEDULE_ID";
    public static final String LAST_SYNC_STATUS = "LAST_SYNC_STATUS";
    public static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    public static final String CDS_NAME = "CDS_NAME";
    public static final String CDSTYPE_ID = "CDSTYPE_ID";
    public static final String DOMAIN_NAMES = "DOMAIN_NAMES";
    public static final String DOMAIN_CONTROLLER_NAME = "DOMAIN_CONTROLLER_NAME";
    public static final String UEBA_REPORT_NAME = "UEBA_REPORT_NAME";
    public static final String TITLE = "TITLE";
    public static final String SCHEDULE_DISPLAY_NAME = "SCHEDULE_DISPLAY_NAME";
    public static final String UEBA_REPORTS_SCHEDULE_OPERATION_ID = "UEBA_REPORTS_SCHEDULE_OPERATION_ID";
    public static final String EXPORT_END_TIME = "EXPORT_END_TIME";
    public static final String EXPORT_START_TIME = "EXPORT_START_TIME";
    public static final String UEBA_REPORTS_SCHEDULE_ID = "UEBA_REPORTS_SCHEDULE_ID";
    public static final String SCHEDULE_DESCRIPTION = "SCHEDULE_DESCRIPTION";
    public static final String FORMAT = "FORMAT";
    public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
    public static final String EXPORT_TIME_TYPE = "EXPORT_TIME_TYPE";
    public static final String ADDITIONAL_PARAMS_STR = "ADDITIONAL_PARAMS_STR";
    public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    public static final String EMAIL_SUBJECT = "EMAIL_SUBJECT";
    public static final String NOTIFICATION_TEMPLATES = "NOTIFICATION_TEMPLATES";
    public static final String ALERT_ACTIONS = "ALERT_ACTIONS";
    public static final String LAST_RUN_STATUS = "LAST_RUN_STATUS";
    public static final String STORAGE_PATH = "STORAGE_PATH";
    public static final String IS_OVERWRITE = "IS_OVERWRITE";
    public static final String DOWNLOAD_PATH = "DOWNLOAD_PATH";
    public static final String BUSINESS_HOUR = "BUSINESS_HOUR";
    public static final String CREATION_TIME = "CREATION_TIME";
    /**
     * Not the same value as SUB_CATEGORY_ID above; this one has no underscore after SUB. Each
     * constant finds only data stored under its own spelling.
     */
    public static final String SUBCATEGORY_ID = "SUBCATEGORY_ID";
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String VALUE = "VALUE";
    public static final String KEY = "KEY";
    public static final String COMPARE_TYPE = "COMPARE_TYPE";
    public static final String AUDIT_CATEGORY = "AUDIT_CATEGORY";
    public static final String AUDIT_EVENT = "AUDIT_EVENT";
    /**
     * Separate from USER_NAME above. A lookup through one never returns a value stored under the
     * other.
     */
    public static final String USERNAME = "USERNAME";
    public static final String ROLE = "ROLE";
    public static final String CLIENT_IP = "CLIENT_IP";
    public static final String AUDIT_TIME = "AUDIT_TIME";
    public static final String STATUS = "STATUS";
    public static final String DETAILS = "DETAILS";
    public static final String TECHNICIAN_ID = "TECHNICIAN_ID";
    public static final String FETCH_SIZE = "FETCH_SIZE";
    /**
     * The Java name mentions milliseconds, but the string itself is only SLEEP_INTERVAL. The key
     * carries no unit, so the unit is whatever the reading code assumes.
     */
    public static final String SLEEP_INTERVAL_IN_MILLI_SEC = "SLEEP_INTERVAL";
    /**
     * As with SLEEP_INTERVAL_IN_MILLI_SEC, the value SPLIT_INTERVAL leaves out the unit that the
     * constant name states.
     */
    public static final String SPLIT_INTERVAL_IN_MILLI_SEC = "SPLIT_INTERVAL";
    public static final String FROM_TIME = "FROM_TIME";
    public static final String TO_TIME = "TO_TIME";
    public static final String DAYS = "DAYS";
    /**
     * Joined form of TABLE_ID near the top, and a different value from it. TABLE_FILTER_ID just
     * below keeps its underscores.
     */
    public static final String TABLEID = "TABLEID";
    public static final String TABLE_FILTER_ID = "TABLE_FILTER_ID";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String FILTER_NAME = "FILTER_NAME";
    public static final String CONFIG_ID = "CONFIG_ID";
    /**
     * Joined form, distinct from COLUMN_NAME above. COLUMNALIAS below is joined in both name and
     * value.
     */
    public static final String COLUMNNAME = "COLUMNNAME";
    public static final String COLUMNALIAS = "COLUMNALIAS";
    /**
     * Plain INDEX, which matches neither COLUMNINDEX nor CLUSTER_INDEX above. Each of the three is
     * its own key.
     */
    public static final String INDEX = "INDEX";
    public static final String DISPLAY = "DISPLAY";
    public static final String DISPLAY_KEY = "DISPLAY_KEY";
    public static final String COLUMN_DISPLAY_TYPE = "COLUMN_DISPLAY_TYPE";
    public static final String COLUMN_TABLENAME = "COLUMN_TABLENAME";
    public static final String IS_EXPORTABLE = "IS_EXPORTABLE";
    public static final String CLASS = "CLASS";
    public static final String CUSTOMEXPRESSION = "CUSTOMEXPRESSION";
    public static final String ISINDICATOR = "ISINDICATOR";
    public static final String ISHTML = "ISHTML";
    public static final String ISSORTABLE = "ISSORTABLE";
    public static final String IS_PSEUDO = "IS_PSEUDO";
    public static final String WEIGHT = "WEIGHT";
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String ORDER = "ORDER";
    public static final String COUNT = "COUNT";
    public static final String SESSION_EXPIRY_TIME = "SESSION_EXPIRY_TIME";
    public static final String LOG_LEVEL = "LOG_LEVEL";
    public static final String ENABLE_METRACK = "ENABLE_METRACK";
    public static final String REPORT_VIEW_TIME = "REPORT_VIEW_TIME";
    public static final String REPORT_ID = "REPORT_ID";
    public static final String MODULE_NAME = "MODULE_NAME";
    public static final String CATEGORY_MODULE_ID = "CATEGORY_MODULE_ID";
    public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
    public static final String COOKIE_DC_NAME = "COOKIE_DC_NAME";
    public static final String COOKIE_VALUE = "COOKIE_VALUE";
    public static final String LAST_FULL_PHOTO_SYNC_TIME = "LAST_FULL_PHOTO_SYNC_TIME";
    public static final String AD_SYNC_ID = "AD_SYNC_ID";
    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String PHOTO_SYNC_STATUS = "PHOTO_SYNC_STATUS";
    public static final String IMAGE = "IMAGE";
    public static final String BUILD_NUMBER = "BUILD_NUMBER";
    public static final String IS_OTHER = "IS_OTHER";
    public static final String EXPORT_PASSWORD = "EXPORT_PASSWORD";
    public static final String IS_CLEAR_ALERT_ENABLED = "IS_CLEAR_ALERT_ENABLED";
    public static final String NO_OF_USERS = "NO_OF_USERS";
    public static final String DISABLED_ICON_CLASS = "DISABLED_ICON_CLASS";
    public static final String CONTEXTUAL_RISK_SCORE = "CONTEXTUAL_RISK_SCORE";
    public static final String UPDATION_TIME = "UPDATION_TIME";
    public static final String COMPONENT_REPORT_ID = "COMPONENT_REPORT_ID";
    public static final String COMPONENT_COLUMN_ID = "COMPONENT_COLUMN_ID";
    public static final String IS_PREDEFINED = "IS_PREDEFINED";
    public static final String MODEL_NAME = "MODEL_NAME";
    public static final String IS_RISK_SCORING_ENABLED = "IS_RISK_SCORING_ENABLED";
    public static final String IS_REPORTING_ENABLED = "IS_REPORTING_ENABLED";
    public static final String IS_PREDEFINED_REPORT = "IS_PREDEFINED_REPORT";
    public static final String IS_EDITABLE = "IS_EDITABLE";
    public static final String FILTER = "FILTER";
    public static final String PARENT_CATEGORY_ID = "PARENT_CATEGORY_ID";
    public static final String LEVEL = "LEVEL";
    public static final String IS_REPORT = "IS_REPORT";
    public static final String COLUMN_SOURCE = "COLUMN_SOURCE";
    public static final String CONSTANT_NAME = "CONSTANT_NAME";
    public static final String UVH_TABLE_NAME = "UVH_TABLE_NAME";
    public static final String UVH_PATTERN = "UVH_PATTERN";
    public static final String TOP_ENTITIES_MODEL_ID = "TOP_ENTITIES_MODEL_ID";
    /**
     * Plain TIMESTAMP, distinct from TIMESTAMP_VALUE, which is reached through TIMESTAMPVALUE near
     * the top of the class.
     */
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String SIZE = "SIZE";
    public static final String SIZE_TYPE = "SIZE_TYPE";
    public static final String IS_RESTORE_DATA_MASK = "IS_RESTORE_DATA_MASK";
    public static final String IS_RESTORE = "IS_RESTORE";
    public static final String IS_API = "IS_API";
    public static final String METRACKER_ID = "METRACKER_ID";
    public static final String METRACKER_TYPE_ID = "METRACKER_TYPE_ID";
    public static final String PARENT_METRACKER_ID = "PARENT_METRACKER_ID";
    public static final String RESTAPI_URL = "RESTAPI_URL";
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_VALUE = "PARAM_VALUE";
    public static final String CRITERIA_VALUE = "CRITERIA_VALUE";
    public static final String METRACKER_NAME = "METRACKER_NAME";
    public static final String FEATURE_ID = "FEATURE_ID";
    public static final String FEATURE_NAME = "FEATURE_NAME";
    public static final String PARENT_ACTION_ID = "PARENT_ACTION_ID";
    public static final String TOOL_ID = "TOOL_ID";
    public static final String TOOL_NAME = "TOOL_NAME";
    public static final String TOOL_DISPLAY_KEY = "TOOL_DISPLAY_KEY";
    public static final String CONNECTION_STATUS = "CONNECTION_STATUS";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String LDAP_NAME = "LDAP_NAME";
    public static final String FOREST_ID = "FOREST_ID";
    public static final String SCHEMA_NAMING_CONTEXT = "SCHEMA_NAMING_CONTEXT";
    public static final String MAPPING_ID = "MAPPING_ID";
    public static final String MAPPING_NAME = "MAPPING_NAME";
    public static final String IDENTIFIER_ID = "IDENTIFIER_ID";
    public static final String SOURCE_ACCOUNT_ID = "SOURCE_ACCOUNT_ID";
    public static final String TARGET_ACCOUNT_ID = "TARGET_ACCOUNT_ID";
    public static final String TARGET_ATTRIBUTE_COLUMN_ID = "TARGET_ATTRIBUTE_COLUMN_ID";
    public static final String IS_OLD_EVENTS_APPLIED = "IS_OLD_EVENTS_APPLIED";
    public static final String SOURCE_ATTRIBUTE_KEY = "SOURCE_ATTRIBUTE_KEY";
    public static final String MAPPING_CREATION_TIME = "MAPPING_CREATION_TIME";
    public static final String MANUAL_TARGET_ACCOUNT_VALUE = "MANUAL_TARGET_ACCOUNT_VALUE";
    public static final String IS_USER_SPECIFIED_IDENTIFIER = "IS_USER_SPECIFIED_IDENTIFIER";
    public static final String IS_APPROVED = "IS_APPROVED";
    public static final String IS_REJECTED = "IS_REJECTED";
    public static final String AD_ENTITY_ID = "AD_ENTITY_ID";
    public static final String IDENTIFIER_VALUE = "IDENTIFIER_VALUE";
    public static final String IS_MAPPING_USER = "IS_MAPPING_USER";
    public static final String FREE_SPACE_LIMIT = "FREE_SPACE_LIMIT";
    /**
     * New entries should keep the public static final String form with a literal value, so they
     * remain compile-time constants usable in switch case labels and annotation values. A value
     * computed at run time would lose that.
     */
    public static final String IS_ALERT_ENABLED = "IS_ALERT_ENABLED";
}
