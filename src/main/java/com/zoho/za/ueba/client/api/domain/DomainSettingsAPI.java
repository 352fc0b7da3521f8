/*
 * Serves the HTTP endpoints behind domain configuration: listing configured domains and their
 * users and groups, adding, editing and deleting a domain, starting a sync, changing watchlists
 * and polling sync progress. Each public method reads request parameters (often a JSON string in
 * "req"), hands the work to the same-package DomainHandler, the common DomainHandler, the
 * persistence layer, SyncInitiator or TechnicianAudit, and writes one JSON string through
 * ClientRequest.writeResponse. Every method catches Exception and only logs it through
 * LogWriter.EXCEPTION, so a failure before writeResponse leaves the client with no body. The class
 * keeps no per-request state; syncNow, addDomain and editDomain read LOGIN_ID (and addDomain also
 * DOMAIN_NAME) from the HTTP session. Progress polling has no server-side memory of its own: the
 * client sends back the activeList lists it got on the previous call.
 */
package com.zoho.za.ueba.client.api.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.Credential;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.adsync.SyncInitiator;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainSettingsAPI {

    /**
     * The single shared instance, created lazily by getInstance. It is volatile so that a thread
     * reading it outside the lock sees a fully built object. The class has no other fields, so the
     * instance carries no state.
     */
    private static volatile DomainSettingsAPI INSTANCE = null;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static DomainSettingsAPI getInstance(){
        if (INSTANCE == null) {
            synchronized (DomainSettingsAPI.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DomainSettingsAPI();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Returns {"scheduleInfo": ..., "domainData": ...} for one domain, both parts built by the
     * same-package DomainHandler. A missing or non-numeric domainId makes parseLong throw, and the
     * catch only logs it, so nothing is written.
     */
    public void getDomainFormData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            JSONObject retData = new JSONObject();
            Long domainId = Long.parseLong(request.getParameter("domainId"));
            retData.put("scheduleInfo", DomainHandler.getScheduleInfo(domainId));
            retData.put("domainData", DomainHandler.getDomainDetailsJSON(domainId));
            cReq.writeResponse(retData.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Starts a directory sync for one domain and answers {"isSuccess": true} as soon as
     * SyncInitiator.startSync returns. The answer does not carry the sync's outcome;
     * getActiveSyncCount reports that on later polls.
     */
    public void syncNow(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            JSONObject retData = new JSONObject();
            Long domainId = Long.parseLong(request.getParameter("domainId"));
            HttpSession session = request.getSession();
            // The session must hold LOGIN_ID. Calling toString on a missing attribute throws, and
            // the request ends in the catch with no response.
            Long loginId = Long.parseLong(session.getAttribute("LOGIN_ID").toString());
            JSONObject initiatorInfo = new JSONObject();
            // The initiator record carries the user name for the login, the login id and the
            // client IP address under hostName. editDomain builds the same three keys before it
            // starts a sync.
            initiatorInfo.put("initiator", GeneralUtil.getUserName(loginId));
            initiatorInfo.put("loginId", loginId);
            initiatorInfo.put("hostName", GeneralUtil.getClientIpAddress(request));
            SyncInitiator.startSync(domainId, initiatorInfo, false, new String[]{});
            retData.put("isSuccess", true);
            cReq.writeResponse(retData.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Returns one page of a domain's users for a popup table with a single searchable NAME column.
     * The rows come from the per-domain table UEBAADUserDetails_<domainId>, sorted by NAME
     * ascending, with deleted rows left out. Steps: read popupTableInputParams from "req", let
     * UEBACustomViewAPI.getReportTableRangeList adjust them, build the column definition, turn
     * searchData into criteria, count every match, then fetch the requested range. The request's
     * params object is returned with the added keys.
     */
    public void getUsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            ADSResourceBundle rb = cReq.getRb();
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            JSONObject tableInputParams = inputJSONObject.getJSONObject("popupTableInputParams");
            JSONObject searchData = tableInputParams.optJSONObject("searchData");
            if(searchData == null){
                searchData = new JSONObject();
            }
            // isSearch is set whenever any search key is present, even when its value is empty or
            // it names no searchable column.
            if(searchData.length() != 0){
                tableInputParams.put("isSearch", true);
            }
            // This runs before startValue and rangeValue are read with getInt further down. getInt
            // throws if either key is still absent after this call.
            UEBACustomViewAPI.getReportTableRangeList(tableInputParams);
            tableInputParams.put("showSearch", true);
            tableInputParams.put("showSearchMethod", "searchAction");
            JSONArray columnList = new JSONArray();
            JSONObject columnDetailsMap = new JSONObject();
            columnDetailsMap.put("columnAlias", "NAME");
            columnDetailsMap.put("displayname", rb.getString("ueba.common.username"));
            columnDetailsMap.put("column_conf_id", 1);
            columnDetailsMap.put("visible", true);
            columnDetailsMap.put("bgColumn", false);
            columnDetailsMap.put("searchenabled", true);
            // Sends the current NAME search text back with the column, or an empty string when no
            // NAME search was sent.
            columnDetailsMap.put("searchValue", searchData.has("NAME") ? searchData.get("NAME") : "");
            columnList.put(columnDetailsMap);
            JSONArray usersDataList = new JSONArray();
            // Parsing to Long and back to a String means only a plain number is appended to the
            // table name. For example, "12" gives UEBAADUserDetails_12, while "12x" throws and
            // nothing is returned.
            String domainId = String.valueOf(Long.parseLong(inputJSONObject.get("domainId").toString()));
            String tableName = "UEBAADUserDetails_" + domainId;
            Criteria searchCriteria = null;
			Iterator iter = searchData.keys();
            while(iter.hasNext()){
                String searchKey = (String)iter.next();
                // Only keys that match a searchenabled column in columnList reach the query. Here
                // that is only NAME, so any other key in searchData is never used as a column
                // name.
                if (!isSearchableColumn(columnList, searchKey)) {
                    continue;
                }
                Object searchValue = searchData.get(searchKey);
				Criteria criteria = null;
                // A blank value builds no CONTAINS criteria. The null is passed to
                // DBUtil.combineCriteria as it is.
                if (!searchValue.toString().equalsIgnoreCase("")) {
					criteria = new Criteria(Column.getColumn(tableName, searchKey), searchValue, QueryConstants.CONTAINS, false);
				}
				searchCriteria = DBUtil.combineCriteria(criteria, searchCriteria);
			}
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            query.addSortColumn(new SortColumn(tableName, "NAME", true));
            // The IS_DELETED = false filter is joined with the search criteria into one criteria,
            // so the count and the page below use exactly the same filter.
            Criteria delCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), false, QueryConstants.EQUAL);
            Criteria criteria = DBUtil.combineCriteria(delCriteria, searchCriteria);
            query.setCriteria(criteria);
            // The count is taken before setRange, through getPersistenceLite, so it covers every
            // matching row and not just the page. For example, 250 matches with rangeValue 25 give
            // totalCount 250 but at most 25 rows.
            long totalCount = CommonUtil.getPersistenceLite().get(query).size(tableName);
            query.setRange(new Range(tableInputParams.getInt("startValue"), tableInputParams.getInt("rangeValue")));
            DataObject dobj = CommonUtil.getPersistence().get(query);
            // Both empty-table messages are set whenever nothing matches, whether or not a search
            // was applied.
            if (totalCount <= 0) {
                tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
                tableInputParams.put("emptyTableMessage2", rb.getString("ueba_tabletext_clearsearch"));
            }
            tableInputParams.put("totalCount", totalCount);
            if(!dobj.isEmpty()){
                Iterator iterator = dobj.getRows(tableName);
                int i = 0;
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    JSONObject rowData = new JSONObject();
                    rowData.put("bgColumn", false);
                    rowData.put("visible", true);
                    rowData.put("isData", true);
                    rowData.put("escapeHTML", true);
                    rowData.put("columnAlias", "NAME");
                    rowData.put("columnValue", row.get("NAME"));
                    JSONArray rowArray = new JSONArray();
                    rowArray.put(rowData);
                    JSONObject userObject = new JSONObject();
                    userObject.put("columnValues", rowArray);
                    userObject.put("rowClass", "cur-pointer");
                    // rowId is the row's 0-based position within this page, not a database id, so
                    // it starts again at 0 on every page.
                    userObject.put("rowId", i++);
                    usersDataList.put(userObject);
                }
            }
            JSONObject tableData = new JSONObject();
            tableData.put("tableDataList", usersDataList);
            tableData.put("tableColumnList", columnList);
            JSONObject returnData = new JSONObject();
            returnData.put("tableInputParams", tableInputParams);
            returnData.put("tableData", tableData);
            cReq.writeResponse(returnData.toString());
        } 
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Returns true only when columnList has an object whose columnAlias equals the key exactly
     * (case-sensitive) and whose searchenabled flag is true. Entries that are not JSON objects are
     * skipped. An empty list gives false.
     */
    private static boolean isSearchableColumn(JSONArray columnList, String columnAlias) {
        for (int i = 0; i < columnList.length(); i++) {
            JSONObject column = columnList.optJSONObject(i);
            if (column != null && column.optBoolean("searchenabled") && columnAlias.equals(column.optString("columnAlias"))) {
                return true;
            }
        }
        return false;
    }

     /**
      * Builds the configured-domains table. Column definitions come from
      * DomainHandler.getTableColumnList, and the rows and total from
      * DomainHandler.getTableDataList, which also receives the client's activeList and the request
      * locale. sortOrder "ASC" in any letter case gives isAscending true. Any other value,
      * including a missing one (optString returns ""), gives false.
      */
     public void getConfiguredDomains(final HttpServletRequest request,final HttpServletResponse response) {
        try {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            ClientRequest cReq = new ClientRequest(request,response);
            boolean isAscending;
            String sortOrder = inputJSONObject.optString("sortOrder");
            ADSResourceBundle rb = cReq.getRb();
            // tableInputParams and activeList are optional. Empty defaults are used when they are
            // absent, so only "req" itself must parse.
            JSONObject tabInputParams = inputJSONObject.has("tableInputParams")?inputJSONObject.getJSONObject("tableInputParams"):new JSONObject();
            JSONArray activeList = inputJSONObject.has("activeList")?inputJSONObject.getJSONArray("activeList"):new JSONArray();
            
            UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
            HashMap<String,Object> returnListMap = new HashMap<String,Object>();
            isAscending = sortOrder.equalsIgnoreCase("ASC");
            JSONArray columnList = DomainHandler.getTableColumnList(rb);
            returnListMap.put("tableColumnList", columnList);
            JSONObject tableData = DomainHandler.getTableDataList(columnList, tabInputParams,activeList, isAscending,rb,cReq.getLocale());
            JSONArray tableDataList = tableData.getJSONArray("tableDataListArray");
            // totalCount may arrive as a number or as a string. Passing it through toString and
            // parseInt accepts both, but a value that is not an integer throws.
            int count = Integer.parseInt(tableData.get("totalCount").toString());
            // With no rows, the params get the no-data message and an emptyTableAction marker for
            // the client.
            if (count == 0) {
                tabInputParams.put("emptyTableMessage", rb.getString("ueba.ChartUtil.No_Data_Available"));
                tabInputParams.put("emptyTableAction","emptyTableAction");
            }
            returnListMap.put("tableDataList", tableDataList);
            tabInputParams.put("totalCount", tableData.get("totalCount"));
            returnListMap.put("tableInputParams", tabInputParams);
            cReq.writeResponse(JSONUtil.mapToJSONString(new HashMap<String, Object>(returnListMap)));
        } 
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
     }
     
     /**
      * Adds a new domain. It checks the length limits and DC_LIST, then calls the common
      * DomainHandler.addDomain. On success it refreshes the caller's session roles, writes an
      * audit record and creates or updates the sync schedule. The handler's result object is
      * always written as the response, and a failed add is also audited.
      */
     public void addDomain(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            ClientRequest cReq = new ClientRequest(request,response);
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // A missing DOMAIN_NAME gives null here. The length check below then throws into the
            // catch, and the request ends with only a log entry.
            String domainName = inputJSONObject.optString("DOMAIN_NAME",null);
            Credential cred = Credential.getCredential(inputJSONObject);
            //Character Limit validation check for user inputs.
            if(!(domainName.length() >= 100) && !(cred.getUserName().length() >= 100) && !(cred.getPassword().length() >= 100)){
                // This branch runs only when the domain name, the credential user name and the
                // password are each at most 99 characters, because the checks use >= 100.
                List<String> dcList = new ArrayList<>();
                // isNull is true both when DC_LIST is absent and when it holds JSON null. Either
                // way the request fails with only a log entry.
                if(inputJSONObject.isNull("DC_LIST")){
                    throw new Exception("Invalid Parameter");
                }
                JSONArray dcListJsonArray = inputJSONObject.getJSONArray("DC_LIST");
                for(int dcIndex=0;dcIndex<dcListJsonArray.length();dcIndex++) {
                    String dc = String.valueOf(dcListJsonArray.get(dcIndex));
                    // The same 100-character limit applies to each domain controller name. The
                    // failure response is written first, and the throw then stops the loop before
                    // any domain is added. The catch below only logs it.
                    if(dc.length() >= 100){
                        JSONObject retObject = new JSONObject();
                        retObject.put("isSuccess",false);
                        retObject.put("statusMsg", "ueba.domain_confg.domain.invalid_parameters");
                        cReq.writeResponse(retObject.toString());
                        throw new Exception("Invalid Parameter");
                    }
                    dcList.add(dc);
                }
                JSONObject retObject = com.zoho.za.ueba.common.domain.DomainHandler.addDomain(domainName,dcList,cred);
                // isSuccess may be a Boolean or a string. toString followed by parseBoolean
                // accepts both, and any value other than "true" (in any letter case) counts as a
                // failure.
                if(Boolean.parseBoolean(retObject.get("isSuccess").toString()))  {
                    UEBAADAuthentication adAuthenticate = new UEBAADAuthentication();
                    // Roles are reset for the logged-in user's own session domain (the session's
                    // DOMAIN_NAME), not for the domain just added. LOGIN_ID is cast straight to
                    // Long here, so it must be stored as a Long. syncNow instead parses its string
                    // form.
                    adAuthenticate.setRoles(session, session.getAttribute("DOMAIN_NAME").toString(), (Long)session.getAttribute("LOGIN_ID"));
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_DOMAIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.domain_add_successful", domainName);
                    // The new domain's id is looked up by name, because the add result is read
                    // only for isSuccess.
                    Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
                    long scheduleId = com.zoho.za.ueba.common.domain.DomainHandler.getScheduleId(domainId);
                    // A schedule id of 0 is treated as "no schedule yet", so a fresh schedule is
                    // created. Any other id is updated with the same input JSON.
                    if(scheduleId == 0){
                        com.zoho.za.ueba.common.domain.DomainHandler.createSchedule(inputJSONObject, domainId);
                        // The IS_USERS_IMPORTED flag is written only when the cached value is not
                        // already "true". Both the stored system parameter and the in-memory
                        // AppData copy are updated so they agree.
                        if(!AppData.getInstance().isUsersImported.equalsIgnoreCase("true")){
                            LogWriter.DBSYNC.info("Updating system param IS_USERS_IMPORTED to true");
                            GeneralUtil.updateSystemParams("IS_USERS_IMPORTED", "true");
                            AppData.getInstance().isUsersImported = "true";
                        }
                    }
                    else{
                        com.zoho.za.ueba.common.domain.DomainHandler.updateSchedule(inputJSONObject, domainId);
                    }

                }
                else  {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_DOMAIN, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.domain_add_failed", domainName);
                }
                cReq.writeResponse(retObject.toString());
            }
            else{
                // Over-length input gets the same failure response as an over-length domain
                // controller name. The throw then ends in the catch, where it is logged.
                JSONObject retObject = new JSONObject();
                retObject.put("isSuccess",false);
                retObject.put("statusMsg", "ueba.domain_confg.domain.invalid_parameters");
                cReq.writeResponse(retObject.toString());
                throw new Exception("Invalid Parameter");
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
     
    /**
     * Returns the users table and the groups table in one response. The optional parameters
     * adUsersTableData and adGroupsTableData each may hold tableparams and tablenavigate, and
     * empty objects are used for anything missing. The users table is looked up by domainId and
     * the groups table by domainName; both are required, and nothing here checks that they name
     * the same domain.
     */
    public void getDomainUsersAndGroups(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject returnObject = new JSONObject();
            JSONObject adUserTableData = new JSONObject();
            if (request.getParameter("adUsersTableData") != null) {
                adUserTableData = new JSONObject(request.getParameter("adUsersTableData"));
            }
            JSONObject adGroupTableData = new JSONObject();
            if (request.getParameter("adGroupsTableData") != null) {
                adGroupTableData = new JSONObject(request.getParameter("adGroupsTableData"));
            }
            Long domainId = Long.parseLong(request.getParameter("domainId"));
            String domainName = request.getParameter("domainName");
            JSONObject tableInputParams = adUserTableData.has("tableparams")?adUserTableData.getJSONObject("tableparams"):new JSONObject();
            JSONObject tableNavigate = adUserTableData.has("tablenavigate")?adUserTableData.getJSONObject("tablenavigate"):new JSONObject();
            // tableInputParams and tableNavigate are reassigned after this call, so the users
            // table is built before the group parameters replace them.
            returnObject.put("adUsersTableData", DomainHandler.getDomainUsersTableData(tableInputParams, tableNavigate, domainId, cReq));
            tableInputParams = adGroupTableData.has("tableparams")?adGroupTableData.getJSONObject("tableparams"):new JSONObject();
            tableNavigate = adGroupTableData.has("tablenavigate")?adGroupTableData.getJSONObject("tablenavigate"):new JSONObject();
            returnObject.put("adGroupsTableData", DomainHandler.getADGroupWatchListTableData(tableInputParams, tableNavigate, domainName, cReq));
            cReq.writeResponse(returnObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Same users table as getDomainUsersAndGroups, but tableparams and tablenavigate are read as
     * separate top-level request parameters, not nested in a wrapper object.
     */
    public void getDomainUsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject tableInputParams = new JSONObject();
            if (request.getParameter("tableparams") != null) {
                tableInputParams = new JSONObject(request.getParameter("tableparams"));
            }
            JSONObject tableNavigate = new JSONObject();
            if (request.getParameter("tablenavigate") != null) {
                tableNavigate = new JSONObject(request.getParameter("tablenavigate"));
            }
            Long domainId = Long.parseLong(request.getParameter("domainId"));
            JSONObject returnObject = DomainHandler.getDomainUsersTableData(tableInputParams, tableNavigate, domainId, cReq);
            cReq.writeResponse(returnObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Groups table alone, keyed by domainName. A missing domainName is passed on as null.
     */
    public void getDomainGroups(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject tableInputParams = new JSONObject();
            if (request.getParameter("tableparams") != null) {
                tableInputParams = new JSONObject(request.getParameter("tableparams"));
            }
            JSONObject tableNavigate = new JSONObject();
            if (request.getParameter("tablenavigate") != null) {
                tableNavigate = new JSONObject(request.getParameter("tablenavigate"));
            }
            String domainName = request.getParameter("domainName");
            JSONObject returnObject = DomainHandler.getADGroupWatchListTableData(tableInputParams, tableNavigate, domainName, cReq);
            cReq.writeResponse(returnObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Users of one group in one domain. domainId and groupId are both required numbers, and the
     * last argument is always null from this endpoint.
     */
    public void getDomainGroupUsers(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject tableInputParams = request.getParameter("tableparams") != null ? new JSONObject(request.getParameter("tableparams")) : new JSONObject();
            JSONObject tableNavigate = request.getParameter("tablenavigate") != null ? new JSONObject(request.getParameter("tablenavigate")) : new JSONObject();
            Long domainId = Long.parseLong(request.getParameter("domainId"));
            Long groupId = Long.parseLong(request.getParameter("groupId"));
            JSONObject returnObject = DomainHandler.getDomainGroupUsersTableData(tableInputParams, tableNavigate, domainId, groupId, cReq, null);
            cReq.writeResponse(returnObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    
    /**
     * Maps the given unique ids to entity ids for the domain through
     * DomainHandler.getEntityIdsFromUniqueIds, then sets their watchlist flag with EntitiesUtil.
     * The response is {"status": result}. domainId is parsed as an int here, unlike the Long used
     * by the other methods, so a value outside the int range throws.
     */
    public void updateUsersWatchList(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONArray uniqueIds = new JSONArray(request.getParameter("uniqueIds"));
            // parseBoolean treats anything other than "true" (in any letter case), including a
            // missing parameter, as false, which removes the entities from the watchlist.
            boolean isWatchlisted = Boolean.parseBoolean(request.getParameter("isWatchlisted"));
            int domainId = Integer.parseInt(request.getParameter("domainId"));
            boolean result = EntitiesUtil.updateEntitiesWatchlist(DomainHandler.getEntityIdsFromUniqueIds(uniqueIds, domainId), isWatchlisted, request);
            cReq.writeResponse(new JSONObject().put("status", result).toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Sets or clears the watchlist flag for the listed AD group ids through
     * DomainHandler.updateADDomainGroupsWatchlist and returns that handler's JSON unchanged.
     */
    public void updateADGroupsWatchlist(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            List<Object> groupIds = JSONUtil.JSONArrayToList(new JSONArray(request.getParameter("groupIds")));
            boolean isWatchlisted = Boolean.parseBoolean(request.getParameter("isWatchlisted"));
            JSONObject returnObject = DomainHandler.updateADDomainGroupsWatchlist(groupIds, isWatchlisted, request);
            cReq.writeResponse(returnObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * Updates an existing domain's name, domain controllers and credential through the common
     * DomainHandler.updateDomain. On success it may start a sync, always updates the schedule and
     * writes an audit record. On failure it returns the handler's status message and audits the
     * failure.
     */
    public void editDomain(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            HttpSession session = request.getSession();
            Long loginId = Long.parseLong(session.getAttribute("LOGIN_ID").toString());
            JSONObject retObject = new JSONObject();
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            String domainName = inputJSONObject.optString("DOMAIN_NAME",null);
            //Limit validation check for user input data
            if(!(domainName.length() > 100)){
                Credential cred = Credential.getCredential(inputJSONObject);
                ArrayList<String> dcList = new ArrayList<>();
                if(inputJSONObject.isNull("DC_LIST")){
                    throw new Exception("Invalid Parameter");
                }
                JSONArray dcListJsonArray = inputJSONObject.getJSONArray("DC_LIST");
                for(int dcIndex=0;dcIndex<dcListJsonArray.length();dcIndex++){
                    dcList.add(String.valueOf(dcListJsonArray.get(dcIndex)));
                }
                String statusMsg = com.zoho.za.ueba.common.domain.DomainHandler.updateDomain(domainName,dcList,cred);
                // updateDomain reports success with the string "success" in any letter case. Any
                // other string is sent to the client as the status message.
                if(statusMsg.equalsIgnoreCase("success"))  {
                    retObject.put("statusMsg","ads.domain_confg.native.success.configured");
                    retObject.put("isSuccess",true);
                    Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
                    String status = "";
                    Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                    DataObject dobj = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria);
                    if(!dobj.isEmpty()) {
                        status =  dobj.getFirstValue("UEBAConfiguredDomains", "LAST_SYNC_STATUS").toString();
                        // The stored status is compared as raw text. A domain whose last sync
                        // ended "ueba.import_users.completed" is not synced again. Any other
                        // stored value, including a JSON status object like the ones
                        // getActiveSyncCount parses, starts a new sync.
                        if(!status.equals("ueba.import_users.completed")){
                            JSONObject initiatorInfo = new JSONObject();
                            initiatorInfo.put("initiator", GeneralUtil.getUserName(loginId));
                            initiatorInfo.put("loginId", loginId);
                            initiatorInfo.put("hostName", GeneralUtil.getClientIpAddress(request));
                            SyncInitiator.startSync(domainId, initiatorInfo, false, new String[]{});
                        }
                    }
                    // The schedule is updated whether or not a sync was started, and also when no
                    // UEBAConfiguredDomains row exists for the domain.
                    com.zoho.za.ueba.common.domain.DomainHandler.updateSchedule(inputJSONObject, domainId);
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.UPDATE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.domain_update_successful", domainName);
                }
                else  {
                    retObject.put("statusMsg",statusMsg);
                    retObject.put("isSuccess",false);
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.UPDATE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.domain_update_failed", domainName);
                }
                cReq.writeResponse(retObject.toString());
            }
            else{
                throw new Exception("Invalid Parameter");
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Deletes a domain, clears static peer-group attributes, and audits the outcome with the
     * domain's name.
     */
    public void deleteDomain(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            Long domainId = Long.parseLong(request.getParameter("domainId"));
            // The name is read before the delete runs, so that the audit entries below can carry
            // it.
            String domainName = DomainHandler.getDomainNameFromId(domainId);
            JSONObject status = DomainHandler.deleteDomain(domainId);
            JSONObject retObject = new JSONObject();
            // getBoolean throws when the handler's status has no isSuccess key, and the catch then
            // leaves the client without a response.
            Boolean isSuccess = status.getBoolean("isSuccess");
            retObject.put("isSuccess",isSuccess);
            
            // This cleanup runs after every delete attempt, successful or not.
            PeerGroupsUtil.handleStaticPGAttributesRemoval();

            if(isSuccess){
                retObject.put("statusMsg","ueba.import_users.domain_deleted_successfully");
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.DELETE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.domain_delete_successful", domainName);
            }
            else{
                // When the handler gives no statusMsg, the generic delete-failed key is used
                // instead.
                String statusMsg = status.optString("statusMsg","ueba.import_users.domain_delete_failed");
                retObject.put("statusMsg",statusMsg);
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.DELETE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.domain_delete_failed", domainName);
            }
            cReq.writeResponse(retObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Polling endpoint for sync progress. The client sends activeList and activePhotoSyncList,
     * which hold the ids of domains it last saw running. Every UEBAConfiguredDomains row is
     * checked against these lists, and the method reports which of those domains have failed or
     * completed since the last poll. The updated lists are returned so the next poll can pass them
     * back, together with counts of running and idle directory syncs.
     */
    public void getActiveSyncCount(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ClientRequest cReq = new ClientRequest(request,response);
            ADSResourceBundle rb = cReq.getRb();
            // A null criteria fetches every configured domain row.
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAConfiguredDomains", (Criteria)null);
            Iterator rowCounter = dataObject.getRows("UEBAConfiguredDomains");
            // contains and remove below compare against Long.toString(id), so only list entries
            // equal to that string form match. Both lists must be present in "req", or
            // getJSONArray throws.
            ArrayList<Object> activeList = (ArrayList)JSONUtil.JSONArrayToList(inputJSONObject.getJSONArray("activeList"));
            ArrayList<Object> activePhotoSyncList = (ArrayList)JSONUtil.JSONArrayToList(inputJSONObject.getJSONArray("activePhotoSyncList"));
    
            long activeBackupCount=0;
            long inactiveBackupCount=0;
            JSONArray failedList = new JSONArray();
            JSONArray failedPhotoSyncList = new JSONArray();
            JSONArray completedList = new JSONArray();
            JSONArray completedPhotoSyncList = new JSONArray();
            JSONObject returnObject = new JSONObject();
            StringBuilder activeDomains = new StringBuilder();
            
            while(rowCounter.hasNext()) {
                Row row = (Row)rowCounter.next();
                Object columnValue = row.get("LAST_SYNC_STATUS");
                String status = "";
                // LAST_SYNC_STATUS is either a JSON object with status and errorMsg resource keys,
                // which is rendered as "status text(error text)", or a plain resource key. If
                // parsing fails, the plain-key path is used. A JSON status whose key is the failed
                // key therefore renders as the failed text plus the error in brackets, which the
                // startsWith check below still recognises.
                try {
                    JSONObject obj = new JSONObject(columnValue.toString());
                    status = rb.getString(obj.optString("status",null))+"("+rb.getString(obj.optString("errorMsg",null))+")";
                }
                catch(Exception e) {
                    status = rb.getString(columnValue.toString());
                }
                long id = Long.parseLong(row.get("DOMAIN_ID").toString());
                String domainName = DomainHandler.getDomainNameFromId(id);
                // The comparison is made on localized text, with both sides taken from the same
                // bundle, so it works in any locale the bundle covers.
                if(status.equals(rb.getString("ueba.import_users.started"))) {
                    activeBackupCount++;
                    // A running domain is added to activeList only once. On a later poll, its id
                    // being in the list is what lets the code report a finish.
                    if(!activeList.contains(Long.toString(id))){
                        activeList.add(Long.toString(id));
                    }
                }else {
                    // Only a domain the client had seen running produces a notice. Its id is then
                    // removed so the notice appears once. A status that is neither failed nor
                    // completed drops the id without any notice.
                    if(activeList.contains(Long.toString(id))){
                        if(status.startsWith(rb.getString("ueba.import_users.failed"))){
                            failedList.put(domainName);
                        }
                        else if(status.equalsIgnoreCase(rb.getString("ueba.import_users.completed"))){
                            completedList.put(domainName);
                        }
                        activeList.remove(Long.toString(id));
                    }
                    // inactive counts every row that is not running, including domains the client
                    // never saw running.
                    inactiveBackupCount++;
                }
                String photoSyncStatus = row.get("PHOTO_SYNC_STATUS").toString();
                // Photo sync status is compared as raw text: "Started" must match case exactly,
                // while "Failed" and "Completed" are matched ignoring case.
                if(photoSyncStatus.equals("Started")){
                    // Builds a comma-separated list of domains whose photo sync is running. The
                    // empty-string test is true only before the first append, so three domains
                    // give "a, b, c".
                    activeDomains.append((activeDomains.toString().equalsIgnoreCase("") ? domainName : ", "+domainName));
                    if(!activePhotoSyncList.contains(Long.toString(id)))
                        activePhotoSyncList.add(Long.toString(id));
                }else {
                    if(activePhotoSyncList.contains(Long.toString(id))){
                        if(photoSyncStatus.equalsIgnoreCase("Failed")){
                            failedPhotoSyncList.put(domainName);
                        }
                        else if(photoSyncStatus.equalsIgnoreCase("Completed")){
                            completedPhotoSyncList.put(domainName);
                        }
                        activePhotoSyncList.remove(Long.toString(id));
                    }
                }
            }
            // The failed domain names are joined with ", " and appended directly after the
            // localized prefix text, with no separator added between them.
            if(failedList.length() > 0){
                StringBuilder failedDomains = new StringBuilder();
                for(int i=0;i<failedList.length();i++){
                    failedDomains.append((failedDomains.toString().equalsIgnoreCase("") ? failedList.get(i).toString() : ", "+failedList.get(i).toString()));
                }
                String notifyFailedMsg = rb.getString("ueba.import_users.domain_sync_failed_for")+failedDomains;
                returnObject.put("notifyFailedMsg", notifyFailedMsg);
            }
            if(completedList.length() > 0){
                StringBuilder successDomains = new StringBuilder();
                for(int i=0;i<completedList.length();i++){
                    successDomains.append((successDomains.toString().equalsIgnoreCase("") ? completedList.get(i).toString() : ", "+completedList.get(i).toString()));
                }
                String notifySuccessMsg = rb.getString("ueba.import_users.domain_sync_completed_for")+successDomains;
                returnObject.put("notifySuccessMsg", notifySuccessMsg);
            }    
            // photoSyncStatus reflects the updated list after this poll. An id the client sent
            // that has no row is never removed, so it keeps this flag true.
            if(activePhotoSyncList.size()>0){
                returnObject.put("photoSyncStatus",true);
                returnObject.put("photoSyncDomain",activeDomains);
            }else{
                returnObject.put("photoSyncStatus",false);
            }
            if(failedPhotoSyncList.length() > 0){
                StringBuilder failedDomains = new StringBuilder();
                for(int i=0;i<failedPhotoSyncList.length();i++){
                    failedDomains.append((failedDomains.toString().equalsIgnoreCase("") ? failedPhotoSyncList.get(i).toString() : ", "+failedPhotoSyncList.get(i).toString()));
                }
                String notifyPhotoFailedMsg = rb.getString("ueba.import_users.photo_sync_failed_for")+failedDomains;
                returnObject.put("photoSyncFailedStatus", notifyPhotoFailedMsg);
            }
            if(completedPhotoSyncList.length() > 0){
                StringBuilder successDomains = new StringBuilder();
                for(int i=0;i<completedPhotoSyncList.length();i++){
                    successDomains.append((successDomains.toString().equalsIgnoreCase("") ? completedPhotoSyncList.get(i).toString() : ", "+completedPhotoSyncList.get(i).toString()));
                }
                String notifyPhotoSuccessMsg = rb.getString("ueba.import_users.photo_sync_completed_for")+successDomains;
                returnObject.put("photoSyncSuccessStatus", notifyPhotoSuccessMsg);
            }
            // The lists go back with this poll's additions and removals applied, ready to be sent
            // again on the next call.
            returnObject.put("activeList", JSONUtil.listToJSONArray(activeList));
            returnObject.put("activePhotoSyncList", JSONUtil.listToJSONArray(activePhotoSyncList));
            returnObject.put("active", activeBackupCount);
            returnObject.put("inactive", inactiveBackupCount);
            cReq.writeResponse(returnObject.toString());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Returns the JSON array built by DomainHandler.getDomains, localized with the request's
     * resource bundle.
     */
    public void getDomains(HttpServletRequest request, HttpServletResponse response) {
		try {
            ClientRequest cReq = new ClientRequest(request,response);
            ADSResourceBundle rb = cReq.getRb();
			JSONArray retData = DomainHandler.getDomains(rb);
			cReq.writeResponse(retData.toString());
		} 
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}    

}
