/*
 * Collects string literals as public static final fields of a class that cannot be instantiated,
 * so other code can name a shared key or value instead of retyping it. The class has no methods
 * and no mutable state. Every field is a compile-time constant, so javac copies its literal into
 * each class that reads it, and a changed value reaches a caller only after that caller is
 * recompiled. The values use several spellings: camelCase, UPPER_SNAKE, lower snake_case and
 * capitalized words. Some pairs of fields differ only in case, and a few pairs hold identical
 * text, so callers must choose the field whose exact text the other side expects.
 */
package com.zoho.za.ueba.common.constants.client;

/**
 * All members are static, so code reads them as StringConstants.NAME without an instance. No field
 * is assigned anywhere else, because final statics with literal initializers cannot be reassigned.
 */
public class StringConstants
{
	/**
	 * The only constructor is private, so `new StringConstants()` does not compile outside this
	 * class. A top-level subclass cannot compile either, because its constructor would have to
	 * call this inaccessible super constructor. Removing this constructor would let the compiler
	 * add a public no-argument one and allow instances that carry no data.
	 */
	private StringConstants()
	{
		
	}
	
	/**
	 * The value is a bare file name with no directory part. The file it points to therefore
	 * depends entirely on the directory that the reading or writing code combines it with, or on
	 * the process working directory if it is opened as is.
	 */
	public static final String OUTDATED_CLUSTERS_FILE                 =     "OutdatedClustersFile.txt";
	/**
	 * Java charset lookups such as Charset.forName and String.getBytes(String) ignore case in
	 * charset names. This lowercase text therefore selects the same charset as
	 * StandardCharsets.UTF_8, and an unsupported name would surface there as an exception rather
	 * than here.
	 */
	public static final String ENCODING_UTF8	          			=		"utf-8";
	public static final String REQ                                  =     "req";
	public static final String REQUEST                              =     "request";
	public static final String UN_AUTHORIZED                        =     "UnAuthorized";
	public static final String SCROLL_DOWN							=		"scrollDown";
	/**
	 * ASEC and DESC hold lowercase texts. A caller comparing incoming text with equals will not
	 * match an uppercase variant such as "DESC" unless it uses equalsIgnoreCase or normalises the
	 * input first.
	 */
	public static final String ASEC									=		"asec";
	public static final String DESC									=		"desc";
	public static final String ENTITIES								=		"Entities";
	public static final String USERS               					=		"Users";
	public static final String UPGRADE_MESSAGE                      =		"upgradeMessage";
	public static final String LAST_ANALYZE_TIME                    =		"LastAnalyzeTime";
	public static final String UPDATED_TILL                         =		"updatedTill";
	/**
	 * Unlike most camelCase keys around it, this value is all uppercase. A case-sensitive
	 * comparison with "active" or "Active" fails, so producers and consumers must both use this
	 * exact text.
	 */
	public static final String ACTIVE                               =		"ACTIVE";
	public static final String ANOMALIES_DETECTED                   =		"AnomaliesDetected";
	public static final String INGESTED_EVENTS                      =		"IngestedEvents";
	public static final String ANOMALIES_COUNT                      =		"AnomaliesCount";
	public static final String EVENTS_COUNT                         =		"EventsCount";
	public static final String REPORTNAME                           =       "ReportName";
	public static final String UNIQUE_CUSTOM_REPORT_ID              =       "uniqueCustomReportId";
	public static final String REPORTSTATISTICS                     =       "reportStatistics";
	public static final String ANOMALY_MESSAGES                     =       "anomalyMessages";
	public static final String ANOMALYIDS                            =       "anomalyIds";
	/**
	 * These two values start with a capital letter. Maps keyed by them will not find entries
	 * stored under "date" or "monthYear", because String hashing and equality are case-sensitive.
	 */
	public static final String DATE									=		"Date";
	public static final String MONTH_YEAR                           =		"MonthYear";
	/**
	 * ENTITY_NAME, HOSTNAME, IP_ADDRESS and ID_U hold uppercase texts. ID_U ("ID") and ID ("id")
	 * are different strings, so an entry put under one cannot be read back with the other; for
	 * example map.put(ID_U, 5) followed by map.get(ID) returns null for a HashMap.
	 */
	public static final String ENTITY_NAME							=		"ENTITY_NAME";
	public static final String HOSTNAME                             =		"HOSTNAME";
	public static final String IP_ADDRESS                           =		"IP_ADDRESS";
	public static final String ID_U                                 =		"ID";
	/**
	 * "SHA1PRNG" is a standard algorithm name for java.security.SecureRandom.
	 * SecureRandom.getInstance throws NoSuchAlgorithmException when no installed provider offers
	 * the named algorithm, so code using this constant has to handle that checked exception.
	 */
	public static final String SHA1PRNG_HASH                        =     "SHA1PRNG";
	/**
	 * "SHA-256" is the standard MessageDigest algorithm name and is among the digests every Java
	 * platform implementation must provide. The hyphen matters: the name is matched as text, so a
	 * spelling without it is a different algorithm name.
	 */
	public static final String SHA256                               =    	"SHA-256";
	public static final String DROPDOWN_LIST                        =       "dropdownList";
	public static final String SELECTED_VALUES                      =       "selectedvalues";
	public static final String STYLE								=		"style";
	/**
	 * The value is a complete CSS declaration that already ends in a semicolon. It can be placed
	 * straight into a style attribute, and further declarations can be appended after it without
	 * adding a separator first.
	 */
	public static final String WIDTH_300PX							=		"width:300px;";
	public static final String DATA_MASK_FIELDS                     =       "dataMaskFields";
	/**
	 * VALUE_U ("VALUE") and VALUE ("value") are distinct keys. The same case-only difference
	 * recurs later between NAME and NAME_L, ISEDIT and ISEDIT_U, ALERTID and ALERTID_L, and the
	 * card name and last update pairs, so each pair needs the exact variant that the data uses.
	 */
	public static final String VALUE_U                              =		"VALUE";
	public static final String ID                               	=		"id";
	public static final String KEY									=		"key";
	public static final String VALUE                                =		"value";
	public static final String TEXT                                 =		"text";
	public static final String DISABLED                             =		"disabled";
	public static final String STATE								=		"state";
	public static final String CHILDREN								=		"children";
	public static final String STATUS                               =		"status";
    public static final String ISSUCCESS                            =		"isSuccess";
    public static final String ERRMSG		                         =		"errMsg";
    /**
     * IS_AUDIT is uppercase even though the neighbouring boolean-style keys are camelCase.
     * Renaming its value to match them would change the key text that existing readers look up.
     */
    public static final String IS_AUDIT                         	=       "IS_AUDIT";
    public static final String IS_ELA_RUNNING                       =       "isELARunning";
    public static final String IS_ELA_UPGRADED                      =       "isELAUpgraded";
    public static final String IS_LOG360_RUNNING                    =       "isLOG360Running";
    public static final String IS_ELA_WITH_DATA                     =       "isELAWithData";
    public static final String ELA_UPGRADE_STATUS                   =       "elaUpgradeStatus";
    public static final String DASHBAORD_REFRESH_TIME               =       "dashboardRefreshTime";
    public static final String TECHNICIANS                          =       "technicians";
    public static final String TECHNICIANSCOUNT                     =       "techniciansCount";
    public static final String TECHNICIANDETAILS                    =       "technicianDetails";
    public static final String DELEGATEDOMAINROLE                   =       "delegatedDomainRole";
    public static final String ROLEID                               =       "roleId";
    public static final String DOMAINNAME                           =       "domainName";
    public static final String DOMAINID                             =       "domainId";
    /**
     * GROUPID holds "groupId", the same text as GROUP_ID further down. Either field therefore
     * reads or writes the same map entry, and changing one value without the other would silently
     * split them into two keys.
     */
    public static final String GROUPID                              =       "groupId";
    public static final String AD_USER_IDS                          =       "ADUserIds";
    /**
     * The plural keys here differ from singular siblings such as GROUPID and DOMAINID only by a
     * trailing "s". A typo that swaps them still compiles and yields a lookup that misses.
     */
    public static final String GROUPIDS                             =       "groupIds";
    public static final String ENTITYIDS                            =       "entityIds";
    public static final String UNIQUE_IDS                           =       "uniqueIds";
    public static final String IS_WATCHLISTED                       =       "isWatchlisted";
    public static final String LOGINNAME                            =       "loginName";
    public static final String USERNAME                             =       "userName";
    public static final String PASSWORD                             =       "password";
    public static final String CHANGEPASSWORD                       =       "changePassword";
    public static final String USERID                               =       "userId";
    public static final String LOGINID                              = "loginId";
    public static final String USERPROFILE                          =       "userProfile";
    public static final String LANGUAGES                            =       "languages";
    public static final String LOCALEID                             =       "localeId";
    public static final String IS_RAW_MSG                           =       "isRawMsg";
    /**
     * HOST_STATUS and NAME are uppercase. NAME ("NAME") is a different key from NAME_L ("name"),
     * defined below.
     */
    public static final String HOST_STATUS                          =       "HOST_STATUS";
    public static final String NAME                                  =       "NAME";
    /**
     * These three values are capitalized or uppercase words. A case-sensitive comparison against,
     * for example, "ad" or "dbsync" will not match any of them.
     */
    public static final String ENTITY_SOURCE_DB_SYNC                  =    "DBSync";
    public static final String ENTITY_SOURCE_SCHEDULE                  =    "Schedule";
    public static final String ENTITY_SOURCE_AD                        =    "AD";
    public static final String REPORTID                                =    "reportId";
    /**
     * COLUMNLIST holds "columnsList", with an "s" in the middle, while COLUMN_LIST further down
     * holds "columnList". These are two different keys, so a value stored under one is not found
     * under the other.
     */
    public static final String COLUMNLIST                              =    "columnsList";
    public static final String COLUMNRELOPMAP                          =    "columnRelOpMap";
    public static final String RELOPOPTIONS                            =    "relOpOptions";
    public static final String LOGOPOPTIONS                            =    "logOpOptions";
    public static final String AD_USER_TABLE_DATA                      =    "adUsersTableData";
    public static final String AD_GROUP_TABLE_DATA                      =    "adGroupsTableData";
    public static final String TOPCARDS                                =    "topCards";
    public static final String CARDSHIERARCHY                          =    "cardsHierarchy";
    public static final String CARDMAPPINGS                            =    "cardMappings";
    public static final String CARDNAMES                               =    "cardNames";
    public static final String UNUSEDCARDNAMES                         =    "unUsedCardNames";
    public static final String CHILDCARDGROUPS                         =    "childCardgroups";

    public static final String CHILDCARDANOMALIES                      =    "childCardAnomalies";
    /**
     * These two keys are uppercase with underscores, whereas WEIGHT ("weight") and DECAY_FACTOR
     * ("decay_factor") further down use other spellings. None of them is interchangeable with
     * another.
     */
    public static final String WEIGHT_WITH_PARENT                      =    "WEIGHT_WITH_PARENT";
    public static final String DECAY_WITH_PARENT                       =     "DECAY_WITH_PARENT";
    public static final String ALLUSERS                                =     "allUsers";
    public static final String ALLENTITIES                = "allEntities";
    public static final String ENABLE_PG_FOR_REPORT               = "enablePGForReport";

    /**
     * This group of flags and settings uses uppercase text. IS_CLUSTER_MODEL_AVAILABLE
     * ("IS_CLUSTER_MODEL_AVAILABLE") and IS_CLUSTER_MODEL_AVAILABLE_L ("isClusterModelAvailable")
     * are separate keys, so code moving a value between the two spellings must copy it explicitly.
     */
    public static final String IS_DYNAMIC_PG_ENABLED              = "IS_DYNAMIC_PG_ENABLED";
    public static final String IS_STATIC_PG_ENABLED               = "IS_STATIC_PG_ENABLED";
    public static final String STATIC_PG_EXCLUDE_FIELD            = "STATIC_PG_EXCLUDE_FIELD";
    public static final String PG_CLUSTER_TEMPLATE                = "PG_CLUSTER_TEMPLATE";
    public static final String IS_PG_CLUSTER_OUTDATED             = "IS_PG_CLUSTER_OUTDATED";
    public static final String IS_PG_CLUSTER_INITIAL_TRAINING_COMPLETED = "IS_PG_CLUSTER_INITIAL_TRAINING_COMPLETED";
    public static final String IS_CLUSTER_MODEL_AVAILABLE         = "IS_CLUSTER_MODEL_AVAILABLE";
    public static final String PG_TYPE                            = "PG_TYPE";
    public static final String TOTAL_USERS                       =  "TOTAL_USERS";
    public static final String SELECTED_ATTRIBUTES_COUNT         =  "SELECTED_ATTRIBUTES_COUNT";
    public static final String IS_DOMAIN_SYNC_IN_PROGRESS        =  "IS_DOMAIN_SYNC_IN_PROGRESS";
    /**
     * TIME ("Time") and TIME_U ("TIME") differ only in case, as do COUNT and the many count keys
     * elsewhere that use other spellings. Choose by exact text.
     */
    public static final String TIME                              =  "Time";
    public static final String COUNT                             =  "Count";
    public static final String PATTERN = "Pattern";
    /**
     * PLAIN is capitalized and ML is lowercase. A single case-sensitive comparison scheme cannot
     * treat both uniformly; for example, "Ml".equals(ML) is false.
     */
    public static final String PLAIN               			=		"Plain";
    public static final String ML               			=		"ml";

    public static final String SELECTEDLIST                              =    "selectedList";
    public static final String TABLEDATA                              =    "tableData";
    public static final String PROFILEBASEDMACROS                              =    "profileBasedMacrosData";
    public static final String RISKCARDS                              =    "riskCards";
    public static final String MAILDATA                              =    "mailData";
    public static final String FILTERDATA                              =    "filterData";
    public static final String ALERTMSGMACROS                              =    "alertMsgMacros";
    public static final String MAILMSGMACROS                              =    "mailMsgMacros";
    public static final String MAILSUBJECTMACROS                              =    "mailSubjectMacros";
    public static final String SMSMSGMACROS                              =    "smsMsgMacros";
    public static final String IS_MAIL_CONFIGURED                              =    "isMailConfigured";
    public static final String ISHTML_FORMAT                              =    "isHtmlFormat";
    public static final String DEFAULT_MAIL_SUBJECT                              =    "defaultMailSubject";
    public static final String DEFAULT_ALERT_MAIL_CONTENT                              =    "defaultMailContent";
    public static final String DEFAULT_ALERT_SMS_CONTENT                              =    "defaultAlertSMSContent";
    public static final String DEFAULT_REPORT_SCHEDULE_MAIL_SUBJECT                              =    "defaultReportScheduleMailSubject";
    public static final String DEFAULT_REPORT_SCHEDULE_MAIL_CONTENT                              =    "defaultReportScheduleMailContent";
    public static final String DEFAULT_REPORT_SCHEDULE_SMS_CONTENT                              =    "defaultReportScheduleSMSContent";
    //AlertProfileConstants    

    public static final String ALERTPROFILEDATA                              =    "alertProfileData";
    /**
     * ALERTPROFILEID and ALERTPROFILEIDS differ only in the final "s". The same pattern holds for
     * MODEL_ID and MODEL_IDS, so a swapped name still compiles but points at a different entry.
     */
    public static final String ALERTPROFILEID                              =    "alertProfileId";
    public static final String ALERTPROFILEIDS                              =    "alertProfileIds";
    public static final String ALERTPROFILENAME                              =    "alertProfileName";
    public static final String ALERTPROFILENAME_SOURCE                         =    "alertProfileNameSource";
    public static final String DESCRIPTION                              =    "description";
    public static final String SEVERITY                              =    "severity";
    public static final String ALERTPROFILETYPE                              =    "alertProfileType";
    public static final String ALERTMESSAGE                              =    "alertMessage";
    public static final String BUSINESSHOURSCONF                              =    "businessHoursConf";
    public static final String ISBUSINESSCONF                              =    "isBusinessConf";
    public static final String ISALERTACTIONCONF                              =    "isAlertActionConf";
    public static final String DELETEALERTS                              =    "deleteAlerts";
    public static final String USERSLIST                              =    "usersList";
    public static final String GROUPS_LIST                              =    "groupsList";
    public static final String GROUPS_NAME_LIST                         =    "groupsNameList";
    public static final String ENTITES_LIST                              =    "entitiesList";
    public static final String ENTITYTYPELIST                              =     "entityTypeList";
    public static final String SELECTED_ENTITYTEXT                              =     "selectedEntityText";
    public static final String SELECTSOURCE_DATATEXT                              =     "selectSourceDataText";
    public static final String SELECTEDREPORTID                              =     "selectedReportID";
    public static final String LOGICALOP                              =     "logicalOp";
    public static final String RELATIONALOP                              =     "relationalOp";
    public static final String COLUMNID                              =     "columnId";
    public static final String SEARCHVALUE                              =     "searchValue";
    public static final String IS_FILTER_ENABLED                              =    "isFilterEnabled";
    public static final String FILTERLIST                              =     "filterList";
    /**
     * CARDID holds "cardId", identical to CARD_ID further down. Both fields address the same key,
     * so code using either one interoperates.
     */
    public static final String CARDID                              =     "cardId";
    public static final String THRESHOLDRISKSCORE                              =    "thresholdRiskscore";
    public static final String ISTHRESHOLDCONF                              =    "isThresholdConf";
    public static final String THRESHOLDCOUNT                              =    "thresholdCount";
    public static final String THRESHOLDINTERVAL                              =    "thresholdInterval";
    public static final String THRESHOLDTYPE                              =    "thresholdType";
    /**
     * The value carries the word "Profile", which the field name lacks. Code that builds or parses
     * this key by hand, instead of referencing the field, must use the full text shown.
     */
    public static final String ISNOTIFYALERT                         =    "isNotifyAlertProfile";
    public static final String NOTIFICATIONTEMPLATES                              =    "notificationTemplates";
    public static final String TO                              =    "to";
    public static final String SUBJECT                              =    "subject";
    public static final String MAILCONTENT                              =    "mailContent";
    public static final String MAILCONTENTPLAIN                              =     "mailContentPlain";
    public static final String MAIL                        = "mail";
    public static final String ISEDIT                              =     "isEdit";
    public static final String TITLE                        =  "title";
    /**
     * NAME_L ("name") is the lowercase counterpart of NAME ("NAME"). A JSON or map lookup with one
     * will not return an entry written under the other.
     */
    public static final String NAME_L  =  "name";

    public static final String DISPLAY =  "display";
    public static final String SELECTED = "selected";
    public static final String AGG_FIELD = "agg_field";
    public static final String FIELD= "field";
    public static final String ALL = "All";
    public static final String ISADMIN                    =   "isAdmin";;
    public static final String DISABLEFIELDS              =  "disabledFields";
    public static final String SELECTEDFIELDS             =  "selectedFields";
    public static final String CUSTOMFIELDS               =  "customFields";
    /**
     * This run of uppercase keys covers request and row fields. STATUS_U ("STATUS") differs from
     * STATUS ("status") and SEVERITY_U from SEVERITY only by case, so each caller must use the
     * variant its data carries.
     */
    public static final String USER                          =  "USER";
    public static final String ENTITY                          =  "ENTITY";
    public static final String SEVERITY_U                          =  "SEVERITY";
    public static final String STATUS_U                          =  "STATUS";
    /**
     * Unlike most values, this one is a dotted lowercase identifier rather than a single word. Any
     * lookup that uses it must match the full text, dots included.
     */
    public static final String UNASSIGNED_KEY         = "ueba.alerts.unassigned";
    public static final String OPERATION                          =  "OPERATION";
    public static final String START_TIME                          =  "START_TIME";
    public static final String END_TIME                          =  "END_TIME";
    /**
     * STARTTIME and ENDTIME are camelCase, while START_TIME and END_TIME just above are uppercase.
     * The two pairs address separate entries.
     */
    public static final String STARTTIME                          =  "startTime";
    public static final String ENDTIME                          =  "endTime";
    public static final String TABLE_NAME                          =  "TABLE_NAME";
    public static final String UNIQUE_ID                          =  "UNIQUE_ID";
    public static final String REQUEST_PARAMS                          =  "REQUEST_PARAMS";
    public static final String CUSTOM_STRUCTURE                          =  "CUSTOM_STRUCTURE";
    public static final String FIELDS                          =  "FIELDS";
    public static final String CRITERIA                        = "criteria";
    public static final String ALERT_WIDGET_COUNT              = "alertWidgetCount";
    public static final String WIDGETDATA                = "widgetData";
    public static final String ALERTS_UI_TABLE_NAME                = "UEBA_VIEW_ALERTS";
    public static final String INDEX_AND_ID                = "INDEX_AND_ID";
    /**
     * ISEDIT_U ("ISEDIT") and ISEDIT ("isEdit") are separate keys, as are USER_ID ("USER_ID") and
     * USERID ("userId"). Code translating between the two forms has to copy values across
     * explicitly.
     */
    public static final String ISEDIT_U                = "ISEDIT";
    public static final String USER_ID                = "USER_ID";
    public static final String LIMIT                = "LIMIT";
    public static final String STARTFROM                = "STARTFROM";
    public static final String SORTBY                = "SORTBY";
    public static final String SORTTYPE                = "SORTTYPE";
    public static final String SEARCH                = "SEARCH";
    public static final String SEARCH_DATA                = "SEARCH_DATA";
    /**
     * ALERTID ("ALERTID") and ALERTID_L ("alertId") differ in case only. A HashMap or JSON lookup
     * with one does not find a value stored under the other.
     */
    public static final String ALERTID                = "ALERTID";
    public static final String ALERTID_L  			=  "alertId";
    public static final String NOTIFICATION_STATUS                = "NOTIFICATION_STATUS";
    public static final String UPDATE_FIELD                = "UPDATE_FIELD";
    public static final String UPDATE_VALUE                = "UPDATE_VALUE";
    public static final String ASSIGNEE                = "ASSIGNEE";
    /**
     * These two keys use lowercase snake_case, unlike the uppercase and camelCase keys around
     * them. They have to be written with the underscore.
     */
    public static final String TIMEVALUE                = "time_value";
    public static final String TIMEKEY                = "time_key";
    
    /**
     * This is another dotted identifier, like UNASSIGNED_KEY. Its whole text, separators included,
     * is the lookup key.
     */
    public static final String ALERT_PROFILE_EXIST_ERROR_KEY = "ueba.alert.profile_name_exist";
    
    //HeaderConstants

    public static final String URL = "url";
    /**
     * These three keys are uppercase. The lowercase-style REPORTS ("reports") below is a different
     * key from REPORT_LIST.
     */
    public static final String REPORT_LIST = "REPORT_LIST";
    public static final String CATEGORY_LIST = "CATEGORY_LIST";
    public static final String REPORT_TOTAL_COUNT = "REPORT_TOTAL_COUNT";
    public static final String ROUTE_DISPLAY_NAME                          =     "routeDisplayName";
    public static final String ROUTE_NAME                              =    "routeName";
    public static final String REPORTS                               =    "reports";
    public static final String SETTINGS                              =    "settings";
    public static final String HELP                              =    "help";
    public static final String FREQUENT_REPORTS                          =    "frequentReports";
    public static final String RECENT_REPORTS                        =    "recentReports";
    public static final String UEBA_NEW					=	"uebaNew";
    /**
     * ROUTE_NAME_L ("route_name") and ROUTE_NAME ("routeName") spell the same words differently.
     * Each can be found only by its exact form.
     */
    public static final String ROUTE_NAME_L			=       "route_name";
    public static final String DISPLAY_NAME_L = "display_name";

    /**
     * NORMAL, DEBUG and FINE hold three distinct capitalized words. equals comparisons reject
     * other casings, so "debug".equals(DEBUG) is false while "debug".equalsIgnoreCase(DEBUG) is
     * true.
     */
    public static final String NORMAL =			     "Normal";
    public static final String DEBUG =  			 "Debug";
    public static final String FINE =   		     "Fine";
    public static final String LOG_LEVEL						=					"LOG_LEVEL";
    public static final String CATEGORY_ID					=					"categoryId";
    public static final String SUB_CATEGORY_ID				=					"subCategoryId";
    public static final String REPORT_MODEL_ID                                 =    "REPORT_MODEL_ID";
    public static final String IS_ENABLED                                      =    "isEnabled";
    public static final String IS_PG_ENABLED                                   =    "isPGEnabled";
    public static final String IS_RTA_ENABLED                                  =    "isRTAEnabled";
    /**
     * ENABLE ("enable") and DISABLE ("disable") further down are separate single-word values.
     * DISABLED ("disabled") above is also a different string from DISABLE.
     */
    public static final String ENABLE                                          =   "enable";
    public static final String IS_RTA_SUPPORTED             =    "isRTASupported";
    public static final String IS_AUTHORISED                                   =    "iaAuthorised";
    public static final String ENABLED_COUNT                                   =    "enabledCount";
    public static final String TOTAL_COUNT                                     =    "totalCount";
    public static final String MODULE_ID                                       =    "moduleId";
    public static final String MODULE_NAME                                     =    "moduleName";
    public static final String MODULES                                         =    "modules";
    public static final String MODULE                                          =    "module";
    public static final String CATEGORY                                        =    "category";
    public static final String RESULT                                          =    "result";
    /**
     * SUCCESS and FAILED are capitalized words. A case-sensitive comparison with "success" or
     * "FAILED" does not match them.
     */
    public static final String SUCCESS                                         =    "Success";
    public static final String FAILED                                          =    "Failed";
    public static final String TOOLTIP_TEXT                                    =    "tooltipText";
    public static final String DATA                                            =    "data";
    public static final String DATA_ONLY                                       =    "dataOnly";
    public static final String REPORT_TYPE                                     =    "reportType";
    public static final String PRIORITY										=        "PRIORITY";
    public static final String GROUP 										= 		"group";
    public static final String GROUP_NAME                                    =    "groupName";
    public static final String OPERATOR                                      =    "operator";
    public static final String REPORT_STATUS								=	"reportStatus";
    
    
    //ConfigureTechniciansConstants

    public static final String ADD_TECHNICIAN_ENTRY_LIST                          =     "addTechnicianEntryList";
    /**
     * TECHNICIAN_NAME and IS_SHARED are uppercase, while the surrounding technician keys are
     * camelCase. Each must be used with its own spelling.
     */
    public static final String TECHNICIAN_NAME                              =    "TECHNICIAN_NAME";
    public static final String IS_SHARED                               =    "IS_SHARED";
    public static final String IS_SHARED_TO_ALL                          =    "isSharedToAll";
    public static final String USERS_COUNT                        =    "usersCount";
    public static final String DEL_TECHNICIAN_ENTRY_LIST                          =     "delTechnicianEntryList";
    public static final String SELECTED_TECHNICIANS_LIST                          =     "selectedTechniciansList";
    public static final String PRE_SELECTED_LIST                          =     "preSelectedList";
    public static final String SELECT_ALL                          =     "selectAll";

    //SupportedProductConstants
    public static final String NOT_RUNNING                          =     "notRunning";
    public static final String NOT_INTEGRATED                          =     "notIntegrated";
    public static final String PRODUCT_NAME                          =     "productName";
    public static final String TAG_NAME                          =     "TAG_NAME";
    public static final String COMPONENT = "component";

    public static final String PRODUCT_LIST                          =     "productList";
    public static final String INTEGRATION                          =     "integration";
    public static final String RUN_STATUS                          =     "runStatus";
    public static final String MAX_STATUS                  =     "maxStatus";
    public static final String JSON_NAME                          =     "jsonName";
    public static final String INTEGRATED_PRODUCT                          =     "integratedProduct";
    public static final String FREE_OR_EXPIRED_LICENCE                          =     "freeOrExpiredLicense";
    public static final String TRAINING = "training";
    public static final String TRAINING_FAILED = "trainingFailed";
    public static final String NO_DATA = "noData";
    public static final String TRAINING_IN_PROGRESS = "trainingInProgress";
    /**
     * LATEST_BUILD and REMOVE_STATUS close this group of camelCase keys. Like the rest, they are
     * plain texts with no separators.
     */
    public static final String LATEST_BUILD = "latestBuild";
    public static final String REMOVE_STATUS= "removeStatus";
    
    //UpdatedConstants
    
    
    public static final String NOTIFICATIONS                          =     "NOTIFICATIONS";
    public static final String IS_INITIAL_SETUP_COMPLETE              =    "isInitialSetupComplete";
    public static final String IS_TRAINING_COMPLETE                   =    "isTrainingComplete";
    
    public static final String STATUS_MESSAGE                  =     "statusMessage";
    
    public static final String LEVEL = "level";    
    
    public static final String NODE                        =   "node";
    
    public static final String DOMAIN_DETAILS                          =     "domainDetails";
    
    public static final String USER_ID_LIST                          =     "userIdsList";
    public static final String USER_DETAILS_LIST                          =     "userDetailsList";
    
    public static final String IS_DISABLED                          =     "isDisabled";
    
    public static final String COLUMN_VALUE                          =     "columnValue";
    public static final String IS_TECHNICIAN                          =     "isTechnician";
    
    /**
     * CARD_ID repeats the text of CARDID ("cardId"), so the two fields are interchangeable as
     * keys. Editing only one of them would break that equivalence.
     */
    public static final String CARD_ID                          =     "cardId";  
    
    public static final String ENTITY_ID                          =     "entityId";
    public static final String ENTITY_TYPE                          =     "entityType";
    public static final String ENTRY_DATE                          =     "entryDate";
    /**
     * LAST_UPDATE ("lastUpdate") and LAST_UPDATE_U ("LAST_UPDATE") are separate keys that differ
     * in both case and separator.
     */
    public static final String LAST_UPDATE                          =     "lastUpdate"; 
    
    public static final String OTHERS                          =     "Others"; 
    /**
     * PAM_360 holds a single token with no space between the letters and digits. Exact matching
     * requires that same form.
     */
    public static final String PAM_360                          =     "PAM360"; 
    public static final String RESTAPI_TIMED_OUT_PRODUCTS  = "restAPITimedOutProducts";
    public static final String NO_CACHE = "noCache";
    public static final String PRODUCT_SYNC  = "ProductSync";
    
    //ReportConstants
    
    
    public static final String COLUMNS                          =     "COLUMNS";
    public static final String MAX_LIMIT                 = "maxLimit";
    public static final String PIVOT_TITLE                 = "pivotTitle";
    public static final String PIVOT_VALUE                 = "pivotValue";
    public static final String IS_PREDEFINED_MODEL                 = "isPredefinedModel";
    public static final String ANOMALY_LOCATION_DATA                 = "anomalyLocationData";
    public static final String DEFAULT_LOCATION_DATA                 = "defaultLocationData";
    public static final String CUSTOM_GROUP_DATA                 = "customGroupData";
    
    //CustomModelsConstants
    
    public static final String COMPONENTS                 = "components";
    public static final String COMPONENT_NAME                 = "componentName";
    public static final String MODEL                 = "model";
    public static final String MODEL_ID                 = "modelId";
    public static final String MODEL_IDS                 = "modelIds";
    public static final String MODEL_NAME                 = "modelName";
    /**
     * GROUP_ID holds the same "groupId" text as GROUPID, so either field addresses the same entry.
     */
    public static final String GROUP_ID 					= 		"groupId";
    /**
     * REPORT_NAME ("reportName") and REPORTNAME ("ReportName") differ only in the case of the
     * first letter. Map and JSON lookups treat them as different keys.
     */
    public static final String REPORT_NAME                                    =    "reportName";
    public static final String REPORTS_SELECTED                                    =    "reportsSelected";
    public static final String REPORTS_SELECTED_OBJECT                                    =    "reportsSelectedObject";
    public static final String REPORTS_SELECTED_NEW                                    =    "reportsSelectedNew";
    public static final String REPORTS_DELETED                                    =    "reportsDeleted";
    public static final String IS_NEW                                    =    "isNew";
    public static final String IS_DELETED                                    =    "isDeleted";
    /**
     * IS_DELETED_USER is uppercase, while its neighbours IS_DELETED and IS_NEW are camelCase. The
     * keys are not interchangeable.
     */
    public static final String IS_DELETED_USER                                    =    "IS_DELETED_USER";
    public static final String HAS_PLAIN_MODEL                                    =    "hasPlainModel";
    public static final String IS_REPORTING_ENABLED                                    =    "isReportingEnabled";
    public static final String IS_RISK_SCORING_ENABLED                                    =    "isRiskScoringEnabled";
    /**
     * COLUMN_LIST ("columnList") is the singular-middle counterpart of COLUMNLIST ("columnsList").
     * Mixing them up leads to lookups that miss.
     */
    public static final String COLUMN_LIST                                    =    "columnList";
    public static final String PATTERN_LIST                                    =    "patternList";
    public static final String COLUMN_LIST_LENGTH                                    =    "columnListLength";
    public static final String ANOMALY_TYPE                                    =    "anomalyType";
    public static final String FREQUENCY                                    =    "frequency";
    public static final String SEASONALITY                                    =    "seasonality";
    public static final String MAPPING_FIELDS_POPUP_DATA                                    =    "mappingFieldsPopupData";
    public static final String PIVOTS                                    =    "pivots";
    public static final String PIVOT_FIELDS                                    =    "pivotFields";
    public static final String PIVOT_FIELDS_DELETED                                    =    "pivotFieldsDeleted";
    public static final String PIVOT_FIELDS_OBJECT                                    =    "pivotFieldsObject";
    public static final String TIME_PIVOT_FIELD                                    =    "timePivotField";
    public static final String USER_PIVOT_FIELD                                    =    "userPivotField";
    public static final String HOST_PIVOT_FIELD                                    =    "hostPivotField";
    public static final String PIVOT_FIELD_ID                                    =    "pivotFieldId";
    public static final String PIVOT_FIELD_NAME                                   =    "pivotFieldName";
    public static final String PIVOT_FIELD_REPORTS_MAP                                   =    "pivotFieldReportsMap";
    public static final String PIVOT_FIELD_MAP_VALUE                                   =    "pivotFieldMapValue";
    public static final String PIVOT_ID                                   =    "pivotId";
    public static final String PIVOT_NAME                                   =    "pivotName";
    public static final String PIVOT_DISPLAY_NAME                                   =    "pivotDisplayName";
    public static final String HAS_SPLIT_MODEL                                   =    "hasSplitModel";
    public static final String VIEWS                                   =    "views";
    /**
     * The value starts with "views", plural, even though the field starts with VIEW. The keyed
     * text, not the field name, is what stored data is matched against.
     */
    public static final String VIEW_RISK_SCORES                                   =    "viewsRiskScores";
    public static final String VIEW_RISK_SCORES_DELETED                                   =    "viewsRiskScoresDeleted";
    public static final String VIEW_ID                                   =    "viewId";
    public static final String VIEW_NAME                                   =    "viewName";
    public static final String CARD_NAME                                   =    "cardName";
    public static final String PARENT_CARD_ID                                   =    "parentCardId";
    public static final String PARAMS = "params";
    public static final String PARENT_CARD_NAME                                   =    "parentCardName";
    public static final String WEIGHT                                   =    "weight";
    /**
     * DECAY_FACTOR uses lowercase snake_case, unlike the camelCase keys on either side of it.
     */
    public static final String DECAY_FACTOR                                   =    "decay_factor";
    public static final String MAP_ANOMALIES_CHECK                                   =    "mapAnomaliesCheck";    
    public static final String MAP_ANOMALIES_VALUE                                   =    "mapAnomaliesValue";
    public static final String VIEW_BASE_MODELS                                   =    "viewBaseModels";
    public static final String SKIP_VIEWS_RISK_CONF_CHECK                                   =    "skipViewsRiskConfCheck";
    /**
     * SKIP_VALUE_UPDATE is uppercase among camelCase neighbours.
     */
    public static final String SKIP_VALUE_UPDATE                                   =    "SKIP_VALUE_UPDATE";
    public static final String ML_UN_SUCCESS_REPORTS 					= "mlUnSuccessReports";
    public static final String HIDE_REPORT 							=	"hideReport";


    public static final String CUSTOM_REPORT_CONFIG_DATA                                   =    "customReportConfigData";

    public static final String RELATIONAL_OPERATORS                                   =    "relationalOperators";
    public static final String LOGICAL_OPERATORS                                   =    "logicalOperators";
    public static final String COLUMN_OPERATOR_MAP                                   =    "columnOperatorMap";
    public static final String COLUMNS_ARRAY                                = "columnsArray";
    /**
     * COLUMN_ID holds "columnId", the same text as COLUMNID. Both fields name the same key.
     */
    public static final String COLUMN_ID                                     = "columnId";
    public static final String TIMEZONE_ID                                   = "TIMEZONE_ID";
    public static final String TIME_CONVERTION                                   = "timeConversion";
    public static final String FILTER_ARRAY                                   = "filterArray";
    public static final String SEARCH_TYPE                                   = "searchType";
    public static final String SEARCH_COLUMN                                   = "searchColumn";
    public static final String COLUMN_NAME                                   = "columnName";
    public static final String TOTAL_SHARED_TECHNICIANS                                   = "TOTAL_SHARED_TECHNICIANS";
    /**
     * TIME_U ("TIME") differs from TIME ("Time") only in case, and TIME_GENERATED is a separate
     * key.
     */
    public static final String TIME_U                                           = "TIME";
    public static final String TIME_GENERATED                                           = "TIME_GENERATED";
    public static final String TOP_ENTITIES                                           = "TOP_ENTITIES";
    public static final String PROFILE_VIEW                                           = "PROFILE_VIEW";
    public static final String IS_SEARCH_ENABLED                                           = "isSearchEnabled";
    public static final String IS_SPLIT_PARENT                                           = "isSplitParent";
    public static final String IS_SPLIT_CHILD                                           = "isSplitChild";
    public static final String SUBCATEGORY_IDS                                           = "subcategoryIds";
    public static final String SPLIT_PARENT_IDS                                           = "splitParentIds";
    public static final String INFO_TEXT                                           = "infoText";
     public static final String ANOMALY_INDICIES_DATA_MASK                                           = "AnomalyIndiciesOfDataMasking";
    
     /**
      * The value "hashingValue" contains "ing", which the field name omits. Refer to the field
      * rather than reconstructing the key from its name.
      */
     public static final String HASH_VALUE										=		"hashingValue";
     public static final String ROLENAME										=		"ROLENAME";
     public static final String TOOL_NAME = "toolName";
     public static final String MACROS = "macros";
     public static final String DELIMITER  = "delimiter";
     public static final String ALREADY_ENABLED_COUNT = "alreadyEnabledCount";
     public static final String DISABLE                                          =   "disable";
     public static final String PARAM        = "param";
     public static final String SUBCATEGORY_LIST = "subCategoryList";
     /**
      * IS_CLUSTER_MODEL_AVAILABLE_L is the camelCase counterpart of the uppercase
      * IS_CLUSTER_MODEL_AVAILABLE. The two are separate keys.
      */
     public static final String IS_CLUSTER_MODEL_AVAILABLE_L = "isClusterModelAvailable";
 	public static final String IS_SUMMARY	=	"isSummary";
    /**
     * S_STATUS and E_STATUS mix a lowercase first letter with uppercase letters after it. Exact
     * matching must keep that pattern.
     */
    public static final String S_STATUS="sSTATUS";//No I18N
    public static final String E_STATUS="eSTATUS";//No I18N
     public static final String RICHTEXT ="richtext";
    public static final String AUDIT_NAME = "AUDIT_NAME";
    /**
     * These four values are capitalized verb phrases written without spaces. Comparisons must
     * match that casing exactly.
     */
    public static final String SEND_TEST_MAIL = "SendTestMail";
    public static final String SAVE_MAIL_SETTINGS = "SaveMailSettings";
    public static final String SEND_TEST_SMS = "SendTestSMS";
    public static final String SET_SMS_SETTINGS = "SetSMSSettings";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String DATA_FILES = "DATA_FILES";
    public static final String NO_DATA_FILES = "NO_DATA_FILES";
    public static final String IS_DONT_ATTACH_EMPTY_FILES = "isDontAttachEmptyFiles";
    public static final String NOTIFICATION_SETTING = "notificationSetting";
    public static final String EXPORT_TIME_RANGE = "exportTimeRange";
    public static final String IS_FREE_SPACE_LOW = "IS_FREE_SPACE_LOW";
    public static final String NOTIFICATION_MSG_ARGS = "NOTIFICATION_MSG_ARGS";
     public static final String MAPPING_CONFIGURATION = "mappingConfiguration";
     public static final String DOMAIN_IDS = "domainIds";
     public static final String SOURCE_ACCOUNT = "sourceAccounts";
     public static final String TARGET_ACCOUNTS = "targetAccounts";
     public static final String SOURCE_ATTRIBUTES = "sourceAttributes";
     public static final String TARGET_ATTRIBUTES = "targetAttributes";
     public static final String IDENTIFIER_VALUE = "identifierValue";
     public static final String VERIFIED_ANOMALIES_LIST = "verifiedAnomaliesList";
     public static final String UNCORRELATED_EVENTS = "UNCORRELATED_EVENTS";
     public static final String CONFIGURE = "CONFIGURE";
     public static final String IS_AD_USER = "isADUser";
     public static final String IMAGE_PATH = "imagePath";
     public static final String IDENTIFIER_COUNT = "identifierCount";
     public static final String VERIFIED_USERS = "VERIFIED_USERS";
     public static final String UNVERIFIED_USERS = "UNVERIFIED_USERS";
     public static final String VERIFIED_ANOMALIES_COUNT = "VERIFIED_ANOMALIES_COUNT";
    public static final String AD_USER = "AD_USER";
    /**
     * Unlike every other value, this one contains spaces and an apostrophe. Any code that splits
     * on whitespace or wraps values in single quotes has to quote or escape it to keep it intact.
     */
    public static final String USER_F_NAME = "User's Full Name";
    public static final String AD_DOMAIN_NAME = "AD_DOMAIN_NAME";
    public static final String TYPE  = "TYPE";
    public static final String CARD_NAME_U = "CARD_NAME";
    public static final String CARD_DISPLAY_NAME = "CARD_DISPLAY_NAME";
    public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
    public static final String RISK_SCORE_DATA = "RISK_SCORE_DATA";
    public static final String CARDS_BASED_PEAK_RISK_SCORES = "CARDS_BASED_PEAK_RISK_SCORES";
    /**
     * LAST_UPDATE_U and RISK_SCORE_U are uppercase. RISK_SCORE ("risk_score") and NO_DATA_TEXT use
     * lowercase snake_case, so RISK_SCORE and RISK_SCORE_U are different keys.
     */
    public static final String LAST_UPDATE_U  = "LAST_UPDATE";
    public static final String RISK_SCORE_U  = "RISK_SCORE";
    public static final String NO_DATA_TEXT = "no_data_text";
    public static final String RISK_SCORE = "risk_score";
    
    //RTA
    public static final String RTA_ENABLED_COUNT  = "rtaEnabledCount";
    public static final String RTA_ACTION_IDS = "rtaActionIds";
    
    /**
     * TYPE_ONE, TYPE_TWO and TYPE_THREE hold three distinct texts that differ only in the final
     * digit. A comparison against "type1" fails because of case.
     */
    public static final String TYPE_ONE = "Type1";
    public static final String TYPE_TWO = "Type2";
    public static final String TYPE_THREE = "Type3";

    /**
     * These two camelCase flags are the last keys in the class. Adding a field with an identical
     * value would make it interchangeable with the existing one.
     */
    public static final String IS_PARENT_CATEGORY_ENABLED  = "isParentCategoryEnabled";
    public static final String IS_ELA_INTEGRATED = "isELAIntegrated";


}
