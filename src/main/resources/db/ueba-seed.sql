-- Seed rows the jobs need on a cold start (PostgreSQL), run once after ueba-schema.sql.
-- Rows that other rows or the code name by id get fixed ids; the identity sequences are moved past
-- them at the end. Unique value holders (UVHValues) use the full "Table:COLUMN:NAME" key as PATTERN,
-- as DataObjectUtil.getUVHValues looks them up.

-- ---------------------------------------------------------------- system parameters
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES
	('ACTIVEMQ_PORT', '61616'),
	('ES_ARCHIVE_DAYS', '30'),
	('DASHOARD_AUTO_REFRESH', '5'),
	('LAST_TRAINING_COUNT', '0'),
	('CHECK_CASES', 'true'),
	('ANALYZE_HOURS', '1'),
	('CLUSTER_TRAIN_UPTO', '7'),
	('MIN_RS_DECAY_FACTOR', '0.1'),
	('IS_DEFAULT_PASSWORD', 'true'),
	('IS_MAIL_CONFIGURED', 'false'),
	('IS_USERS_IMPORTED', 'false'),
	('RESTAPI_TIMED_OUT_PRODUCTS', '[]'),
	('MAX_EXPORT_COUNT', '1000'),
	('WEEKENDS', 'SATURDAY,SUNDAY'),
	('LAST_DAY', 'FRIDAY'),
	('IS_CONTEXTUAL_ENABLED', 'false'),
	('IS_GDPR_ENABLED', 'false'),
	('IS_DOWNTIME_NOTIFIER_ENABLED', 'false'),
	('IS_HTML_FORMAT', 'true');
-- UEBAMETracker writes a tracked call's count after MAX_CLICK_COUNT calls or MAX_REFRESH_TIME minutes;
-- DATE_FORMAT and TIME_FORMAT: the display format, one that Personalize accepts (see ADSDateTimeFormat)
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('MAX_REFRESH_TIME', '5'), ('MAX_CLICK_COUNT', '10'), ('DATE_FORMAT', 'MMM dd yyyy'), ('TIME_FORMAT', 'hh:mm:ss a');
-- the date and time formats Personalize offers
INSERT INTO ADSDateTimeFormat (FORMAT_ID, SERVER_VALUE) VALUES
	(1, 'MMM dd yyyy hh:mm:ss a'), (2, 'dd-MM-yyyy HH:mm:ss'), (3, 'MM/dd/yyyy hh:mm:ss a'), (4, 'yyyy-MM-dd HH:mm:ss'), (5, 'dd/MM/yyyy hh:mm a');

-- ---------------------------------------------------------------- default admin (user admin, password admin)
-- AaaPassword.PASSWORD = lower-case hex MD5 of SALT followed by the password (AuthUtil's format).
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DISPLAY_NAME, CREATEDTIME) VALUES (1, 'admin', 'admin', 0);
INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) VALUES (1, 'ACTIVE', 0);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', 'Log360 UEBA Authentication');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, CREATEDTIME) VALUES (1, 1, 0);
INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, UPDATEDTIME) VALUES (1, 'ACTIVE', 0);
INSERT INTO AaaPasswordRule (PASSWDRULE_ID, NAME) VALUES (1, 'Default');
INSERT INTO AaaPassword (PASSWORD_ID, ACCOUNT_ID, PASSWORD, SALT, ALGORITHM, PASSWDRULE_ID, CREATEDTIME) VALUES
	(1, 1, '3cd5830b7f8252a074c5c2829fe84d2a', '5f3c9a7e1b2d4f60a8c7e9d1b3f5a7c9', 'MD5', 1, 0);
INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME) VALUES (1, 'ACTIVE', 0);
INSERT INTO AaaRole (ROLE_ID, NAME, DESCRIPTION) VALUES (1, 'Administrator', 'Product administrator');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);

-- ---------------------------------------------------------------- product roles and actions
INSERT INTO ADSRoles (ROLE_ID, ROLE_NAME, DESCRIPTION, IS_DEFAULT) VALUES
	(1, 'Admin', 'ads.fw.role.admin.description', TRUE),
	(2, 'Operator', 'ads.fw.role.operator.description', TRUE),
	(3, 'Auditor', 'ads.fw.role.auditor.description', TRUE);
-- the admin holds the Admin role on all domains (UEBAADAuthentication.setRoles)
INSERT INTO ADSTechnicianDelegatedRoles (USER_ID, DOMAIN_NAME, ROLE_ID) VALUES (1, 'ads.fw.delegation.all_domains', 1);
INSERT INTO ADSActionTypes (TYPE_ID, TYPE_NAME) VALUES (1, 'DOMAIN_ACTIONS'), (2, 'COMMON_ACTIONS'), (3, 'LHS_MENU');
-- the tab bar (action 1; UEBATechnicianHandler.getActions reads its children as the tabs) and its tabs, the
-- settings tab being UVHConstants ADSACTION_SETTINGS; their URLs are UI routes, so Authorization never matches them
INSERT INTO ADSActions (ACTION_ID, ACTION_NAME, ACTION_URL, ACTION_TYPE_ID, PARENT_ACTION_ID) VALUES
	(1, 'ueba.tabs', NULL, 3, NULL),
	(2, '#/dashboard', '#/dashboard', 3, 1),
	(3, '#/reports/all-reports/', '#/reports/all-reports/', 3, 1),
	(4, '#/alerts', '#/alerts', 3, 1),
	(5, '#/settings', '#/settings', 3, 1);
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (2, 1), (2, 2), (2, 3), (2, 4), (3, 1), (3, 2), (3, 3);
-- the settings tab's calls and the SQL and raw-configuration consoles: common actions (URLs as Authorization builds
-- them) under the settings tab, held by the roles that hold the tab
INSERT INTO ADSActions (ACTION_ID, ACTION_NAME, ACTION_URL, ACTION_TYPE_ID, PARENT_ACTION_ID)
	SELECT 100 + n, url, url, 2, 5 FROM unnest(ARRAY['/runQuery.do', '/rawConfig.do', '/RestAPI/WC/RunQuery', '/RestAPI/WC/RunQuery/unspecified', '/RestAPI/WC/RawConfig', '/RestAPI/WC/RawConfig/execute']
	|| (SELECT array_agg('/RestAPI/WC/' || split_part(call, '.', 1) || '/' || m) FROM unnest(ARRAY[
		'AnomalyModeling.getAnomalyModels,getComponents,getComponentReports,syncComponentReports,isSyncCompleted,getReportFilter,getAnomalyModelFormData,getModelData,saveModel,getMappingFieldPopup,deleteModels,enableDisableModels,shareTechniciansPopUp,getAllTechiniciansPopup,updateShareReportToTechnician,showReportSharedTechnicians',
		'RiskClient.rscTopCards,rscLayoutData,rscCardsDetails,anomalyCardsPopup,updateRSCValues,isRiskUpdateCompletes',
		'PeerGroups.getPGStatus,getConfiguredDomains,getAttributesTableData,enableDisablePeerGrouping,savePGSettings,selectStaticPGAttributes,addCustomAttribute,editAttribute,deleteAttribute,getDynamicPGStatus',
		'DomainSettings.getDomainFormData,syncNow,getUsers,getConfiguredDomains,addDomain,editDomain,deleteDomain,getActiveSyncCount',
		'UserIdentityMapping.getMappingConfigurationFormData,getTargetAttributeColumns,getMappingConfigurations,saveMappingConfiguration,deleteMappingConfiguration,enableDisableMappingConfiguration,saveIdentifier,deleteIdentifier,approveIdentifier,rejectIdentifier,saveTargetValueForUnMappedUsers',
		'NotificationTemplate.saveTemplate,deleteTemplate,copySettings',
		'ScheduleReports.getScheduleDetails,addSchedule,updateSchedule,deleteScheduledReports,enableDisableScheduleReports',
		'ServerSettings.saveServerSettings,saveMailSettings,saveNotificationSettings,sendTestMail,getMailSettings,getNotificationSettings,updateMailSettingsRelatedProperties',
		'ProductSettings.getProductSettings,saveProductSettings', 'BusinessHours.setBusinessHoursDetails', 'PrivacySettings.getPrivacySettings,savePrivacySettings,saveOperatorPrivacySettings',
		'LogonSettings.getLogonSettings,updateLogonSettings', 'ServerDiagnostics.getHealthInfo,getJVMMemoryInfo,getSystemInfo,getInstallationInfo',
		'DiskSpaceAnalysis.getDiskStorageInfo,getDirectoryTreeInfo,getDirectoryTreeSizeInfo,getDiskSpaceReport,deleteFileSystemEntry', 'NTService.installService,uninstallService'
	]) AS call, unnest(string_to_array(split_part(call, '.', 2), ',')) AS m)) WITH ORDINALITY AS a(url, n);
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoleVsActions r, ADSActions a WHERE r.ACTION_ID = 5 AND a.PARENT_ACTION_ID = 5;

-- ---------------------------------------------------------------- products: one peer product (EventLog Analyzer) and its suite (Log360) at 127.0.0.1
INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME) VALUES
	(1, 'ManageEngine Log360 UEBA', 'Log360 UEBA'),
	(2, 'ManageEngine Log360', 'Log360'),
	(3, 'ManageEngine EventLog Analyzer', 'EventLog Analyzer'),
	(4, 'ManageEngine ADAudit Plus', 'ADAudit Plus'),
	(5, 'ManageEngine Cloud Security Plus', 'Cloud Security Plus'),
	(6, 'ManageEngine PAM360', 'PAM360');
-- the peer and the suite it belongs to (AnalyticsTask runs the peer only when the suite is integrated), both at
-- the peer-product stand-in, with the builds they registered (the code's minimum builds, Product)
INSERT INTO ADSProductDetails (PRODUCT_ID, PROTOCOL, HOST, PORT, INTEGRATED_PRODUCT_NAME, BUILD_NUMBER) VALUES (3, 'http', '127.0.0.1', 8410, 'ManageEngine EventLog Analyzer', 12436), (2, 'http', '127.0.0.1', 8410, 'ManageEngine Log360', 5280);
-- the peer's tag: the SOURCE of the users of its reports (UEBAEventUserMapping) that a saved model gets
UPDATE ADSProducts SET TAG_NAME = 'Schedule' WHERE PRODUCT_ID = 3;
INSERT INTO AnalyticsConfiguration (PRODUCT_ID, TIME_ZONE_ID) VALUES (3, 'UTC');

-- ---------------------------------------------------------------- modules, categories, subcategories
INSERT INTO ModuleTable (MODULE_ID, NAME, IS_ENABLED, PRIORITY) VALUES
	(1, 'ueba.module.users', TRUE, 1),
	(2, 'ueba.module.devices', TRUE, 2),
	(3, 'ueba.module.custom_reports', TRUE, 3);
INSERT INTO CategoryTable (CATEGORY_ID, MODULE_ID, CATEGORY, IMAGE_CLASS_NAME, PRIORITY, REPORT_ENABLED, REPORT_VISIBLE, REPORT_DEFAULT_VISIBLE) VALUES
	(1, 1, 'ueba.category.windows', 'windows-icon', 1, TRUE, TRUE, TRUE),
	(2, 3, 'ueba.category.custom_reports', 'custom-icon', 2, TRUE, TRUE, TRUE);
INSERT INTO SubCategoryGroup (GROUP_ID, CATEGORY_ID, GROUP_NAME, GROUP_NAME_en_US, PRIORITY, REPORT_ENABLED, PATTERN_PRESENT) VALUES
	(1, 1, 'ueba.subcategory_group.logon_activity', 'Logon Activity', 1, TRUE, FALSE),
	(2, 2, 'ueba.subcategory_group.my_reports', 'My reports', 2, TRUE, FALSE);
-- subcategory 1: an ML report (RPCA on logon time); subcategory 2: a non-ML report (logon count)
INSERT INTO SubCategory (SUB_CATEGORY_ID, GROUP_ID, PRODUCT_ID, SUB_CATEGORY, SUB_CATEGORY_en_US, SUB_CATEGORY_REPORT_NAME, SUB_CATEGORY_REPORT_NAME_en_US, CARD_NAME, CARD_NAME_en_US, REPORT_ENABLED) VALUES
	(1, 1, 3, 'ueba.sub_category.unusual_logon_time', 'Unusual logon time', 'ueba.subcategory.report.unusual_logon_time', 'Logons at an unusual time', 'ueba.card.unusual_logon_time', 'Unusual logon time', TRUE),
	(2, 1, 3, 'ueba.sub_category.logon_count', 'Logon count', 'ueba.subcategory.report.logon_count', 'Unusual number of logons', 'ueba.card.logon_count', 'Unusual logon count', TRUE);
INSERT INTO QueryMapping (QUERY_ID, PRODUCT_ID, SUB_CATEGORY_ID, DESCRIPTION, PARAMS, IS_ML, IS_PREDEFINED, IS_REAL_TIME_ML_CONFIGURED, IS_DELETED, REPORT_ENABLED, LAST_TRAIN_TIME, LAST_ANALYZE_TIME, LAST_RUN_STATUS, DATE_TIME_FORMAT) VALUES
	(1, 3, 1, 'Logons at an unusual time', '{"REPORT_ID":1001,"REPORT_NAME":"User Logons","reportCategory":"Logon Reports"}', TRUE, TRUE, FALSE, FALSE, TRUE, 0, 0, -1, 'yyyy-MM-dd HH:mm:ss'),
	(2, 3, 2, 'Unusual number of logons', '{"REPORT_ID":1001,"REPORT_NAME":"User Logons","reportCategory":"Logon Reports"}', FALSE, TRUE, FALSE, FALSE, TRUE, 0, 0, -1, 'yyyy-MM-dd HH:mm:ss');

-- ---------------------------------------------------------------- columns, pivots, base models
-- COLUMN_TYPE: 0 other, 1 time, 2 user, 3 host (UEBAColumnType); 93..95 are the anomaly message,
-- subcategory name and view-details columns (UVHConstants COLUMN_*; ReportUtil names them by id).
INSERT INTO UEBAColumns (COLUMN_ID, COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_DISPLAY_NAME_en_US, COLUMN_TYPE, COLUMN_DATA_TYPE, IS_PREDEFINED, SEARCH_ENABLED, SORT_ENABLED) VALUES
	(1, 'TIME', 'ueba.column.time', 'Time', 1, 2, TRUE, FALSE, TRUE),
	(2, 'USERNAME', 'ueba.column.username', 'User Name', 2, 1, TRUE, TRUE, TRUE),
	(3, 'HOSTNAME', 'ueba.column.hostname', 'Host Name', 3, 1, TRUE, TRUE, TRUE),
	(93, 'UEBA_ANOMALY_MESSAGE', 'ueba.column.anomaly_message', 'Anomaly Message', 0, 1, TRUE, TRUE, FALSE),
	(94, 'UEBA_SUB_CATEGORY_NAME', 'ueba.column.subcategory', 'Anomaly', 0, 1, TRUE, TRUE, TRUE),
	(95, 'VIEW_DETAILS', 'ueba.column.view_details', 'Details', 0, 1, TRUE, FALSE, FALSE);
INSERT INTO UEBAPivotColumns (SUB_CATEGORY_ID, COLUMN_ID, CHILD_COLUMN_ID, COLUMN_NAME) VALUES
	(1, 1, 1, 'TIME'), (1, 2, 2, 'USERNAME'), (1, 3, 3, 'HOSTNAME'),
	(2, 1, 1, 'TIME'), (2, 2, 2, 'USERNAME'), (2, 3, 3, 'HOSTNAME');
-- ALGORITHM_ID: 0 non-ML, 1 RPCA, 2 Markov chain, 3 EMA; ENCODING_SCHEME_ID: 0 none, 1 time, 2 time/process, 3 time/event count
INSERT INTO ModelTable (BASE_MODEL_ID, SUB_CATEGORY_ID, ALGORITHM_ID, ENCODING_SCHEME_ID, PRIORITY_ID, FEATURE_LIST, ENTITY_MAPPING, IS_DELETED, IS_ENABLED, IS_PREDEFINED_MODEL) VALUES
	(1, 1, 1, 1, 2, 'TIME', 'USERNAME', FALSE, TRUE, TRUE),
	(2, 2, 0, 3, 2, 'USERNAME', 'USERNAME', FALSE, TRUE, TRUE);
INSERT INTO SubcategoryAnomalyStatistics (SUB_CATEGORY_ID, INGESTED_EVENTS, TRAINED_EVENTS, ANALYZED_EVENTS, COUNT_ANOMALIES, PATTERN_ANOMALIES, TIME_ANOMALIES) VALUES
	(1, 0, 0, 0, 0, 0, 0), (2, 0, 0, 0, 0, 0, 0);

-- the users of the two subcategories' events are entities of the users table (EventUserMapping)
INSERT INTO UEBAAllEntitiesTableDetails (TABLE_ID, TABLE_NAME) VALUES (1, 'UEBAUsers');
INSERT INTO UEBAEventUserMapping (TABLE_ID, SUBCATEGORY_ID, SOURCE) VALUES (1, 1, 'Schedule'), (1, 2, 'Schedule');
-- the directory users' columns that identity mapping offers as source attributes (UserIdentityMappingHandler
-- reads the first row's list)
INSERT INTO UEBAUsersLogTableColumnsMap (TABLE_ID, LOG_COLUMN_NAME, TABLE_COLUMN_NAME) VALUES (1, 'USERNAME', 'SAMACCOUNT_NAME,NAME,DISPLAY_NAME,EMAIL_ID,USERPRINCIPAL_NAME');

-- ---------------------------------------------------------------- reports of the two subcategories
INSERT INTO UEBAReports (UEBA_REPORT_ID, UEBA_REPORT_NAME, UEBA_REPORT_NAME_en_US, TITLE, DESCRIPTION, REPORT_CATEGORY_ID, REPORT_CATEGORY_TYPE, REPORT_TYPE, DISPLAY_TYPE, PRIORITY, IS_ENABLED, REPORT_ENABLED, IS_PREDEFINED_REPORT, IS_PG_ENABLED) VALUES
	(1, 'ueba.subcategory.report.unusual_logon_time', 'Logons at an unusual time', 'ueba.subcategory.report.unusual_logon_time', NULL, 1, 1, 1, 'table', 1, TRUE, TRUE, TRUE, FALSE),
	(2, 'ueba.subcategory.report.logon_count', 'Unusual number of logons', 'ueba.subcategory.report.logon_count', NULL, 1, 1, 1, 'table', 2, TRUE, TRUE, TRUE, FALSE);
INSERT INTO UEBAReportSubCategoryMapping (UEBA_REPORT_ID, SUB_CATEGORY_ID) VALUES (1, 1), (2, 2);
INSERT INTO UEBACVConfig (CV_ID, UEBA_REPORT_ID, CV_NAME, CRITERIA_TYPE, NO_OF_COLUMNS) VALUES (1, 1, 'ueba.cv.default', 0, 5), (2, 2, 'ueba.cv.default', 0, 5);
INSERT INTO UEBACVBaseModelMapping (CV_ID, BASE_MODEL_ID) VALUES (1, 1), (2, 2);
INSERT INTO UEBAReportColumnsReRev (UEBA_REPORT_ID, COLUMN_ID, CV_ID, PRIORITY_ID, REPORT_VISIBLE, REPORT_DEFAULT_VISIBLE, FILTER_VISIBLE, PATTERN_VISIBLE, MANDATORY) VALUES
	(1, 1, 1, 1, TRUE, TRUE, TRUE, FALSE, TRUE), (1, 2, 1, 2, TRUE, TRUE, TRUE, TRUE, TRUE), (1, 3, 1, 3, TRUE, TRUE, TRUE, TRUE, FALSE),
	(1, 93, 1, 4, TRUE, TRUE, FALSE, FALSE, TRUE), (1, 94, 1, 5, TRUE, TRUE, FALSE, FALSE, FALSE),
	(2, 1, 2, 1, TRUE, TRUE, TRUE, FALSE, TRUE), (2, 2, 2, 2, TRUE, TRUE, TRUE, TRUE, TRUE), (2, 3, 2, 3, TRUE, TRUE, TRUE, TRUE, FALSE),
	(2, 93, 2, 4, TRUE, TRUE, FALSE, FALSE, TRUE), (2, 94, 2, 5, TRUE, TRUE, FALSE, FALSE, FALSE);
INSERT INTO UserUEBAReports (USER_ID, UEBA_REPORT_ID) VALUES (1, 1), (1, 2);

-- ---------------------------------------------------------------- risk: card catalog
-- card 1 is the overall anomalies card (a card group, the root); card 4 groups the logon cards under it; cards 2 and 3
-- score the two base models (anomaly cards, not tiles of their own), as AnomalyModelingHandler builds a model's cards:
-- anomaly card -> group card -> overall card. The dashboard's counts and trends walk UEBACardCardMapper down from
-- a card's sessions, so they need that middle level.
-- A group's RISK_SCORE_DENOM is its largest child WEIGHT x 100 (RiskCustomization), so risk scores stay 0..1
INSERT INTO UEBACardCatalog (CARD_ID, CARD_NAME, CARD_NAME_en_US, CARD_CATEGORY, PRIORITY_ID, DECAY_FACTOR, SESSION_PERIOD, SESSION_DECAY_FACTOR, RISK_SCORE_DENOM, IS_CARD_GROUP, TO_DISPLAY, HAS_CHANGED, IMAGE_PATH) VALUES
	(1, 'ueba.cards.cardnames.over_all_anomaly_card', 'Overall anomalies', 'predefined_card', 1, 0.5, 86400000, 0.5, 100.0, TRUE, TRUE, FALSE, NULL),
	(2, 'ueba.card.unusual_logon_time', 'Unusual logon time', 'predefined_card', 2, 0.5, 3600000, 0.5, 1.0, FALSE, FALSE, FALSE, NULL),
	(3, 'ueba.card.logon_count', 'Unusual logon count', 'predefined_card', 3, 0.5, 3600000, 0.5, 1.0, FALSE, FALSE, FALSE, NULL),
	(4, 'ueba.group.logon_activity', 'Logon activity', 'predefined_card', 4, 0.5, 86400000, 0.5, 50.0, TRUE, TRUE, FALSE, NULL);
-- MERGE_LOGIC 1, keep the higher score, as the application writes for every card mapping (see AnomalyMergeUtil)
INSERT INTO UEBACardDetails (PARENT_CARD_ID, CHILD_CARD_ID, WEIGHT, WEIGHT_CLIENT, DECAY_FACTOR, DECAY_FACTOR_CLIENT, MERGE_LOGIC, IS_DELETED) VALUES
	(1, 4, 1.0, 100, 0.5, 50, 1, FALSE),
	(4, 2, 0.5, 50, 0.5, 50, 1, FALSE),
	(4, 3, 0.5, 50, 0.5, 50, 1, FALSE);
INSERT INTO UEBACardBaseModelMapping (CARD_ID, BASE_MODEL_ID, IS_DELETED) VALUES (2, 1, FALSE), (3, 2, FALSE);

-- ---------------------------------------------------------------- localised columns made at start-up for each offered locale
INSERT INTO I18NTableColumnsConfiguration (TABLE_NAME, COLUMN_NAME, VALUE_COLUMN_NAME, COLUMN_CREATION_ONLY) VALUES
	('UEBACardCatalog', 'CARD_NAME', NULL, FALSE),
	('SubCategory', 'SUB_CATEGORY', NULL, FALSE),
	('SubCategory', 'SUB_CATEGORY_REPORT_NAME', NULL, FALSE),
	('SubCategory', 'CARD_NAME', NULL, FALSE),
	('SubCategoryGroup', 'GROUP_NAME', NULL, FALSE),
	('UEBAReports', 'UEBA_REPORT_NAME', NULL, FALSE),
	('UEBAReportModels', 'MODEL_NAME', NULL, TRUE),
	('UEBAComponentsReports', 'DISPLAY_NAME', NULL, TRUE),
	('UEBAComponentsColumns', 'COLUMN_DISPLAY_NAME', NULL, TRUE),
	('UEBAColumns', 'COLUMN_DISPLAY_NAME', NULL, FALSE),
	('UEBAAlertProfile', 'ALERT_PROFILE_NAME', NULL, TRUE),
	('I18NTranslation', 'KEY', NULL, FALSE);

-- ---------------------------------------------------------------- alerts UI table (ADSUITable framework)
INSERT INTO ADSUITableDetails (TABLEID, NAME, MODEL_CLASS, STRUCTURE_CLASS) VALUES
	(1, 'UEBA_VIEW_ALERTS', 'com.zoho.za.ueba.client.api.alerts.managealert.AlertTableModel', 'com.zoho.za.ueba.client.api.alerts.managealert.AlertTableStructureModel');
-- COLUMN_DISPLAY_TYPE: FIXED (always shown), VISIBLE, HIDDEN; INDEX 0 keeps a column out of the field chooser
INSERT INTO ADSUIColumnConfigurations (CONFIG_ID, TABLEID, INDEX, COLUMNNAME, DISPLAY_KEY, COLUMN_DISPLAY_TYPE, CLASS, COLUMN_TABLENAME) VALUES
	(1, 1, 1, 'INDEX_AND_ID', 'ueba.alerts.column.alert_id', 'FIXED', 'visible', 'AlertTable'),
	(2, 1, 2, 'ALERT_SEVERITY', 'ueba.alerts.column.severity', 'FIXED', 'visible', 'AlertTable'),
	(3, 1, 3, 'ALERT_MESSAGE', 'ueba.alerts.column.message', 'FIXED', 'visible', 'AlertTable'),
	(4, 1, 4, 'ALERT_GENERATED_TIME', 'ueba.alerts.column.generated_time', 'FIXED', 'visible', 'AlertTable'),
	(5, 1, 5, 'UEBA_ENTITY_NAME', 'ueba.alerts.column.entity', 'VISIBLE', 'visible', 'AlertTable'),
	(6, 1, 6, 'ALERT_PROFILE_ID', 'ueba.alerts.column.profile', 'VISIBLE', 'visible', 'AlertTable'),
	(7, 1, 7, 'ALERT_STATUS', 'ueba.alerts.column.status', 'VISIBLE', 'visible', 'AlertTable'),
	(8, 1, 8, 'ASSIGNED_TO_NAME', 'ueba.alerts.column.assigned_to', 'VISIBLE', 'hidden', 'AlertTable'),
	(9, 1, 9, 'NOTES', 'ueba.alerts.column.notes', 'VISIBLE', 'visible', 'AlertTable');
INSERT INTO ADSUITableFilters (TABLE_FILTER_ID, FILTER_NAME, DISPLAY_NAME, DISPLAY, PARENT_ID) VALUES
	(1, 'ALERT_SEVERITY', 'ueba.alerts.filter.severity', TRUE, NULL),
	(2, 'ATTENTION', 'ueba.alerts.severity.attention', TRUE, 1),
	(3, 'TROUBLE', 'ueba.alerts.severity.trouble', TRUE, 1),
	(4, 'CRITICAL', 'ueba.alerts.severity.critical', TRUE, 1),
	(5, 'ALERT_STATUS', 'ueba.alerts.filter.status', TRUE, NULL),
	(6, '-1', 'ueba.alerts.status.all', TRUE, 5),
	(7, '1', 'ueba.alerts.status.open', TRUE, 5),
	(8, '2', 'ueba.alerts.status.in_progress', TRUE, 5),
	(9, '3', 'ueba.alerts.status.closed', TRUE, 5);

-- ---------------------------------------------------------------- notification templates and alert macros
INSERT INTO ADSNotificationTemplatesModules (MODULE_ID, MODULE_DISPLAY_NAME, MODULE_NAME) VALUES
	(1, 'ueba.notification_template.type.module_report', 'REPORT_SCHEDULE'),
	(2, 'ueba.tabs.alerts', 'ALERTS');
INSERT INTO UEBAMacros (MACRO_ID, MACRO_NAME, DISPLAY_NAME) VALUES
	(1, 'ALERT_PROFILE_NAME', 'ueba.alert.macro.alert_profile_name'),
	(2, 'ALERT_SEVERITY', 'ueba.alert.macro.alert_severity'),
	(3, 'ALERT_TYPE', 'ueba.alert.macro.alert_type'),
	(4, 'ENTITY_NAME', 'ueba.alert.macro.entity_name'),
	(5, 'ALERT_GENERATED_TIME', 'ueba.alert.time_generated'),
	(6, 'UEBA_SUB_CATEGORY_NAME', 'ueba.alert.macro.sub_category_name'),
	(7, 'UEBA_ANOMALY_MESSAGE', 'ueba.alert.macro.anomaly_message'),
	(8, 'UEBA_ANOMALY_TYPE', 'ueba.alert.macro.anomaly_type'),
	(9, 'TIME', 'ueba.alert.macro.event_time'),
	(10, 'THRESHOLD_COUNT', 'ueba.alert.macro.threshold_count'),
	(11, 'THRESHOLD_INTERVAL', 'ueba.alert.macro.threshold_interval'),
	(12, 'RISK_SCORE', 'ueba.alert.macro.risk_score'),
	(13, 'THRESHOLD_RISK_SCORE', 'ueba.alert.macro.threshold_risk_score'),
	(14, 'CARD_NAME', 'ueba.alert.macro.card_name');
-- groups (AlertMacroGroups, NotificationTemplatesMacroGroups): anomaly alerts 1-3, 11-13, 201-203, 301-303;
-- card alerts 21-23, 401-403; all macros 501
INSERT INTO UEBAMacrosMapping (MACRO_GROUP_ID, PRIORITY, MACRO_ID)
	SELECT g, m, m FROM (VALUES (1), (2), (3), (11), (12), (13), (201), (202), (203), (301), (302), (303)) AS groups(g)
	CROSS JOIN generate_series(1, 11) AS macros(m)
	UNION ALL SELECT g, m, m FROM (VALUES (21), (22), (23), (401), (402), (403)) AS groups(g)
	CROSS JOIN (VALUES (1), (2), (3), (4), (5), (12), (13), (14)) AS macros(m)
	UNION ALL SELECT 501, m, m FROM generate_series(1, 14) AS macros(m);

-- ---------------------------------------------------------------- dashboard widgets
INSERT INTO ADSLayoutModules (MODULE_ID, NAME) VALUES (1, 'graph');
INSERT INTO ADSKeyMapper (UNIQUE_NAME, CRITERIA_VALUE) VALUES ('UEBA_GRAPH', 'ADSLayoutModules:MODULE_ID:GRAPH');
INSERT INTO Log360UEBADashboardComponents (COMPONENT_ID, COMPONENT_NAME, CLASS_NAME, COMPONENT_TYPE) VALUES
	(1, 'USERS_RISKSCORE_DISTRIBUTION', 'com.zoho.za.ueba.client.api.integ.dashboard.UsersRiskscoreDistributionGraph', 'Graph'),
	(2, 'ENTITIES_RISKSCORE_DISTRIBUTION', 'com.zoho.za.ueba.client.api.integ.dashboard.EntitiesRiskscoreDistributionGraph', 'Graph'),
	(3, 'ANOMALY_TREND', 'com.zoho.za.ueba.client.api.integ.dashboard.AnomalyTrendGraph', 'Graph'),
	(4, 'TOP_USERS_BY_RISKSCORE', 'com.zoho.za.ueba.client.api.integ.dashboard.UserEntityRiskScore', 'Graph'),
	(5, 'ANOMALOUS_ACTIVITIES', 'com.zoho.za.ueba.client.api.integ.dashboard.AnomalousActivitiesGraph', 'Graph'),
	(6, 'ANOMALY_CATEGORIES', 'com.zoho.za.ueba.client.api.integ.dashboard.CategoryAnomalyGraph', 'Graph'),
	(7, 'ANOMALY_REPORT_STATISTICS', 'com.zoho.za.ueba.client.api.integ.dashboard.AnomalyReportStatisticsTable', 'Table');
INSERT INTO ADSModuleVsComponent (COMPONENT_ID, MODULE_ID, COMPONENT_NAME) VALUES
	(1, 1, 'USERS_RISKSCORE_DISTRIBUTION'), (2, 1, 'ENTITIES_RISKSCORE_DISTRIBUTION'), (3, 1, 'ANOMALY_TREND'),
	(4, 1, 'TOP_USERS_BY_RISKSCORE'), (5, 1, 'ANOMALOUS_ACTIVITIES'), (6, 1, 'ANOMALY_CATEGORIES'), (7, 1, 'ANOMALY_REPORT_STATISTICS');

-- ---------------------------------------------------------------- directory sync objects (templates copied per domain by SyncObjectsConfig)
INSERT INTO UEBAADSyncObjects (OBJECT_ID, IS_ENABLED, OBJECT_TYPE, PRIORITY_ID, SEARCH_PREFERENCE, SEARCH_STRING) VALUES
	(1, TRUE, 'user', 1, 1, '(&(objectClass=user)(objectCategory=person))'),
	(2, TRUE, 'group', 2, 1, '(objectClass=group)'),
	(3, TRUE, 'groupMember', 3, 1, '(objectClass=group)'),
	(4, TRUE, 'primaryGroupAttr', 4, 1, '(&(objectClass=user)(objectCategory=person))');
INSERT INTO UEBAADSyncObjAttributes (OBJECT_ID, ATTRIB_LDAP_NAME)
	SELECT 1, unnest(ARRAY['objectGUID', 'objectSid', 'name', 'displayName', 'distinguishedName', 'sAMAccountName', 'userPrincipalName', 'mail', 'isDeleted', 'title', 'department', 'division', 'manager', 'c', 'l'])
	UNION ALL SELECT 2, unnest(ARRAY['objectGUID', 'objectSID', 'distinguishedName', 'sAMAccountName', 'groupType', 'whenCreated', 'whenChanged', 'managedBy', 'objectClass', 'isDeleted'])
	UNION ALL SELECT 3, unnest(ARRAY['objectGUID', 'distinguishedName', 'member'])
	UNION ALL SELECT 4, unnest(ARRAY['objectGUID', 'distinguishedName', 'primaryGroupId', 'isDeleted']);

-- ---------------------------------------------------------------- fields that privacy settings can mask for auditors
INSERT INTO UEBADataMaskFields (UNIQUE_ID, FIELD_NAME, DISPLAY_NAME, IS_ENABLED) VALUES
	(1, 'USERNAME', 'ueba.common.username', FALSE),
	(2, 'HOSTNAME', 'ueba.common.hostname', FALSE);

-- ---------------------------------------------------------------- schedules and tasks (read by the task engine)
-- UNIT_OF_TIME: DAYS, HOURS or MINUTES; SCHEDULE_TIME is the next run.
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) VALUES
	(1, 'AnalyzeSchedule', 'Hourly analysis of the events of the integrated products'),
	(2, 'TrainingSchedule', 'Daily training of the anomaly models'),
	(3, 'DiskFreeSpaceCheckTask', 'Low disk space check'),
	(4, 'DiskUsageScheduleTask', 'Daily disk usage snapshot'),
	(5, 'ESArchiveTask', 'Daily archive of old Elasticsearch indices');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES
	(1, 'AnalyzeSchedule', 'com.zoho.za.ueba.server.datafetcher.AnalyticsScheduleTask'),
	(2, 'TrainingSchedule', 'com.zoho.za.ueba.server.datafetcher.AnalyticsScheduleTask'),
	(3, 'DiskFreeSpaceCheckTask', 'com.zoho.za.ueba.common.scheduler.DiskFreeSpaceCheckTask'),
	(4, 'DiskUsageScheduleTask', 'com.zoho.za.ueba.common.scheduler.DiskUsageScheduleTask'),
	(5, 'ESArchiveTask', 'com.zoho.za.ueba.common.es.ESArchiveTask');
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, SKIP_MISSED_SCHEDULE, SCHEDULE_MODE) VALUES
	(1, 1, TRUE, 0), (2, 2, TRUE, 0), (3, 3, TRUE, 0), (4, 4, TRUE, 0), (5, 5, TRUE, 0);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, START_DATE, END_DATE, EXECUTE_IMMEDIATELY) VALUES
	(1, 1, 'HOURS', NULL, NULL, FALSE),
	(3, 30, 'MINUTES', NULL, NULL, FALSE);
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME, USE_DATE_IN_REVERSE) VALUES
	(2, 'DAILY', 2, 'HOURS', FALSE),
	(4, 'DAILY', 3, 'HOURS', FALSE),
	(5, 'DAILY', 1, 'HOURS', FALSE);
INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID, TASK_ID, SCHEDULE_TIME) VALUES
	(1, 1, 1, date_trunc('hour', LOCALTIMESTAMP) + INTERVAL '1 hour'),
	(2, 2, 2, date_trunc('day', LOCALTIMESTAMP) + INTERVAL '1 day 2 hours'),
	(3, 3, 3, date_trunc('minute', LOCALTIMESTAMP) + INTERVAL '30 minutes'),
	(4, 4, 4, date_trunc('day', LOCALTIMESTAMP) + INTERVAL '1 day 3 hours'),
	(5, 5, 5, date_trunc('day', LOCALTIMESTAMP) + INTERVAL '1 day 1 hour');

-- ---------------------------------------------------------------- table views (EmberTableConfig)
-- A view is looked up by name through its unique value holder UEBATableViewConfig:TABLE_VIEW_ID:<VIEWNAME>
-- (made below from these rows); the schema's defaults give the plain settings: ascending sort, 10 rows a
-- page, page and range navigation, no search. SORTCOLUMN must name a column the view's query can sort on.
INSERT INTO UEBATableViewConfig (TABLE_VIEW_ID, VIEWNAME, SORTCOLUMN, SORTORDER, ROWTRANSFORMER, SHOW_NAVIGATION) VALUES
	-- anomaly models (AnomalyModelingHandler); the group actions are enable, disable, delete: predefined models drop the third
	(1, 'AnomalyModelsTable', 'MODEL_NAME', 'ASC', NULL, TRUE),
	(2, 'TechnicianReportShare', 'NAME', 'ASC', NULL, TRUE),
	-- risk cards offered under a card group (RiskHandler)
	(3, 'AnomalyCardsTable', 'CARD_NAME', 'ASC', NULL, TRUE),
	-- user identity mapping (UserIdentityMappingHandler)
	(4, 'UIMTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(5, 'verifiedUsersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(6, 'uimUnVerifiedUsersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(7, 'mappingConfigurationUnVerifiedUsersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(8, 'anomaliesDetailsTable', 'TIME', 'DESC', NULL, TRUE),
	(9, 'unMappedUsersTable', 'NAME', 'ASC', NULL, TRUE),
	(10, 'mappedUsersTable', 'NAME', 'ASC', NULL, TRUE),
	(11, 'mappingConfigurationTable', 'MAPPING_NAME', 'ASC', NULL, TRUE),
	-- technicians and their directory users and groups (UEBATechnicianHandler)
	(12, 'TechniciansDetails', 'NAME', 'ASC', NULL, TRUE),
	(13, 'adUsersTable', 'NAME', 'ASC', NULL, TRUE),
	(14, 'adGroupsTable', 'SAMACCOUNT_NAME', 'ASC', NULL, TRUE),
	-- scheduled reports (ReportScheduleManager)
	(15, 'ScheduleReports', 'SCHEDULE_DISPLAY_NAME', 'ASC', NULL, TRUE),
	(16, 'StatusHistory', 'EXPORT_START_TIME', 'ASC', NULL, TRUE),
	(17, 'SchedulesOfReport', 'SCHEDULE_DISPLAY_NAME', 'ASC', NULL, TRUE),
	-- notification template sharing (UEBANotificationTemplateHandler)
	(18, 'shareNotificationTemplatesTechniciansTable', 'NAME', 'ASC', NULL, TRUE),
	-- peer groups (PeerGroupsUtil)
	(19, 'StaticPeerGroupsAttributesTable', 'DISPLAY_NAME', 'ASC', NULL, TRUE),
	(20, 'StaticGroupsTable', 'GROUP_NAME', 'ASC', NULL, TRUE),
	(21, 'StaticGroupMembersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(22, 'StaticMemberGroupsTable', 'GROUP_NAME', 'ASC', NULL, TRUE),
	(23, 'DirectUsersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(24, 'StaticUsersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(25, 'StaticPGClustersTable', 'GROUP_NAME', 'ASC', NULL, TRUE),
	(26, 'PeerMembersUsersTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(27, 'DynamicPGClustersTable', 'CLUSTER_INDEX', 'ASC', NULL, TRUE),
	-- real-time detection reports (PredefinedReportsHandler)
	(28, 'RTAActionsTable', 'SUB_CATEGORY', 'ASC', NULL, TRUE),
	-- alert profiles and the users, hosts and groups they select (ManageProfileHandler)
	(29, 'AlertProfilesTable', 'ALERT_PROFILE_NAME', 'ASC', NULL, TRUE),
	(30, 'EntitySelectUserTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(31, 'EntitySelectHostTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(32, 'adGroupsAlertsTable', 'SAMACCOUNT_NAME', 'ASC', NULL, TRUE),
	-- dashboards; the watch-list tables get no totalcount, so they show no navigation bar
	(33, 'DashboardWatchListUsersTable', 'ENTITY_NAME', 'ASC', NULL, FALSE),
	(34, 'DashboardUsersDistributionTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(35, 'DashboardWatchListEntitesTable', 'ENTITY_NAME', 'ASC', NULL, FALSE),
	(36, 'DashboardEntitiesDistributionTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(37, 'DashboardAnomalyHistoryTable', 'TIME', 'DESC', 'baseModelIdTransformer', TRUE),
	-- directory users and groups of a domain (DomainHandler)
	(38, 'adUsers_WatchListTable', 'ENTITY_NAME', 'ASC', NULL, TRUE),
	(39, 'adGroups_WatchListTable', 'SAMACCOUNT_NAME', 'ASC', NULL, TRUE),
	(40, 'adGroupUsersTable', 'NAME', 'ASC', NULL, TRUE);
-- the columns of each view, in COLUMNINDEX order; COLUMNALIAS is the key of the row the handler builds.
-- VIEWNAME is the cell type (data, link, checkbox, component, actions); TRANSFORMER names a public method of
-- EmberTableConfig that finishes the cell; DISPLAYNAME is a resource key (none: no heading text)
INSERT INTO UEBAColumnConfiguration (TABLE_VIEW_ID, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VIEWNAME, SORTENABLED, TRANSFORMER, ACTIONNAME, DATE_FORMAT) VALUES
	(1, 1, 'MODEL_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(1, 2, 'MODEL_NAME', 'ueba.UEBAColumnConfiguration.displayname.model_name', 'data', TRUE, NULL, NULL, NULL),
	(1, 3, 'SOURCE', 'ueba.UEBAColumnConfiguration.displayname.source', 'data', FALSE, NULL, NULL, NULL),
	(1, 4, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.owner', 'data', FALSE, NULL, NULL, NULL),
	(1, 5, 'IS_RISK_SCORING_ENABLED', 'ueba.UEBAColumnConfiguration.displayname.risk_scoring', 'data', FALSE, NULL, NULL, NULL),
	(1, 6, 'TOTAL_SHARED_TECHNICIANS', 'ueba.UEBAColumnConfiguration.displayname.shared_technicians', 'data', FALSE, NULL, NULL, NULL),
	(1, 7, 'REPORT_ENABLED', 'ueba.UEBAColumnConfiguration.displayname.reporting', 'component', FALSE, 'reportingColumnTransformer', 'reporting-column', NULL),
	(1, 8, 'LAST_RUN_STATUS', 'ueba.UEBAColumnConfiguration.displayname.last_run_status', 'component', FALSE, 'lastRunStatusColumnTransformer', 'last-run-status', NULL),
	(1, 9, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', FALSE, 'anomalyActionsColumnTransformer', NULL, NULL),
	(2, 1, 'USER_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(2, 2, 'TECHNICIAN_NAME', 'ueba.UEBAColumnConfiguration.displayname.technician_name', 'data', FALSE, NULL, NULL, NULL),
	(2, 3, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(3, 1, 'CARD_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(3, 2, 'CARD_NAME', 'ueba.UEBAColumnConfiguration.displayname.card_name', 'data', TRUE, NULL, NULL, NULL),
	(3, 3, 'SUB_CATEGORY', 'ueba.UEBAColumnConfiguration.displayname.sub_category', 'data', FALSE, NULL, NULL, NULL),
	(3, 4, 'CATEGORY', 'ueba.UEBAColumnConfiguration.displayname.category', 'data', FALSE, NULL, NULL, NULL),
	(4, 1, 'UEBA_USER_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(4, 2, 'USER_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'component', FALSE, 'imageUserTransformer', 'user-image', NULL),
	(4, 3, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(4, 4, 'ANOMALY_COUNT', 'ueba.UEBAColumnConfiguration.displayname.anomaly_count', 'data', FALSE, NULL, NULL, NULL),
	(4, 5, 'VERIFIED_USERS', 'ueba.UEBAColumnConfiguration.displayname.verified_users', 'link', FALSE, NULL, 'getVerifiedUsers', NULL),
	(4, 6, 'UNVERIFIED_USERS', 'ueba.UEBAColumnConfiguration.displayname.unverified_users', 'link', FALSE, NULL, 'getUnVerifiedUsers', NULL),
	(4, 7, 'CONFIGURE', NULL, 'link', FALSE, NULL, 'configureIdentifiers', NULL),
	(4, 8, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', FALSE, 'setTitleValueTransformer', NULL, NULL),
	(5, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.entity_name', 'data', TRUE, 'entityDomainNameTransformer', NULL, NULL),
	(5, 2, 'IDENTIFIER_VALUE', 'ueba.UEBAColumnConfiguration.displayname.identifier_value', 'data', FALSE, 'manualTargetValueTransformer', NULL, NULL),
	(5, 3, 'ANOMALY_COUNT', 'ueba.UEBAColumnConfiguration.displayname.anomaly_count', 'link', FALSE, 'uniqueEntityIdTransformer', 'getAnomaliesDetails', NULL),
	(6, 1, 'MAP_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(6, 2, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.entity_name', 'data', TRUE, 'entityDomainNameTransformer', NULL, NULL),
	(6, 3, 'IDENTIFIER_VALUE', 'ueba.UEBAColumnConfiguration.displayname.identifier_value', 'data', FALSE, 'manualTargetValueTransformer', NULL, NULL),
	(6, 4, 'ANOMALY_COUNT', 'ueba.UEBAColumnConfiguration.displayname.anomaly_count', 'link', FALSE, 'uniqueEntityIdTransformer', 'getAnomaliesDetails', NULL),
	(7, 1, 'MAP_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(7, 2, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.entity_name', 'data', TRUE, 'entityDomainNameTransformer', NULL, NULL),
	(7, 3, 'AD_USER', 'ueba.UEBAColumnConfiguration.displayname.ad_user', 'component', FALSE, 'verifiedUserTransformer', 'cell-data-array', NULL),
	(7, 4, 'ANOMALY_COUNT', 'ueba.UEBAColumnConfiguration.displayname.anomaly_count', 'link', FALSE, 'mappingIdTransformer', 'getAnomaliesDetails', NULL),
	(8, 1, 'TIME', 'ueba.UEBAColumnConfiguration.displayname.time', 'data', TRUE, NULL, NULL, 'TIMESTAMP'),
	(8, 2, 'UEBA_ANOMALY_MESSAGE', 'ueba.UEBAColumnConfiguration.displayname.anomaly_message', 'data', FALSE, NULL, NULL, NULL),
	(9, 1, 'ENTITY_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(9, 2, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.source_account', 'component', TRUE, 'mappedSourceAccountTransformer', 'user-details', NULL),
	(9, 3, 'MANUAL_TARGET_ACCOUNT_VALUE', 'ueba.UEBAColumnConfiguration.displayname.target_value', 'data', FALSE, 'manualTargetValueTransformer', NULL, NULL),
	(10, 1, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.source_account', 'component', TRUE, 'sourceAccountTransformer', 'user-details', NULL),
	(10, 2, 'IDENTIFIER_NAME', 'ueba.UEBAColumnConfiguration.displayname.target_value', 'data', FALSE, NULL, NULL, NULL),
	(11, 1, 'MAPPING_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(11, 2, 'MAPPING_NAME', 'ueba.UEBAColumnConfiguration.displayname.mapping_name', 'data', TRUE, NULL, NULL, NULL),
	(11, 3, 'sourceAccountName', 'ueba.UEBAColumnConfiguration.displayname.mapped_accounts', 'component', FALSE, 'mappedAccountsValueTransformer', 'cell-data-array', NULL),
	(11, 4, 'UNVERIFIED_USERS', 'ueba.UEBAColumnConfiguration.displayname.unverified_users', 'link', FALSE, 'formatUnverifiedUsersCount', 'getUnVerifiedUsers', NULL),
	(11, 5, 'mappedUsers', 'ueba.UEBAColumnConfiguration.displayname.mapping_status', 'component', FALSE, 'mappedUserStatusTransformer', 'cell-data-array', NULL),
	(11, 6, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', FALSE, NULL, NULL, NULL),
	(12, 1, 'USER_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(12, 2, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.technician_name', 'data', TRUE, NULL, NULL, NULL),
	(12, 3, 'DOMAINNAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(12, 4, 'ROLE_NAME', 'ueba.UEBAColumnConfiguration.displayname.role_name', 'data', FALSE, NULL, NULL, NULL),
	(12, 5, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', FALSE, NULL, NULL, NULL),
	(13, 1, 'ENTITY_ID', NULL, 'checkbox', FALSE, 'transformADUser', NULL, NULL),
	(13, 2, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(13, 3, 'SAMACCOUNT_NAME', 'ueba.UEBAColumnConfiguration.displayname.samaccount_name', 'data', FALSE, NULL, NULL, NULL),
	(13, 4, 'DOMAINNAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, 'domainNameTransformer', NULL, NULL),
	(14, 1, 'GROUP_ID', NULL, 'checkbox', FALSE, 'transformADGroup', NULL, NULL),
	(14, 2, 'SAMACCOUNT_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', TRUE, NULL, NULL, NULL),
	(14, 3, 'NO_OF_USERS', 'ueba.UEBAColumnConfiguration.displayname.no_of_users', 'data', FALSE, NULL, NULL, NULL),
	(15, 1, 'UEBA_REPORTS_SCHEDULE_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(15, 2, 'SCHEDULE_DISPLAY_NAME', 'ueba.UEBAColumnConfiguration.displayname.schedule_name', 'data', TRUE, NULL, NULL, NULL),
	(15, 3, 'FORMAT', 'ueba.UEBAColumnConfiguration.displayname.format', 'data', FALSE, NULL, NULL, NULL),
	(15, 4, 'SCHEDULE_RUN_TIME', 'ueba.UEBAColumnConfiguration.displayname.next_run_time', 'data', FALSE, NULL, NULL, NULL),
	(15, 5, 'LAST_RUN_STATUS', 'ueba.UEBAColumnConfiguration.displayname.last_run_status', 'component', FALSE, 'statusHistoryTransformer', 'schedule-status', NULL),
	(15, 6, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', FALSE, NULL, NULL, NULL),
	(16, 1, 'EXPORT_START_TIME', 'ueba.UEBAColumnConfiguration.displayname.export_start_time', 'data', TRUE, NULL, NULL, NULL),
	(16, 2, 'EXPORT_END_TIME', 'ueba.UEBAColumnConfiguration.displayname.export_end_time', 'data', FALSE, NULL, NULL, NULL),
	(16, 3, 'DOWNLOAD_PATH', 'ueba.UEBAColumnConfiguration.displayname.download', 'link', FALSE, NULL, 'downloadFile', NULL),
	(17, 1, 'SCHEDULE_DISPLAY_NAME', 'ueba.UEBAColumnConfiguration.displayname.schedule_name', 'data', TRUE, NULL, NULL, NULL),
	(17, 2, 'SCHEDULE_RUN_TIME', 'ueba.UEBAColumnConfiguration.displayname.next_run_time', 'data', FALSE, NULL, NULL, NULL),
	(18, 1, 'USER_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(18, 2, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.technician_name', 'data', TRUE, NULL, NULL, NULL),
	(18, 3, 'DOMAINNAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(19, 1, 'ATTRIBUTE_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(19, 2, 'DISPLAY_NAME', 'ueba.UEBAColumnConfiguration.displayname.attribute', 'data', TRUE, NULL, NULL, NULL),
	(19, 3, 'GROUPS_COUNT', 'ueba.UEBAColumnConfiguration.displayname.groups_count', 'data', FALSE, NULL, NULL, NULL),
	(19, 4, 'USERS_COUNT', 'ueba.UEBAColumnConfiguration.displayname.users_count', 'data', FALSE, NULL, NULL, NULL),
	(19, 5, 'CAPTURED_PERCENTAGE', 'ueba.UEBAColumnConfiguration.displayname.captured_percentage', 'data', FALSE, NULL, NULL, NULL),
	(20, 1, 'GROUP_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', TRUE, NULL, NULL, NULL),
	(20, 2, 'TOTAL_MEMBERS', 'ueba.UEBAColumnConfiguration.displayname.total_members', 'link', FALSE, NULL, 'getGroupMembers', NULL),
	(21, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(22, 1, 'GROUP_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', TRUE, NULL, NULL, NULL),
	(23, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(23, 2, 'GROUP_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', FALSE, NULL, NULL, NULL),
	(24, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(24, 2, 'MEMBER_OF', 'ueba.UEBAColumnConfiguration.displayname.member_of', 'link', FALSE, NULL, 'getMemberGroups', NULL),
	(25, 1, 'GROUP_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', TRUE, NULL, NULL, NULL),
	(25, 2, 'TYPE', 'ueba.UEBAColumnConfiguration.displayname.type', 'data', FALSE, NULL, NULL, NULL),
	(25, 3, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(25, 4, 'MEMBERS_COUNT', 'ueba.UEBAColumnConfiguration.displayname.members_count', 'link', FALSE, NULL, 'getPeerMembers', NULL),
	(26, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(26, 2, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(27, 1, 'GROUP_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', FALSE, NULL, NULL, NULL),
	(27, 2, 'MEMBERS_COUNT', 'ueba.UEBAColumnConfiguration.displayname.members_count', 'link', FALSE, NULL, 'getPeerMembers', NULL),
	(28, 1, 'SUB_CATEGORY_ID', NULL, 'checkbox', FALSE, 'isDisabledCheckBoxTransformer', NULL, NULL),
	(28, 2, 'SUB_CATEGORY', 'ueba.UEBAColumnConfiguration.displayname.report_name', 'data', TRUE, NULL, NULL, NULL),
	(29, 1, 'ALERT_PROFILE_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(29, 2, 'ALERT_PROFILE_NAME', 'ueba.UEBAColumnConfiguration.displayname.profile_name', 'data', TRUE, NULL, NULL, NULL),
	(29, 3, 'SEVERITY', 'ueba.UEBAColumnConfiguration.displayname.severity', 'data', FALSE, NULL, NULL, NULL),
	(29, 4, 'ALERT_PROFILE_TYPE', 'ueba.UEBAColumnConfiguration.displayname.profile_type', 'data', FALSE, NULL, NULL, NULL),
	(29, 5, 'THRESHOLD', 'ueba.UEBAColumnConfiguration.displayname.threshold', 'component', FALSE, 'thresholdConfigTransformer', 'alert-threshold', NULL),
	(29, 6, 'ALERT_ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.alert_actions', 'data', FALSE, NULL, NULL, NULL),
	(29, 7, 'NO_OF_ALERT', 'ueba.UEBAColumnConfiguration.displayname.no_of_alert', 'data', FALSE, NULL, NULL, NULL),
	(29, 8, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', FALSE, NULL, NULL, NULL),
	(30, 1, 'ENTITY_ID', NULL, 'checkbox', FALSE, 'transformUserSelection', NULL, NULL),
	(30, 2, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(30, 3, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(31, 1, 'ENTITY_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(31, 2, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.host_name', 'data', TRUE, NULL, NULL, NULL),
	(31, 3, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(32, 1, 'GROUP_ID', NULL, 'checkbox', FALSE, 'transformADAlertGroup', NULL, NULL),
	(32, 2, 'SAMACCOUNT_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', TRUE, NULL, NULL, NULL),
	(32, 3, 'NO_OF_USERS', 'ueba.UEBAColumnConfiguration.displayname.no_of_users', 'data', FALSE, NULL, NULL, NULL),
	(33, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'link', TRUE, 'entityNameTransformer', 'showEntityDetails', NULL),
	(33, 2, 'RISK_SCORE', 'ueba.UEBAColumnConfiguration.displayname.risk_score', 'data', FALSE, NULL, NULL, NULL),
	(34, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'link', TRUE, 'entityNameTransformer', 'showEntityDetails', NULL),
	(34, 2, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(34, 3, 'RISK_SCORE', 'ueba.UEBAColumnConfiguration.displayname.risk_score', 'data', FALSE, NULL, NULL, NULL),
	(34, 4, 'ANOMALY_COUNT', 'ueba.UEBAColumnConfiguration.displayname.anomaly_count', 'data', FALSE, NULL, NULL, NULL),
	(34, 5, 'LAST_UPDATE', 'ueba.UEBAColumnConfiguration.displayname.last_update', 'data', FALSE, NULL, NULL, 'TIMESTAMP'),
	(35, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.host_name', 'link', TRUE, 'entityNameTransformer', 'showEntityDetails', NULL),
	(35, 2, 'RISK_SCORE', 'ueba.UEBAColumnConfiguration.displayname.risk_score', 'data', FALSE, NULL, NULL, NULL),
	(36, 1, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.host_name', 'link', TRUE, 'entityNameTransformer', 'showEntityDetails', NULL),
	(36, 2, 'DOMAIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.domain_name', 'data', FALSE, NULL, NULL, NULL),
	(36, 3, 'RISK_SCORE', 'ueba.UEBAColumnConfiguration.displayname.risk_score', 'data', FALSE, NULL, NULL, NULL),
	(36, 4, 'ANOMALY_COUNT', 'ueba.UEBAColumnConfiguration.displayname.anomaly_count', 'data', FALSE, NULL, NULL, NULL),
	(36, 5, 'LAST_UPDATE', 'ueba.UEBAColumnConfiguration.displayname.last_update', 'data', FALSE, NULL, NULL, 'TIMESTAMP'),
	(37, 1, 'TIME', 'ueba.UEBAColumnConfiguration.displayname.time', 'data', TRUE, NULL, NULL, 'TIMESTAMP'),
	(37, 2, 'ANOMALY_MESSAGE', 'ueba.UEBAColumnConfiguration.displayname.anomaly_message', 'data', FALSE, NULL, NULL, NULL),
	(37, 3, 'ANOMALY_SCORE', 'ueba.UEBAColumnConfiguration.displayname.anomaly_score', 'data', FALSE, NULL, NULL, NULL),
	(38, 1, 'ENTITY_ID', NULL, 'checkbox', FALSE, 'transformADWatchlistUser', NULL, NULL),
	(38, 2, 'ENTITY_NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL),
	(38, 3, 'LOGIN_NAME', 'ueba.UEBAColumnConfiguration.displayname.login_name', 'data', FALSE, NULL, NULL, NULL),
	(39, 1, 'GROUP_ID', NULL, 'checkbox', FALSE, NULL, NULL, NULL),
	(39, 2, 'SAMACCOUNT_NAME', 'ueba.UEBAColumnConfiguration.displayname.group_name', 'data', TRUE, NULL, NULL, NULL),
	(39, 3, 'NO_OF_USERS', 'ueba.UEBAColumnConfiguration.displayname.no_of_users', 'data', FALSE, NULL, NULL, NULL),
	(40, 1, 'NAME', 'ueba.UEBAColumnConfiguration.displayname.user_name', 'data', TRUE, NULL, NULL, NULL);
-- the group-by attributes' edit and delete actions first and, hidden, the attribute's LDAP name seventh (PeerGroupsUtil)
INSERT INTO UEBAColumnConfiguration (TABLE_VIEW_ID, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VIEWNAME, VISIBLE) VALUES
	(19, 0, 'ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'actions', TRUE), (19, 6, 'ATTRIBUTE_NAME', NULL, 'data', FALSE);
-- row actions (a cell of the actions column) and group actions (icons of the navigation bar). An action with a
-- DISABLED_ICON_CLASS shows it for rows whose IS_ENABLED is false, so it only goes to views whose rows carry
-- IS_ENABLED; showOrHideFromDashboard shows its ICON_CLASS while the row's IS_HIDDEN is false.
INSERT INTO EmberTableActionsList (ACTION_ID, ACTION_TYPE, ACTION_NAME, DEFAULT_TOOLTIP_VALUE, DISABLED_ICON_CLASS, ICON_CLASS, METHOD_NAME) VALUES
	(1, 'rowAction', 'enableDisable', 'ueba.common.enabled', 'icn-disable', 'icn-enable', 'enabledisableActionMethod'),
	(2, 'rowAction', 'edit', NULL, NULL, 'icn-edit', 'editActionMethod'),
	(3, 'rowAction', 'delete', NULL, NULL, 'icn-delete', 'deleteActionMethod'),
	(4, 'rowAction', 'share', NULL, NULL, 'icn-share', 'shareActionMethod'),
	(5, 'rowAction', 'watchlist', NULL, 'icn-invisible-fill-sm', 'icn-visible-sm', 'watchlistActionMethod'),
	(6, 'rowAction', 'showOrHideFromDashboard', NULL, 'icn-show-db', 'icn-hide-db', 'showOrHideActionMethod'),
	(7, 'groupAction', 'enable', NULL, NULL, 'icn-enable', 'enableActionMethod'),
	(8, 'groupAction', 'disable', NULL, NULL, 'icn-disable', 'disableActionMethod'),
	(9, 'groupAction', 'delete', NULL, NULL, 'icn-delete', 'deleteActionMethod');
-- TABLE_ID is the view's TABLE_VIEW_ID; METHOD_VALUE, when set, replaces the action's METHOD_NAME for that view
INSERT INTO EmberTableActionsMapping (TABLE_ID, ACTION_ID, METHOD_VALUE) VALUES
	(1, 1, NULL), (1, 4, NULL), (1, 3, NULL), (1, 7, NULL), (1, 8, NULL), (1, 9, NULL),
	(4, 5, NULL), (4, 6, NULL),
	(11, 1, NULL), (11, 3, NULL), (11, 7, NULL), (11, 8, NULL),
	(12, 1, NULL), (12, 2, NULL), (12, 3, NULL), (12, 7, NULL), (12, 8, NULL), (12, 9, NULL),
	(15, 1, NULL), (15, 2, NULL), (15, 3, NULL), (15, 7, NULL), (15, 8, NULL), (15, 9, NULL),
	(19, 2, NULL), (19, 3, NULL),
	(29, 1, NULL), (29, 2, NULL), (29, 3, NULL), (29, 7, NULL), (29, 8, NULL), (29, 9, NULL);
-- the identity mapping table's show and hide buttons (UserIdentityMappingHandler finds them by these icon classes)
INSERT INTO UEBATableNavigateConfiguration (NAVIGATE_CONF_ID, TABLE_VIEW_ID, FIELD_TYPE, FIELD_DATA, FIELD_POSITION, PARSE_FIELD_DATA) VALUES
	(1, 4, 'Button', '{"iconClass":"ueba-icon icn-show ueba-mt-m2","actionName":"showInDashboardAction","title":"ueba.uim.show_in_dashboard"}', 'left', TRUE),
	(2, 4, 'Button', '{"iconClass":"ueba-icon icn-hide ueba-mt-m2","actionName":"hideFromDashboardAction","title":"ueba.uim.hide_from_dashboard"}', 'left', TRUE);

-- ---------------------------------------------------------------- popups (PopupConfig, by POPUP_NAME); titles are resource keys
INSERT INTO UEBAPopupConfigurations (POPUP_ID, POPUP_NAME, POPUP_COMPONENT_NAME, POPUP_TITLE) VALUES
	(1, 'MAPPING_FIELD_POPUP', 'mapping-field-popup', 'ueba.popup.mapping_field'),
	(2, 'REPORT_SHARE_POPUP', 'report-share-popup', 'ueba.popup.report_share'),
	(3, 'REPORT_SHARE_TECHNICIAN_DETAILS', 'table-popup', 'ueba.popup.report_share_technicians'),
	(4, 'SCHEDULE_DETAILS_OF_REPORT_POPUP', 'table-popup', 'ueba.popup.schedules_of_report'),
	(5, 'NOTIFICATION_TEMPLATES_POPUP', 'notification-templates-popup', 'ueba.popup.notification_templates'),
	(6, 'STATIC_GROUPS_POPUP', 'table-popup', 'ueba.popup.static_groups'),
	(7, 'STATIC_GROUP_MEMBERS_POPUP', 'table-popup', 'ueba.popup.static_group_members'),
	(8, 'STATIC_MEMBER_GROUPS_POPUP', 'table-popup', 'ueba.popup.static_member_groups'),
	(9, 'STATIC_GROUP_ATTRIBUTES_POPUP', 'table-popup', 'ueba.popup.static_group_attributes'),
	(10, 'PEER_BEHAVIOR_POPUP', 'peer-behavior-popup', 'ueba.popup.peer_behavior'),
	(11, 'CLUSTER_DETAILS_POPUP', 'table-popup', 'ueba.popup.cluster_details'),
	(12, 'TRENDS_ANOMALY_DETAILS', 'anomaly-details-popup', 'ueba.popup.anomaly_details'),
	(13, 'DASHBOARD_ANOMALY_DATA', 'anomaly-details-popup', 'ueba.popup.anomaly_details'),
	(14, 'DASHBOARD_ANOMALY_THREAD_HISTORY', 'table-popup', 'ueba.popup.anomaly_history'),
	(15, 'DASHBOARD_ALL_ANOMALIES', 'table-popup', 'ueba.popup.all_anomalies');
INSERT INTO UEBAPopupConfigurations (POPUP_ID, POPUP_NAME, POPUP_COMPONENT_NAME, POPUP_TITLE) VALUES
	(16, 'DASHBOARD_USERS_DISTRIBUTION_TABLE', 'table-popup', 'ueba.dashboard.users.entity_risk_score_distribution'),
	(17, 'DASHBOARD_ENTITIES_DISTRIBUTION_TABLE', 'table-popup', 'ueba.dashboard.entities.entities_risk_score_distribution');

-- ---------------------------------------------------------------- usage tracking (UEBAMETracker)
-- A web-client call is counted under the row whose RESTAPI_URL is its path, /RestAPI/WC/<ApiName>/<method>
-- (the Authorization filter's form), one row a method of each registered API; the default method has no /<method>.
INSERT INTO UEBAMETrackerRestApiMapping (IS_API, METRACKER_NAME, RESTAPI_URL)
SELECT TRUE, api || ' ' || method, '/RestAPI/WC/' || api || CASE WHEN method IN ('execute', 'unspecified') THEN '' ELSE '/' || method END
FROM (VALUES
	('Application', 'GetTabs,checkComponentStatus,checkProductStatus,checkUpgradeStatus,getErrorHandlingStatus,getEventCount,getFavouriteReports,getGlobalData,getJSBundle,getMessages,getRestoreAnomalyList,getSearchDetails,getUserInfo,isAdministrator,startES,startRedis,startTraining,storeRange'),
	('Login', 'execute'),
	('LogonSettings', 'getLogonSettings,updateLogonSettings'),
	('DashboardClient', 'allEntitiesAnomalyPopupData,anomalyDetailPopupData,distributionTablePopupData,getNotes,hideOrShowEntity,populateDashboard,riskScoreThreadHistoryPopupData,toggleEntityWatchList,updateNote'),
	('DashboardTrends', 'aggregationGraphsData,anomaliesThreatHistroryPopup,anomalyDetailPopupData,cardsData,distributionGraphData,getChildrenForPatternAnomalyPopupData,patternAnomalyPopupData,recentAnomalies,reportStatistics'),
	('DashboardUsers', 'entitiesAnomaliesTableData,entitiesDetails,getCardData,getCards,getCardsAnamolyCountTrendsData,getUserOverview,getUsersRiskScoreAnamolyTrendsData,riskScoreDistributionGraphData,topEntitiesByRiskScoreGainGraphData,topEntitiesByRiskScoreGraphData,topWatchlistEntitiesTableData'),
	('DashboardEntities', 'anamolyCountTrendsData,entitiesAnomaliesTableData,entitiesDetails,entityAnamolyTrendsData,entityProfileDetails,riskScoreDistributionGraphData,topEntitiesByRiskScoreGainGraphData,topEntitiesByRiskScoreGraphData,topWatchlistEntitiesTableData'),
	('ReportClient', 'checkValidReportUrl,getCategory,getCategoryAndModule,getCategoryList,getEventDetails,getModules,getReportCategories,getReportCategoriesForModule,getReportFilterData,getReportInputParams,getReportLeftTreeData,getSubcategDataTableData,saveAddOrRemoveColumns,saveNumberOfColumn,updateCurrentReportCategoryId,updateCurrentReportModuleId,updateCurrentreportId,updateCurrentreportPriority,updateReportCategories,updateReportForCategoryId'),
	('PredefinedReports', 'disableRealTimeAD,getCategories,getCategoryGroup,getModulesAndCategories,getRTAActions,getSubCategory,togglePGForReport,toggleRealTimeAD,toggleReport,updateReportPriority'),
	('ReportsDisplay', 'getReportChartData,getReportData,setFilterClearAlert'),
	('AnomalyModeling', 'deleteModels,enableDisableModels,getAllTechiniciansPopup,getAnomalyModelFormData,getAnomalyModels,getComponentReports,getComponents,getMappingFieldPopup,getModelData,getReportFilter,isSyncCompleted,saveModel,shareTechniciansPopUp,showReportSharedTechnicians,syncComponentReports,updateShareReportToTechnician'),
	('RiskClient', 'anomalyCardsPopup,isRiskUpdateCompletes,rscCardsDetails,rscLayoutData,rscTopCards,updateRSCValues'),
	('PeerGroups', 'addCustomAttribute,clusterDetailsPopupData,clustersTableData,deleteAttribute,editAttribute,enableDisablePeerGrouping,getAttributesTableData,getConfiguredDomains,getDynamicPGStatus,getPGStatus,peerBehaviorPopupData,peerMembersTableData,savePGSettings,selectStaticPGAttributes,staticClustersTableData,staticGroupMemberTableData,staticGroupsAttributesPopupData,staticGroupsPopupData,staticGroupsTableData,staticMemberGroupsPopupData,staticUserMemberOfGroupsPopupData,staticUserMemberTableData,staticUsersPopupData,staticUsersTableData'),
	('UserIdentityMapping', 'approveIdentifier,deleteIdentifier,deleteMappingConfiguration,enableDisableMappingConfiguration,getADInfo,getAnomaliesDetails,getDomainDetails,getDomainDetailsForMappingId,getLatestEvents,getMappingConfigurationFormData,getMappingConfigurations,getUIMDetails,getVerifiedIdentifiers,getVerifiedOrUnVerifiedUsers,mapperUsersList,rejectIdentifier,saveMappingConfiguration,saveTargetValueForUnMappedUsers,showOrHideADEntityFromDashboard,toggleWatchList,unMapperUsersList'),
	('DomainSettings', 'addDomain,deleteDomain,editDomain,getActiveSyncCount,getDomainFormData,getDomainGroupUsers,getDomainGroups,getDomainUsers,getDomainUsersAndGroups,getDomains,getUsers,syncNow,updateADGroupsWatchlist,updateUsersWatchList'),
	('ManageProfile', 'deleteAlertProfile,disableAlertProfile,enableAlertProfile,entitySelectHostTableData,entitySelectUserTableData,getADGroupTableData,getAlertProfileData,getAlertProfileFormData,getAlertProfiles,getDomainGroupUsers,saveAlertProfile,updateAlertProfile'),
	('ManageAlert', 'alertMoreDetailsPopup,anomaliesContributionPopupData,getAlertData,recentAlerts'),
	('TicketingTool', 'getAlertProfiles,getConfiguration,getCustomToolData,getMacros,saveAlertProfiles'),
	('Incident', 'getConfiguration,saveConfiguration'),
	('NotificationTemplate', 'copySettings,deleteTemplate,getDefaults,getShareableUsers,getTemplate,getTemplates,getTemplatesPopup,saveTemplate'),
	('Export', 'downLoadFile,exportData,exportHistory'),
	('ScheduleReports', 'addSchedule,deleteScheduledReports,enableDisableScheduleReports,getAllCategories,getAllReports,getReportHistoryTableData,getScheduleDetails,getScheduleDetailsOfReport,getScheduleInfo,getScheduleReportHistory,getSelectSourceData,getSelectedReports,updateSchedule'),
	('ServerSettings', 'getMailSettings,getNotificationSettings,saveMailSettings,saveNotificationSettings,saveServerSettings,sendTestMail,updateMailSettingsRelatedProperties'),
	('ProductSettings', 'getProductSettings,saveProductSettings'),
	('BusinessHours', 'getBusinessHoursSettings,setBusinessHoursDetails'),
	('PrivacySettings', 'getPrivacySettings,resolveMaskedData,saveOperatorPrivacySettings,savePrivacySettings'),
	('PersonalizeSettings', 'getPersonalizeSettings,updatePersonalizeSettings,updateUserProfile,userPersonalize'),
	('License', 'getDetails,getLicenseDetails,upgrade,upgradeUebaLicense'),
	('NTService', 'installService,uninstallService'),
	('ServerDiagnostics', 'getHealthInfo,getInstallationInfo,getJVMMemoryInfo,getSystemInfo'),
	('DiskSpaceAnalysis', 'deleteFileSystemEntry,getDirectoryTreeInfo,getDirectoryTreeSizeInfo,getDiskSpaceReport,getDiskStorageInfo'),
	('Support', 'createLog,getLogFile,getProductDetails,unspecified'),
	('RestClient', 'getAnomalyData,getCardData'),
	('ADSUITable', 'getTableData,getTableStructure')
) AS apis (api, methods), unnest(string_to_array(methods, ',')) AS method;

-- ---------------------------------------------------------------- unique value holders
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GENVALUES) VALUES
	('ADSActionTypes', 'ADSActionTypes:TYPE_ID:DOMAIN_ACTIONS', 1),
	('ADSActionTypes', 'ADSActionTypes:TYPE_ID:COMMON_ACTIONS', 2),
	('ADSActionTypes', 'ADSActionTypes:TYPE_ID:LHS_MENU', 3),
	('ADSActions', 'ADSActions:ACTION_ID:SETTINGS', 5),
	('ADSRoles', 'ADSRoles:ROLE_ID:ADMIN', 1),
	('ADSRoles', 'ADSRoles:ROLE_ID:OPERATOR', 2),
	('ADSRoles', 'ADSRoles:ROLE_ID:AUDITOR', 3),
	('AaaUser', 'AaaUser:user_id:0', 1),
	('Schedule', 'Schedule:schedule_id:AnalyzeSchedule', 1),
	('Schedule', 'Schedule:schedule_id:TrainingSchedule', 2),
	('Schedule', 'Schedule:schedule_id:DiskFreeSpaceCheckTask', 3),
	('Schedule', 'Schedule:schedule_id:DiskUsageScheduleTask', 4),
	('Schedule', 'Schedule:schedule_id:ESArchiveTask', 5),
	('ModuleTable', 'ModuleTable:MODULE_ID:USERS', 1),
	('ModuleTable', 'ModuleTable:MODULE_ID:DEVICES', 2),
	('ModuleTable', 'ModuleTable:MODULE_ID:CUSTOM_REPORT', 3),
	('CategoryTable', 'CategoryTable:CATEGORY_ID:201', 1),
	('CategoryTable', 'CategoryTable:CATEGORY_ID:CUSTOM_REPORT', 2),
	('SubCategoryGroup', 'SubCategoryGroup:GROUP_ID:CUSTOM_REPORT', 2),
	('UEBAColumns', 'UEBAColumns:COLUMN_ID:93', 93),
	('UEBAColumns', 'UEBAColumns:COLUMN_ID:94', 94),
	('UEBAColumns', 'UEBAColumns:COLUMN_ID:95', 95),
	('UEBACardCatalog', 'UEBACardCatalog:CARD_ID:30000', 1),
	('ADSLayoutModules', 'ADSLayoutModules:MODULE_ID:GRAPH', 1),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:USERS_RISKSCORE_DISTRIBUTION', 1),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:ENTITIES_RISKSCORE_DISTRIBUTION', 2),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:ANOMALY_TREND', 3),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:TOP_USERS_BY_RISKSCORE', 4),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:ANOMALOUS_ACTIVITIES', 5),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:ANOMALY_CATEGORIES', 6),
	('Log360UEBADashboardComponents', 'Log360UEBADashboardComponents:COMPONENT_ID:ANOMALY_REPORT_STATISTICS', 7);
-- every table view by its name
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GENVALUES)
	SELECT 'UEBATableViewConfig', 'UEBATableViewConfig:TABLE_VIEW_ID:' || VIEWNAME, TABLE_VIEW_ID FROM UEBATableViewConfig;
-- constants read once by UVHConstants: every one must name a holder above
INSERT INTO UVHConstants (CONSTANT_NAME, UVH_TABLE_NAME, UVH_PATTERN) VALUES
	('ROLE_ADMIN', 'ADSRoles', 'ADSRoles:ROLE_ID:ADMIN'),
	('ROLE_OPERATOR', 'ADSRoles', 'ADSRoles:ROLE_ID:OPERATOR'),
	('ROLE_AUDITOR', 'ADSRoles', 'ADSRoles:ROLE_ID:AUDITOR'),
	('MODULE_CUSTOM_REPORT', 'ModuleTable', 'ModuleTable:MODULE_ID:CUSTOM_REPORT'),
	('ADSACTION_SETTINGS', 'ADSActions', 'ADSActions:ACTION_ID:SETTINGS'),
	('ADSACTIONTYPE_LHS_MENU', 'ADSActionTypes', 'ADSActionTypes:TYPE_ID:LHS_MENU'),
	('CATEGORY_CUSTOM_REPORT', 'CategoryTable', 'CategoryTable:CATEGORY_ID:CUSTOM_REPORT'),
	('GROUP_CUSTOM_REPORT', 'SubCategoryGroup', 'SubCategoryGroup:GROUP_ID:CUSTOM_REPORT'),
	('CARD_OVER_ALL_ANOMALIES', 'UEBACardCatalog', 'UEBACardCatalog:CARD_ID:30000'),
	('COLUMN_ANOMALY_MSG', 'UEBAColumns', 'UEBAColumns:COLUMN_ID:93'),
	('COLUMN_SUBCAT_NAME', 'UEBAColumns', 'UEBAColumns:COLUMN_ID:94'),
	('COLUMN_VIEW_DETAILS', 'UEBAColumns', 'UEBAColumns:COLUMN_ID:95');

-- ---------------------------------------------------------------- identity sequences past the seeded ids
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), (SELECT MAX(USER_ID) FROM AaaUser));
SELECT setval(pg_get_serial_sequence('aaalogin', 'login_id'), (SELECT MAX(LOGIN_ID) FROM AaaLogin));
SELECT setval(pg_get_serial_sequence('aaaaccount', 'account_id'), (SELECT MAX(ACCOUNT_ID) FROM AaaAccount));
SELECT setval(pg_get_serial_sequence('aaapasswordrule', 'passwdrule_id'), (SELECT MAX(PASSWDRULE_ID) FROM AaaPasswordRule));
SELECT setval(pg_get_serial_sequence('aaapassword', 'password_id'), (SELECT MAX(PASSWORD_ID) FROM AaaPassword));
SELECT setval(pg_get_serial_sequence('aaarole', 'role_id'), (SELECT MAX(ROLE_ID) FROM AaaRole));
SELECT setval(pg_get_serial_sequence('adsactiontypes', 'type_id'), (SELECT MAX(TYPE_ID) FROM ADSActionTypes));
SELECT setval(pg_get_serial_sequence('adsactions', 'action_id'), (SELECT MAX(ACTION_ID) FROM ADSActions));
SELECT setval(pg_get_serial_sequence('adsroles', 'role_id'), (SELECT MAX(ROLE_ID) FROM ADSRoles));
SELECT setval(pg_get_serial_sequence('moduletable', 'module_id'), (SELECT MAX(MODULE_ID) FROM ModuleTable));
SELECT setval(pg_get_serial_sequence('categorytable', 'category_id'), (SELECT MAX(CATEGORY_ID) FROM CategoryTable));
SELECT setval(pg_get_serial_sequence('subcategorygroup', 'group_id'), (SELECT MAX(GROUP_ID) FROM SubCategoryGroup));
SELECT setval(pg_get_serial_sequence('subcategory', 'sub_category_id'), (SELECT MAX(SUB_CATEGORY_ID) FROM SubCategory));
SELECT setval(pg_get_serial_sequence('querymapping', 'query_id'), (SELECT MAX(QUERY_ID) FROM QueryMapping));
SELECT setval(pg_get_serial_sequence('modeltable', 'base_model_id'), (SELECT MAX(BASE_MODEL_ID) FROM ModelTable));
SELECT setval(pg_get_serial_sequence('uebareports', 'ueba_report_id'), (SELECT MAX(UEBA_REPORT_ID) FROM UEBAReports));
SELECT setval(pg_get_serial_sequence('uebacvconfig', 'cv_id'), (SELECT MAX(CV_ID) FROM UEBACVConfig));
SELECT setval(pg_get_serial_sequence('uebacolumns', 'column_id'), (SELECT MAX(COLUMN_ID) FROM UEBAColumns));
SELECT setval(pg_get_serial_sequence('adsuitabledetails', 'tableid'), (SELECT MAX(TABLEID) FROM ADSUITableDetails));
SELECT setval(pg_get_serial_sequence('adsuicolumnconfigurations', 'config_id'), (SELECT MAX(CONFIG_ID) FROM ADSUIColumnConfigurations));
SELECT setval(pg_get_serial_sequence('adsuitablefilters', 'table_filter_id'), (SELECT MAX(TABLE_FILTER_ID) FROM ADSUITableFilters));
SELECT setval(pg_get_serial_sequence('log360uebadashboardcomponents', 'component_id'), (SELECT MAX(COMPONENT_ID) FROM Log360UEBADashboardComponents));
SELECT setval(pg_get_serial_sequence('adslayoutmodules', 'module_id'), (SELECT MAX(MODULE_ID) FROM ADSLayoutModules));
SELECT setval(pg_get_serial_sequence('adsmodulevscomponent', 'component_id'), (SELECT MAX(COMPONENT_ID) FROM ADSModuleVsComponent));
SELECT setval(pg_get_serial_sequence('uebacardcatalog', 'card_id'), (SELECT MAX(CARD_ID) FROM UEBACardCatalog));
SELECT setval(pg_get_serial_sequence('schedule', 'schedule_id'), (SELECT MAX(SCHEDULE_ID) FROM Schedule));
SELECT setval(pg_get_serial_sequence('taskengine_task', 'task_id'), (SELECT MAX(TASK_ID) FROM TaskEngine_Task));
SELECT setval(pg_get_serial_sequence('task_input', 'instance_id'), (SELECT MAX(INSTANCE_ID) FROM Task_Input));
SELECT setval(pg_get_serial_sequence('uebatableviewconfig', 'table_view_id'), (SELECT MAX(TABLE_VIEW_ID) FROM UEBATableViewConfig));
SELECT setval(pg_get_serial_sequence('embertableactionslist', 'action_id'), (SELECT MAX(ACTION_ID) FROM EmberTableActionsList));
SELECT setval(pg_get_serial_sequence('uebadatamaskfields', 'unique_id'), (SELECT MAX(UNIQUE_ID) FROM UEBADataMaskFields));
SELECT setval(pg_get_serial_sequence('adsnotificationtemplatesmodules', 'module_id'), (SELECT MAX(MODULE_ID) FROM ADSNotificationTemplatesModules));
SELECT setval(pg_get_serial_sequence('uebamacros', 'macro_id'), (SELECT MAX(MACRO_ID) FROM UEBAMacros));
SELECT setval(pg_get_serial_sequence('uebatablenavigateconfiguration', 'navigate_conf_id'), (SELECT MAX(NAVIGATE_CONF_ID) FROM UEBATableNavigateConfiguration));
SELECT setval(pg_get_serial_sequence('uebapopupconfigurations', 'popup_id'), (SELECT MAX(POPUP_ID) FROM UEBAPopupConfigurations));
