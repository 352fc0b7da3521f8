/*
 * Serves the anomaly report screen in three ways: a page of anomaly rows for a report and custom
 * view, the bucket counts for that report's chart, and a reset of a per-user filter alert flag.
 * Both data methods parse JSON request parameters and check report access with
 * ReportUtil.isValidReport. They then build one Elasticsearch bool query on the ueba_anomalies_*
 * indices from the report's base models, time window, business-hour choice, saved filters and
 * ad-hoc search filters, and write a JSON reply through ClientRequest. Row cells are shaped column
 * by column, with masking through DataMaskUtil and entity links for user and host cells. When no
 * rows come back, the integration state of the contributing products chooses the empty-table
 * message.
 */
package com.zoho.za.ueba.client.api.reports.reportsdisplay;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one shared instance exists, reached through getInstance, and the class has no other field,
 * so all per-request state lives in method locals and concurrent requests do not share data here.
 */
public class ReportsDisplayAPI {
    
    /**
     * Declared volatile so the double-checked lock in getInstance publishes a fully constructed
     * object to threads that read it without taking the lock.
     */
    private static volatile ReportsDisplayAPI instance = null;
    
    /**
     * Double-checked locking: the unlocked first test skips synchronization once the instance
     * exists, and the second test inside the lock stops two threads that both saw null from each
     * creating their own.
     */
    public static ReportsDisplayAPI getInstance() {
        if (instance == null) {
            synchronized (ReportsDisplayAPI.class) {
                if (instance == null) {
                    instance = new ReportsDisplayAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Main method to get the report values
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void getReportData(HttpServletRequest request, HttpServletResponse response) {
        // Reads reportInputParams and tabInputParams from the request as JSON, and a missing
        // parameter becomes an empty object. reportId, cvId, startValue, rangeValue and
        // criteriaType are then read with strict getters, so if any is absent an exception is
        // thrown, the outer catch logs it, and no reply is written. A valid report's reply carries
        // inputParams, reportColumnList, tableSearchOptions, tabInputParams and reportData, and a
        // refused one carries only an error entry.
        try {
                
            // ClientRequest supplies the user ID, resource bundle, locale, time zone, role name
            // and language suffix used throughout, and writes the final reply.
            ClientRequest cReq = new ClientRequest(request, response);

            JSONObject returnData = new JSONObject();
            JSONObject reportInputParams = new JSONObject();
            
            if (request.getParameter("reportInputParams") != null) {
                reportInputParams = new JSONObject(request.getParameter("reportInputParams"));
            }
            
            JSONObject tabInputParams = new JSONObject();
            
            if (request.getParameter("tabInputParams") != null) {
                tabInputParams = new JSONObject(request.getParameter("tabInputParams"));
            }

            Long reportId = reportInputParams.getLong("reportId");

            long userId = cReq.getUserId();
            
            // Access check for this user on this report: on false nothing is queried and the reply
            // holds only the localized access-denied text.
            Boolean isValid = ReportUtil.isValidReport(reportId, userId);
            ADSResourceBundle rb = cReq.getRb();
            
            if (isValid) {
                    
                long cvId = tabInputParams.getLong("cvId");
                JSONArray filterArray = new JSONArray();                    
                // Ad-hoc search from the table toolbar. When advSearchData is present, its
                // searchGroups array becomes the last filter clause added to the query, after the
                // report's saved filters. Otherwise an empty array is passed through the same
                // path.
                JSONObject advSearchData = tabInputParams.optJSONObject("advSearchData");

                if (advSearchData != null) {
                    filterArray = advSearchData.getJSONArray("searchGroups");
                }

                // startValue is 1-based while the search offset is 0-based, so a first page with
                // startValue 1 and rangeValue 25 asks for hits 0 through 24.
                int from = tabInputParams.getInt("startValue") - 1;
                int size = tabInputParams.getInt("rangeValue");
                // Criteria 0 selects the user pivot, 1 the host pivot, and any other value the day
                // view. optInt yields 0 when selectedUserServer is absent, which means user. A
                // criteriaType of -1 forces the day view (2), whatever the report params say.
                int userOrHostCriteria = reportInputParams.optInt("selectedUserServer");
                if (tabInputParams.getInt("criteriaType") == -1) {
                    userOrHostCriteria = 2;
                }

                // An absent or empty sortColumn falls back to TIME, and an absent or empty
                // sortOrder falls back to DESC, so by default the newest anomalies come first.
                String sortColumn = "";
                if (tabInputParams.has("sortColumn")) {
                    sortColumn = tabInputParams.optString("sortColumn");
                }
                
                if (sortColumn == null || sortColumn.equals("")) {
                    sortColumn = "TIME";
                }
                
                String sortOrder = "";
                if (tabInputParams.has("sortOrder")) {
                    sortOrder = tabInputParams.optString("sortOrder");
                }
                
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = "DESC";
                }
                
                // defaultFlag and showAllColFlag are looked up from the custom view only when the
                // client did not send them. They are stored back into tabInputParams so they
                // travel with the reply.
                if(!tabInputParams.has("defaultFlag")) {
                    Boolean defaultFlag = UEBACustomViewAPI.checkDefaultFlag(cvId, reportId);
                    tabInputParams.put("defaultFlag", defaultFlag);
                }
                
                if(!tabInputParams.has("showAllColFlag")) {
                    Boolean showAllColFlag = UEBACustomViewAPI.checkShowAllColFlag(cvId,reportId);
                    tabInputParams.put("showAllColFlag", showAllColFlag);
                }

                // This list fixes the order of the cells in every row built below and is returned
                // as reportColumnList. Each entry carries columnType, visible, and either a
                // columnAlias or a per-sub-category columnAliasArray.
                JSONArray columnList = ReportUtil.getInstance().getReportColumnList(cvId, reportId, sortColumn, sortOrder, rb, userId);
                JSONArray filterColumnList = ReportUtil.getInstance().getFilterColumnList(reportId, cvId, rb);

                response.getWriter();
                HashMap<String, Object> inputParamsReport     = new HashMap<>();
                JSONArray anomaliesArray                      = new JSONArray();
                JSONArray reportRowArray                      = new JSONArray();
                
                // Seeded with 0 so the reply has a count even when the search is skipped. After a
                // search it holds the total number of matching hits, not the page size.
                tabInputParams.put("totalCount", 0);
                    
                // Read once per request. IS_CUSTOM_REPORT, and CREATION_TIME for custom reports,
                // are read with strict getters below, so they must be present.
                JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
                Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
                String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
                boolean isWindows = false;
                
                // The report category decides which severity table converts each hit and is passed
                // to generateFilterQuery for both filter sets. The comparison is case-insensitive
                // against the localized category name.
                if(categoryName.equalsIgnoreCase("Windows")){
                        
                    isWindows = true;
                }
                    
                // When this status check fails, no search runs, reportRowArray stays empty, and
                // the method goes straight to the empty-table message path.
                if (ReportUtil.checkUEBAReportStatus(reportId)) {
                        
                    BoolQueryBuilder query = new BoolQueryBuilder();
                    // A wildcard index pattern, so the search spans every index whose name starts
                    // with ueba_anomalies_.
                    ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
                    String inputDays = reportInputParams.optString("chosenServerValue");
                    
                    if (inputDays == null) {
                        inputDays = "Last 30 Days";
                    }
                        
                    inputParamsReport.put("inputDays", inputDays);

                    // startDate and endDate arrive as epoch seconds, hence the multiplication by
                    // 1000. Each Date is used only to split the value into a yyyy-MM-dd string and
                    // hour, minute and second fields in the server's default time zone.
                    // setTimePeriod then recombines these into FROM and TO.
                    Long startTime = reportInputParams.getLong("startDate");
                    long endTime = reportInputParams.getLong("endDate");

                    Date start = new Date(startTime * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String startDate = sdf.format(start);

                    int startHour = start.getHours();
                    int startMin = start.getMinutes();
                    int startSec = start.getSeconds();

                    Date end = new Date(endTime * 1000);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    String endDate = sdf1.format(end);

                    int endHour = end.getHours();
                    int endMin = end.getMinutes();
                    int endSec = end.getSeconds();

                    inputParamsReport.put("startTime", startDate);
                    inputParamsReport.put("endTime", endDate);
                    inputParamsReport.put("startHour", Integer.toString(startHour));
                    inputParamsReport.put("endHour", Integer.toString(endHour));
                    inputParamsReport.put("startMinute", Integer.toString(startMin));
                    inputParamsReport.put("endMinute", Integer.toString(endMin));
                    inputParamsReport.put("startSecond", Integer.toString(startSec));
                    inputParamsReport.put("endSecond", Integer.toString(endSec));

                    // FROM and TO returned here replace the raw inputs. They bound the TIME range
                    // clause, and CREATION_TIME is compared against FROM.
                    Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
                    startTime = Long.parseLong(periodMap.get("FROM").toString());
                    endTime = Long.parseLong(periodMap.get("TO").toString());
                                        
                    // Comma-separated base model IDs for this report, view and criteria. For
                    // example, "11,12" splits into two terms, and a hit must carry one of them. An
                    // empty string skips the search entirely and only logs it.
                    String mdlIdsString = ReportUtil.getBaseModels(reportId, cvId, userOrHostCriteria);
                    LogWriter.GENERAL.fine("BaseModels for CV_id - "+cvId+"is: "+mdlIdsString);
                            
                    if (!mdlIdsString.equalsIgnoreCase("")) {
                         
                        String[] modelIds = mdlIdsString.split(",");
                        TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);
                        
                        query.must(termsQuery);
                        
                        // A custom report created after the window's FROM gets an extra clause. It
                        // keeps only hits whose UEBA_ANOMALY_TIME lies between CREATION_TIME and
                        // the current time in milliseconds, or is at or above CREATION_TIME times
                        // 10000. Because that inner bool holds only should clauses, at least one
                        // of the two must match. Reports created at or before FROM get no such
                        // limit.
                        if (cusReportStatus.getBoolean("IS_CUSTOM_REPORT")) {

                            if (cusReportStatus.getLong("CREATION_TIME") > startTime) {
                            
                                BoolQueryBuilder customReportQuery = new BoolQueryBuilder();
                             
                                customReportQuery.should(
                                    new BoolQueryBuilder()
                                        .must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME")))
                                        .must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").lte(System.currentTimeMillis())))
                                    .should(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME")*10000));
                                    
                                query.must(customReportQuery);
                            }
                        }
                            
                        // Both bounds are inclusive, so an anomaly stamped exactly at TO is still
                        // returned.
                        RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
                    
                        query.must(timeRangeQuery);
                        
                        // businessHour 0 applies no hour filter, 1 keeps only business time, and
                        // any other nonzero value keeps only time outside it. FROM_TIME and
                        // TO_TIME come from the user's business-hours settings and must parse as
                        // integers, or the outer catch ends the request.
                        int businessHour = reportInputParams.optInt("businessHour");
                        
                        if (businessHour != 0) {
                            
                            JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
                            String fromHour = "";
                            String toHour = "";
                            JSONArray days = null;
                           
                            // A null from getBusinessHours leaves days null, and then no hour
                            // filter is applied.
                            if(businessHours != null) {
                            
                                fromHour = businessHours.get("FROM_TIME").toString();
                                toHour = businessHours.get("TO_TIME").toString();
                                days = businessHours.getJSONArray("DAYS");
                            }
                            
                            ArrayList<Integer> businessDays = new ArrayList<>();
                            
                            for(int loop=0; days != null && loop<days.length(); loop++) {
                            
                                int day =  days.getInt(loop);
                                businessDays.add(day);
                            }
                            
                            if(days == null) {
                                
                                // No business hours are configured, so no hour filter is applied.
                            }
                            else if(businessHour == 1) {
                            
                                // Business time means the day of week is one of the configured
                                // days and the hour lies in the half-open range from FROM_TIME to
                                // TO_TIME. With days 2 to 6 and hours 9 to 18, an anomaly at hour
                                // 17 on day 3 matches and one at hour 18 does not.
                                TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                                query.must(daysQuery);
                                
                                RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
                                query.must(hourQuery);
                            }
                            else {
                        
                               
                                // The first branch of the outside-business-time test: a configured
                                // day at an hour outside the range. With hours 9 to 18, hour 18 on
                                // a business day lands here because the range's upper bound is
                                // exclusive, and so does hour 8.
                                BoolQueryBuilder businessQuery = new BoolQueryBuilder();
                                TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                                businessQuery.must(inDaysQuery);
                                RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
                                businessQuery.mustNot(hourQuery);
                                
                                // If a day is not in business time, all hours are considered
                                
                                BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
                                TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                                nonBusinessQuery.mustNot(notInDaysQuery);
                                
                                // Add both business and non business time to the main query
                                
                                BoolQueryBuilder boolQuery = new BoolQueryBuilder()
                                    .should(businessQuery)
                                    .should(nonBusinessQuery);
                                
                                query.must(boolQuery);
                            }
                        }
                        
                        // Saved report filters come before the pivot drill-down and the ad-hoc
                        // filters. All three are must clauses, so a hit has to pass every one of
                        // them.
                        query.must(ReportsDisplayUtil.generateFilterQuery(ReportUtil.getReportFilterData(reportId), isWindows, cReq.languageSuffix()));
                        
                        List<Long> subCategoryIds = ReportUtil.getUEBAReportSubcategories(reportId);
                        // inputData is the user, host or day value chosen for drill-down. When
                        // present and non-empty, it adds one more required clause and a filterText
                        // label made of the localized caption and the value.
                        Object inputData = tabInputParams.opt("inputData");
                        
                        if (inputData != null && !inputData.toString().equalsIgnoreCase("")) {
                            
                            QueryBuilder inputQuery;
                            String filterText;
                            
                            if (userOrHostCriteria == 0 || userOrHostCriteria == 1) {
                            
                                int columnType = UEBAColumnType.USER.getType();
                                filterText = rb.getString("ueba.common.user")+": "+inputData.toString();
                                
                                if (userOrHostCriteria == 1) {
                                    
                                    columnType = UEBAColumnType.HOST.getType();
                                    filterText = rb.getString("ueba.common.host")+": "+inputData.toString();
                                }
                                
                                // A report can span several sub-categories whose user or host
                                // value sits in different columns. With more than one pivot
                                // column, the clause is an OR of pairs (this sub-category ID, and
                                // this sub-category's column equals the input), so a value only
                                // matches in the column that belongs to each hit's own
                                // sub-category. With one column, a single term on COLUMN_NAME is
                                // enough.
                                JSONObject columnDetails = ReportUtil.getPivotColumnDetails(reportId, columnType, subCategoryIds);
                                JSONArray pivotColumns = columnDetails.optJSONArray("PIVOT_COLUMN_DETAILS");
                                
                                if(pivotColumns != null && pivotColumns.length() > 1) {
                                    
                                    BoolQueryBuilder boolQuery = new BoolQueryBuilder();
                                
                                    for (int i = 0; i < pivotColumns.length(); i++) {
                                        
                                        JSONObject column = pivotColumns.getJSONObject(i);
                                        boolQuery.should(
                                            new BoolQueryBuilder()
                                                .must(new TermQueryBuilder("UEBA_SUB_CATEGORY_ID", column.get("SUB_CATEGORY_ID")))
                                                .must(new TermQueryBuilder(column.getString("COLUMN_NAME"), inputData))
                                        );
                                    }
                                    
                                    inputQuery = boolQuery;
                                }
                                else {
                                    
                                    inputQuery = new TermQueryBuilder(columnDetails.getString("COLUMN_NAME"), inputData);
                                }
                                
                            }
                            else {
                                
                                filterText = rb.getString("ueba.common.day")+": "+inputData.toString();
                                // In the day view the input is a date in the user's locale
                                // pattern. It is reduced to its day of year, so the second day of
                                // a year becomes 2, and matched against UEBA_DAY_OF_YEAR together
                                // with the TIME range above. A string that does not parse throws,
                                // and the outer handler logs it.
                                Date date = new SimpleDateFormat(DateTimeUtil.getDate(), cReq.getLocale()).parse(inputData.toString());

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);

                                inputData = cal.get(Calendar.DAY_OF_YEAR);
                                inputQuery = new TermQueryBuilder("UEBA_DAY_OF_YEAR", inputData);
                            }
                            
                            tabInputParams.put("filterText", filterText);
                            query.must(inputQuery);
                        }
                        // The ad-hoc searchGroups read at the start are applied here with the same
                        // Windows flag and language suffix as the saved filters.
                        query.must(ReportsDisplayUtil.generateFilterQuery(filterArray, isWindows, cReq.languageSuffix()));
                            
                        retriever.setQuery(query);
                        // UEBA_EVENT_DETAILS is left out of each returned source, and everything
                        // else in the document is kept.
                        retriever.setIncludeAndExcludeFields(new String[]{}, new String[]{"UEBA_EVENT_DETAILS"});
                        retriever.setRange(from, size);
                        // The second argument means ascending, so any order other than DESC
                        // (compared case-insensitively) sorts ascending.
                        retriever.addSortField(sortColumn, !(sortOrder.equalsIgnoreCase("DESC")));
                        List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
                        // The total number of matching hits across all pages, while searchHits
                        // holds only the requested slice.
                        tabInputParams.put("totalCount", retriever.getTotalHits());
                        
                        for (SearchHit hit : searchHits) {
                                
                            // prepareAnomalyMessageData first shapes the message field for this
                            // user's time zone, bundle and role. The source is then copied key by
                            // key into a JSONObject that also holds the hit ID as ANOMALY_ID.
                            Map<String, Object> data = hit.getSourceAsMap();
                            AnomalyMessageUtil.prepareAnomalyMessageData(data,"UEBA_ANOMALY_MESSAGE", cReq.getTimeZone(), cReq.getRb(), cReq.getRoleName());
                            String anomalyId = hit.getId();
                            JSONObject event = new JSONObject();
                            
                            event.put("ANOMALY_ID", anomalyId);
                                
                            for (Map.Entry<String, Object> map1 : data.entrySet()) {

                                event.put(map1.getKey(), map1.getValue());
                            }

                            // TIME is read as a long and replaced here by a locale-formatted
                            // string, so every later step, including the TIME cell, sees only
                            // text. A missing or non-numeric TIME throws and ends the whole
                            // request.
                            String formattedTime = DateTimeUtil.formatDate(event.getLong("TIME"), cReq.getLocale());
                            event.put("TIME", formattedTime);
                                
                            if(event.has("SEVERITY")) {
                                    
                                try {
                                        
                                    // hitIsWindows starts from the report's category flag and is
                                    // set per hit from HOSTTYPE, so each hit is converted with its
                                    // own severity table.
                                    boolean hitIsWindows = isWindows;
                                    if (hitIsWindows == false) {
                            
                                        String hostType = event.optString("HOSTTYPE",null);
                                        if (hostType != null && hostType.equalsIgnoreCase("windows")) {
                                        
                                            hitIsWindows = true;
                                        }
                                    }

                                    // A SEVERITY that is not an int, or that fails conversion, is
                                    // logged and left as stored, and the hit is still listed.
                                    int severity = event.getInt("SEVERITY");
                                    event.put("SEVERITY", hitIsWindows ? WindowsSeverityConverter.convertForDisplay(severity) : SysLogSeverityConverter.convertForDisplay(severity));
                                }
                                catch (Exception e) {
                                
                                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                                }
                            }
                            
                            // Sub-category names stored as resource keys are localized: a key of
                            // the form ueba.sub_category.X is looked up as
                            // ueba.sub_category.X.sub_category_name, and other names pass through
                            // unchanged.
                            String subcategory = event.optString("UEBA_SUB_CATEGORY_NAME",null);
                            
                            if (subcategory.startsWith("ueba.sub_category.")) {
                                subcategory = rb.getString(subcategory + ".sub_category_name");
                            }
                                
                            event.put("UEBA_SUB_CATEGORY_NAME", subcategory);
                            event.put("UEBA_ANOMALY_MESSAGE", event.get("UEBA_ANOMALY_MESSAGE"));
                            anomaliesArray.put(event);
                        }
                            
                        // Role, request origin and the mapped-entity map are fixed for the whole
                        // page. A productId request parameter sets isRequestFromLog360, which
                        // changes how user and host cells are built. The map is fetched once and
                        // passed to every verified-user lookup.
                        String roleName = GeneralUtil.getRoleName(userId);
                        boolean isRequestFromLog360 = (request.getParameter("productId") == null) ? false : true;
                        Map<Long, JSONObject> allMappedEntityIdsMap = ReportUtil.getMappedEntityIdsMap();   
                            
                        for (int j=0; j < anomaliesArray.length(); j++) {
                                
                            JSONObject event = anomaliesArray.getJSONObject(j);
                            JSONArray rowArray = new JSONArray();
                                
                            List<String> eventList = new ArrayList();
                            // Gives the names of this sub-category's user column and host column,
                            // so a cell can be recognized as an entity cell by its key.
                            long subCategoryId = event.getLong("UEBA_SUB_CATEGORY_ID");
                            Map<Integer, String> userOrHostField = EventUserMapping.getColumnNamesFromPivotColumns(subCategoryId);
                            String userField = userOrHostField.get(UEBAColumnType.USER.getType());
                            String hostField = userOrHostField.get(UEBAColumnType.HOST.getType());
                            String domainName = "-";
                                
                            // Builds at most one cell per column, in columnList order, so cells
                            // line up with reportColumnList in the reply.
                            for (int i = 0; i < columnList.length(); i++) {
                                    
                                JSONObject columnObj = columnList.getJSONObject(i);
                                int columnType = columnObj.getInt("columnType");
                                String columnAlias = "";
                                
                                // A column has either one alias for all sub-categories or an array
                                // of per-sub-category names. With the array, the entry whose
                                // SUB_CATEGORY_ID equals this anomaly's is used. If none matches,
                                // the alias stays empty and the cell falls back to the placeholder
                                // built further down.
                                if (columnObj.has("columnAlias")) {
                                        
                                    columnAlias = columnObj.get("columnAlias").toString();
                                }
                                else if (columnObj.has("columnAliasArray")) {
                                    
                                    JSONArray childColumnArray = columnObj.getJSONArray("columnAliasArray");
                                    
                                    for (int column = 0; column < childColumnArray.length(); column++) {
                                            
                                        JSONObject childColumnObject = childColumnArray.getJSONObject(column);
                                        
                                        if (childColumnObject.getLong("SUB_CATEGORY_ID") == subCategoryId) {
                                        
                                            columnAlias = childColumnObject.getString("COLUMN_NAME");
                                            break;
                                        }
                                    }
                                }

                                // TIME-type columns are always keyed TIME. The alias is also
                                // written back into columnList, so the column list in the reply
                                // carries it.
                                if (columnObj.optInt("columnType") == UEBAColumnType.TIME.getType()) {
                                    
                                    columnAlias = "TIME";
                                    columnObj.put("columnAlias", columnAlias);
                                }
                                
                                boolean escapeHTML = true;

                                if (columnAlias.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE")) {

                                    escapeHTML = false;
                                }

                                // A column is skipped for this row only when all three hold: some
                                // fields are masked, the column is in ReportUtil.excludedColumns,
                                // and the user is an auditor. For example, an auditor with masking
                                // on gets no cell at all for an excluded column.
                                if(DataMaskUtil.maskedFields.isEmpty() || !ReportUtil.excludedColumns.contains(columnAlias.toUpperCase()) || !UEBATechnicianHandler.isAuditor()) {
                                        
                                    // Invisible columns produce no cell. For a visible one, event
                                    // keys are compared with the alias case-insensitively, and the
                                    // first match builds the cell and ends the scan.
                                    if (Boolean.parseBoolean(columnObj.get("visible").toString()) == true) {
                                            
                                        Iterator iterator = event.keys();
                                        boolean flag = false;
                                            
                                        while (iterator.hasNext()) {

                                            String key = iterator.next().toString();
                                            
                                            if(columnAlias.equalsIgnoreCase(key)) {
                                                
                                                String value = (columnAlias.equals("TIME") == true)? event.get("TIME").toString() : event.get(key).toString();
                                                JSONObject rowData = new JSONObject();
                                                    
                                                rowData.put("bgColumn", false);
                                                rowData.put("visible", true);
                                                rowData.put("escapeHTML", escapeHTML);
                                                rowData.put("columnAlias", key);
                                                // An empty value becomes "-". originalValue keeps
                                                // the unmasked text for the verified-user lookup,
                                                // while columnValue gets the result of getHashValue
                                                // when the key is one of DataMaskUtil.maskedFields.
                                                value = value.isEmpty() ? "-" : value;
                                                String originalValue = value;
                                                
                                                if(DataMaskUtil.maskedFields.contains(key)) {
                                                    
                                                    value = DataMaskUtil.getHashValue(value, key, roleName);
                                                }
                                                
                                                rowData.put("columnValue", value);  
                                                
                                                // An entity cell needs three things: the key is this
                                                // sub-category's user or host column, the column
                                                // type is USER or HOST, and isRequestFromLog360 is
                                                // false. userOrHostValue is 0 for the user column
                                                // and 1 for the host column, and is compared with
                                                // the anomaly's UEBA_ENTITY_TYPE.
                                                if ((key.equalsIgnoreCase(userField) || key.equalsIgnoreCase(hostField)) && (columnType == UEBAColumnType.USER.getType() || columnType == UEBAColumnType.HOST.getType())
                                                    && isRequestFromLog360 == false) {
                                                        
                                                    int userOrHostValue = key.equalsIgnoreCase(userField) ? 0 : 1;
                                                    int entityType = event.getInt("UEBA_ENTITY_TYPE");
                                                    
                                                    // An auditor viewing the entity that is not the
                                                    // anomaly's subject gets plain text, for example the
                                                    // host column (1) on a user anomaly (0). Otherwise
                                                    // the cell becomes a user-entity-details component
                                                    // with verified-user data and the session's tabName.
                                                    // Its ID joins cvId, the row index and the column
                                                    // index, for example 7_0_3, so it is unique within
                                                    // the page.
                                                    if(roleName.equalsIgnoreCase("auditor") && userOrHostValue != entityType) {
                                                        
                                                        rowData.put("isData", true);
                                                    }
                                                    else {
                                                        
                                                        rowData.put("isData", false);
                                                        rowData.put("isComponent", true);
                                                        long entityId = Long.parseLong(event.get("UEBA_ENTITY_ID").toString());

                                                        ReportUtil.getVerifiedUserRowData(entityId, entityType, userOrHostValue, originalValue, event.optString("DOMAIN","-"), event.optString("HOSTNAME","-"), allMappedEntityIdsMap, rowData, key, roleName);
                                                        
                                                        rowData.put("entityType", entityType);
                                                        rowData.put("tabName", request.getSession().getAttribute("tabName"));
                                                        rowData.put("componentName", "user-entity-details");
                                                    
                                                        ReportUtil.getRowData(rowData, ".ueba-left-pane.left-pane-fix", ".table-div", "995", cvId+"_"+j+"_"+i, userOrHostValue);
                                                    }
                                                }
                                                else {
                                                
                                                    // Outside entity cells, a request with
                                                    // isRequestFromLog360 still gets verified-user data
                                                    // for the user column. When that lookup puts
                                                    // isVerifiedUser into rowData, the cell is shown as
                                                    // data with the success icon instead of plain data.
                                                    if ((key.equalsIgnoreCase(userField) && isRequestFromLog360)) {
                                                        
                                                        ReportUtil.getVerifiedUserRowData(Long.parseLong(event.get("UEBA_ENTITY_ID").toString()), event.getInt("UEBA_ENTITY_TYPE"), (key.equalsIgnoreCase(userField) ? 0 : 1),originalValue, event.optString("DOMAIN","-"), event.optString("HOSTNAME","-"),allMappedEntityIdsMap, rowData, key, roleName);
                                                    }
                                                    
                                                    if(rowData.optBoolean("isVerifiedUser", false)) {
                                                    
                                                        rowData.put("isDataWithIcon", true);
                                                        rowData.put("iconClass", "icn-success");
                                                    }
                                                    else {

                                                        rowData.put("isData", true);
                                                            
                                                        if (key.equalsIgnoreCase("TIME")) {

                                                            rowData.put("widthstyle", "min-width:50px;");
                                                        }                                                    
                                                    }
                                                }
                                                
                                                rowArray.put(rowData);
                                                flag = true;
                                                break;
                                            }
                                            else {
                                                
                                                // Keys passed over before a match are checked for
                                                // the event details list and for DOMAIN. Since a
                                                // match ends the scan, domainName is taken from
                                                // DOMAIN only when the scan for some column reaches
                                                // that key ahead of its match; otherwise the row
                                                // reports "-".
                                                if(eventList.isEmpty() && key.equalsIgnoreCase("UEBA_EVENT_DETAILS")) {
                                                
                                                    eventList = (List<String>) event.get(key);
                                                    
                                                }

                                                if(key.equals("DOMAIN")) {
                                                
                                                    domainName = event.getString("DOMAIN");
                                                }
                                            }
                                        }
                                            
                                        // VIEW_DETAILS has no source field, so its cell is built
                                        // here as a viewdetails link. It carries the anomaly ID as
                                        // its value, the anomaly type when present, and the
                                        // localized sub-category name, or "-" when that name is
                                        // missing.
                                        if (columnAlias.equals("VIEW_DETAILS")) {

                                            JSONObject rowData = new JSONObject();

                                            rowData.put("bgColumn", false);
                                            rowData.put("visible", true);
                                            rowData.put("isData", false);
                                            rowData.put("actionName", "viewdetails"); // No I18N
                                            rowData.put("linkText",rb.getString("ueba.reports.view_details"));
                                            rowData.put("isLink", true);
                                            rowData.put("columnAlias", "VIEW_DETAILS");
                                            rowData.put("columnValue", event.get("ANOMALY_ID"));
                                            
                                            if (event.has("UEBA_ANOMALY_TYPE")) {
                                            
                                                rowData.put("anomalyType", event.get("UEBA_ANOMALY_TYPE"));
                                            }
                                            
                                            rowData.put("subCategory", event.has("UEBA_SUB_CATEGORY_NAME") ? event.get("UEBA_SUB_CATEGORY_NAME") : "-");
                                            rowArray.put(rowData);
                                            flag = true;
                                        }
                                         
                                        // A visible column with no matching key still gets a data
                                        // cell, so the row keeps its width. Its "-" value passes
                                        // through getHashValue with the column alias and the
                                        // user's role.
                                        if (!flag) {
                                                
                                            JSONObject rowData = new JSONObject();
                                            
                                            rowData.put("bgColumn", false);
                                            rowData.put("visible", true);
                                            rowData.put("isData", true);
                                            rowData.put("columnAlias", columnAlias);
                                            rowData.put("columnValue",DataMaskUtil.getHashValue("-",columnAlias,roleName));
                                            rowArray.put(rowData);
                                        }                                      
                                    }
                                }
                            }

                            // Each row pairs its cells with the anomaly's sub-category ID and the
                            // domain found during the key scans.
                            JSONObject reportRow = new JSONObject();
                            reportRow.put("columnValues", rowArray);
                            reportRow.put("subCategoryId", subCategoryId);
                            reportRow.put("DOMAIN", domainName);
                            reportRowArray.put(reportRow);    
                        }
                    }else {
                            
                        LogWriter.GENERAL.fine("Skipping ES query since no base model id present for the cv: "+cvId+"and user/server criteria:"+userOrHostCriteria+" selected");
                    }  
                }
                
                // An empty result, whether from no hits, no base models or a failed status check,
                // leads here. The code finds which products feed this report's sub-categories
                // through QueryMapping and picks the message from their integration state.
                if (reportRowArray.length() == 0) {
                        
                    // The join links each of the report's sub-category mappings to its
                    // QueryMapping rows by SUB_CATEGORY_ID. Only PRODUCT_ID and QUERY_ID are
                    // selected.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("UEBAReportSubCategoryMapping"));
                    sq.setCriteria(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), reportId, 0));
                    sq.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
                    sq.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
                    Join join = new Join("UEBAReportSubCategoryMapping", "QueryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2);
                    sq.addJoin(join);
                    DataObject dobj = CommonUtil.getPersistence().get(sq);
                    int notIntegProdCount = 0;
                    StringBuilder prodList = new StringBuilder("");
                    Set<String> productList = new HashSet<>();
                    Iterator queryMapIterator = dobj.getRows("QueryMapping");

                    while (queryMapIterator.hasNext()) {
                        
                        Row queryMapRow = (Row) queryMapIterator.next();
                        // The first integrated product found wins. The generic no-data text is
                        // set, any troubleshoot text and analyzer flag are removed, and the loop
                        // stops, so messages set for earlier rows are replaced.
                        boolean isProductIntegrated = CommonUtil.isProductIntegrated(ProductConstants.getProductName(((Long) queryMapRow.get("PRODUCT_ID")).intValue()));
                        
                        if (isProductIntegrated) {
                            
                            tabInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
                            tabInputParams.remove("emptyTableMessage2");
                            tabInputParams.remove("analyzer");
                            
                            break;
                        }
                        
                        // Each distinct product name not yet seen raises notIntegProdCount, and
                        // every product after the first adds ", " before its name. Four known
                        // product names each set their own message and append a localized display
                        // name, so two of them give a list like "A, B".
                        String productName = ProductConstants.getProductName(((Long) queryMapRow.get("PRODUCT_ID")).intValue());
                        
                        if (!productList.contains(productName)) {
                            
                            productList.add(productName);
                            
                            if (notIntegProdCount > 0) {
                                
                                prodList = prodList.append(", ");
                            }
                            
                            notIntegProdCount++;
                        }
                        
                        if (productName.equalsIgnoreCase("ManageEngine EventLog Analyzer")) {
                            
                            tabInputParams.put("emptyTableMessage", rb.getString("ueba.reports.no_data_available_report_ela"));
                            prodList = prodList.append(rb.getString("EventLog Analyzer"));
                        }
                        else if (productName.equalsIgnoreCase("ManageEngine ADAudit Plus")) {
                            
                            tabInputParams.put("emptyTableMessage", rb.getString("ueba.reports.no_data_available_report_adap"));
                            prodList = prodList.append(rb.getString("ADAudit Plus"));
                        }
                        else if (productName.equalsIgnoreCase("ManageEngine Cloud Security Plus")) {
                            
                            tabInputParams.put("emptyTableMessage", rb.getString("ueba.reports.no_data_available_report_csp"));
                            prodList = prodList.append(rb.getString("Cloud Security Plus"));
                        } 
                        else if (productName.equalsIgnoreCase("ManageEngine PAM360")) {
                            
                            tabInputParams.put("emptyTableMessage", rb.getString("ueba.reports.no_data_available_report_pam360"));
                            prodList = prodList.append(rb.getString("PAM360"));
                        }
                        
                        // Any non-integrated row marks the table with the troubleshoot text and
                        // the integration_err analyzer flag. Once two or more distinct products
                        // are missing, the message becomes the options text followed by the joined
                        // list, replacing the single-product text.
                        tabInputParams.put("emptyTableMessage2", "("+rb.getString("ueba.common.troubleshoot")+")");
                        tabInputParams.put("analyzer", "integration_err");
                        
                        if (notIntegProdCount > 1) {
                            
                            tabInputParams.put("emptyTableMessage", rb.getString("ueba.reports.no_data_available_options") + prodList);
                        }
                    }
                }
                else {
                    
                    // Rows were found, so any empty-table message the client sent back in
                    // tabInputParams is dropped.
                    tabInputParams.remove("emptyTableMessage");
                }
                returnData.put("inputParams", reportInputParams);
                returnData.put("reportColumnList", columnList);
                // getAdvSearchOptions receives tabInputParams after totalCount, filterText, the
                // flags and the messages have all been set.
                returnData.put("tableSearchOptions", ReportUtil.getAdvSearchOptions(tabInputParams, filterColumnList, rb));
                returnData.put("tabInputParams", tabInputParams);
                returnData.put("reportData", reportRowArray);
                
                // Search enablement is returned only when the criteria is below 2 (the user or
                // host view), using the field name DataMaskUtil gives for that criteria.
                if (userOrHostCriteria < 2) {
                
                    returnData.put("isSearchEnabled", DashboardUtil.enableSearchAuditor(DataMaskUtil.getFieldName(userOrHostCriteria)));
                }
            }else {
                
                returnData.put("error", rb.getString("ueba.statuscode.displaytext.accessdenied"));
            }     
            // Written for both valid and refused reports. An exception anywhere before this point
            // skips the write and is only logged.
            cReq.writeResponse(returnData.toString());
                
        } catch (Exception e) {
            
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Method is used to get the graph data for a particular report
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void getReportChartData(HttpServletRequest request, HttpServletResponse response) {
        // Builds the chart for the same report and view. Unlike the table request, it reads the
        // report parameters from the inputParams request parameter, alongside tabInputParams. It
        // applies the same base-model, time, custom-report, business-hour and filter clauses, and
        // asks for a terms aggregation instead of hits. x values are the bucket keys (users, hosts
        // or days), and y values are their anomaly counts.
        try {
                
            response.setContentType("application/json;charset=utf-8");
            ClientRequest cReq = new ClientRequest(request, response);
            
            HashMap<String, Object> returnListMap       = new HashMap<>();
            Calendar cal                                = Calendar.getInstance();
            JSONObject reportInputParams                = new JSONObject();
            
            if(request.getParameter("inputParams") != null) {
                
                reportInputParams                           = new JSONObject(request.getParameter("inputParams"));
            }
                
            JSONObject tabInputParams                   = new JSONObject();
            
            if(request.getParameter("tabInputParams") != null) {
                
                tabInputParams                           = new JSONObject(request.getParameter("tabInputParams"));
            }
            Long cvId                                   = tabInputParams.getLong("cvId");
            Long reportId                               = reportInputParams.getLong("reportId");
            long userId                                 = cReq.getUserId();
            String roleName                             = cReq.getRoleName();
            Boolean isValid                             = ReportUtil.isValidReport(reportId, userId);
            ADSResourceBundle rb                        = cReq.getRb();
            
            if (isValid) {
                    
                // xlist and ylist grow in step, one entry per bucket, across all year ranges in
                // order. They stay empty when the report is not active or has no base models,
                // which makes isChartNotEmpty false below.
                ArrayList<String> xlist = new ArrayList();
                ArrayList<Long> ylist = new ArrayList();
                HashMap<String, Object> inputParamsReport = new HashMap<>();
                Integer chartItemsCount = null;
                String xLabel = "";
                String yLabel = rb.getString("ueba.report.graph_y_label");
                JSONArray filterArray = new JSONArray();
                JSONObject advSearchData = tabInputParams.optJSONObject("advSearchData");
                    
                if (advSearchData != null) {
                        
                    filterArray = advSearchData.getJSONArray("searchGroups");
                }
                    
                if (ReportUtil.checkUEBAReportStatus(reportId)) {
                        
                    BoolQueryBuilder query = new BoolQueryBuilder();
                    int userOrHostCriteria = reportInputParams.optInt("selectedUserServer");
                    
                    if (tabInputParams.getInt("criteriaType") == -1) {
                        
                        userOrHostCriteria = 2;
                    }

                    // Only the day view splits the window by calendar year, since its buckets are
                    // keyed by day of year and the same number recurs every year.
                    boolean isDayAggreg = true;
                        
                    if (userOrHostCriteria == 0 || userOrHostCriteria == 1) {
                            
                        isDayAggreg = false;
                    }
                    
                    String mdlIdsString = ReportUtil.getBaseModels(reportId, cvId, userOrHostCriteria);
                    LogWriter.GENERAL.fine("BaseModels for CV_id - "+cvId.toString()+"is: "+mdlIdsString);
                    String []modelIds = mdlIdsString.split(",");
                        
                    if (!mdlIdsString.equalsIgnoreCase("")) {
                        
                        TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);
                        String inputDays = reportInputParams.optString("chosenServerValue");
                        
                        if (inputDays == null) {
                            inputDays = "Last 30 Days";
                        }
                            
                        inputParamsReport.put("inputDays", inputDays);

                        Long startTime = reportInputParams.getLong("startDate");
                        long endTime = reportInputParams.getLong("endDate");

                        Date start = new Date(startTime * 1000);
                        Date end = new Date(endTime * 1000);
                        List<Date[]> ranges = new ArrayList();
                        Date startOfYear = start;
                            
                        // Splits the window at year boundaries with the ReportsDisplayUtil
                        // helpers. A window from November of year Y to February of year Y+1 gives
                        // two ranges: start to the last day of Y, then the first day of Y+1 to
                        // end. User and host views, and windows inside one year, keep a single
                        // range.
                        if (isDayAggreg) {
                                
                            cal = Calendar.getInstance();
                            cal.setTime(end);
                            int endYear = cal.get(Calendar.YEAR);
                            cal.setTime(start);
                            int startYear = cal.get(Calendar.YEAR);
                            
                            while (startYear < endYear) {
                                    
                                Date endOfYear = ReportsDisplayUtil.getLastDayOfYear(cal, startYear);
                                ranges.add(new Date[]{startOfYear, endOfYear});
                                startOfYear = ReportsDisplayUtil.getFirstDayOfYear(cal, ++startYear);
                            }
                        }
                            
                        // The last range, or the only one, always ends at the requested end.
                        ranges.add(new Date[]{startOfYear, end});

                        // Each range gets a fresh query and its own aggregation, so bucket counts
                        // are never merged across years. cal is reset to the range start, so
                        // day-of-year keys are later turned back into dates in that range's year.
                        for (Date[] range : ranges) {
                                
                            query = new BoolQueryBuilder();
                            query.must(termsQuery);
                            start = range[0];
                            end = range[1];
                            cal = Calendar.getInstance();
                            cal.setTime(start);
                            
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String startDate = sdf.format(start);

                            int startHour = start.getHours();
                            int startMin = start.getMinutes();
                            int startSec = start.getSeconds();
                            
                            String endDate = sdf.format(end);

                            int endHour = end.getHours();
                            int endMin = end.getMinutes();
                            int endSec = end.getSeconds();
                            
                            inputParamsReport.put("startTime", startDate);
                            inputParamsReport.put("endTime", endDate); 
                            inputParamsReport.put("startHour", Integer.toString(startHour));
                            inputParamsReport.put("endHour", Integer.toString(endHour));
                            inputParamsReport.put("startMinute", Integer.toString(startMin));
                            inputParamsReport.put("endMinute", Integer.toString(endMin));
                            inputParamsReport.put("startSecond", Integer.toString(startSec));
                            inputParamsReport.put("endSecond", Integer.toString(endSec));
                            
                            // As for the table, setTimePeriod recombines each range's date and
                            // time fields into FROM and TO, which bound the TIME clause for that
                            // range.
                            Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
                            startTime = Long.parseLong(periodMap.get("FROM").toString());
                            endTime = Long.parseLong(periodMap.get("TO").toString());
                            
                            // Fetched again for each range. The custom-report clause is added only
                            // to ranges whose FROM comes before CREATION_TIME, so later years of a
                            // long window may skip it.
                            JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
                            
                            if (cusReportStatus.getBoolean("IS_CUSTOM_REPORT")) {

                                if (cusReportStatus.getLong("CREATION_TIME") > startTime) {
                                
                                    BoolQueryBuilder customReportQuery = new BoolQueryBuilder();
                                 
                                    customReportQuery.should(
                                        new BoolQueryBuilder()
                                            .must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME")))
                                            .must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").lte(System.currentTimeMillis())))
                                        .should(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME")*10000));
                                        
                                    query.must(customReportQuery);
                                }
                            }
                            
                            RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
                    
                            query.must(timeRangeQuery);
                            
                            // The same business-hour rules as for the table: 1 keeps only business
                            // time, and any other nonzero value keeps only time outside it.
                            int businessHour = reportInputParams.optInt("businessHour");
                        
                            if (businessHour != 0) {
                            
                                JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
                                String fromHour = "";
                                String toHour = "";
                                JSONArray days = null;
                               
                                if(businessHours != null) {
                                
                                    fromHour = businessHours.get("FROM_TIME").toString();
                                    toHour = businessHours.get("TO_TIME").toString();
                                    days = businessHours.getJSONArray("DAYS");
                                }
                                
                                ArrayList<Integer> businessDays = new ArrayList<>();
                                
                                for(int loop=0; days != null && loop<days.length(); loop++) {
                                
                                    int day =  days.getInt(loop);
                                    businessDays.add(day);
                                }
                                
                                if(days == null) {
                                    
                                    // No business hours are configured, so no hour filter is applied.
                                }
                                else if(businessHour == 1) {
                                
                                    TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                                    query.must(daysQuery);
                                    
                                    RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
                                    query.must(hourQuery);
                                }
                                else {
                            
                                   
                                    BoolQueryBuilder businessQuery = new BoolQueryBuilder();
                                    TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                                    businessQuery.must(inDaysQuery);
                                    RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
                                    businessQuery.mustNot(hourQuery);
                                    
                                    // If a day is not in business time, all hours are considered
                                    
                                    BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
                                    TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
                                    nonBusinessQuery.mustNot(notInDaysQuery);
                                    
                                    // Add both business and non business time to the main query
                                    
                                    BoolQueryBuilder boolQuery = new BoolQueryBuilder()
                                        .should(businessQuery)
                                        .should(nonBusinessQuery);
                                    
                                    query.must(boolQuery);
                                }
                            }
                    
                            // Category and sub-categories are looked up again for each range. Here
                            // the Windows flag only affects how the two filter sets are generated.
                            Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
                            List<Long> subCategoryIds = ReportUtil.getUEBAReportSubcategories(reportId);

                            String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
                            boolean isWindows = false;

                            if(categoryName.equalsIgnoreCase("Windows")){

                                isWindows = true;
                            }
                            
                            query.must(ReportsDisplayUtil.generateFilterQuery(ReportUtil.getReportFilterData(reportId), isWindows, cReq.languageSuffix()));
                            query.must(ReportsDisplayUtil.generateFilterQuery(filterArray, isWindows, cReq.languageSuffix()));
                            
                            // Exactly one of keyword or script drives the aggregation: keyword for
                            // a single field, and script when several pivot columns need a
                            // per-sub-category choice.
                            String keyword = null;
                            StringBuilder script = new StringBuilder();
                            boolean sortBucketsByKey = false;
                            String fieldName = "";
                            
                            if (userOrHostCriteria == 0 || userOrHostCriteria == 1) {

                                int columnType = UEBAColumnType.USER.getType();
                                xLabel = rb.getString("ueba.report.graph_x_label_users");
                                fieldName = "USERNAME";
                                if (userOrHostCriteria == 1) {
                                    
                                    columnType = UEBAColumnType.HOST.getType();
                                    xLabel = rb.getString("ueba.report.graph_x_label_hosts");
                                    fieldName = "HOSTNAME";
                                }

                                JSONObject columnDetails = ReportUtil.getPivotColumnDetails(reportId, columnType, subCategoryIds);
                                JSONArray pivotColumns = columnDetails.optJSONArray("PIVOT_COLUMN_DETAILS");
                                
                                if(pivotColumns != null && pivotColumns.length() > 1) {
                                    
                                    // Builds an if/else-if chain that picks, for each document,
                                    // the pivot column of its own sub-category. With
                                    // sub-categories 5 and 8 it reads
                                    // if(doc.UEBA_SUB_CATEGORY_ID.get(0) == 5){doc['A']}else
                                    // if(doc.UEBA_SUB_CATEGORY_ID.get(0) == 8){doc['B']}.
                                    for (int i = 0; i < pivotColumns.length(); i++) {
                                
                                        JSONObject column = pivotColumns.getJSONObject(i);

                                        if(i > 0) {
                                            
                                            script.append("else ");
                                        }
                                        
                                        script.append("if(doc.UEBA_SUB_CATEGORY_ID.get(0) == ");
                                        script.append(column.get("SUB_CATEGORY_ID"));
                                        script.append("){doc['");
                                        script.append(column.get("COLUMN_NAME"));
                                        script.append("']}");
                                    }
                                }
                                else {
                                
                                    keyword = columnDetails.getString("COLUMN_NAME");
                                }
                            }
                            else {
                                
                                // Day view: buckets are keyed by UEBA_DAY_OF_YEAR and sorted by
                                // key ascending, so the x-axis runs in calendar order. fieldName
                                // stays empty when passed to getHashValue.
                                sortBucketsByKey = true;
                                keyword = "UEBA_DAY_OF_YEAR";
                                xLabel = rb.getString("ueba.report.graph_x_label_days");
                            }
                            
                            // The view's configured item count caps the number of buckets returned
                            // for each range.
                            chartItemsCount = ReportUtil.getNumberOfColumn(cvId);
                            TermsAggregationBuilder aggregation;
                            
                            if(keyword != null) {
                            
                                aggregation = ESQueryUtil.getTermsAggregationBuilder("TERMS", keyword, chartItemsCount, null, null);
                            }
                            else {
                                
                                aggregation = ESQueryUtil.getTermsAggregationBuilder("TERMS", new Script(script.toString()), chartItemsCount, null, null);
                            }
                            
                            ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
                            retriever.setQuery(query);
                            // A size of 0 returns no hits, only the aggregation and the total
                            // count.
                            retriever.setSize(0);
                            
                                
                                if (sortBucketsByKey) {
                                    aggregation.order(BucketOrder.key(true));
                                }
                            
                            retriever.setAggregation(aggregation);
                            retriever.executeWithRetry();
                                
                            // Buckets are read only when some document matched; otherwise this
                            // range adds nothing to either list.
                            if (retriever.getTotalHits() > 0) {
                                    
                                Aggregations aggregations = retriever.getAggregations();
                                Terms terms = aggregations.get("TERMS");
                                List termsList = terms.getBuckets();
                                
                                for (Object term : termsList) {
                                        String key = ((Terms.Bucket) term).getKey().toString();
                                        
                                        // A day key is turned back into a date by setting the day
                                        // of year on cal, which holds this range's start. Key 32
                                        // becomes the 32nd day of that range's year, formatted in
                                        // the user's locale pattern.
                                        if (keyword != null && keyword.equals("UEBA_DAY_OF_YEAR")) {
                                            
                                            cal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(key));
                                            Date date = cal.getTime();
                                            key = DateTimeUtil.formatDate(date, DateTimeUtil.getDate(), cReq.getLocale());
                                        }
                                        // Each key passes through getHashValue with USERNAME,
                                        // HOSTNAME or an empty field name, plus the role, before
                                        // it is plotted.
                                        xlist.add(DataMaskUtil.getHashValue(key, fieldName, roleName));
                                        long count = ((Terms.Bucket) term).getDocCount();
                                        ylist.add(count);
                                }
                            }
                        }
                    }else {
                            
                        LogWriter.GENERAL.fine("Skipping ES query since no base model id present for the cv: "+cvId+"and user/server criteria:"+userOrHostCriteria+" selected");
                    }
                }
                
                JSONObject chartData = new JSONObject();
                chartData.put("xList", new JSONArray(xlist));
                chartData.put("yList", new JSONArray(ylist));
                HashMap<String, Object> graphData = new HashMap<>();
                
                // Vertical 3D bar is both the current and the default chart type. Of the three
                // chart options, the one whose value matches gets the name highlight, and the
                // other two keep an empty name.
                String chartType = "verticalbar3d";
                long graphOptId = cvId;
                
                JSONArray chartInputList = new JSONArray();
                String[] chartInputNames = {"","",""};
                String[] chartInputValues = {"verticalbar3d","horizontalbar3d","pie3d"};
                String[] chartInputClasses = {"icn-chart-bar","icn-chart-horizontal","icn-chart-pie"};
                String[] chartInputDisplayNames = {rb.getString("ueba.graph.vertial_bar"), rb.getString("ueba.graph.horizontalbbar"),rb.getString("ueba.graph.pie") };

                for(int i=0; i< chartInputNames.length; i++){
                    if(chartType.equalsIgnoreCase(chartInputValues[i])){
                        chartInputNames[i] = "highlight";
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("name", chartInputNames[i]);
                    obj.put("value", chartInputValues[i]);
                    obj.put("class", chartInputClasses[i]);
                    obj.put("displayName", chartInputDisplayNames[i]);
                    chartInputList.put(obj);
                }
                
                graphData.put("graphData", chartData);
                graphData.put("xlabel", xLabel);
                graphData.put("ylabel", yLabel);
                graphData.put("graphTitle", "");
                graphData.put("chartInputList", chartInputList);
                // The view ID also serves as the graph option ID and forms the graphId_ and
                // graphName_ element names, for example graphId_7 for view 7.
                graphData.put("graphOptId", graphOptId);
                graphData.put("cvID", cvId);
                graphData.put("chartType", "verticalbar3d");
                graphData.put("defaultChartType", "verticalbar3d");
                graphData.put("limitValue", chartItemsCount);
                graphData.put("isHomeGraph", false);
                graphData.put("graphId", "graphId_"+graphOptId);
                graphData.put("graphName", "graphName_"+graphOptId);
                graphData.put("width", 550);
                graphData.put("height", 300); 
                graphData.put("isChartNotEmpty",true);
                graphData.put("reportId", reportId);
                // optString(0) returns an empty string when xList is empty, so a chart with no
                // buckets gets isChartNotEmpty false. A first key that is the literal text "null"
                // is treated the same way.
                JSONArray xList = chartData.getJSONArray("xList");                
                String xValue = xList.optString(0);
                if(xValue==null || xValue.equals("") || xValue.equals("null")){
                    graphData.put("isChartNotEmpty",false);
                }
                
                graphData.put("isGraphNotAdded", false);
                returnListMap.put("chartData", graphData);
            }else {
                returnListMap.put("error", rb.getString("ueba.statuscode.displaytext.accessdenied"));
            }
            // returnListMap holds either chartData or error. It is converted to a JSON string and
            // written through ClientRequest.
            String returnString = JSONUtil.mapToJSONString(new HashMap<>(returnListMap));
            cReq.writeResponse(returnString);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Stores false as the filter-clear alert flag for the user taken from AuthUtil's current
     * credential, then replies with success true. On failure the exception is logged.
     */
    public void setFilterClearAlert(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        
        JSONObject result = new JSONObject();
        
        try {
            
            ClientRequest cReq = new ClientRequest(request, response);
            Long userId = AuthUtil.getUserCredential().getUserId();
            ReportUtil.updateFilterClearAlert(userId, false);
            result.put("success", true);
            cReq.writeResponse(result.toString());      
        } catch (Exception e) {

            result.put("success", false);
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
