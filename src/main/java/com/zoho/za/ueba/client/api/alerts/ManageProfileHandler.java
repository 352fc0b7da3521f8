/*
 * Serves the alert-profile screens: it lists profiles with their alert counts and configured
 * actions, supplies form data, and saves, updates, reads, enables, disables and deletes profiles.
 * A profile is one UEBAAlertProfile row plus child rows for entities, AD groups, entity types,
 * report filters, risk cards, thresholds and notification templates, so each write builds or edits
 * all of those in one DataObject. Reads go through alertProfileQuery and several helper queries
 * and are reassembled into the JSON shape that updateAlertProfile expects. Changing a threshold to
 * or from type 2 also configures or deletes smart-threshold data through SmartThresholdUtil, and
 * only after the database write.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.UEBANotificationTemplateHandler;
import com.zoho.za.ueba.client.api.settings.risk.RiskHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.alert.alertaction.ActionProfileManager;
import com.zoho.za.ueba.server.alert.alertaction.AlertActionFactory;
import com.zoho.za.ueba.server.alert.processmanager.AlertMacroGroups;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageProfileHandler {
    /**
     * Builds one page of the profile table by paging the profile query, then decorating each row
     * with its alert count, its configured action names and translated severity and type labels.
     * Any exception is logged and the empty or partly filled JSONObject is returned instead of an
     * error.
     */
    static JSONObject getAlertProfileTableData(long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
        JSONObject tableData = new JSONObject();
        try {
            ADSResourceBundle rb = cReq.getRb();

            String tableviewid = "AlertProfilesTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
            String searchColumn = null, sortcolumn;
            Object searchValue = null;
            sortcolumn = tableInputParams.get("sortColumn").toString();
            String sortorder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            // Only the first search entry is used; any further entries in searchData are ignored.
            if (!searchData.isEmpty()) {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }

            // Alert counts come from the search index over the whole startTime to endTime window,
            // independent of the page being shown, and are looked up per row below.
            Map<Long, Object> alertsCount = profilesAlertsCount(startTime, endTime);

            SelectQuery query = alertProfileListQuery(searchColumn, searchValue, sortcolumn, sortorder, start, range, cReq.languageSuffix(), cReq.getUserId());

            List<Map<String, Object>> profilesList = new ArrayList<>();

            DBRetriever.executeQueryCV(query, profilesList);

            List<Class<? extends AlertActionFactory>> actionFactoryClasses = ActionProfileManager.getInstance().getActionFactories();

            // Each action factory is instantiated once and reports every profile it is configured
            // for, so this map from profile id to its factories is built before the row loop
            // instead of querying once per row.
            Map<Long, Set<AlertActionFactory>> profileIdActionMap = new HashMap<>();

            for (Class<? extends AlertActionFactory> actionFactoryClass : actionFactoryClasses) {
                AlertActionFactory alertActionFactory = actionFactoryClass.newInstance();
                Set<Long> configuredProfileIds = alertActionFactory.getConfiguredProfileIdsFromDB();
                for (Long id : configuredProfileIds) {
                    // A profile configured for several factories gets one shared set; the HashSet
                    // also keeps a factory from being listed twice for the same profile.
                    Set<AlertActionFactory> alertActionFactories = Optional.ofNullable(profileIdActionMap.get(id)).orElseGet(HashSet::new);
                    alertActionFactories.add(alertActionFactory);
                    profileIdActionMap.put(id, alertActionFactories);
                }
            }

            for (Map<String, Object> profile : profilesList) {
                // An empty description is shown as "-" so the table cell is not blank.
                if (profile.get("DESCRIPTION").equals("")) {
                    profile.put("DESCRIPTION", "-");
                }
                // This check must run before ALERT_PROFILE_TYPE is overwritten with its translated
                // label further down, since it casts the stored value to int.
                if ((int) profile.get("ALERT_PROFILE_TYPE") == AlertProfileTypes.CARD.getType()) {
                    profile.put("THRESHOLD", rb.getString("ueba.common.na"));
                }

                // The action names are joined as translated labels, for example two factories give
                // "Label A, Label B"; a profile with no factory gives an empty string, replaced by
                // "-" below.
                String alertActionsString = Optional.ofNullable(profileIdActionMap.get(profile.get("ALERT_PROFILE_ID")))
                        .orElseGet(Collections::emptySet)
                        .stream()
                        .map(AlertActionFactory::getActionKey)
                        .map(rb::getString)
                        .collect(Collectors.joining(", "));

                profile.put("ALERT_ACTIONS", !alertActionsString.isEmpty() ? alertActionsString : "-");
                // Profiles with no alerts in the window are missing from the count map and show 0.
                profile.put("NO_OF_ALERT", alertsCount.getOrDefault(profile.get("ALERT_PROFILE_ID"), 0));
                profile.put("SEVERITY", rb.getString(AlertSeverity.getSeverity((int) profile.get("SEVERITY")).getNameKey()));
                profile.put("ALERT_PROFILE_TYPE", rb.getString(AlertProfileTypes.getProfileType((int) profile.get("ALERT_PROFILE_TYPE")).getTypeStrKey()));
            }

            // The total is taken from the same query that was paged, so search and owner filters
            // apply to the count as well.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, profilesList, tableInputParams, tableNavigate, "ALERT_PROFILE_ID", null, cReq, "", null);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Builds the paged profile list query: profile columns joined with any threshold settings,
     * hiding deleted profiles and, for non-administrators, profiles owned by other users.
     */
    private static SelectQuery alertProfileListQuery(String searchColumn, Object searchValue, String sortColumn, String sortOrder, int from, int size, String languageSuffix, Long userId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "SEVERITY"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_TYPE"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "THRESHOLD_TYPE"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "THRESHOLD_COUNT"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "TIME_INTERVAL"));
        query.addJoin(new Join(Table.getTable("UEBAAlertProfile"), Table.getTable("UEBAAlertProfileThreshold"), new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, 1));

        Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, 0);
        if (!UEBATechnicianHandler.isAdministrator()) {
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), userId, 0));
        }
        // Profile names are stored in one column per locale, so search and sort on the name use
        // the column with the caller's language suffix appended; other search columns are not
        // applied at all.
        if (searchColumn != null && searchColumn.equalsIgnoreCase("ALERT_PROFILE_NAME")) {
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", searchColumn + languageSuffix), searchValue, 12, false));
        }
        query.setCriteria(criteria);

        // Sorting is ascending only when sortOrder equals "ASC" ignoring case; any other value
        // sorts descending.
        if (sortColumn != null) {
            if (sortColumn.equalsIgnoreCase("ALERT_PROFILE_NAME")) {
                query.addSortColumn(new SortColumn(Column.getColumn("UEBAAlertProfile", sortColumn + languageSuffix), sortOrder.equalsIgnoreCase("ASC")));
            } else {
                query.addSortColumn(new SortColumn(Column.getColumn("UEBAAlertProfile", sortColumn), sortOrder.equalsIgnoreCase("ASC")));
            }
        }
        // from and size are the table's start and rangevalue.
        query.setRange(new Range(from, size));
        return query;
    }

    /**
     * Counts alerts per profile from the alert indices in the time range, leaving out alerts for
     * hidden entities, and returns a map from profile id to document count.
     */
    private static Map<Long, Object> profilesAlertsCount(long startTime, long endTime) {
        Map<Long, Object> alertsCount = new HashMap<>();
        ESRetriever retriever = new ESRetriever("ueba_alerts_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getRangeQueryBuilder("ALERT_GENERATED_TIME", startTime, endTime));
        query.mustNot(ESQueryUtil.getTermsQueryBuilder("ENTITY_ID", DashboardUtil.getHiddenEntityIds()));
        retriever.setQuery(query);
        // The terms aggregation is allowed Integer.MAX_VALUE buckets so no profile is cut off, and
        // a size of 0 asks for no hit documents, only the buckets.
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("profile_based_alerts", "ALERT_PROFILE_ID", Integer.MAX_VALUE, "count", "DESC"));
        retriever.setSize(0);
        retriever.executeWithRetry();
        // With no matching alerts the aggregation is not read and the map stays empty.
        if (retriever.getTotalHits() > 0) {
            Aggregations aggregations = retriever.getAggregations();
            Terms termsAgg = aggregations.get("profile_based_alerts");
            for (Terms.Bucket entry : termsAgg.getBuckets()) {
                // Bucket keys arrive as strings and are parsed to long so they match the Long
                // profile ids used as map keys by the caller.
                long key = Long.parseLong(entry.getKeyAsString());
                long docCount = entry.getDocCount();
                alertsCount.put(key, docCount);
            }
        }
        return alertsCount;
    }

    /**
     * Gathers everything the add and edit form needs in one object: mail settings, risk cards,
     * macros per profile type, filter operator options and domain details. An exception leaves the
     * later keys out.
     */
    static JSONObject alertProfileFormData(ClientRequest cReq) {
        JSONObject formData = new JSONObject();
        try {
            JSONObject mail = new JSONObject();
            mail.put("isMailConfigured", NotificationSettings.getInstance().isMailServerConfigured());
            mail.put("isHtmlFormat", ProductConstants.getInstance().isHtmlFormat);
            formData.put("mailData", mail);

            formData.put("riskCards", RiskHandler.topCardsDropDown(cReq));

            formData.put("profileBasedMacrosData", ManageProfileHandler.alertProfileMacrosData(cReq));

            JSONObject filterData = new JSONObject();
            Map<Integer, List<HashMap<String, Object>>> relationalOperatorsList = ActionConstants.getRelationalOperations(cReq.getRb());
            List<HashMap<String, Object>> logicalOperationsList = ActionConstants.getLogicalOperaions(cReq.getRb());
            filterData.put("relOpOptions", JSONUtil.mapToJSONObject(relationalOperatorsList));
            filterData.put("logOpOptions", JSONUtil.listToJSONArray(logicalOperationsList));
            formData.put("filterData", filterData);

            formData.put("domainDetails", DomainHandler.getDomainDetails(cReq.getRoleName()));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return formData;
    }

    /**
     * Validates and saves a new profile, returning status false with a resource-key error message
     * when the name is already used or contains special characters.
     */
    static JSONObject saveAlertProfile(JSONObject profileData, ClientRequest cReq) throws Exception {
        // The template permission check runs outside the try, so its exception reaches the caller
        // without being logged here.
        isTemplateAccessible(profileData, cReq);
        JSONObject returnObject = new JSONObject();
        try {
            // The existence check comes before the character check, so a duplicate name that also
            // has special characters reports the duplicate error.
            if (ManageProfileUtil.isProfileNameExist(profileData.optString("alertProfileName", null), cReq.languageSuffix())) {
                returnObject.put("status", false);
                returnObject.put("errMsg", "ueba.alert.profile_name_exist");
            } else if (GeneralUtil.containsSpecialCharacter(profileData.getString("alertProfileName"))) {
                returnObject.put("status", false);
                returnObject.put("errMsg", "ueba.alert.profile_name_contains_spl_char");
            } else {
                returnObject.put("status", saveProfile(profileData, cReq));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw e;
        }
        return returnObject;
    }

    /**
     * Builds the profile row and every child row in one WritableDataObject and adds them with a
     * single DataAccess.add call. Each child row copies the ALERT_PROFILE_ID value held by the
     * profile row object.
     */
    private static boolean saveProfile(JSONObject profileData, ClientRequest cReq) throws Exception {
        try {
            List<String> profileNames = UEBAI18N.getLocaleColumnsList("ALERT_PROFILE_NAME");
            DataObject dobj = new WritableDataObject();
            Row proileRow = new Row("UEBAAlertProfile");
            // The same trimmed name is written to every locale column, so a name saved in one
            // language is found under every language suffix.
            for (String profileName : profileNames) {
                proileRow.set(profileName, profileData.optString("alertProfileName", null).trim());
            }
            proileRow.set("DESCRIPTION", profileData.optString("description", null));
            proileRow.set("SEVERITY", profileData.getInt("severity"));
            proileRow.set("ALERT_PROFILE_TYPE", profileData.getInt("alertProfileType"));
            proileRow.set("ALERT_MESSAGE", profileData.optString("alertMessage", null));
            // BUSSINESSHOURS_CONF stores 0 when business hours are off; alertProfileData reads 0
            // back as isBusinessConf false.
            proileRow.set("BUSSINESSHOURS_CONF", profileData.getBoolean("isBusinessConf") ? profileData.getInt("businessHoursConf") : 0);
            proileRow.set("IS_CUSTOM_PROFILE", true);
            proileRow.set("IS_ENABLED", true);
            proileRow.set("USER_ID", cReq.getSessionAttribute("USER_ID"));
            proileRow.set("LOCALE", UEBAI18N.getLocaleString(cReq.getLocale()));
            proileRow.set("CREATION_TIME", System.currentTimeMillis());
            dobj.addRow(proileRow);
            Integer profileType = profileData.getInt("alertProfileType");

            // Selected users and, below, selected entities both go into UEBAAlertProfileEntityMap,
            // so the table holds both kinds of id.
            JSONArray usersList = profileData.getJSONArray("usersList");
            int i;
            for (i = 0; i < usersList.length(); i++) {
                Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
                entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                entityMapRow.set("ENTITY_ID", usersList.getInt(i));
                dobj.addRow(entityMapRow);
            }
            JSONArray groupsList = profileData.getJSONArray("groupsList");
            for (i = 0; i < groupsList.length(); i++) {
                Row groupMapRow = new Row("UEBAAlertProfileADGroupMap");
                groupMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                groupMapRow.set("GROUP_ID", groupsList.getInt(i));
                dobj.addRow(groupMapRow);
            }
            // Card profiles keep users and groups but ignore entitiesList.
            if (!(profileType.equals(AlertProfileTypes.CARD.getType()))) {
                JSONArray entitiesList = profileData.getJSONArray("entitiesList");
                for (i = 0; i < entitiesList.length(); i++) {
                    Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
                    entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    entityMapRow.set("ENTITY_ID", entitiesList.getInt(i));
                    dobj.addRow(entityMapRow);
                }
            }
            JSONArray entityTypeList = profileData.getJSONArray("entityTypeList");
            for (i = 0; i < entityTypeList.length(); i++) {
                // For card profiles only entity type 0 is stored; any other type in the list is
                // skipped.
                if (profileType.equals(AlertProfileTypes.CARD.getType()) && (entityTypeList.getInt(i) != 0)) {
                    continue;
                }
                Row entityTypeMapRow = new Row("UEBAAlertProfileEntityTypeMap");
                entityTypeMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                entityTypeMapRow.set("ENTITY_TYPE", entityTypeList.getInt(i));
                dobj.addRow(entityTypeMapRow);
            }

            if (profileType.equals(AlertProfileTypes.REPORT.getType())) {
                Row reportMapRow = new Row("UEBAAlertProfileReportMap");
                reportMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                reportMapRow.set("UEBA_REPORT_ID", profileData.getLong("selectedReportID"));
                dobj.addRow(reportMapRow);

                JSONArray filterList = profileData.getJSONArray("filterList");
                // Filters get PRIORITY in list order starting from 1, so three filters are saved
                // as 1, 2 and 3.
                int priority = 1;
                for (i = 0; i < filterList.length(); i++) {
                    JSONObject filter = filterList.getJSONObject(i);
                    Row filterRow = new Row("UEBAFilterDetails");
                    filterRow.set("LOGICAL_OPERATOR", filter.opt("logicalOp"));
                    filterRow.set("RELATIONAL_OPERATOR", filter.getInt("relationalOp"));
                    filterRow.set("COLUMN_ID", filter.getLong("columnId"));
                    filterRow.set("VALUE", filter.get("searchValue"));
                    filterRow.set("PRIORITY", priority++);
                    dobj.addRow(filterRow);

                    Row filterMapRow = new Row("UEBAAlertProfileFilterMap");
                    filterMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    filterMapRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
                    dobj.addRow(filterMapRow);
                }
            } else if (profileType.equals(AlertProfileTypes.CARD.getType())) {
                Row cardMapRow = new Row("UEBAAlertProfileCardMap");
                cardMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                cardMapRow.set("CARD_ID", profileData.getLong("cardId"));
                cardMapRow.set("THRESHOLD_SCORE", profileData.getLong("thresholdRiskscore"));
                // The card map always stores relational operator 4 whatever the request holds.
                cardMapRow.set("RELATIONAL_OPERATOR", 4);
                dobj.addRow(cardMapRow);
            }

            boolean isThresholdConf = profileData.getBoolean("isThresholdConf");
            // Card profiles never get a threshold row even when isThresholdConf is true.
            if (!profileType.equals(AlertProfileTypes.CARD.getType()) && isThresholdConf) {
                Row thresholdRow = new Row("UEBAAlertProfileThreshold");
                thresholdRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                thresholdRow.set("THRESHOLD_COUNT", profileData.get("thresholdCount"));
                // The interval arrives in minutes and is stored in milliseconds, so 15 becomes 15
                // * 60000 = 900000.
                thresholdRow.set("TIME_INTERVAL", (long) profileData.getInt("thresholdInterval") * 60000L);
                thresholdRow.set("THRESHOLD_TYPE", profileData.getInt("thresholdType"));
                dobj.addRow(thresholdRow);
            }

            // notificationTemplates is a string holding a JSON array, not an array value.
            JSONArray notificationTemplates = new JSONArray(profileData.getString("notificationTemplates"));
            if (!notificationTemplates.isEmpty()) {
                for (Object notificationTemplateObject : notificationTemplates) {
                    // Each element must parse as an Integer; any other value type fails the cast
                    // and the whole save.
                    Integer notificationTemplateId = (Integer) notificationTemplateObject;
                    Row alertNotificationTemplateRow = new Row("UEBAAlertProfileVsNotificationTemplate");
                    alertNotificationTemplateRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    alertNotificationTemplateRow.set("NOTIFICATION_TEMPLATE_ID", notificationTemplateId);
                    dobj.addRow(alertNotificationTemplateRow);
                }
            }

            DataAccess.add(dobj);

            // Smart threshold setup uses the profile id and runs only after the rows are added,
            // and only when a threshold is configured with type 2.
            if (isThresholdConf && profileData.getInt("thresholdType") == 2) {
                SmartThresholdUtil.configureSmartThreshold((Long) proileRow.get("ALERT_PROFILE_ID"));
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw e;
        }
        return true;
    }

    /**
     * Rewrites a profile in place: the main row is updated, child lists are deleted and rebuilt
     * from the request, and the smart-threshold follow-up is chosen by comparing the old and new
     * threshold settings.
     */
    static boolean updateAlertProfile(JSONObject profileData, ClientRequest cReq) throws Exception {
        isTemplateAccessible(profileData, cReq);
        try {
            Long profileId = profileData.getLong("alertProfileId");

            // Loads the profile with all child tables through alertProfileQuery; the old child
            // rows in this DataObject are what the removal sets below are built from.
            DataObject dobj = CommonUtil.getPersistence().get(alertProfileQuery(profileId));

            Row proileRow = dobj.getRow("UEBAAlertProfile");
            // DESCRIPTION is shown through the resource bundle, so it is only replaced when the
            // submitted text differs from its translated form; an unchanged description keeps its
            // stored value.
            if (!cReq.getRb().getString((String) proileRow.get("DESCRIPTION")).equals(profileData.optString("description", null))) {
                proileRow.set("DESCRIPTION", profileData.optString("description", null));
            }
            proileRow.set("SEVERITY", profileData.getInt("severity"));
            proileRow.set("ALERT_PROFILE_TYPE", profileData.getInt("alertProfileType"));
            proileRow.set("ALERT_MESSAGE", profileData.optString("alertMessage", null));
            proileRow.set("BUSSINESSHOURS_CONF", profileData.getBoolean("isBusinessConf") ? profileData.getInt("businessHoursConf") : 0);
            dobj.updateRow(proileRow);

            Integer profileType = profileData.getInt("alertProfileType");

            // oldReportId stays -1 unless this is a report profile that already has a report map
            // row; it decides below whether smart-threshold models survive the edit.
            Long oldReportId = -1L;
            if (profileType.equals(AlertProfileTypes.REPORT.getType())) {
                oldReportId = dobj.getRow("UEBAAlertProfileReportMap") != null ? (long) dobj.getRow("UEBAAlertProfileReportMap").get("UEBA_REPORT_ID") : -1L;
            }

            // The old entity, group and entity-type ids are captured before their rows are
            // deleted, so the smart-threshold step can find entities that are no longer covered.
            Iterator entityListRows = dobj.getRows("UEBAAlertProfileEntityMap");
            Set<Long> removedEntityIdList = new HashSet<>();
            while (entityListRows.hasNext()) {
                removedEntityIdList.add((Long) ((Row) entityListRows.next()).get("ENTITY_ID"));
            }

            Iterator groupListRows = dobj.getRows("UEBAAlertProfileADGroupMap");
            List<Long> removedGroupIdList = new ArrayList<>();
            while (groupListRows.hasNext()) {
                removedGroupIdList.add((Long) ((Row) groupListRows.next()).get("GROUP_ID"));
            }

            Iterator entityTypeListRows = dobj.getRows("UEBAAlertProfileEntityTypeMap");
            List<Integer> removedentityTypeList = new ArrayList<>();
            while (entityTypeListRows.hasNext()) {
                removedentityTypeList.add((Integer) ((Row) entityTypeListRows.next()).get("ENTITY_TYPE"));
            }

            // Deleting the entity map removes both users and entities, since both lists are stored
            // in that table and both are rebuilt below.
            dobj.deleteRows("UEBAAlertProfileEntityMap", new Criteria(Column.getColumn("UEBAAlertProfileEntityMap", "ALERT_PROFILE_ID"), profileId, 0));

            int i;
            JSONArray usersList = profileData.getJSONArray("usersList");
            for (i = 0; i < usersList.length(); i++) {
                Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
                entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                entityMapRow.set("ENTITY_ID", usersList.getInt(i));
                dobj.addRow(entityMapRow);
            }

            dobj.deleteRows("UEBAAlertProfileADGroupMap", new Criteria(Column.getColumn("UEBAAlertProfileADGroupMap", "ALERT_PROFILE_ID"), profileId, 0));

            JSONArray groupsList = profileData.getJSONArray("groupsList");
            for (i = 0; i < groupsList.length(); i++) {
                Row adGroupMapRow = new Row("UEBAAlertProfileADGroupMap");
                adGroupMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                adGroupMapRow.set("GROUP_ID", groupsList.getInt(i));
                dobj.addRow(adGroupMapRow);
            }

            if (!(profileType.equals(AlertProfileTypes.CARD.getType()))) {
                JSONArray entitiesList = profileData.getJSONArray("entitiesList");
                for (i = 0; i < entitiesList.length(); i++) {
                    Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
                    entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    entityMapRow.set("ENTITY_ID", entitiesList.getInt(i));
                    dobj.addRow(entityMapRow);
                }
            }

            dobj.deleteRows("UEBAAlertProfileEntityTypeMap", new Criteria(Column.getColumn("UEBAAlertProfileEntityTypeMap", "ALERT_PROFILE_ID"), profileId, 0));

            JSONArray entityTypeList = profileData.getJSONArray("entityTypeList");
            for (i = 0; i < entityTypeList.length(); i++) {
                if (profileType.equals(AlertProfileTypes.CARD.getType()) && (entityTypeList.getInt(i) != 0)) {
                    continue;
                }
                Row entityTypeMapRow = new Row("UEBAAlertProfileEntityTypeMap");
                entityTypeMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                entityTypeMapRow.set("ENTITY_TYPE", entityTypeList.getInt(i));
                dobj.addRow(entityTypeMapRow);
            }

            // An existing report map row is updated rather than added, so a profile keeps one
            // report link.
            if (profileType.equals(AlertProfileTypes.REPORT.getType())) {
                Row reportMapRow = dobj.getRow("UEBAAlertProfileReportMap");
                if (reportMapRow == null) {
                    Row row = new Row("UEBAAlertProfileReportMap");
                    row.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    row.set("UEBA_REPORT_ID", profileData.getLong("selectedReportID"));
                    dobj.addRow(row);
                } else {
                    reportMapRow.set("UEBA_REPORT_ID", profileData.getLong("selectedReportID"));
                    dobj.updateRow(reportMapRow);
                }

                // Every filter detail linked to the profile is removed before the new filters are
                // added with priorities starting again from 1.
                Iterator itr = dobj.getRows("UEBAAlertProfileFilterMap");
                Row row;
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    dobj.deleteRowsIgnoreFK("UEBAFilterDetails", new Criteria(Column.getColumn("UEBAFilterDetails", "FILTER_ID"), row.get("FILTER_ID"), 0));
                }
                JSONArray filterList = profileData.getJSONArray("filterList");
                int priority = 1;
                for (i = 0; i < filterList.length(); i++) {
                    JSONObject filter = filterList.getJSONObject(i);
                    Row filterRow = new Row("UEBAFilterDetails");
                    filterRow.set("LOGICAL_OPERATOR", filter.opt("logicalOp"));
                    filterRow.set("RELATIONAL_OPERATOR", filter.getInt("relationalOp"));
                    filterRow.set("COLUMN_ID", filter.getLong("columnId"));
                    filterRow.set("VALUE", filter.get("searchValue"));
                    filterRow.set("PRIORITY", priority++);
                    dobj.addRow(filterRow);

                    Row filterMapRow = new Row("UEBAAlertProfileFilterMap");
                    filterMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    filterMapRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
                    dobj.addRow(filterMapRow);
                }
            } else if (profileType.equals(AlertProfileTypes.CARD.getType())) {
                // A missing card map row is created; an existing one is updated in place with the
                // new card and score.
                Row cardMapRow = dobj.getRow("UEBAAlertProfileCardMap");
                boolean isNewCardMap = cardMapRow == null;
                if (isNewCardMap) {
                    cardMapRow = new Row("UEBAAlertProfileCardMap");
                    cardMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                }
                cardMapRow.set("CARD_ID", profileData.getLong("cardId"));
                cardMapRow.set("THRESHOLD_SCORE", profileData.getLong("thresholdRiskscore"));
                cardMapRow.set("RELATIONAL_OPERATOR", 4);
                if (isNewCardMap) {
                    dobj.addRow(cardMapRow);
                } else {
                    dobj.updateRow(cardMapRow);
                }
            }

            // Template links are always cleared and rebuilt, so an empty template list leaves the
            // profile with none.
            dobj.deleteRows("UEBAAlertProfileVsNotificationTemplate", new Criteria(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "ALERT_PROFILE_ID"), profileId, 0));

            JSONArray notificationTemplates = new JSONArray(profileData.getString("notificationTemplates"));
            if (!notificationTemplates.isEmpty()) {
                for (Object notificationTemplateObject : notificationTemplates) {
                    Integer notificationTemplateId = (Integer) notificationTemplateObject;
                    Row alertNotificationTemplateRow = new Row("UEBAAlertProfileVsNotificationTemplate");
                    alertNotificationTemplateRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    alertNotificationTemplateRow.set("NOTIFICATION_TEMPLATE_ID", notificationTemplateId);
                    dobj.addRow(alertNotificationTemplateRow);
                }
            }

            // Unlike saveProfile, a missing isThresholdConf here counts as false instead of
            // failing.
            boolean isThresholdConf = profileData.optBoolean("isThresholdConf", false);
            // Read from the database before the update at the end, so it holds the threshold
            // settings as they were before this edit.
            JSONObject oldThresholdConf = ManageProfileHandler.getThresholdConfiguration(profileId);
            List<Long> removedEntites;
            // thresholdAction selects the smart-threshold call run after the save: 1 configures, 2
            // deletes all models, 3 deletes the smart threshold, 4 deletes models for removed
            // entities, and -1 does nothing.
            int thresholdAction = -1;
            removedEntites = new ArrayList<>();

            if (!profileType.equals(AlertProfileTypes.CARD.getType()) && isThresholdConf) {
                Row thresholdRow = dobj.getRow("UEBAAlertProfileThreshold");
                // Adding a first threshold row as type 2 needs a fresh smart-threshold setup, so
                // action 1.
                if (thresholdRow == null) {
                    thresholdRow = new Row("UEBAAlertProfileThreshold");
                    thresholdRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    thresholdRow.set("THRESHOLD_COUNT", profileData.get("thresholdCount"));
                    thresholdRow.set("TIME_INTERVAL", (long) profileData.getInt("thresholdInterval") * 60000L);
                    thresholdRow.set("THRESHOLD_TYPE", profileData.getInt("thresholdType"));
                    dobj.addRow(thresholdRow);
                    if (profileData.getInt("thresholdType") == 2) {
                        thresholdAction = 1;
                    }
                } else {
                    thresholdRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
                    thresholdRow.set("THRESHOLD_COUNT", profileData.get("thresholdCount"));
                    thresholdRow.set("TIME_INTERVAL", (long) profileData.getInt("thresholdInterval") * 60000L);
                    thresholdRow.set("THRESHOLD_TYPE", profileData.getInt("thresholdType"));
                    dobj.updateRow(thresholdRow);
                    if (profileData.getInt("thresholdType") == 2) {
                        // The existing threshold row means oldThresholdConf was found, so its
                        // THRESHOLD_TYPE can be read; a change from type 1 to type 2 is treated
                        // like a new setup.
                        if (oldThresholdConf.getInt("THRESHOLD_TYPE") == 1) {
                            thresholdAction = 1;
                        } else {
                            // Type 2 stays type 2: if the interval and report are unchanged,
                            // models are kept and only entities dropped from the profile lose
                            // theirs; otherwise action 2 discards every model.
                            if (oldThresholdConf.getInt("TIME_INTERVAL") == (long) profileData.getInt("thresholdInterval") * 60000L && (oldReportId == -1 || oldReportId == profileData.getLong("selectedReportID"))) {
                                // Old groups and entity types are expanded to entity ids so that
                                // removal is judged on entities, whatever way they were selected.
                                removedEntityIdList.addAll(DomainHandler.getGroupEntityIds(removedGroupIdList));
                                removedEntityIdList.addAll(EntitiesUtil.getEntityIdsForEntityType(removedentityTypeList));
                                Set<Long> entityIdList = new HashSet<>();
                                entityIdList.addAll(JSONUtil.arrayToListOfLong(profileData.getJSONArray("usersList")));
                                entityIdList.addAll(JSONUtil.arrayToListOfLong(profileData.getJSONArray("entitiesList")));
                                entityIdList.addAll(DomainHandler.getGroupEntityIds(JSONUtil.arrayToListOfLong(profileData.getJSONArray("groupsList"))));
                                entityIdList.addAll(EntitiesUtil.getEntityIdsForEntityType(JSONUtil.arrayToListOfInteger(profileData.getJSONArray("entityTypeList"))));
                                // What is left are entities the old settings covered and the new
                                // ones do not; for example old users 5 and 7 with new users only 5
                                // leave 7, giving action 4 for entity 7.
                                removedEntityIdList.removeAll(entityIdList);
                                if (!removedEntityIdList.isEmpty()) {
                                    removedEntites.addAll(removedEntityIdList);
                                    thresholdAction = 4;
                                }
                            } else {
                                thresholdAction = 2;
                            }
                        }

                    } else {
                        // Leaving type 2 for another type removes the smart threshold.
                        if (oldThresholdConf.getInt("THRESHOLD_TYPE") == 2) {
                            thresholdAction = 3;
                        }
                    }
                }
            } else {
                // With no threshold, or for card profiles, any threshold row is deleted, and if
                // the old one was type 2 its smart threshold goes too; the isEmpty check covers
                // profiles that had none.
                dobj.deleteRows("UEBAAlertProfileThreshold", new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profileId, 0));
                if ((!oldThresholdConf.isEmpty()) && oldThresholdConf.getInt("THRESHOLD_TYPE") == 2) {
                    thresholdAction = 3;
                }
            }
            // The database write happens before the smart-threshold call, so that call sees the
            // saved settings; a failure here skips it.
            CommonUtil.getPersistence().update(dobj);

            switch (thresholdAction) {
                case 1:
                    SmartThresholdUtil.configureSmartThreshold(profileId);
                    break;
                case 2:
                    SmartThresholdUtil.deleteSmartThresholdModels(profileId);
                    break;
                case 3:
                    SmartThresholdUtil.deleteSmartThreshold(profileId);
                    break;
                case 4:
                    SmartThresholdUtil.deleteSmartThresholdModels(profileId, removedEntites);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw e;
        }
        return true;
    }

    /**
     * Reads a profile back into the same keys that saveProfile and updateAlertProfile take, plus
     * display-only keys such as selectedEntityText and groupsNameList. An exception is logged and
     * the keys gathered so far are returned.
     */
    static JSONObject alertProfileData(Long profileId, ClientRequest cReq) {
        JSONObject profileData = new JSONObject();
        try {
            DataObject dobj = CommonUtil.getPersistence().get(alertProfileQuery(profileId));

            Row profileRow = dobj.getRow("UEBAAlertProfile");
            profileData.put("alertProfileId", profileRow.get("ALERT_PROFILE_ID"));
            profileData.put("alertProfileNameSource", profileRow.get("ALERT_PROFILE_NAME"));
            profileData.put("alertProfileName", profileRow.get("ALERT_PROFILE_NAME" + cReq.languageSuffix()));
            // DESCRIPTION is passed through the resource bundle, so a stored key is shown
            // translated; updateAlertProfile compares against this translated text.
            profileData.put("description", cReq.getRb().getString(profileRow.get("DESCRIPTION").toString()));
            profileData.put("severity", profileRow.get("SEVERITY"));
            profileData.put("alertProfileType", profileRow.get("ALERT_PROFILE_TYPE"));
            profileData.put("alertMessage", profileRow.get("ALERT_MESSAGE"));
            profileData.put("businessHoursConf", profileRow.get("BUSSINESSHOURS_CONF"));
            profileData.put("isBusinessConf", profileData.getInt("businessHoursConf") != 0);

            profileData.put("entityTypeList", getProfileEntityGroups(dobj.getRows("UEBAAlertProfileEntityTypeMap")));

            // Users are entity type 0 and entities type 1, each read through its own query rather
            // than from the loaded DataObject.
            profileData.put("usersList", getProfileEntityList(0, profileId));

            JSONObject adGroups = getProfileADGroupsList(profileId);
            profileData.put("groupsList", adGroups.getJSONArray("groupsList"));
            profileData.put("groupsNameList", adGroups.getJSONObject("groupsNameList"));

            profileData.put("entitiesList", getProfileEntityList(1, profileId));

            // Builds the summary from the lists already put into profileData, so it must come
            // after them.
            profileData.put("selectedEntityText", getEntityText(profileData.getJSONObject("groupsNameList"), profileData.getJSONArray("entityTypeList"), profileData.getJSONArray("usersList"), profileData.getJSONArray("entitiesList"), cReq.getRb(), cReq.getRoleName()));

            profileData.put("notificationTemplates", getAlertNotificationTemplates(dobj));
            // Any linked template marks alert actions as configured.
            profileData.put("isAlertActionConf", ((JSONArray) profileData.get("notificationTemplates")).length() > 0);

            if (profileData.getInt("alertProfileType") == AlertProfileTypes.REPORT.getType()) {
                Row row = dobj.getRow("UEBAAlertProfileReportMap");
                if (row != null) {
                    profileData.put("selectedReportID", row.get("UEBA_REPORT_ID"));
                    profileData.put("selectSourceDataText", cReq.getRb().getString(ReportUtil.getReportNameFromId(profileData.getLong("selectedReportID"))));

                    Iterator iter = dobj.getRows("UEBAFilterDetails");
                    JSONArray filterList = new JSONArray();
                    while (iter.hasNext()) {
                        row = (Row) iter.next();
                        JSONObject filterObject = new JSONObject();
                        filterObject.put("logicalOp", row.get("LOGICAL_OPERATOR"));
                        filterObject.put("relationalOp", row.get("RELATIONAL_OPERATOR"));
                        filterObject.put("columnId", row.get("COLUMN_ID"));
                        filterObject.put("searchValue", row.get("VALUE"));
                        filterList.put(filterObject);
                    }
                    profileData.put("filterList", filterList);
                }
            } else if (profileData.getInt("alertProfileType") == AlertProfileTypes.CARD.getType()) {
                Row row = dobj.getRow("UEBAAlertProfileCardMap");
                if (row != null) {
                    profileData.put("cardId", row.get("CARD_ID"));
                    profileData.put("thresholdRiskscore", row.get("THRESHOLD_SCORE"));
                }
            }

            Row row = dobj.getRow("UEBAAlertProfileThreshold");
            if (row == null) {
                profileData.put("isThresholdConf", false);
            } else {
                profileData.put("isThresholdConf", true);
                profileData.put("thresholdCount", row.get("THRESHOLD_COUNT"));
                // TIME_INTERVAL is stored in milliseconds and returned in minutes, so 900000
                // becomes 15, matching what the save methods take.
                profileData.put("thresholdInterval", ((Number) row.get("TIME_INTERVAL")).longValue() / 60000L);
                // thresholdType is returned as a string, although the save methods read it with
                // getInt.
                profileData.put("thresholdType", row.get("THRESHOLD_TYPE").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return profileData;
    }

    /**
     * Turns the template rows joined into a profile DataObject into id and name pairs for the
     * form.
     */
    static JSONArray getAlertNotificationTemplates(DataObject dobj) throws Exception {
        JSONArray notificationTemplates = new JSONArray();
        Iterator<?> rows = dobj.getRows("ADSNotificationTemplates");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject notificationTemplate = new JSONObject();
            notificationTemplate.put("TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
            notificationTemplate.put("TEMPLATE_NAME", row.get("TEMPLATE_NAME"));
            notificationTemplates.put(notificationTemplate);
        }
        return notificationTemplates;
    }

    /**
     * Drops template links from profiles owned by operator or auditor technicians, using the
     * shared user ids in the request to pick which owners lose the template. The template id is
     * under "ID" and the user ids under "SHARED_USER_IDS".
     */
    public static void deleteAlertNotificationTemplates(JSONObject jsonObject) throws DataAccessException {
        Long templateId = jsonObject.getLong("ID");
        JSONArray sharedUserIds = jsonObject.getJSONArray("SHARED_USER_IDS");
        Long[] ids = JSONUtil.toLongArray(sharedUserIds);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAAlertProfileVsNotificationTemplate"));
        selectQuery.addJoin(new Join("UEBAAlertProfileVsNotificationTemplate", "UEBAAlertProfile", new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, 2));
        selectQuery.addJoin(new Join("UEBAAlertProfile", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"));

        Criteria templateIdCriteria = new Criteria(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
        // Only profiles whose owners have one of the two looked-up roles are fetched, so other
        // owners' links are never touched by this method.
        Criteria techniciansCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);
        selectQuery.setCriteria(templateIdCriteria.and(techniciansCriteria));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        // The fetched links are filtered again in memory on the owner's USER_ID against the shared
        // ids before being deleted.
        Criteria notSharedUsersCriteria = new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), ids, 9);
        dataObject.deleteRows("UEBAAlertProfileVsNotificationTemplate", notSharedUsersCriteria);

        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Sets IS_ENABLED for all listed profiles in one update query; an empty list still runs the
     * query.
     */
    static boolean enableDisableAlertProfile(JSONArray profileIds, boolean status) throws Exception {
        try {
            UpdateQuery query = new UpdateQueryImpl("UEBAAlertProfile");
            query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), JSONUtil.JSONArrayToList(profileIds).toArray(), 8));
            query.setUpdateColumn("IS_ENABLED", status);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw e;
        }
        return true;
    }

    /**
     * Removes the child rows of every listed profile one table at a time, clears any smart
     * thresholds and then marks the profiles as deleted instead of removing their rows.
     */
    static boolean deleteAlertProfile(JSONArray profileIds) throws Exception {
        try {
            Object[] profilesArray = JSONUtil.JSONArrayToList(profileIds).toArray();
            DeleteQuery filterTableDeletequery = new DeleteQueryImpl("UEBAFilterDetails");
            filterTableDeletequery.addJoin(new Join("UEBAFilterDetails", "UEBAAlertProfileFilterMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 1));
            filterTableDeletequery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileFilterMap", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(filterTableDeletequery);

            DeleteQuery entityMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileEntityMap");
            entityMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileEntityMap", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(entityMapTableDeleteQuery);

            DeleteQuery entityTypeMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileEntityTypeMap");
            entityTypeMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileEntityTypeMap", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(entityTypeMapTableDeleteQuery);

            DeleteQuery reportMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileReportMap");
            reportMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileReportMap", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(reportMapTableDeleteQuery);

            DeleteQuery cardMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileCardMap");
            cardMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileCardMap", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(cardMapTableDeleteQuery);

            DeleteQuery alertNotificationTemplatesDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileVsNotificationTemplate");
            alertNotificationTemplatesDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(alertNotificationTemplatesDeleteQuery);

            // Smart profiles must be found before the threshold rows are deleted, because
            // getSmartAlertProfiles reads THRESHOLD_TYPE from that table.
            List<Long> smartProfileIds = ManageProfileHandler.getSmartAlertProfiles(profilesArray);

            DeleteQuery thresholdTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileThreshold");
            thresholdTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().delete(thresholdTableDeleteQuery);

            if (!smartProfileIds.isEmpty()) {
                SmartThresholdUtil.deleteSmartThreshold(smartProfileIds);
            }
            // Profiles stay in the table with IS_DELETED true, which the list query filters out.
            UpdateQuery query = new UpdateQueryImpl("UEBAAlertProfile");
            query.setUpdateColumn("IS_DELETED", true);
            query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profilesArray, 8));
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw e;
        }
        return true;
    }

    /**
     * Returns the user picker: a distribution table built for the overall anomaly card over all
     * time up to now, plus the list of every user entity visible to the caller's role.
     */
    static JSONObject entitySelectUserTableData(JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
        JSONObject returnObject = new JSONObject();
        try {
            // The card id is looked up by its catalog name each call.
            JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
            Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

            JSONObject hostTableColumns = DashboardUsersHandler.hostTableandColumns();

            String tableviewid = "EntitySelectUserTable";
            // The risk range "0-100" and the start time 0 ending now pass every score and every
            // time into the table.
            returnObject.put("tableData", DashboardUtil.distributionTableData((Table) hostTableColumns.get("table"), (List) hostTableColumns.get("columnsList"), cardId, new int[]{0}, 8, "0-100", 0L, System.currentTimeMillis(), false, false, tableviewid, tableInputParams, tableNavigate, cReq, "USERNAME"));

            returnObject.put("allUsers", EntitiesUtil.getEntitiesList(new int[]{0}, 8, cReq.getRoleName()));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * Same as the user picker but with the host table and columns, a different entity selector
     * value and HOSTNAME as the name column.
     */
    static JSONObject entitySelectHostTableData(JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
        JSONObject returnObject = new JSONObject();
        try {
            JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
            Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

            JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();

            String tableviewid = "EntitySelectHostTable";
            returnObject.put("tableData", DashboardUtil.distributionTableData((Table) hostTableColumns.get("table"), (List) hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, "0-100", 0L, System.currentTimeMillis(), false, false, tableviewid, tableInputParams, tableNavigate, cReq, "HOSTNAME"));

            returnObject.put("allEntities", EntitiesUtil.getEntitiesList(new int[]{0}, 9, cReq.getRoleName()));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * Pages the AD groups of one configured domain for the group picker; with a null domainId an
     * empty domain name is passed to the query.
     */
    public static JSONObject getADGroupAlertTableData(JSONObject tableInputParams, JSONObject tableNavigate, String domainId, ClientRequest cReq) {
        JSONObject tableData = new JSONObject();
        try {
            String domainName = "";
            // The domain name is looked up from its id because the group query takes a name.
            if(domainId != null) {
                SelectQuery query = new SelectQueryImpl(new Table("UEBAConfiguredDomains"));
                query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"));
                query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_NAME"));
                query.setCriteria(new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, 0));
                domainName = (String) CommonUtil.getPersistence().get(query).getFirstRow("UEBAConfiguredDomains").get("DOMAIN_NAME");
            }
            String tableviewid = "adGroupsAlertsTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
            String searchColumn = null, sortColumn;
            Object searchValue = null;
            sortColumn = tableInputParams.get("sortColumn").toString();
            String sortOrder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if (!searchData.isEmpty()) {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            // Sort, search and paging are applied by the domain group query, and the same query
            // gives the total count.
            SelectQuery selectQuery = DomainHandler.getDomainGroupsQuery (sortColumn, sortOrder, searchColumn, start, range, searchValue, domainName);
            List<Map<String, Object>> adGroupsList = new ArrayList<>();
            DBRetriever.executeQueryCV(selectQuery, adGroupsList);
            tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, adGroupsList, tableInputParams, tableNavigate, "GROUP_ID", null, cReq, "", null);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Loads all macro mappings and macros in one query, then filters them in memory per profile
     * type into three lists: alert message, mail subject and mail content macros.
     */
    static JSONObject alertProfileMacrosData(ClientRequest cReq) {
        JSONObject macrosData = new JSONObject();

        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAMacrosMapping"));
        query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MAP_ID"));
        query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"));
        query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_ID"));
        query.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_ID"));
        query.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
        query.addSelectColumn(Column.getColumn("UEBAMacros", "DISPLAY_NAME"));
        query.addJoin(new Join("UEBAMacrosMapping", "UEBAMacros", new String[]{"MACRO_ID"}, new String[]{"MACRO_ID"}, 1));
        query.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "PRIORITY"), true));
        try {
            ADSResourceBundle rb = cReq.getRb();
            DataObject dobj = CommonUtil.getPersistence().get(query);
            java.util.List<AlertProfileTypes> types = AlertProfileTypes.getTypes();
            // The result is keyed by each type's number as a string, so the form can pick macros
            // by profile type.
            for (AlertProfileTypes type : types) {
                JSONObject macros = new JSONObject();

                JSONArray macroArray = new JSONArray();
                // Each macro group id comes from the profile type, and each mapping's macro row is
                // fetched from the same DataObject instead of a new query.
                Criteria crit = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), AlertMacroGroups.getAlertMsgMacroGroup(type).getId(), 0);
                Iterator iter = dobj.getRows("UEBAMacrosMapping", crit);
                while (iter.hasNext()) {
                    Row mapRow = (Row) iter.next();
                    crit = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"), mapRow.get("MACRO_ID"), 0);
                    Row macroRow = dobj.getRow("UEBAMacros", crit);
                    JSONObject macro = new JSONObject();
                    macro.put("id", macroRow.get("MACRO_NAME"));
                    // The display name is a resource key and is translated for the caller.
                    macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
                    macroArray.put(macro);
                }
                macros.put("alertMsgMacros", macroArray);

                macroArray = new JSONArray();
                crit = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), AlertMacroGroups.getMailSubjectMacroGroup(type).getId(), 0);
                iter = dobj.getRows("UEBAMacrosMapping", crit);
                while (iter.hasNext()) {
                    Row mapRow = (Row) iter.next();
                    crit = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"), mapRow.get("MACRO_ID"), 0);
                    Row macroRow = dobj.getRow("UEBAMacros", crit);
                    JSONObject macro = new JSONObject();
                    macro.put("id", macroRow.get("MACRO_NAME"));
                    macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
                    macroArray.put(macro);
                }
                macros.put("mailSubjectMacros", macroArray);

                macroArray = new JSONArray();
                crit = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), AlertMacroGroups.getMailContentMacroGroup(type).getId(), 0);
                iter = dobj.getRows("UEBAMacrosMapping", crit);
                while (iter.hasNext()) {
                    Row mapRow = (Row) iter.next();
                    crit = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"), mapRow.get("MACRO_ID"), 0);
                    Row macroRow = dobj.getRow("UEBAMacros", crit);
                    JSONObject macro = new JSONObject();
                    macro.put("id", macroRow.get("MACRO_NAME"));
                    macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
                    macroArray.put(macro);
                }
                macros.put("mailMsgMacros", macroArray);
                macrosData.put(String.valueOf(type.getType()), macros);
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return macrosData;
    }

    /**
     * Selects a profile and every child table it can have, joined on ALERT_PROFILE_ID, so one get
     * call fills the DataObject used by the read and update methods.
     */
    private static SelectQuery alertProfileQuery(Long profileId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileEntityMap", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileEntityTypeMap", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileReportMap", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileCardMap", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileVsNotificationTemplate", "*"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileFilterMap", "*"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileADGroupMap", "*"));
        query.addSelectColumn(Column.getColumn("UEBAFilterDetails", "*"));
        String[] profileIdStr = new String[]{"ALERT_PROFILE_ID"};
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityMap", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileADGroupMap", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityTypeMap", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileReportMap", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileCardMap", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileThreshold", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileVsNotificationTemplate", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfileVsNotificationTemplate", "ADSNotificationTemplates", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileFilterMap", profileIdStr, profileIdStr, 1));
        query.addJoin(new Join("UEBAAlertProfileFilterMap", "UEBAFilterDetails", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 1));
        // Template links are ordered by template id so the form lists them in a fixed order.
        SortColumn notificationTemplateSortColumn = new SortColumn("UEBAAlertProfileVsNotificationTemplate", "NOTIFICATION_TEMPLATE_ID", true);
        query.addSortColumn(notificationTemplateSortColumn);
        query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, 0));
        return query;
    }

    /**
     * Collects the ids of entities mapped to the profile whose ENTITY_TYPE equals entityType and
     * that are not deleted, and adds AD_ENTITY_ID for each approved AD mapping. Errors are logged
     * and the ids found so far are returned.
     */
    private static Set<Long> getProfileEntityList(int entityType, Long profileId) {
        Set<Long> entityList = new HashSet<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"));
            query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityMap", new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, 2));
            query.addJoin(new Join("UEBAAlertProfileEntityMap", "UEBAUniqueEntitiesTable", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1));
            query.addJoin(new Join("UEBAAlertProfileEntityMap", "UEBAUniqueEntityADEntityMapping", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, 0));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                if (!dataSet.getAsBoolean("IS_DELETED") && (dataSet.getAsLong("ENTITY_TYPE") == entityType)) {
                    entityList.add(dataSet.getAsLong("ENTITY_ID"));
                }
                if (dataSet.getAsBoolean("IS_APPROVED")) {
                    entityList.add(dataSet.getAsLong("AD_ENTITY_ID"));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            // The data set and connection are closed on every path, including after an exception.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return entityList;
    }

    /**
     * Returns groupsList with the ids of the profile's AD groups and groupsNameList mapping each
     * id as a string to its SAMACCOUNT_NAME, skipping deleted groups. On failure the object may
     * lack both keys.
     */
    private static JSONObject getProfileADGroupsList(Long profileId) {
        JSONObject adGroups = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            JSONArray adGroupList = new JSONArray();
            JSONObject adGroupNameList = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
            query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "SAMACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"));
            query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileADGroupMap", new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, 1));
            query.addJoin(new Join("UEBAAlertProfileADGroupMap", "UEBADomainGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBADomainGroupDetails", "IS_DELETED"), 0, 0));
            query.setCriteria(criteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                adGroupList.put(dataSet.getValue("GROUP_ID"));
                adGroupNameList.put(dataSet.getValue("GROUP_ID").toString(), dataSet.getValue("SAMACCOUNT_NAME"));
            }
            adGroups.put("groupsList", adGroupList);
            adGroups.put("groupsNameList", adGroupNameList);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return adGroups;
    }

    /**
     * Copies the ENTITY_TYPE of each entity-type map row into a JSON array.
     */
    private static JSONArray getProfileEntityGroups(Iterator entityTypeMapRows) {
        JSONArray entityGroups = new JSONArray();
        while (entityTypeMapRows.hasNext()) {
            Row entityTypeRow = (Row) entityTypeMapRows.next();
            entityGroups.put(entityTypeRow.get("ENTITY_TYPE"));
        }
        return entityGroups;
    }

    /**
     * Builds the comma-separated summary of what a profile covers: an all-users or all-hosts label
     * per entity type, then the masked names of selected users and entities, then the AD group
     * names.
     */
    private static String getEntityText(JSONObject adGroupsList, JSONArray entityTypeList, JSONArray usersList, JSONArray entitesList, ADSResourceBundle rb, String roleName) {
        StringBuilder text = new StringBuilder();
        try {
            for (int i = 0; i < entityTypeList.length(); i++) {
                // Type 0 gets the all-users label and every other type the all-hosts label.
                if (entityTypeList.getInt(i) == 0) {
                    text.append(rb.getString("ueba.alert.all_users"));
                } else {
                    text.append(rb.getString("ueba.alert.all_hosts"));
                }
                text.append(", ");
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        Connection connection = null;
        DataSet dataset = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"));
            Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), JSONUtil.JSONArrayToList(usersList).toArray(), 8);
            crit = crit.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), JSONUtil.JSONArrayToList(entitesList).toArray(), 8));
            query.setCriteria(crit);
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                // Entity names are masked according to their type and the caller's role before
                // being shown.
                text.append(DataMaskUtil.getHashValue(dataset.getAsString("ENTITY_NAME"), DataMaskUtil.getFieldName(dataset.getInt("ENTITY_TYPE")), roleName));
                text.append(", ");
            }

            adGroupsList.keySet().forEach((groupId) -> {
                text.append(adGroupsList.get(groupId));
                text.append(", ");
            });

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        // Each item adds ", ", so the text is cut at the last comma; "All users, alice, " becomes
        // "All users, alice", and empty text is returned as is.
        return text.length() == 0 ? text.toString() : text.substring(0, text.lastIndexOf(","));
    }

    /**
     * Reassigns every profile owned by the given users to user id 1 in one update; errors are
     * logged and not passed on.
     */
    public static void mapProfilesToDefaultAdmin(List<Long> userId) {
        try {
            UpdateQuery query = new UpdateQueryImpl("UEBAAlertProfile");
            query.setUpdateColumn("USER_ID", 1L);
            query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), userId.toArray(), 8));
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Throws IllegalAccessException unless every template id in the request is among those
     * returned for the caller for this profile type; an empty template list always passes.
     */
    private static void isTemplateAccessible(JSONObject profileData, ClientRequest clientRequest) throws Exception {
        JSONArray notificationTemplates = new JSONArray(profileData.getString("notificationTemplates"));
        // The profile type is passed to the template lookup increased by 1.
        List<Long> sharedTemplates = UEBANotificationTemplateHandler.getInstance().getTemplateIds(2L, profileData.getInt("alertProfileType") + 1, clientRequest);
        if (!sharedTemplates.containsAll(Arrays.asList(JSONUtil.toLongArray(notificationTemplates)))) {
            throw new IllegalAccessException("Unauthorized access to certain notification template's");
        }
    }

    /**
     * Returns the stored TIME_INTERVAL and THRESHOLD_TYPE of a profile; callers test isEmpty for
     * profiles with no threshold row.
     */
    public static JSONObject getThresholdConfiguration(long profileId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfileThreshold"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "TIME_INTERVAL"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "THRESHOLD_TYPE"));
        query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profileId, 0));
        JSONObject jsonObject = new JSONObject();
        DBRetriever.executeQueryRelAPI(query, jsonObject);
        return jsonObject;
    }

    /**
     * Returns which of the given profile ids have a threshold of type 2, the type that triggers
     * the smart-threshold calls in this class.
     */
    public static List<Long> getSmartAlertProfiles(Object[] profilesArray) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfileThreshold"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "THRESHOLD_TYPE"), 2, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profilesArray, 8));
        query.setCriteria(criteria);
        JSONArray jsonArray = new JSONArray();
        DBRetriever.executeQueryRelAPI(query, jsonArray);
        List<Long> smartProfileIds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            smartProfileIds.add(jsonArray.getJSONObject(i).getLong("ALERT_PROFILE_ID"));
        }
        return smartProfileIds;
    }
}
