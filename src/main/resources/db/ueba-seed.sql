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

-- ---------------------------------------------------------------- products: one peer product (EventLog Analyzer) at 127.0.0.1
INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME) VALUES
	(1, 'ManageEngine Log360 UEBA', 'Log360 UEBA'),
	(2, 'ManageEngine Log360', 'Log360'),
	(3, 'ManageEngine EventLog Analyzer', 'EventLog Analyzer'),
	(4, 'ManageEngine ADAudit Plus', 'ADAudit Plus'),
	(5, 'ManageEngine Cloud Security Plus', 'Cloud Security Plus'),
	(6, 'ManageEngine PAM360', 'PAM360');
INSERT INTO ADSProductDetails (PRODUCT_ID, PROTOCOL, HOST, PORT, INTEGRATED_PRODUCT_NAME) VALUES (3, 'http', '127.0.0.1', 8410, 'ManageEngine EventLog Analyzer');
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
	(1, 1, 'ueba.group.logon_activity', 'Logon Activity', 1, TRUE, FALSE),
	(2, 2, 'ueba.group.custom_reports', 'Custom Reports', 2, TRUE, FALSE);
-- subcategory 1: an ML report (RPCA on logon time); subcategory 2: a non-ML report (logon count)
INSERT INTO SubCategory (SUB_CATEGORY_ID, GROUP_ID, PRODUCT_ID, SUB_CATEGORY, SUB_CATEGORY_en_US, SUB_CATEGORY_REPORT_NAME, SUB_CATEGORY_REPORT_NAME_en_US, CARD_NAME, CARD_NAME_en_US, REPORT_ENABLED) VALUES
	(1, 1, 3, 'ueba.subcategory.unusual_logon_time', 'Unusual logon time', 'ueba.subcategory.report.unusual_logon_time', 'Logons at an unusual time', 'ueba.card.unusual_logon_time', 'Unusual logon time', TRUE),
	(2, 1, 3, 'ueba.subcategory.logon_count', 'Logon count', 'ueba.subcategory.report.logon_count', 'Unusual number of logons', 'ueba.card.logon_count', 'Unusual logon count', TRUE);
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
	(94, 'SUB_CATEGORY', 'ueba.column.subcategory', 'Anomaly', 0, 1, TRUE, TRUE, TRUE),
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
-- card 1 is the overall risk card (a card group, the root); cards 2 and 3 score the two base models.
-- A group's RISK_SCORE_DENOM is its largest child WEIGHT x 100 (RiskCustomization), so risk scores stay 0..1
INSERT INTO UEBACardCatalog (CARD_ID, CARD_NAME, CARD_NAME_en_US, CARD_CATEGORY, PRIORITY_ID, DECAY_FACTOR, SESSION_PERIOD, SESSION_DECAY_FACTOR, RISK_SCORE_DENOM, IS_CARD_GROUP, TO_DISPLAY, HAS_CHANGED, IMAGE_PATH) VALUES
	(1, 'ueba.cards.cardnames.over_all_anomaly_card', 'Overall anomalies', 'predefined_card', 1, 0.5, 86400000, 0.5, 50.0, TRUE, TRUE, FALSE, NULL),
	(2, 'ueba.card.unusual_logon_time', 'Unusual logon time', 'predefined_card', 2, 0.5, 3600000, 0.5, 1.0, FALSE, TRUE, FALSE, NULL),
	(3, 'ueba.card.logon_count', 'Unusual logon count', 'predefined_card', 3, 0.5, 3600000, 0.5, 1.0, FALSE, TRUE, FALSE, NULL);
-- MERGE_LOGIC 1, keep the higher score, as the application writes for every card mapping (see AnomalyMergeUtil)
INSERT INTO UEBACardDetails (PARENT_CARD_ID, CHILD_CARD_ID, WEIGHT, WEIGHT_CLIENT, DECAY_FACTOR, DECAY_FACTOR_CLIENT, MERGE_LOGIC, IS_DELETED) VALUES
	(1, 2, 0.5, 50, 0.5, 50, 1, FALSE),
	(1, 3, 0.5, 50, 0.5, 50, 1, FALSE);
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

-- ---------------------------------------------------------------- alert profiles table (ember table view)
INSERT INTO UEBATableViewConfig (TABLE_VIEW_ID, VIEWNAME, SORTCOLUMN, SORTORDER, SORTACTION, PAGELENGTH, SEARCHENABLED, SEARCHACTION, SHOW_NAVIGATION, SHOW_PAGE_NAVIGATION, SHOW_RANGE_DROPDOWN, RANGE_ARRAY_TYPE, DISPLAYHEADER, EMPTY_TABLE_MESSAGE) VALUES
	(20, 'AlertProfilesTable', 'ALERT_PROFILE_NAME', 'ASC', 'sortAction', 10, TRUE, 'searchAction', TRUE, TRUE, TRUE, '1', TRUE, 'ueba.common.no_data_available');
INSERT INTO UEBAColumnConfiguration (TABLE_VIEW_ID, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VIEWNAME, SORTENABLED, SEARCHENABLED) VALUES
	(20, 1, 'ALERT_PROFILE_NAME', 'ueba.alerts.column.profile', 'data', TRUE, TRUE),
	(20, 2, 'DESCRIPTION', 'ueba.alert.description', 'data', FALSE, FALSE),
	(20, 3, 'SEVERITY', 'ueba.alerts.column.severity', 'data', TRUE, FALSE),
	(20, 4, 'ALERT_PROFILE_TYPE', 'ueba.alert.macro.alert_type', 'data', TRUE, FALSE),
	(20, 5, 'ALERT_ACTIONS', 'ueba.UEBAColumnConfiguration.displayname.actions', 'data', FALSE, FALSE),
	(20, 6, 'NO_OF_ALERT', 'ueba.tabs.alerts', 'data', FALSE, FALSE);
INSERT INTO UVHValues (TABLE_NAME, PATTERN, GENVALUES) VALUES
	('UEBATableViewConfig', 'UEBATableViewConfig:TABLE_VIEW_ID:AlertProfilesTable', 20);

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
	UNION ALL SELECT 2, unnest(ARRAY['objectGUID', 'objectSid', 'distinguishedName', 'sAMAccountName', 'groupType', 'whenCreated', 'whenChanged', 'managedBy', 'objectClass', 'isDeleted'])
	UNION ALL SELECT 3, unnest(ARRAY['objectGUID', 'distinguishedName', 'member'])
	UNION ALL SELECT 4, unnest(ARRAY['objectGUID', 'distinguishedName', 'primaryGroupId', 'isDeleted']);

-- ---------------------------------------------------------------- fields that privacy settings can mask for auditors
INSERT INTO UEBADataMaskFields (UNIQUE_ID, FIELD_NAME, DISPLAY_NAME, IS_ENABLED) VALUES
	(1, 'USERNAME', 'ueba.common.username', FALSE),
	(2, 'HOSTNAME', 'ueba.common.hostname', FALSE);

-- ---------------------------------------------------------------- table views (EmberTableConfig)
INSERT INTO UEBATableViewConfig (TABLE_VIEW_ID, VIEWNAME, SORTCOLUMN, SORTORDER, SORTACTION, PAGELENGTH, SEARCHENABLED, SEARCHACTION, SHOW_NAVIGATION, SHOW_PAGE_NAVIGATION, SHOW_RANGE_DROPDOWN, RANGE_ARRAY_TYPE, DISPLAYHEADER, EMPTY_TABLE_MESSAGE) VALUES
	(1, 'adUsers_WatchListTable', 'ENTITY_NAME', 'ASC', 'sortAction', 10, TRUE, 'searchAction', TRUE, TRUE, TRUE, '1', TRUE, 'ueba.common.no_data_available'),
	(2, 'StaticGroupsTable', 'GROUP_NAME', 'ASC', 'sortAction', 10, TRUE, 'searchAction', TRUE, TRUE, TRUE, '1', TRUE, 'ueba.common.no_data_available'),
	(3, 'StaticPeerGroupsAttributesTable', 'DISPLAY_NAME', 'ASC', 'sortAction', 10, TRUE, 'searchAction', TRUE, TRUE, TRUE, '1', TRUE, 'ueba.common.no_data_available');
INSERT INTO UEBAColumnConfiguration (TABLE_VIEW_ID, COLUMNINDEX, COLUMNALIAS, DISPLAYNAME, VIEWNAME, SORTENABLED, SEARCHENABLED) VALUES
	(1, 1, 'ENTITY_NAME', 'ueba.common.username', 'data', TRUE, TRUE),
	(1, 2, 'LOGIN_NAME', 'ueba.common.user', 'data', FALSE, FALSE),
	(2, 1, 'GROUP_NAME', 'ueba.column_disply_name.group_name', 'data', TRUE, TRUE),
	(2, 2, 'TOTAL_MEMBERS', 'ueba.dashboard.users.users', 'data', FALSE, FALSE),
	(3, 0, 'ACTIONS', 'ueba.peer_groups.groups', 'actions', FALSE, FALSE),
	(3, 1, 'DISPLAY_NAME', 'ueba.column_disply_name.group_name', 'data', TRUE, TRUE),
	(3, 2, 'GROUPS_COUNT', 'ueba.peer_groups.groups', 'data', TRUE, FALSE),
	(3, 3, 'USERS_COUNT', 'ueba.dashboard.users.users', 'data', TRUE, FALSE),
	(3, 4, 'CAPTURED_PERCENTAGE', 'ueba.dashboard.users.users', 'data', FALSE, FALSE),
	(3, 5, 'IS_ENABLED', 'ueba.peer_groups.groups', 'data', FALSE, FALSE),
	(3, 6, 'ATTRIBUTE_NAME', 'ueba.column_disply_name.group_name', 'data', FALSE, FALSE);
INSERT INTO EmberTableActionsList (ACTION_ID, ACTION_TYPE, ACTION_NAME, ICON_CLASS, METHOD_NAME) VALUES
	(1, 'rowAction', 'editAttribute', 'icn-edit', 'editAttribute'),
	(2, 'rowAction', 'deleteAttribute', 'icn-delete', 'deleteAttribute');
INSERT INTO EmberTableActionsMapping (TABLE_ID, ACTION_ID) VALUES (3, 1), (3, 2);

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
	('UEBATableViewConfig', 'UEBATableViewConfig:TABLE_VIEW_ID:adUsers_WatchListTable', 1),
	('UEBATableViewConfig', 'UEBATableViewConfig:TABLE_VIEW_ID:StaticGroupsTable', 2),
	('UEBATableViewConfig', 'UEBATableViewConfig:TABLE_VIEW_ID:StaticPeerGroupsAttributesTable', 3),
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
