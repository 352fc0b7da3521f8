/*
 * Builds JSON result lists for a global search and a user's recent or frequent reports, from
 * database queries and from a cached report table supplied by GlobalSearchRunnable. Report search
 * runs in two stages: getReportSearch matches the cached rows against the search text, then
 * getSearchResult groups the matches by module and category. During that grouping,
 * getCategoryForSearch and getReportForSearch share the static count and reportCount fields as
 * running totals, which getSearchResult resets after each module. strCompare is the common matcher
 * for reports, features and settings. Exceptions raised while querying or matching are logged, and
 * the entries built up to that point are returned.
 */
package com.zoho.za.ueba.client.api.app;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchHandler {
    /**
     * Running total of reports added by getReportForSearch for the module being grouped; read and
     * reset to 0 by getSearchResult.
     */
    public static int count = 0;
    /**
     * Running total of reports counted for display, at most 3 per category, added by
     * getCategoryForSearch and reset alongside count.
     */
    public static int reportCount = 0;
    /**
     * Build number cached on first use by getLatestUEBAFeatures; it stays null until a lookup with
     * is_other false runs.
     */
    public static Long buildNumber = null;
    /**
     * Reports the user has opened, joined to their report and subcategory group and left-joined to
     * the category, keeping rows where the category, group and report are all enabled. Because the
     * criterion tests a column of the left-joined table, rows with no matching category are
     * dropped as well.
     */
    public static JSONArray getRecentFavouriteReports(Long userId, ADSResourceBundle rb, Boolean isFrequent, int limit) {
        JSONArray ret = new JSONArray();
        DataSet dataset = null;
        Connection con = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAFrequentlyViewedReports"));
        Join innerJoin = new Join(Table.getTable("UEBAFrequentlyViewedReports"),Table.getTable("UEBAReports"), new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, Join.INNER_JOIN);
        Join reportJoin = new Join(Table.getTable("UEBAReports"),Table.getTable("SubCategoryGroup"), new String[] { "REPORT_CATEGORY_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN);
        Join categoryJoin = new Join(Table.getTable("SubCategoryGroup"),Table.getTable("CategoryTable"), new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" },  Join.LEFT_JOIN);
        query.addJoin(innerJoin);
        query.addJoin(reportJoin);
        query.addJoin(categoryJoin);
        query.addSelectColumn(Column.getColumn("UEBAReports","*"));
        query.addSelectColumn(Column.getColumn("SubCategoryGroup","GROUP_NAME"));
        int nullQueryConstants = 0;
        if (userId == null){
            nullQueryConstants = 1;
        }
        Criteria crit = new Criteria(Column.getColumn("UEBAFrequentlyViewedReports", "USER_ID"),
                userId, nullQueryConstants);
        crit = crit.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
        query.setCriteria(crit);
        // isFrequent picks the sort column: view COUNT when true, REPORT_VIEW_TIME otherwise.
        if(isFrequent){
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAFrequentlyViewedReports", "COUNT"), false));
        }else{
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAFrequentlyViewedReports", "REPORT_VIEW_TIME"), false));
        }
        try {
            con =RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, con);
            // This local counter shadows the static reportCount. Returning when it equals limit
            // caps the list, so limit 5 returns after the fifth row. A limit of 0 or less never
            // matches, so every row is returned.
            int reportCount = 1;
            while (dataset != null && dataset.next()) {
                JSONObject jsonObject = new JSONObject();
                String groupName = dataset.getAsString("GROUP_NAME");
                // Group names with this prefix are resource keys whose label lives under the key
                // plus .group_name; other names are shown as stored.
                if(groupName.startsWith("ueba.subcategory_group"))
                {
                    groupName = rb.getString(groupName.concat(".group_name"));
                }
                String reportName = rb.getString(dataset.getAsString("UEBA_REPORT_NAME"));
                // Labels read "<group> - <report>", the same shape getReportSearch builds.
                jsonObject.put("REPORT_NAME",groupName.concat(" - ").concat(reportName));
                jsonObject.put("REPORT_ID", dataset.getAsLong("UEBA_REPORT_ID").toString());
                ret.put(jsonObject);
                if(reportCount == limit){
                    return ret;
                }
                reportCount++;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset,con);
        }
        return ret;
    }
    /**
     * With is_other true, this lists rows flagged IS_OTHER; otherwise it lists rows for the
     * running build number. Rows are kept only for the user with id 1, or when the row's role is
     * operator. Duplicate display names are then thinned as the inline comments describe.
     */
    public static JSONArray getLatestUEBAFeatures( ADSResourceBundle rb, ClientRequest cReq, Boolean is_other){
        JSONArray ret = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBANewFeature"));
            query.addSelectColumn(Column.getColumn("UEBANewFeature", "*"));
            Criteria criteria;
            if(is_other){
                criteria = new Criteria(Column.getColumn("UEBANewFeature","IS_OTHER"),is_other, QueryConstants.EQUAL);   
            }else{
                // Parsed once from the build properties and kept in the static field for later
                // calls. A non-numeric value throws NumberFormatException, which the catch below
                // logs, returning an empty list.
                if(buildNumber == null){
                    buildNumber = Long.parseLong(GeneralUtil.getBuildProperty("product.build_number"));
                }            
                criteria = new Criteria(Column.getColumn("UEBANewFeature", "BUILD_NUMBER"), buildNumber, QueryConstants.EQUAL);
            }
            query.setCriteria(criteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            Long adminRoleId = UVHConstants.get("ROLE_ADMIN");
            Long operatorRoleId = UVHConstants.get("ROLE_OPERATOR");
            List<String> featureNames = new ArrayList<>();
            List<Integer> removeIndices = new ArrayList<>();
            while(dataSet != null && dataSet.next()){
                JSONObject jsonObject = new JSONObject();
                Long roleId = dataSet.getAsLong("ROLE_ID");
                String featureDisplayName = dataSet.getAsString("display_name");
                // Rows for roles other than operator reach only the user with id 1.
                if(cReq.getUserId() == 1L || roleId.equals(operatorRoleId)){
                    jsonObject.put("routeName", dataSet.getAsString("route_name"));
                    jsonObject.put("routeDisplayName", rb.getString(featureDisplayName));
                    // A display name seen before marks one of its entries for removal. Non-id-1
                    // users, or admin rows, drop the earlier entry still kept; otherwise the entry
                    // about to be appended is dropped. A dropped entry's name is nulled, so it is
                    // never picked again.
                    String keptName = featureDisplayName;
                    if(featureNames.contains(featureDisplayName)){
                        if(cReq.getUserId() != 1L || roleId.equals(adminRoleId)){
                            int earlierIndex = featureNames.indexOf(featureDisplayName);
                            removeIndices.add(earlierIndex);
                            featureNames.set(earlierIndex, null);
                        }else{
                            // ret.length() is the index the current entry is about to take, since
                            // it is appended just below.
                            removeIndices.add(ret.length());
                            keptName = null;
                        }
                    }
                    featureNames.add(keptName);
                    ret.put(jsonObject);
                }
            }
            // Removals run once per index, from the highest index down, so no removal shifts
            // an index that is still to be removed.
            removeIndices.stream().distinct().sorted(java.util.Comparator.reverseOrder()).forEach(removeIndex -> ret.remove(removeIndex));
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // On an exception, the entries gathered so far are returned without the duplicate
            // removals above.
            return ret;
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return ret;
    }
    /**
     * Filters the new-feature or other-feature list by running strCompare on each entry's
     * localized routeDisplayName.
     */
    public static JSONArray getNewOrOtherFeature(String searchString, ADSResourceBundle rb, ClientRequest cReq, Boolean is_other){
        JSONArray ret = new JSONArray();
        JSONArray jsonArray = getLatestUEBAFeatures(rb, cReq, is_other);
        try {
            // The word array feeds strCompare's all-words fallback.
            String[] searchStringArr = searchString.split(" ");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject object = jsonArray.getJSONObject(i);
                String displayName = object.optString("routeDisplayName",null);
                if(strCompare(displayName,searchString, searchStringArr)){		
                    ret.put(object);
                }
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ret;
    }
    
    /**
     * Searches the settings menu entries visible to the user's role, using the query from
     * getRolefromAction. It keeps actions of the LHS-menu type whose parent is the settings action
     * and whose localized name matches.
     */
    public static JSONArray getSettings(String searchString, ADSResourceBundle rb, ClientRequest cReq){
        JSONArray ret = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        try {
            SelectQuery query = getRolefromAction(cReq);
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            String[] searchStringArr = searchString.split(" ");
            String displayName = "";
            while(dataset != null && dataset.next()){
                if(dataset.getAsLong("ACTION_TYPE_ID").equals(UVHConstants.get("ADSACTIONTYPE_LHS_MENU")) && dataset.getAsLong("PARENT_ACTION_ID").equals(UVHConstants.get("ADSACTION_SETTINGS"))){
                    displayName = rb.getString(dataset.getAsString("DISPLAY_NAME"));
                    if(strCompare(displayName,searchString, searchStringArr)){                        
                            JSONObject rep = new JSONObject();
                            rep.put("routeDisplayName",displayName);
                            rep.put("routeName",dataset.getAsString("ACTION_NAME"));
                            ret.put(rep);
                    }
                }
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return ret;
        }finally {
            DBUtil.closeDataSetAndConnection(dataset,connection);
        }
        return ret;
    }
    /**
     * A help document matches when the search text, ignoring case, is a substring of either its
     * URL or its localized name; unlike strCompare, there is no word-by-word fallback. Because of
     * the if/else-if, each matching row is added once, in query order.
     */
    public static JSONArray getHelpSearch(String searchString, ADSResourceBundle rb){
        JSONArray ret = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAHelpFeature"));
            query.addSelectColumn(Column.getColumn("UEBAHelpFeature", "*"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
            while(dataSet != null && dataSet.next()){
                boolean canAdd = false;
                JSONObject jsonObject = new JSONObject(); 
                String documentName = rb.getString(dataSet.getAsString("DOCUMENT_NAME"));
                if(dataSet.getAsString("url").toLowerCase().contains(searchString.toLowerCase())){
                    jsonObject.put("url",dataSet.getAsString("url"));
                    jsonObject.put("name", documentName);
                    ret.put(jsonObject);
                }
                else if(documentName.toLowerCase().contains(searchString.toLowerCase())){
                    jsonObject.put("url",dataSet.getAsString("url"));
                    jsonObject.put("name", documentName);
                    ret.put(jsonObject);
                }
            }

        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return ret;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return ret;
    }
    /**
     * Groups the getReportSearch matches into modules, in the order each module first appears.
     * Each module carries its categories, the total number of its reports and the capped display
     * count. synchronized serializes calls through this method on the class, since the nested
     * helpers accumulate into the static count and reportCount fields.
     */
    public static synchronized JSONArray getSearchResult(String searchReport, ADSResourceBundle rb,ClientRequest cReq) {
        JSONArray ret = getReportSearch(searchReport,rb,cReq);
        int length = ret.length();
        JSONArray moduleJson = new JSONArray();
        JSONObject moduleObject = new JSONObject();
        try {
            for (int i = 0; i < length; i++) {
                JSONObject json = ret.getJSONObject(i);
                String moduleId = json.optString("MODULE_ID",null);
                // moduleObject only records module ids already emitted, so each module is built
                // once even though its reports are spread over ret.
                if(!(moduleObject.has(moduleId))) {
                    moduleObject.put(moduleId,json.optString("MODULE_NAME",null));
                    JSONArray array = getCategoryForSearch(moduleId,ret);
                    JSONObject object1 = new JSONObject();
                    object1.put("MODULE_NAME",json.optString("MODULE_NAME",null));
                    object1.put("MODULE_ID",json.optString("MODULE_ID",null));
                    // Both totals were accumulated by the getCategoryForSearch call just above;
                    // zeroing them after use keeps the next module's totals separate.
                    object1.put("REPORT_TOTAL_COUNT",count);
                    object1.put("COUNT",reportCount);
                    object1.put("CATEGORY_LIST",array);
                    count = 0;
                    reportCount = 0;
                    moduleJson.put(object1);
                }
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return moduleJson;
    }
    /**
     * Builds one entry per distinct category id within module_id, in first-seen order, each with
     * its full report list.
     */
    public static JSONArray getCategoryForSearch(String module_id,JSONArray ret) {
        JSONObject categoryObject = new JSONObject();
        JSONArray category = new JSONArray();
        try {
            int tempCount = 0;
            int categoryCount = 3;
            for (int i=0;i<ret.length();i++) {
                JSONObject json = ret.getJSONObject(i);
                if (module_id.equals(json.optString("MODULE_ID",null))) {
                    if (!(categoryObject.has(json.optString("CATEGORY_ID",null)))) {
                        categoryObject.put(json.optString("CATEGORY_ID",null),json.optString("CATEGORY",null));
                        JSONObject jsonObject = new JSONObject();
                        // Passing 1 as id makes UNIQUE_ID restart at 1 in each category.
                        JSONArray array = getReportForSearch(json.optString("CATEGORY_ID",null), ret,1);
                        jsonObject.put("CATEGORY",json.optString("CATEGORY",null));
                        // count - tempCount is the number of reports just added for this category,
                        // and reportCount grows by at most 3 per category. For example, with
                        // categories of 5 and 2 reports, count goes 0, 5, 7 and reportCount gains
                        // 3 then 2, ending at 5 against a total of 7.
                        if(categoryCount<count-tempCount) {
                            reportCount+=3;
                        }else{
                            reportCount+=(count-tempCount);
                        }
                        tempCount = count;
                        jsonObject.put("REPORT_LIST",array);
                        category.put(jsonObject);
                    }
                }
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return category;
    }
    /**
     * Collects every entry of ret with the given category id, numbering them id, id+1 and so on in
     * UNIQUE_ID, and adds each one to the static count.
     */
    public static JSONArray getReportForSearch(String category_id,JSONArray ret,int id) {
        JSONArray reportJson = new JSONArray();
        try {
            for(int i=0;i<ret.length();i++) {
                JSONObject json = ret.getJSONObject(i);
                if(category_id.equals(json.optString("CATEGORY_ID",null))) {
                    JSONObject reportObject = new JSONObject();
                    reportObject.put("REPORT_ID",json.optString("REPORT_ID",null));
                    reportObject.put("REPORT_NAME",json.optString("REPORT_NAME",null));
                    reportObject.put("UNIQUE_ID",id++);
                    reportJson.put(reportObject);
                    count++;
                }
            }
            
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return reportJson;
    }

    /**
     * Matches each cached row against the localized report name, then the group name, then the
     * category, stopping at the first match. Matches from the custom-report module are kept only
     * when ReportUtil.customReportViewable allows the user; matches from every other module are
     * kept.
     */
    public static JSONArray getReportSearch(String searchReport, ADSResourceBundle rb, ClientRequest cReq){
        JSONArray searchReportsTempTable = GlobalSearchRunnable.getSearchReportsTempTable();
        JSONArray ret = new JSONArray();
        try {
            Long moduleId;
            int searchReportsTempTableLength = searchReportsTempTable.length();
            String[] searchReportArr = searchReport.split(" ");
            for(int i = 0; i < searchReportsTempTableLength; i++){
                JSONObject jsonObject = searchReportsTempTable.getJSONObject(i);
                // CATEGORY_ID must parse as a long; a missing or non-numeric value throws, and the
                // catch ends the scan with the matches found so far.
                Long categoryId = Long.parseLong(jsonObject.optString("CATEGORY_ID",null));
                String name = rb.getString(jsonObject.optString("UEBA_REPORT_NAME",null));
                String category = rb.getString(jsonObject.optString("CATEGORY",null));
                String groupName = jsonObject.optString("GROUP_NAME",null);
                if(groupName.startsWith("ueba.subcategory_group"))
                {
                    groupName = rb.getString(groupName.concat(".group_name"));
                }
                boolean canAdd = false;
                if(!canAdd){
                    canAdd = strCompare(name,searchReport, searchReportArr);
                }
                if(!canAdd){
                    canAdd = strCompare(groupName,searchReport, searchReportArr);
                }
                if(!canAdd){
                    canAdd = strCompare(category,searchReport, searchReportArr);
                }
                if(canAdd){
                    JSONObject rep = new JSONObject();
                    String groupReport = groupName.concat(" - ").concat(name);
                    rep.put("MODULE_NAME", rb.getString(jsonObject.optString("MODULE_NAME",null)));
                    rep.put("MODULE_ID",jsonObject.optString("MODULE_ID",null));
                    rep.put("CATEGORY",category);
                    rep.put("CATEGORY_ID",jsonObject.optString("CATEGORY_ID",null));
                    rep.put("REPORT_NAME",groupReport);
                    rep.put("REPORT_ID",jsonObject.get("UEBA_REPORT_ID"));
                    moduleId = jsonObject.getLong("MODULE_ID");
                    // The Long constant is unboxed here, so module ids are compared by value.
                    if(moduleId == UVHConstants.get("MODULE_CUSTOM_REPORT").longValue()){
                        if(ReportUtil.customReportViewable(jsonObject.getLong("UEBA_REPORT_ID"), cReq.getUserId())){
                            ret.put(rep);
                        }
                    }else{
                        ret.put(rep);
                    }
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ret;
    }
    /**
     * Returns true when searchReport, ignoring case, occurs as a whole in searchTerm. Failing
     * that, a multi-word search matches only if every word occurs in searchTerm and none is a
     * single character. For "User Logon Activity", "logon user" matches word by word, while "a
     * logon" fails on its one-letter word. A single-word search has no fallback.
     */
    private static boolean strCompare(String searchTerm, String searchReport, String[] searchReportArray){
        Boolean ret = false;
        int arrlength = searchReportArray.length;
        ret = searchTerm.toLowerCase().contains(searchReport.toLowerCase());
        if(!ret && arrlength > 1){
            int found = 0;
            for (int j = 0; j < arrlength; j++) {
                // Consecutive spaces in the search yield empty words, which have length 0 and are
                // contained in any term, so they count as found.
                if(searchTerm.toLowerCase().contains(searchReportArray[j].toLowerCase()) && (searchReportArray[j].length() != 1)){
                    found = found + 1;
                } else{
                    return false;
                }
            }
            ret = found == arrlength;
        }
        return ret;
    }
    /**
     * Selects actions left-joined to their role mappings, filtered to the role
     * UEBATechnicianHandler returns for the user. The criterion on the joined ROLE_ID leaves only
     * actions mapped to that role.
     */
    private static SelectQuery getRolefromAction(ClientRequest cReq){
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addSelectColumn(Column.getColumn("ADSActions", "*"));
        query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
        Join leftJoin = new Join(Table.getTable("ADSActions"), Table.getTable("ADSRoleVsActions"), new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.LEFT_JOIN);
        Long roleIdfromUVHvalues = UEBATechnicianHandler.getUsersRoleId(cReq.getUserId());
        Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleIdfromUVHvalues, QueryConstants.EQUAL);
        query.addJoin(leftJoin);
        query.setCriteria(crit);
        return query;
    }
}
