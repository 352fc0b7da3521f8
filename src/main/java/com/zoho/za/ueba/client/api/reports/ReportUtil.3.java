package com.zoho.za.ueba.client.api.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {

    /**
     * Returns the CATEGORY_ID of the SubCategoryGroup that the report belongs to. It returns -1
     * when the report is not found, when its group does not join, or when the query fails; errors
     * are only logged.
     */
    public static Long getCategoryIDFromReportId(Long reportId) {
        Long categoryId = -1L;
        try {
            Table table = Table.getTable("UEBAReports");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            // Links the report's REPORT_CATEGORY_ID to the group's GROUP_ID, so REPORT_CATEGORY_ID
            // holds a group id, not a category id.
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), Column.getColumn("SubCategoryGroup", "GROUP_ID"), 0);
            Join join = new Join("UEBAReports", "SubCategoryGroup", criteria, 2);
            query.addJoin(join);
            Criteria idCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
            query.setCriteria(idCriteria);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                categoryId = Long.parseLong(dObj.getFirstValue("SubCategoryGroup", "CATEGORY_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryId;
    }

    /**
     * Lists the categories shown by default, ordered by PRIORITY ascending. Each entry carries the
     * localized label plus visibility and checkbox state.
     */
    public static JSONArray getAllCategoriesEmber(HttpServletRequest request) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportCategoryList = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
        Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), Boolean.valueOf(true), 0);
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("CategoryTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject categoryMap = new JSONObject();
                Integer categoryid = Integer.valueOf(row.get("CATEGORY_ID").toString());
                categoryMap.put("value", rb.getString((String) row.get("CATEGORY")));
                boolean visible = true;
                String checked = "checked";
                // A category with REPORT_VISIBLE false is still listed, but it starts unchecked
                // and marked not visible.
                if (!Boolean.parseBoolean(row.get("REPORT_VISIBLE").toString())) {
                    visible = false;
                    checked = "";
                }
                categoryMap.put("visible", visible);
                categoryMap.put("checked", checked);
                categoryMap.put("id", categoryid.toString());
                categoryMap.put("checkBoxId", "check" + categoryid.toString());
                // Only the category with id 1 starts as the active one.
                categoryMap.put("class", categoryid.equals(Integer.valueOf(1)) ? "active" : "");
                reportCategoryList.put(categoryMap);
            }
        }
        return reportCategoryList;
    }

    /**
     * Wraps every enabled module in one inner array, giving the shape [[...]]. When no module is
     * enabled, it returns an empty outer array instead.
     */
    public static JSONArray getModulesEmber(HttpServletRequest request) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportModuleList = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleTable"));
        query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
        query.addSortColumn(new SortColumn("ModuleTable", "MODULE_ID", true));
        Criteria criteria = new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"), Boolean.valueOf(true), 0);
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            JSONArray optGroup = new JSONArray();
            Iterator iterator = dObj.getRows("ModuleTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject moduleMap = new JSONObject();
                Integer moduleID = Integer.valueOf(row.get("MODULE_ID").toString());
                moduleMap.put("id", moduleID);
                moduleMap.put("title", rb.getString((String) row.get("NAME")));
                moduleMap.put("value", rb.getString((String) row.get("NAME")));
                optGroup.put(moduleMap);
            }
            reportModuleList.put(optGroup);
        }
        return reportModuleList;
    }

    /**
     * Callers may narrow the enabled-modules query with an extra criteria; null means no extra
     * filter. The result is a flat array with no ordering set.
     */
    public static JSONArray getModules(HttpServletRequest request, Criteria customReportCriteria) throws Exception {
        ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
        JSONArray reportModuleList = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleTable"));
        query.addSelectColumn(Column.getColumn("ModuleTable", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ModuleTable", "IS_ENABLED"), Boolean.valueOf(true), 0);
        if (customReportCriteria != null) {
            criteria = criteria.and(customReportCriteria);
        }
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            Iterator iterator = dObj.getRows("ModuleTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject moduleMap = new JSONObject();
                Integer moduleID = Integer.valueOf(row.get("MODULE_ID").toString());
                moduleMap.put("id", moduleID);
                moduleMap.put("value", rb.getString((String) row.get("NAME")));
                reportModuleList.put(moduleMap);
            }
        }
        return reportModuleList;
    }

    /**
     * Matches the category name with the fourth Criteria argument set to false. It returns 0 when
     * there is no match or the query fails.
     */
    public static long getCategoryIdFromName(String categoryName) {
        long categoryId = 0;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CategoryTable"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
            Criteria dcCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), categoryName, 0, false);
            query.setCriteria(dcCriteria);
            DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dobj.isEmpty()) {
                categoryId = Long.parseLong(dobj.getFirstValue("CategoryTable", "CATEGORY_ID").toString());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryId;
    }

    /**
     * Only groups that have at least one report visible to the current user are included. Group
     * names that start with the subcategory-group prefix are treated as bundle keys.
     */
    private static JSONArray getSubCategoryGroups(Long categoryId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), Boolean.valueOf(true), 0));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true));
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("SubCategoryGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long groupId = Long.parseLong(row.get("GROUP_ID").toString());
                    String groupName = row.get("GROUP_NAME").toString();
                    if (groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString(row.get("GROUP_NAME") + ".group_name");
                    }
                    JSONArray getReportsArray = getReports(groupId, rb);
                    if (getReportsArray.length() > 0) {
                        JSONObject groupDetails = new JSONObject();
                        groupDetails.put("subCategoryId", groupId);
                        groupDetails.put("name", groupName);
                        groupDetails.put("hasDropdown", true);
                        groupDetails.put("list", getReportsArray);
                        subCategoryArray.put(groupDetails);
                    }
                }
            }
            // The custom reports category always gets a placeholder My Reports group with modelId
            // -1, even when the user has no reports there. The category is recognised by its
            // localized name.
            if (subCategoryArray.length() == 0 && getcategoryNameFromID(categoryId, rb).equals(rb.getString("ueba.category.custom_reports"))) {
                JSONArray reportArray = new JSONArray();
                JSONObject reportDetails = new JSONObject();
                reportDetails.put("modelId", -1);
                reportDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
                reportDetails.put("routeName", "reports.all-reports");
                reportArray.put(reportDetails);
                JSONObject groupDetails = new JSONObject();
                groupDetails.put("subCategoryId", getgroupIDFromName(rb.getString("ueba.subcategory_group.my_reports.group_name")));
                groupDetails.put("name", rb.getString("ueba.subcategory_group.my_reports.group_name"));
                groupDetails.put("hasDropdown", true);
                groupDetails.put("list", reportArray);
                subCategoryArray.put(groupDetails);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Lists the enabled reports in the group that the current user may see, ordered by PRIORITY
     * ascending. It needs a logged-in user credential; on failure it returns whatever was
     * collected so far.
     */
    private static JSONArray getReports(Long groupId, ADSResourceBundle rb) {
        JSONArray subCategoryArray = new JSONArray();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // This cast assumes getReportsForUser returns a HashSet.
            HashSet<Long> reportSet = (HashSet<Long>) getReportsForUser(userId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
            query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
            Criteria idCriteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, 0);
            Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportSet.toArray(), 8);
            Criteria enableCriteria = new Criteria(Column.getColumn("UEBAReports", "IS_ENABLED"), Boolean.valueOf(true), 0);//No I18N
            enableCriteria = enableCriteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.valueOf(true), 0));//No I18N
            Criteria criteria = DBUtil.combineCriteria(idCriteria, reportCriteria);
            criteria = DBUtil.combineCriteria(criteria, enableCriteria);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"), true), 0);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("UEBAReports");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long subCategoryId = Long.parseLong(row.get("UEBA_REPORT_ID").toString());//No I18N
                    String subCategoryName = rb.getString(row.get("UEBA_REPORT_NAME").toString());//No I18N
                    JSONObject groupDetails = new JSONObject();
                    groupDetails.put("modelId", subCategoryId);//No I18N
                    groupDetails.put("name", subCategoryName);//No I18N
                    groupDetails.put("routeName", "reports.all-reports");//No I18N
                    subCategoryArray.put(groupDetails);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryArray;
    }

    /**
     * Returns REPORT_CATEGORY_TYPE for the report, or 1 when the report is missing. Only
     * DataAccessException is caught, so a wrong column type makes the cast throw to the caller.
     */
    public static Integer getCategoryType(Long auditReportId) {

        Integer categoryId = 1;

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), auditReportId, 0);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("UEBAReports", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("UEBAReports");
                categoryId = (Integer) row.get("REPORT_CATEGORY_TYPE");
            }
        } catch (DataAccessException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryId;
    }

    public static JSONObject getAdvSearchOptions(JSONObject tabInputParams, JSONArray tableAllColumnList, ADSResourceBundle rb) throws Exception {

        JSONObject tableSearchOptions = new JSONObject();
        JSONArray columnsList = new JSONArray();
        JSONArray nonCharColumns = new JSONArray();
        for (int i = 0; i < tableAllColumnList.length(); i++) {
            JSONObject column = tableAllColumnList.getJSONObject(i);
            // Skips background columns and any column that is hidden or not searchable. Each of
            // these three flags must be present as a Boolean, or the cast or get throws and the
            // whole method fails.
            if ((Boolean) column.get("bgColumn") || !(Boolean) column.get("visible") || !(Boolean) column.get("searchenabled")) { //checking for visibility and searchenabled
                continue;
            }
            JSONObject searchRowColumn = new JSONObject();
            String columnName = null;
            // A single alias is preferred. An alias array is used as its JSON text. A column with
            // neither adds an entry whose id is null, which JSONObject.put removes.
            if (column.has("columnAlias")) {
                columnName = (String) column.get("columnAlias");
            } else if (column.has("columnAliasArray")) {
                columnName = column.get("columnAliasArray").toString();
            }
            searchRowColumn.put("id", columnName);
            searchRowColumn.put("value", column.get("displayname"));
            columnsList.put(searchRowColumn);

            // Columns with data type 2 are listed separately so the client can limit them to the
            // integer search types.
            if (column.get("dataType").toString().equalsIgnoreCase("2")) { //non-char columns
                nonCharColumns.put(columnName);
            }
        }

        String[] searchTypesArr = {"contains", "notContains", "startsWith", "endsWith", "equals", "notEquals"};
        StringBuilder searchTypesStr = new StringBuilder();
        // Builds each search type as a JSON-like fragment ending with a comma, so the trailing
        // comma must be cut before the array is parsed. A localized label containing a single
        // quote would break this parse.
        for (String str : searchTypesArr) {
            searchTypesStr.append("{value:'").append(rb.getString("ueba.advsearch.searchtypes." + str)).append("',id:'").append(str).append("'},");
        }
        // Drops the last trailing comma and wraps the rest in brackets. It assumes at least one
        // search type was appended; an empty type list would make substring throw.
        JSONArray searchTypes = new JSONArray("[" + searchTypesStr.substring(0, searchTypesStr.length() - 1) + "]");

        String[] integerSearchTypesArr = {"equals", "notEquals"};
        StringBuilder integerSearchTypesStr = new StringBuilder();
        for (String str : integerSearchTypesArr) {
            integerSearchTypesStr.append("{value:'").append(rb.getString("ueba.advsearch.searchtypes." + str)).append("',id:'").append(str).append("'},");
        }
        // Integer columns offer only equals and notEquals. The same trailing-comma trim applies as
        // for the general search types.
        JSONArray integerSearchTypes = new JSONArray("[" + integerSearchTypesStr.substring(0, integerSearchTypesStr.length() - 1) + "]");

        // The ids AND and OR are fixed; only the visible labels come from the bundle.
        JSONArray searchOperators = new JSONArray("[{value:'" + rb.getString("ueba.advsearch.operator.and") + "',id:'AND'},{value:'" + rb.getString("ueba.advsearch.operator.or") + "',id:'OR'}]");

        JSONObject emptySearchGroup = new JSONObject();
        // With no searchable columns the empty group has no default column, but it is still
        // returned.
        if (columnsList.length() > 0) {
            emptySearchGroup.put("searchColumn", ((JSONObject) columnsList.get(0)).get("id")); //First column is the default
        }
        emptySearchGroup.put("searchType", "contains");//default search
        emptySearchGroup.put("searchValue", "");
        emptySearchGroup.put("operator", "AND"); //default operator

        JSONObject emptyFilterArray = new JSONObject();
        emptyFilterArray.put("filterArray", new JSONArray().put(emptySearchGroup));
        emptyFilterArray.put("operator", "AND");

        tableSearchOptions.put("columnsList", columnsList);
        tableSearchOptions.put("nonCharColumns", nonCharColumns);
        tableSearchOptions.put("searchTypes", searchTypes);
        tableSearchOptions.put("integerSearchTypes", integerSearchTypes);
        tableSearchOptions.put("searchOperators", searchOperators);
        tableSearchOptions.put("emptySearchGroup", emptySearchGroup);
        tableSearchOptions.put("emptyFilterArray", emptyFilterArray);

        // Earlier search state is echoed back only when advSearchData is present. Its
        // searchGroups, searchQuery and errorText must all exist, or the call throws.
        if (tabInputParams.has("advSearchData")) {
            tableSearchOptions.put("searchGroups", tabInputParams.getJSONObject("advSearchData").getJSONArray("searchGroups"));
            tableSearchOptions.put("searchQuery", tabInputParams.getJSONObject("advSearchData").get("searchQuery"));
            tableSearchOptions.put("errorText", tabInputParams.getJSONObject("advSearchData").get("errorText"));
        } else {
            tableSearchOptions.put("searchGroups", new JSONArray());
        }
        return tableSearchOptions;
    }

    /**
     * Returns the BASE_MODEL_ID values of the view's base models as a comma-separated string, for
     * example "3,7,12". Selector 0 filters the models by user features, 1 by host features, and
     * any other value applies no feature filter. On no rows or an error the result is an empty
     * string.
     */
    public static String getBaseModels(Long reportId, Long cvId,int userOrHostCriteria) {

        StringBuilder baseModels = new StringBuilder();

        try {
            List<String> features=new ArrayList<>();
            // 8 is the same comparator the report-id filter in getReports uses against an array of
            // values.
            int compare = 8; // match any of the features
            boolean userHostCriteriaReq = true;
            if(userOrHostCriteria == 0){
                features = getEntityMapping(reportId, UEBAColumnType.USER);
            }
            else if (userOrHostCriteria ==1) {
                features = getEntityMapping(reportId, UEBAColumnType.HOST);
            } else {
                userHostCriteriaReq =false;
            }
            Table table = Table.getTable("UEBACVBaseModelMapping");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
            query.addSelectColumn(Column.getColumn("ModelTable", "*"));

            Criteria joinCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), Column.getColumn("ModelTable", "BASE_MODEL_ID"), 0);
            Join join = new Join("UEBACVBaseModelMapping", "ModelTable", joinCriteria, 2);
            query.addJoin(join);

            Criteria queryCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), cvId, 0);
            // Without this guard, the feature filter would be applied with an empty feature list
            // even when no entity type was chosen.
            if(userHostCriteriaReq)
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("ModelTable", "FEATURE_LIST"), features.toArray(), compare));

            query.setCriteria(queryCriteria);
            DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("ModelTable");
                while (iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    int baseModelId = Integer.parseInt(row.get("BASE_MODEL_ID").toString());
                    // The first id starts the string and each later id is prefixed with a comma,
                    // so the result has no leading or trailing separator.
                    if(baseModels.toString().equalsIgnoreCase(""))
                        baseModels = new StringBuilder(String.valueOf(baseModelId));
                    else
                        baseModels.append(",").append(baseModelId);
                }
            }
        } catch (Exception e) {
            com.zoho.za.ueba.common.api.log.LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return baseModels.toString();
    }
}
