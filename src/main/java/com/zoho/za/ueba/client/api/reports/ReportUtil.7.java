package com.zoho.za.ueba.client.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.client.api.settings.anomalymodeling.AnomalyModelingUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for report data, such as sub-category groups, report columns,
 * report filters and report-to-user mappings.
 */
public class ReportUtil {

    public static JSONObject getSubCategoryGroupDetails(Long groupId) {
        JSONObject groupObj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("SubCategoryGroup", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("SubCategoryGroup");
                String groupName = row.get("GROUP_NAME").toString();
                Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());
                groupObj.put("id", groupId);
                groupObj.put("value", groupName);
                groupObj.put("patternPresent", patternPresent);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupObj;
    }

    public static JSONArray getSubCategoryGroupsDropDownData(Long categoryId, ADSResourceBundle rb) {
        JSONArray subCategoryGroupsArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"), false), 0);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("SubCategoryGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
                    String groupName = row.get("GROUP_NAME").toString();
                    if (groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString(groupName + ".group_name");
                    }
                    Boolean patternPresent = Boolean.parseBoolean(row.get("PATTERN_PRESENT").toString());
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("id", groupId);
                    groupDetails.put("value", groupName);
                    groupDetails.put("patternPresent", patternPresent);
                    subCategoryGroupsArray.put(groupDetails);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryGroupsArray;
    }

    public static JSONArray getCVsFromReportId(Long reportId) {
        JSONArray cvArray = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBACVConfig", criteria);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("UEBACVConfig");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long cvId = Long.parseLong(row.get("CV_ID").toString());
                    cvArray.put(cvId);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cvArray;
    }

    // Method to get the filter data performed based on the REPORT ID
    public static JSONArray getReportFilterData(Long reportId) {
        JSONArray filterArrayData = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence()
                    .get(AnomalyModelingUtil.anomalyModelFilterQuery(reportId));
            // The iterator is taken before the probe below; both read the same fetched rows, so
            // the probe does not move it. Every row, including ones with an empty FILTER, is then
            // emitted.
            Iterator<?> itr = dataObject.getRows("UEBAReportModelVsReportsSource");
            // Probe for any row whose FILTER differs from the text of an empty JSON array ("[]");
            // if every row has "[]", no filter applies and an empty array is returned.
            Row row = dataObject.getRow("UEBAReportModelVsReportsSource",
                    new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "FILTER"),
                            new JSONArray().toString(), 1));
            if (row == null) {
                return filterArrayData;
            }
            while (itr.hasNext()) {
                row = (Row) itr.next();
                JSONObject subCatFilter = new JSONObject();
                subCatFilter.put("searchType", "equals");
                subCatFilter.put("searchColumn", "UEBA_SUB_CATEGORY_ID");
                subCatFilter.put("searchValue", row.get("SUB_CATEGORY_ID"));
                subCatFilter.put("operator", "or");
                // An empty FILTER array gives a bare sub-category match joined by "or"; a
                // non-empty one is wrapped so the result reads (sub-category equals X and
                // (filter...)), and that group is joined to the others by "or".
                JSONArray filterArray = new JSONArray(row.get("FILTER").toString());
                if (!filterArray.isEmpty()) {
                    subCatFilter.put("operator", "and");
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("filterArray", filterArray);
                    filterObj.put("operator", "and");
                    // filterArray is reused here: it now holds the sub-category match followed by
                    // the wrapped original filters, so the user filters stay nested one level
                    // deeper.
                    filterArray = new JSONArray().put(subCatFilter).put(filterObj);
                    filterObj = new JSONObject();
                    filterObj.put("filterArray", filterArray);
                    filterObj.put("operator", "or");
                    filterArrayData.put(filterObj);
                }
                else {
                    filterArrayData.put(subCatFilter); // No I18N
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return filterArrayData;
    }

    public static Long getReportId( ADSResourceBundle rb, String targetName) {
        Long reportId = 0L;
        // Only sub-category groups under this fixed category name are searched; if the category is
        // not found, the loop below finds nothing and 0 is returned.
        Long categoryId = getCategoryIdFromName("ueba.category.pam360_reports");
        JSONArray subCategoryArray = getSubCategoryGroups(categoryId, rb);
        try {
            // Every group is scanned without stopping, so when several groups match, the last
            // match wins. A result of 0 means no enabled report matched.
            for (int i = 0; i < subCategoryArray.length(); i++) {
                JSONObject subcategory = subCategoryArray.getJSONObject(i);
                Long groupId = subcategory.getLong("subCategoryId");

                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
                query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
                Criteria categoryCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId,
                        0);
                categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"),
                        true, 0)); // Retrieve only enabled reports
                query.setCriteria(categoryCriteria);
                DataObject dObj = CommonUtil.getPersistence().get(query);
                if (!dObj.isEmpty()) {
                    // Only the first enabled report of each group is checked, and the match is by
                    // substring, so a targetName of "Login" also matches "Failed Login".
                    String reportName = dObj.getFirstValue("UEBAReports", "UEBA_REPORT_NAME").toString();
                    if (reportName.contains(targetName)) {
                        reportId = Long.parseLong(dObj.getFirstValue("UEBAReports", "UEBA_REPORT_ID").toString());
                    }
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return reportId;
    }

    public static boolean getFilterClearAlertStatus(Long userId) {
        // Defaults to true when the user has no personal row or the read fails.
        boolean isEnabled = true;
        try {
            DataObject dataObject = Utils.getUserPersonalDO(userId);
            if (dataObject != null && dataObject.containsTable("UEBAUsersPersonal")) {
                isEnabled = Boolean
                        .parseBoolean(dataObject.getFirstValue("UEBAUsersPersonal", "IS_CLEAR_ALERT_ENABLED").toString()); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isEnabled;
    }

    public static void updateFilterClearAlert(Long userId, Boolean isEnabled) {
        try {
            DataObject dtaObject = Utils.getUserPersonalDO(userId);
            if (dtaObject != null && dtaObject.containsTable("UEBAUsersPersonal")) {
                Row exportPasswordRow = dtaObject.getFirstRow("UEBAUsersPersonal");
                exportPasswordRow.set("IS_CLEAR_ALERT_ENABLED", isEnabled);
                dtaObject.updateRow(exportPasswordRow);
                PersistenceUtil.getPersistence().update(dtaObject);
            }
            else {
                // When the user's personal row is missing, a new row is created and keyed by
                // LOGIN_ID from AaaLogin; if the user has no login row, nothing is stored.
                if (dtaObject == null) {
                    dtaObject = PersistenceUtil.getPersistence().constructDataObject();
                }
                DataObject loginTableDO = PersistenceUtil.getPersistence().get("AaaLogin",
                        new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
                Long loginId = (Long) loginTableDO.getFirstValue("AaaLogin", "LOGIN_ID");
                if (loginId != null) {
                    Row exportPasswordRow = new Row("UEBAUsersPersonal");
                    exportPasswordRow.set("LOGIN_ID", loginId);
                    exportPasswordRow.set("IS_CLEAR_ALERT_ENABLED", isEnabled);
                    dtaObject.addRow(exportPasswordRow);
                    PersistenceUtil.getPersistence().add(dtaObject);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public static JSONObject getPivotColumnDetails(Long columnId, List<Long> subCategoryIds, ADSResourceBundle rb) {
        JSONObject columnObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
            query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
            query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), columnId, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("UEBAColumns");
                String columnDisplayName = rb.getString(row.get("COLUMN_DISPLAY_NAME").toString());
                Long columnDataType = Long.parseLong(row.get("COLUMN_DATA_TYPE").toString());
                Boolean isSortEnabled = Boolean.parseBoolean(row.get("SORT_ENABLED").toString());
                Boolean isSearchEnabled = Boolean.parseBoolean(row.get("SEARCH_ENABLED").toString());
                criteria = null;
                // An empty id list leaves the criteria null, which here stands for all pivot rows
                // of the column; that decides only whether pivot details are emitted. The loop
                // below then adds no entries, so the result has an empty PIVOT_COLUMN_DETAILS.
                if (!subCategoryIds.isEmpty()) {
                    criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"),
                            subCategoryIds.toArray(), 8);
                }
                Iterator<?> iterator = dataObject.getRows("UEBAPivotColumns", criteria);
                JSONArray columnNameArray = new JSONArray();
                // With no matching pivot row, only the plain COLUMN_NAME is set. Otherwise there
                // is one entry per requested sub-category, falling back to the base column name
                // where that sub-category has no pivot row.
                if (iterator.hasNext()) {
                    for (Long subCategoryId : subCategoryIds) {
                        criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId,
                                0);
                        Row pivotRow = dataObject.getRow("UEBAPivotColumns", criteria);
                        JSONObject columnNameDetails = new JSONObject();
                        if (pivotRow == null) {
                            columnNameDetails.put("SUB_CATEGORY_ID", subCategoryId); // No I18N
                            columnNameDetails.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                        }
                        else {
                            columnNameDetails.put("SUB_CATEGORY_ID", pivotRow.get("SUB_CATEGORY_ID")); // No I18N
                            columnNameDetails.put("COLUMN_NAME", pivotRow.get("COLUMN_NAME")); // No I18N
                        }
                        columnNameArray.put(columnNameDetails); // No I18N
                    }
                    columnObject.put("PIVOT_COLUMN_DETAILS", columnNameArray); // No I18N
                }
                else {
                    columnObject.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                }
                columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName); // No I18N
                columnObject.put("COLUMN_DATA_TYPE", columnDataType); // No I18N
                columnObject.put("COLUMN_TYPE", row.get("COLUMN_TYPE")); // No I18N
                columnObject.put("SORT_ENABLED", isSortEnabled); // No I18N
                columnObject.put("SEARCH_ENABLED", isSearchEnabled); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnObject;
    }

    public static JSONObject getPivotColumnDetails(Long reportId, int columnType, List<Long> subCategoryIds) {
        JSONObject columnObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
            query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
            query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
            // Join type 2 is used for the report link and 1 for the pivot link. With no pivot
            // rows, the result still holds the column and falls back to its base name.
            query.addJoin(new Join("UEBAColumns", "UEBAReportColumnsReRev", new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 2));
            query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" },
                    new String[] { "COLUMN_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId,
                    0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), columnType,
                    0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // When several columns of this type belong to the report, only the first is used.
                Row row = dataObject.getFirstRow("UEBAColumns");
                Long columnDataType = Long.parseLong(row.get("COLUMN_DATA_TYPE").toString());
                JSONArray columnNameArray = new JSONArray();
                for (Long subCategoryId : subCategoryIds) {
                    criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId,
                            0);
                    Row pivotRow = dataObject.getRow("UEBAPivotColumns", criteria);
                    JSONObject columnNameDetails = new JSONObject();
                    if (pivotRow == null) {
                        columnNameDetails.put("SUB_CATEGORY_ID", subCategoryId); // No I18N
                        columnNameDetails.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                    }
                    else {
                        columnNameDetails.put("SUB_CATEGORY_ID", pivotRow.get("SUB_CATEGORY_ID")); // No I18N
                        columnNameDetails.put("COLUMN_NAME", pivotRow.get("COLUMN_NAME")); // No I18N
                    }
                    columnNameArray.put(columnNameDetails); // No I18N
                }
                // A single sub-category also sets a top-level COLUMN_NAME, so callers with one id
                // can read it directly; an empty id list gives only the base column name.
                if (!columnNameArray.isEmpty()) {
                    columnObject.put("PIVOT_COLUMN_DETAILS", columnNameArray); // No I18N
                    if (columnNameArray.length() == 1) {
                        columnObject.put("COLUMN_NAME", columnNameArray.getJSONObject(0).get("COLUMN_NAME")); // No I18N
                    }
                }
                else {
                    columnObject.put("COLUMN_NAME", row.get("COLUMN_NAME")); // No I18N
                }

                columnObject.put("COLUMN_DATA_TYPE", columnDataType); // No I18N
                columnObject.put("COLUMN_TYPE", row.get("COLUMN_TYPE")); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnObject;
    }

    private static boolean isPredefinedReport(Long reportId) {
        boolean predefinedReport = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports", criteria);
            if (!dataObject.isEmpty()) {
                // A null IS_PREDEFINED_REPORT value would throw on unboxing; that throw is caught
                // here and false is returned.
                predefinedReport = (Boolean) dataObject.getFirstValue("UEBAReports", "IS_PREDEFINED_REPORT"); // No I18N
            }
        }
        catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return predefinedReport;
    }

    public static void mapReportsToUsers(List<Long> reportList, List<Long> usersList) {
        try {
            // One DataObject is added per report, so a failure stops the loop and leaves earlier
            // reports already mapped. Duplicate pairs are not checked before insert.
            for (Long reportId : reportList) {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                for (Object userid : usersList) {
                    Row row = new Row("UserUEBAReports"); // No I18N
                    row.set("UEBA_REPORT_ID", reportId); // No I18N
                    row.set("USER_ID", userid); // No I18N
                    dataObject.addRow(row);
                }
                CommonUtil.getPersistence().add(dataObject);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public static void unmapReportsFromUsers(List<Long> reportList, List<Long> userIds) {
        try {
            DeleteQuery query = new DeleteQueryImpl("UserUEBAReports"); // No I18N
            Criteria reportCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), // No I18N
                    reportList.toArray(), 8);
            Criteria userCriteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), // No I18N
                    userIds.toArray(), 8);
            query.setCriteria(reportCriteria.and(userCriteria)); // No I18N
            CommonUtil.getPersistence().delete(query);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * This builds a query without running it. It covers only reports that are not predefined,
     * chained through CV config and base-model mapping to the model table; join type 1 keeps only
     * reports that have the whole chain.
     */
    public static SelectQuery uebaReportsBaseModelsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
        query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
        query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
        query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
        query.addSelectColumn(Column.getColumn("ModelTable", "*"));

        query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" },
                new String[] { "UEBA_REPORT_ID" }, 1));
        query.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] { "CV_ID" },
                new String[] { "CV_ID" }, 1));
        query.addJoin(new Join("UEBACVBaseModelMapping", "ModelTable", new String[] { "BASE_MODEL_ID" },
                new String[] { "BASE_MODEL_ID" }, 1));
        query.setCriteria(new Criteria(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"), false,
                0));
        return query;
    }

    public static boolean isExistingReportName(Long reportId, String reportName) {
        try {
            List<String> reportNameColumns = UEBAI18N.getLocaleColumnsList("UEBA_REPORT_NAME");
            Criteria criteria = null;
            // The name is matched against every locale column of UEBA_REPORT_NAME after trimming,
            // so a clash in any language counts.
            for (String columnName : reportNameColumns) {
                criteria = DBUtil.combineCriteriaByOR(criteria, new Criteria(Column.getColumn("UEBAReports", columnName),
                        reportName.trim(), 0));
            }
            // A reportId of -1 marks a new report. Any other id excludes that report, so renaming
            // a report to its own name is not seen as a clash.
            if (!reportId.equals(-1L)) {
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 1));
            }
            DataObject dobj = CommonUtil.getPersistence().get("UEBAReports", criteria);
            return !dobj.isEmpty();
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // Returns false on error, which reads as "name free".
            return false;
        }
    }

    public static Long getSubCategoryIdFromBaseModelId(Long baseModelId) {
        // Returns 0 when no model row matches.
        Long subCatId = 0L;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ModelTable",
                    new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelId, 0));
            if (!dataObj.isEmpty()) {
                subCatId = (Long) dataObj.getFirstValue("ModelTable", "SUB_CATEGORY_ID"); // No I18N
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return subCatId;
    }

}
