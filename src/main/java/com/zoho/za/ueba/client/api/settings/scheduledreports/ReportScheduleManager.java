/*
 * Serves the scheduled-report settings screens. It reads schedules, their report mappings, their
 * notification templates and their run history from the database, and shapes them into JSON for
 * table and popup views. It also creates, updates and deletes schedules and their mapping rows.
 * Reads go through the persistence layer or the TableViewManager custom view. Writes collect the
 * schedule row and its UEBASchedulesReportsMapping and UEBAScheduleReportsVsNotificationTemplate
 * rows in a DataObject that is then persisted. Non-administrators are limited to schedules whose
 * USER_ID is their own, either through checkIfScheduleReportEditable or through extra USER_ID
 * criteria, and template changes cascade into NOTIFICATION_OPTION of the affected schedules.
 */
package com.zoho.za.ueba.client.api.settings.scheduledreports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.export.util.TableScheduleUtil;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.UEBANotificationTemplateHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.scheduler.ReportScheduleTask;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no instance state, so each call reads from and writes to the
 * database directly.
 */
public class ReportScheduleManager {
    /**
     * Run outcomes of a schedule. Each constant's ordinal lines up with the status array below:
     * SUCCESS.ordinal() is 1, and status[1] is "ueba.common.success".
     */
    public enum StatusEnum {
    		FAILED,
    		SUCCESS,
    		RUNNING,
    		NOT_STARTED;
    }
    /**
     * Resource-bundle keys indexed by StatusEnum ordinal. Reordering either the enum or this array
     * breaks the pairing of a status value with its label.
     */
    public static String[] status = {"ueba.common.failed", "ueba.common.success", "ueba.common.running", "ueba.common.not_started"};
    
    /**
     * Builds a grouped picker model for the reports mapped to a schedule. Each entry of "groups"
     * is one sub-category group with a "category-group" label and its reports as value/title
     * pairs. Returns an empty object with no "groups" key when the schedule has no report ids or
     * the query finds no rows.
     */
    public static JSONObject getSelectedReports(Long reportsScheduleId , ADSResourceBundle rb) throws Exception {
        JSONObject selectedReports = new JSONObject();
        ArrayList reportIds = TableScheduleUtil.getReportIds(reportsScheduleId);      
        if(reportIds.isEmpty()) {
            return selectedReports;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
        query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
        query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
        query.addJoin(new Join("CategoryTable","SubCategoryGroup", new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},1));
        query.addJoin(new Join("SubCategoryGroup","UEBAReports", new String[]{"GROUP_ID"},new String[]{"REPORT_CATEGORY_ID"},1));
        // Only reports whose id is in the schedule's list are kept. The CATEGORY condition against
        // the non-ML category key is ANDed on, so both conditions must hold.
        Criteria crit = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportIds.toArray(),8);
        Criteria nonMlCrit = new Criteria(Column.getColumn("CategoryTable","CATEGORY"),"ueba.category.non_ml",13);
        query.setCriteria(crit.and(nonMlCrit));
        // One fetch loads the joined rows of all three tables into a DataObject. The loops below
        // then filter that in-memory object per table instead of issuing further queries.
        DataObject doo = CommonUtil.getPersistence().get(query);
        if(!doo.isEmpty()) {
            JSONArray groups = new JSONArray();
            Iterator<Row> categoryIterator = doo.getRows("CategoryTable");
            while (categoryIterator.hasNext()) {
                Row category = categoryIterator.next();
                // The category key is localized here once and reused as the prefix of every group
                // label in this category.
                Long categoryId = Long.parseLong(category.get("CATEGORY_ID").toString());
                String categoryName = rb.getString((String) category.get("CATEGORY").toString());
                // Narrows the group rows already fetched to those belonging to the current
                // category, matched by CATEGORY_ID.
                Iterator<Row> gIT = doo.getRows("SubCategoryGroup", new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0));
                while(gIT.hasNext()) {
                    Row gr = gIT.next();
                    JSONObject eachGroup = new JSONObject();
                    Long groupID = (Long)gr.get("GROUP_ID");
                    String groupName = (String) gr.get("GROUP_NAME").toString();
                    // Group names carrying this prefix are resource keys and are localized with a
                    // ".group_name" suffix, so "ueba.subcategory_group.x" is looked up as
                    // "ueba.subcategory_group.x.group_name". Any other name is shown as stored.
                    if(groupName.startsWith("ueba.subcategory_group")) {
                        groupName = rb.getString((String) gr.get("GROUP_NAME").toString()+".group_name");
                    }
                    eachGroup.put("groupName", categoryName+"-"+groupName);
                    // Reports are linked to a group through REPORT_CATEGORY_ID, which holds the
                    // group's GROUP_ID.
                    Iterator<?> it = doo.getRows("UEBAReports", new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupID, 0));
                    JSONArray reports = new JSONArray();
                    while(it.hasNext()){
                        Row r = (Row) it.next();
                        JSONObject eachReport = new JSONObject();
                        // The value prefixes the numeric id with "REPORT_ID_", so id 42 becomes
                        // "REPORT_ID_42" and picker values differ from raw ids.
                        eachReport.put("value","REPORT_ID_"+r.get("UEBA_REPORT_ID").toString());
                        eachReport.put("title", rb.getString((String) r.get("UEBA_REPORT_NAME")));
                        reports.put(eachReport);
                    }
                    eachGroup.put("groupReports",reports);
                    groups.put(eachGroup);
                }
            }
            selectedReports.put("groups", groups);
        }
        return selectedReports;
    }
    
    /**
     * Returns the stored settings of one schedule keyed by column name, plus a
     * "notificationTemplates" array. Returns an empty object when checkIfScheduleReportEditable
     * denies the calling user access.
     */
    public static JSONObject getScheduleInfo(Long reportsScheduleId, ClientRequest cReq) throws Exception {
        JSONObject scheduleInfo = new JSONObject();
        JSONArray scheduleReportIds = new JSONArray();
        scheduleReportIds.put(reportsScheduleId);
        // The id is wrapped in a one-element array because the access check works on a list. For a
        // single id, isAccessible is true only for an administrator or when this user owns the
        // schedule.
        if(checkIfScheduleReportEditable(scheduleReportIds,cReq.getUserId()).getBoolean("isAccessible")) {
            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsSchedule"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_TIME_TYPE"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "ADDITIONAL_PARAMS_STR"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "FORMAT"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "USER_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "STORAGE_PATH"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "BUSINESS_HOUR"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "NOTIFICATION_OPTION"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "IS_DONT_ATTACH_EMPTY_FILES"));
            Criteria c = new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, 0);
            query.setCriteria(c);
            query.addSortColumn(new SortColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID", false));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            // Data is read through the TableViewManager custom view, whose table model supplies
            // the columns and rows walked below.
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            Column[] columns = model.getColumns();
            int rowcount = model.getRowCount();
            // Each selected column becomes a key, and null values are stored as JSONObject.NULL so
            // the key is still present in the output. If several rows came back, later rows would
            // overwrite the keys of earlier ones.
            for ( int i = 0; i < rowcount; i++ ) {
                HashMap row = (HashMap)model.getRow(i);
                for(Column column : columns) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    scheduleInfo.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
            }
            // Adds the linked templates into the same scheduleInfo object, after the column
            // values.
            getScheduleNotificationTemplates(reportsScheduleId, scheduleInfo);
        }
        return scheduleInfo;
    }

    /**
     * Fills scheduleInfo with a "notificationTemplates" array of TEMPLATE_ID and TEMPLATE_NAME
     * objects for the schedule, sorted by template id. Any failure is logged and swallowed, and in
     * that case the key is not added at all.
     */
    private static void getScheduleNotificationTemplates(Long reportScheduleId, JSONObject scheduleInfo) throws DataAccessException {
        try{
            Criteria criteria = null;
            Iterator rows = null;
            Row row = null;
            JSONArray notificationTemplates = new JSONArray();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAScheduleReportsVsNotificationTemplate"));
            selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates","*"));
            selectQuery.addJoin(new Join("UEBAScheduleReportsVsNotificationTemplate","ADSNotificationTemplates",new String[]{"NOTIFICATION_TEMPLATE_ID"},new String[]{"NOTIFICATION_TEMPLATE_ID"},1));
            SortColumn sortColumn = new SortColumn("UEBAScheduleReportsVsNotificationTemplate","NOTIFICATION_TEMPLATE_ID",true);
            selectQuery.addSortColumn(sortColumn);
            // With a null schedule id no criteria are set, so the mappings of every schedule are
            // read.
            if (reportScheduleId!=null) {
                criteria = new Criteria (Column.getColumn("UEBAScheduleReportsVsNotificationTemplate","UEBA_REPORTS_SCHEDULE_ID"),reportScheduleId,0);
                selectQuery.setCriteria(criteria);
                }
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Iterates the joined template rows rather than the mapping rows, so ids and names
                // come from ADSNotificationTemplates.
                rows = dataObject.getRows("ADSNotificationTemplates");
                while (rows.hasNext()){
                    row = (Row)rows.next();
                    JSONObject notificationTemplate = new JSONObject();
                    notificationTemplate.put("TEMPLATE_ID",row.get("NOTIFICATION_TEMPLATE_ID"));
                    notificationTemplate.put("TEMPLATE_NAME",row.get("TEMPLATE_NAME"));
                    notificationTemplates.put(notificationTemplate);
                }
            }
            scheduleInfo.put("notificationTemplates",notificationTemplates);
        }
        catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }   
    }

    /**
     * Lists recent runs of a schedule, newest first, as objects with the operation id, the
     * formatted end time and the download path. Returns an empty array when the user may not
     * access the schedule.
     */
    public static JSONArray getScheduleReportHistory(Long reportsScheduleId, ClientRequest cReq) throws Exception {
        JSONArray historyList = new JSONArray();
        JSONArray scheduleReportIds = new JSONArray();
        scheduleReportIds.put(reportsScheduleId);
        if(checkIfScheduleReportEditable(scheduleReportIds,cReq.getUserId()).getBoolean("isAccessible")) {
            Criteria c = new Criteria(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, 0);
            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsScheduleOperations"));
            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_START_TIME"));
            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_END_TIME"));
            query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "DOWNLOAD_PATH"));
            query.setCriteria(c);
            // The descending sort on operation id and the fixed Range below keep only a small
            // window of the newest operations instead of the whole history.
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"), false));
            query.setRange(new Range(1, 5));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            model.getColumns();
            int rowcount = model.getRowCount();
            for ( int i = 0; i < rowcount; i++ ) {
                JSONObject operation = new JSONObject();
                // Values are read by position, so the indexes follow the addSelectColumn order
                // above: 0 is the operation id, 2 the end time and 3 the download path. The start
                // time at index 1 is selected but not returned. Adding or reordering columns
                // shifts these indexes.
                operation.put("UEBA_REPORTS_SCHEDULE_OPERATION_ID", Long.parseLong(model.getValueAt(i, 0).toString()));
                // The end time is passed to DateTimeUtil.formatDate as a long in the same unit as
                // the Date.getTime() value used in getScheduleRunTime, and is formatted for the
                // caller's locale.
                operation.put("EXPORT_END_TIME", DateTimeUtil.formatDate(Long.parseLong(model.getValueAt(i, 2).toString()),cReq.getLocale()));
                operation.put("DOWNLOAD_PATH", model.getValueAt(i, 3).toString());
                historyList.put(operation);
            }
        }
        return historyList;
    }
  
    /**
     * Serves the paged, searchable schedule list table. The "req" parameter carries JSON with
     * optional "tableparams" and "tablenavigate" objects. The result is the EmberTableConfig table
     * JSON, or an empty object if anything throws, since every exception is logged and swallowed.
     */
    public static JSONObject getScheduleDetails(HttpServletRequest request ,ClientRequest cReq)
    {
        ArrayList<HashMap> scheduleDetialsArray= new ArrayList<>();
        JSONObject tableData=new JSONObject();
        try {
            ADSResourceBundle rb = cReq.getRb();
            String tableviewid="ScheduleReports";
            String searchColumn = null;
            Object searchValue = null;
            JSONObject inputJSONObject=new JSONObject(request.getParameter("req"));
            JSONObject tableInputParams=inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate=inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams,tableNavigate);
            JSONArray scheduleDeatilsJSONArray = new JSONArray();
            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsSchedule"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "FORMAT"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "IS_ENABLED"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "LAST_RUN_STATUS"));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), false));
            Criteria criteria=null;
            // Only the first search entry is used, and any further entries are ignored.
            JSONArray searchData=tableInputParams.getJSONArray("searchData");
            if(!searchData.isEmpty())
                        {
                                searchColumn=searchData.getJSONObject(0).getString("searchColumn");
                                searchValue=searchData.getJSONObject(0).getString("searchValue");
                                }
            // An empty search value adds no filter, so the whole list is shown. searchColumn is
            // taken from the request and used as a column name of UEBAReportsSchedule.
            if(searchColumn!=null && !searchValue.toString().equalsIgnoreCase("")){
                criteria=new Criteria(Column.getColumn("UEBAReportsSchedule", searchColumn), searchValue, 12,false);
            }
            // Non-administrators see only the schedules they own. The ownership criterion is
            // merged with the search criterion, which may still be null at this point.
            if(!UEBATechnicianHandler.isAdministrator())
                {
                        criteria=DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"),cReq.getUserId(),0));
                        }
            query.setCriteria(criteria);
                        // Paging comes from tablenavigate, where start and rangevalue select the
                        // visible page.
                        query.setRange(new Range(tableNavigate.getInt("start"),tableNavigate.getInt("rangevalue")));
           CustomViewRequest cvRequest = new CustomViewRequest(query);
                        CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                        ViewData viewData = cvManager.getData(cvRequest);
                        CVTableModel model = (CVTableModel) viewData.getModel();
                    Column[] columns = model.getColumns();
                    int rowcount = model.getRowCount();
                    for ( int i = 0; i < rowcount; i++ ) {
                        HashMap row = (HashMap)model.getRow(i);
                        HashMap<String,Object> obj = new HashMap<String,Object>();
                        for( Column column : columns ) {
                            String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                            obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                               }
                        // Each row gets a readable SCHEDULE_RUN_TIME built from its frequency and
                        // scheduler id, so a daily schedule becomes a "Daily at … hrs … mins"
                        // label.
                        Integer exportFrequency = Integer.parseInt(obj.get("EXPORT_FREQUENCY").toString());
                        Long scheduleId = Long.parseLong(obj.get("SCHEDULE_ID").toString());
                        obj.put("SCHEDULE_RUN_TIME", getScheduleRunTime(scheduleId, exportFrequency,rb,cReq.getLocale()));
                        scheduleDetialsArray.add(obj);
                    }
                    // totalcount is counted from the same query with its criteria, so the pager
                    // total matches the filtered list rather than all schedules.
                    tableNavigate.put("totalcount",DBUtil.countofQuery(query));
                    tableData=EmberTableConfig.getInstance().getEmberTableData(tableviewid, scheduleDetialsArray, tableInputParams, tableNavigate,"UEBA_REPORTS_SCHEDULE_ID", null,cReq,"",null);
                    // When a search was run, the empty-table message is switched to the
                    // no-reports-available text, which is shown if the search matched nothing.
                    if(searchValue!=null && !searchValue.toString().isEmpty())
                    {
                        JSONObject tableParams=tableData.getJSONObject("tableparams");
                        tableParams.put("emptyTableMessage",rb.getString("ueba.schedule_reports.no_reports_available"));
                        }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }
    
    /**
     * Serves the paged run-history table, newest operation first, for the schedule given by the
     * "reportsScheduleId" request parameter. Errors are logged and an empty object is returned.
     */
    public static JSONObject getReportHistoryTableData(HttpServletRequest request, ClientRequest cReq) {
            ArrayList<HashMap> scheduleDetialsArray= new ArrayList<>();
            JSONObject tableData=new JSONObject();
            try {
            UEBAI18N.getInstance().getBundle(request);
                    String tableviewid="StatusHistory";
                    JSONObject inputJSONObject=new JSONObject(request.getParameter("req"));
                    JSONObject tableInputParams=inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
                    JSONObject tableNavigate=inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
                    EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams,tableNavigate);
                    
                    SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsScheduleOperations"));
                    query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"));
                    query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_START_TIME"));
                    query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "EXPORT_END_TIME"));
                    query.addSelectColumn(Column.getColumn("UEBAReportsScheduleOperations", "DOWNLOAD_PATH"));
                    // Long.parseLong throws on a missing or non-numeric parameter. That exception
                    // lands in the catch below and yields an empty table.
                    Criteria c = new Criteria(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_ID"), Long.parseLong(request.getParameter("reportsScheduleId")), 0);
                    // For non-administrators the schedule table is joined in, so that the USER_ID
                    // ownership filter can apply to the operations.
                    if(!UEBATechnicianHandler.isAdministrator())
                    {
                            query.addJoin(new Join("UEBAReportsScheduleOperations","UEBAReportsSchedule",new String[] {"UEBA_REPORTS_SCHEDULE_ID"},new String[] {"UEBA_REPORTS_SCHEDULE_ID"},2));
                            c=c.and(new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"),cReq.getUserId(),0));
                    }
                    query.setCriteria(c);
                    query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"), false));
                    query.setRange(new Range(tableNavigate.getInt("start"),tableNavigate.getInt("rangevalue")));
                    CustomViewRequest cvRequest = new CustomViewRequest(query);
                    CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                    ViewData viewData = cvManager.getData(cvRequest);
                    CVTableModel model = (CVTableModel) viewData.getModel();
                    Column[] columns = model.getColumns();
                    int rowcount = model.getRowCount();
                    for ( int i = 0; i < rowcount; i++ ) {
                   HashMap row = (HashMap)model.getRow(i);
                  HashMap<String,Object> obj = new HashMap<String,Object>();
                  for( Column column : columns ) {
                         String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                         obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                  }
                  // Start and end times are replaced in place by locale-formatted strings before
                  // the row is handed to the table builder.
                  obj.put("EXPORT_START_TIME", DateTimeUtil.formatDate(Long.parseLong(obj.get("EXPORT_START_TIME").toString()),cReq.getLocale()));
                  obj.put("EXPORT_END_TIME", DateTimeUtil.formatDate(Long.parseLong(obj.get("EXPORT_END_TIME").toString()),cReq.getLocale()));
                  // DOWNLOAD_PATH is overwritten with the operation id, so the client receives the
                  // id for the download instead of the stored file path.
                  obj.put("DOWNLOAD_PATH", obj.get("UEBA_REPORTS_SCHEDULE_OPERATION_ID").toString());
                  scheduleDetialsArray.add(obj);
            }
            tableNavigate.put("totalcount",DBUtil.countofQuery(query));
            tableData=EmberTableConfig.getInstance().getEmberTableData(tableviewid, scheduleDetialsArray, tableInputParams, tableNavigate,"UEBA_REPORTS_SCHEDULE_ID", null, cReq,"",null);
            }catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
            return tableData;
    }

    /**
     * Builds the popup that lists every schedule containing one report, given by the "reportId"
     * parameter. The paged table becomes modal_body between the header and footer of the
     * SCHEDULE_DETAILS_OF_REPORT_POPUP config. Returns an empty object if anything fails before
     * popup_data is read.
     */
    public static JSONObject getScheduleDetailsOfReport(HttpServletRequest request, ClientRequest cReq) {
        ArrayList<HashMap> scheduleDetialsArray= new ArrayList<>();
        JSONObject popupData=new JSONObject();
        JSONObject tableData=new JSONObject();
        try {
            String tableviewid="SchedulesOfReport";
            String searchColumn = null;
            Object searchValue = null;
            JSONObject inputJSONObject=new JSONObject(request.getParameter("req"));
            Long reportId = Long.parseLong(request.getParameter("reportId"));
            JSONObject tableInputParams=inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate=inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams,tableNavigate);
            SelectQuery query = new SelectQueryImpl(new Table("UEBAReportsSchedule"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EXPORT_FREQUENCY"));
            query.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORT_ID"));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), false));
            // Joining the mapping table lets the report id filter select schedules through
            // UEBASchedulesReportsMapping.
            Join join = new Join("UEBAReportsSchedule","UEBASchedulesReportsMapping",new String[] {"UEBA_REPORTS_SCHEDULE_ID"},new String[] {"UEBA_REPORTS_SCHEDULE_ID"},2);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORT_ID"), reportId, 0);
            // Here the criteria start out non-null, so the ownership and search conditions are
            // chained onto them with and().
            if(!UEBATechnicianHandler.isAdministrator())
            {
                    criteria=criteria.and(new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"),cReq.getUserId(),0));
            }
            JSONArray searchData=tableInputParams.getJSONArray("searchData");
            if(!searchData.isEmpty())
            {
                    searchColumn=searchData.getJSONObject(0).getString("searchColumn");
                    searchValue=searchData.getJSONObject(0).getString("searchValue");
            }
            if(searchColumn!=null && !searchValue.toString().equalsIgnoreCase("")){
                    criteria=criteria.and(new Criteria(Column.getColumn("UEBAReportsSchedule", searchColumn), searchValue, 12,false));
            }
            query.setCriteria(criteria);
            query.setRange(new Range(tableNavigate.getInt("start"),tableNavigate.getInt("rangevalue")));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            Column[] columns = model.getColumns();
            int rowcount = model.getRowCount();
            for ( int i = 0; i < rowcount; i++ ) {
                HashMap row = (HashMap)model.getRow(i);
                HashMap<String,Object> obj = new HashMap<String,Object>();
                for( Column column : columns ) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                       obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
                Integer exportFrequency = Integer.parseInt(obj.get("EXPORT_FREQUENCY").toString());
                Long  scheduleId = Long.parseLong(obj.get("SCHEDULE_ID").toString());
                obj.put("SCHEDULE_RUN_TIME",getScheduleRunTime(scheduleId, exportFrequency, cReq.getRb(),cReq.getLocale()));
                scheduleDetialsArray.add(obj);
            }
            tableNavigate.put("totalcount",DBUtil.countofQuery(query));
            tableData=EmberTableConfig.getInstance().getEmberTableData(tableviewid, scheduleDetialsArray, tableInputParams, tableNavigate,"UEBA_REPORTS_SCHEDULE_ID", null,cReq,"",null);
            // The popup texts are localized with the request's bundle, while the run times above
            // use the ClientRequest bundle.
            ADSResourceBundle resourceBundle = UEBAI18N.getInstance().getBundle(request);
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData("SCHEDULE_DETAILS_OF_REPORT_POPUP", resourceBundle);
            // popup_data from the config is the object returned, and modal_content is attached to
            // it.
            popupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalContent = new JSONObject();
            modalContent.put("modal_header", (JSONObject)popupDetails.getJSONObject("modal_header"));
            modalContent.put("modal_body",tableData);
            modalContent.put("modal_footer", (JSONObject)popupDetails.getJSONObject("modal_footer"));
            popupData.put("modal_content",modalContent);
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
       return popupData;
    }
    
    /**
     * Turns a schedule's timing into a localized label. Frequencies below DAILY's ordinal read the
     * periodic row and handle the values 0 and 1. Frequencies up to MONTHLY's ordinal read the
     * calendar row and handle 2, 3 and 4. Any other value, or a value without a matching case in
     * its branch, returns null.
     */
    public static String getScheduleRunTime(Long scheduleId,Integer exportFrequency, ADSResourceBundle rb, Locale locale) throws Exception {
        
        if(exportFrequency < TableScheduleUtil.Frequency.DAILY.ordinal()) {
            // For these frequencies the timing comes from the periodic schedule row looked up by
            // scheduleId.
            Row ibPeriodicRow = SchedulerUtil.getScheduleDetailsFromPriodicTable(scheduleId);
            String startDate = ibPeriodicRow.get("START_DATE").toString();
            // START_DATE is parsed with this fixed pattern, so a stored value in any other format
            // throws ParseException.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startDate);
            switch(exportFrequency) {
            case 0: return rb.getString("ueba.common.only_once_at") + " " + DateTimeUtil.formatDate(date.getTime(),locale);
            // The hourly label uses only the minute of the start date, so a START_DATE ending in
            // 07:15:00 gives 15.
            case 1: return rb.getString("ueba.common.Hourly_at") + " " + date.getMinutes() + " " + rb.getString("ueba.common.calendar.mins_sp");
            }
        } else if(exportFrequency <= TableScheduleUtil.Frequency.MONTHLY.ordinal()) {
            // Daily, weekly and monthly timing comes from the calendar row. Day, date, reverse
            // flag and time of day are all parsed before the switch, even when a case uses only
            // some of them.
            Row ibCalendarRow = SchedulerUtil.getScheduleDetailsFromCalendar(scheduleId);
            Integer dayOfWeek = Integer.parseInt(ibCalendarRow.get("DAY_OF_WEEK").toString());
            Integer dateOfMonth = Integer.parseInt(ibCalendarRow.get("DATE_OF_MONTH").toString());
            Boolean useDateInReverse = Boolean.parseBoolean(ibCalendarRow.get("USE_DATE_IN_REVERSE").toString());
            // Reverse dating counts back from 31, so a stored DATE_OF_MONTH of 5 is shown as 26.
            if(useDateInReverse) {
                dateOfMonth  = 31 - dateOfMonth;
            }
            // TIME_OF_DAY is split as seconds: 37800 gives 37800/60/60 = 10 hours and
            // (37800/60)%60 = 630%60 = 30 minutes.
            Long time = Long.parseLong(ibCalendarRow.get("TIME_OF_DAY").toString());
            switch(exportFrequency) {
            case 2: return rb.getString("ueba.common.Daily_at") + " " + time/60/60 + " " + rb.getString("ueba.common.calendar.hrs_sp") + " " + (time/60)%60 + " " + rb.getString("ueba.common.calendar.mins_sp");
            // The weekly label maps DAY_OF_WEEK through TableScheduleUtil.DAYS_OF_WEEK to a
            // resource key, so the stored value must be a valid index of that array.
            case 3: return rb.getString("ueba.common.Weekly_on") + " " + rb.getString(TableScheduleUtil.DAYS_OF_WEEK[dayOfWeek]) + " " + rb.getString("ueba.common.at") + " " + time/60/60 + " " + rb.getString("ueba.common.calendar.hrs_sp") + " " + (time/60)%60 + " " + rb.getString("ueba.common.calendar.mins_sp");
            case 4: return rb.getString("ueba.common.Monthly_on") + " " + dateOfMonth + " " + rb.getString("ueba.common.at") + " " + time/60/60 + " " + rb.getString("ueba.common.calendar.hrs_sp") + " " + (time/60)%60 + " " + rb.getString("ueba.common.calendar.mins_sp");
            }
        }
        return null;    
     }
	    
     /**
      * Creates a schedule in order: it validates templates and storage path, builds the schedule
      * DataObject, attaches report and template mapping rows, then persists everything with one
      * update. Validation failures throw before anything is written, and the method returns true
      * whenever it completes.
      */
     public static Boolean addSchedule(JSONObject inputJSONObject, ADSResourceBundle rb, ClientRequest clientRequest) throws Exception {

     	// Runs first, so an unauthorized template id throws IllegalAccessException before any row
     	// is built.
     	isTemplateAccessible(inputJSONObject,clientRequest);
 
    	String storagePath=inputJSONObject.optString("STORAGE_PATH");
        // The storage path is optional, and only a non-empty path is checked for validity and
        // write access.
        if(storagePath!=null && !storagePath.isEmpty()) {
        	validateRepository(storagePath,rb);
        }

        // Sets SCHEDULE_CLASS to ReportScheduleTask's canonical name in the input before the
        // DataObject is built from that input.
        inputJSONObject.put("SCHEDULE_CLASS", ReportScheduleTask.class.getCanonicalName());

        // The new schedule gets the user id from AuthUtil's current credential, not the id held by
        // clientRequest.
        DataObject scheduleDO= TableScheduleUtil.getNewScheduleDO(inputJSONObject, AuthUtil.getUserCredential().getUserId(),rb);

        // Both helpers read UEBA_REPORTS_SCHEDULE_ID from the schedule row in scheduleDO. They
        // must therefore run after the DataObject is built and before it is persisted.
        createReportProfile(inputJSONObject,scheduleDO);

        createScheduleNotificationTemplates(inputJSONObject, scheduleDO);

        CommonUtil.getPersistence().update(scheduleDO);

        return true;
     }
     

    /**
     * Adds one UEBAScheduleReportsVsNotificationTemplate row per template id to the DataObject,
     * each linked to the schedule row's id. "notificationTemplates" is a JSON array encoded as a
     * string, and each element is cast to Integer. Any failure is logged and swallowed, so the
     * schedule can still be saved without these rows.
     */
    private static void createScheduleNotificationTemplates(JSONObject scheduleData, DataObject dataObject) throws DataAccessException {
        try {
            JSONArray notificationTemplates = new JSONArray(scheduleData.getString("notificationTemplates"));
            Row scheduleRow = dataObject.getRow("UEBAReportsSchedule");
            Long reportScheduleID = (Long)scheduleRow.get("UEBA_REPORTS_SCHEDULE_ID");
            for(Object notificationTemplateIdObject : notificationTemplates) {
                    Integer notificationTemplateId = (Integer) notificationTemplateIdObject;
                    Row row = new Row("UEBAScheduleReportsVsNotificationTemplate");
                    row.set("UEBA_REPORTS_SCHEDULE_ID", reportScheduleID);
                    row.set("NOTIFICATION_TEMPLATE_ID", notificationTemplateId);
                    dataObject.addRow(row);
            }
        }
        catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }
    /**
     * Rejects a storage path that is not already in canonical form, that does not exist, or that
     * cannot be written. The path is compared with its canonical form ignoring case, so relative
     * paths and paths with ".." segments fail: a bare "reports" resolves to an absolute path and
     * is rejected.
     */
    private static void validateRepository(String repoPath, ADSResourceBundle rb) throws Exception {

    	File folder = new File(repoPath);
    	String canonicalPath = null;
    	try {
    		canonicalPath = folder.getCanonicalPath();
    	}catch(Exception e) {
    		throw new Exception(rb.getString("ueba.schedule_reports.storage_path_invalid"));
    	}
    	if(!repoPath.equalsIgnoreCase(canonicalPath)) {
    		throw new Exception(rb.getString("ueba.schedule_reports.storage_path_invalid"));
    	}
    	else if(folder.exists()) {
    			// The probe file name embeds the current time in milliseconds so it differs from
    			// earlier probes, and it is joined to the folder with a backslash.
    			java.util.Date tempDate = new java.util.Date();
    			Long currentmillis = tempDate.getTime();
    			File testFile = new File(repoPath +  "\\TestFile" + currentmillis +  ".txt");
    				try
    				{
    					// Write and delete access are proven by creating and then deleting the
    					// probe file. If a file of that name already exists, it is deleted first
    					// and the cycle is repeated. Any failed step throws, and the catch turns
    					// it into the access-denied message.
    					if (!testFile.exists()) {
    						 if(testFile.createNewFile()) {
	                        if (testFile.delete())
	                        {
	                            LogWriter.EXCEPTION.info("User has both modify and write access to the folder.");
	                        }
	                        else {
	                            throw new Exception();
	                        }
    					}
    					else {
    						throw new Exception();
    					}
	                }
	                else {
	                    if (testFile.delete()) {
	                        if(testFile.createNewFile()) {
	                            if (testFile.delete())
	                            {
	                                LogWriter.EXCEPTION.info("User has both modify and write access to the folder.");
	                            }
	                            else {
	                                throw new Exception();
	                            }
	                        }
	                        else {
	                            throw new Exception();
	                        }
	                    }
	                    else {
	                        throw new Exception();
	                    }
	                }
	            }catch(Exception e) 
	            {
	            	LogWriter.EXCEPTION.info("Error : The user doesn't have write or modify access on the specified folder");
	                throw new Exception(rb.getString("ueba.schedule_reports.folder_access_denied_msg"));
	            }
    		}
    	else {
    		throw new Exception(rb.getString("ueba.schedule_reports.storage_path_invalid"));
    	}
    }
    
    /**
     * Updates a schedule with the same template and storage checks as addSchedule. Report mappings
     * are replaced only when reportIds is present, templates are always replaced, and the updated
     * DataObject is persisted last.
     */
    public static void updateSchedule(JSONObject inputJSONObject, ADSResourceBundle rb,ClientRequest clientRequest) throws Exception {
        isTemplateAccessible(inputJSONObject,clientRequest);
            	// optString yields an empty string for a missing STORAGE_PATH, so only a path
            	// actually given is validated.
            	String storagePath=inputJSONObject.optString("STORAGE_PATH");
            	if(!storagePath.isEmpty()) { 
            		validateRepository(storagePath,rb);
            	}
    	DataObject doo = TableScheduleUtil.getUpdatedScheduleDO(inputJSONObject , rb);
        updateReportProfile(inputJSONObject, doo);
        updateScheduleNotificationTemplate(inputJSONObject, doo);
        CommonUtil.getPersistence().update(doo);
    }

    /**
     * Replaces the report mappings only when the input carries reportIds; without that key the
     * existing mappings stay. Old mappings are deleted directly in the database before the new
     * rows are added to doo.
     */
    private static void updateReportProfile( JSONObject inputJSONObject, DataObject doo) throws Exception{
        if(inputJSONObject.has("reportIds") ){
                removeReportProfiles(inputJSONObject, doo);
                createReportProfile(inputJSONObject, doo);
        }
    }

    /**
     * With the schedule id in the input, deleteScheduleNotificationTemplate removes every template
     * mapping of that schedule. The requested templates are then added to the DataObject, so the
     * final set equals the input list.
     */
    private static void updateScheduleNotificationTemplate(JSONObject jsonObject, DataObject dataObject) throws DataAccessException {
        deleteScheduleNotificationTemplate(jsonObject);
        createScheduleNotificationTemplates(jsonObject, dataObject);
    }

    /**
     * Sets NOTIFICATION_OPTION to the don't-notify value on schedules that lose a template. The
     * input describes a template through ID, IS_TEMPLATE_DELETED, SHARE_TYPE and SHARED_USER_IDS.
     * A deleted template (also taken when IS_TEMPLATE_DELETED is absent) or a SHARE_TYPE of NONE
     * checks every schedule mapped to it. Otherwise only schedules filtered by SHARED_USER_IDS are
     * checked.
     */
    public static void updateScheduleNotificationOption(JSONObject jsonObject) throws DataAccessException {
        List<Long> reportScheduleIds = new ArrayList<Long>();
        Long templateId = jsonObject.getLong("ID");
        if(jsonObject.optBoolean("IS_TEMPLATE_DELETED",true) || jsonObject.optInt("SHARE_TYPE") == NotificationTemplatesConstants.ShareType.NONE.getValue()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAScheduleReportsVsNotificationTemplate"));
                selectQuery.addSelectColumn(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate","*"));
                // All mapping rows are loaded once, and the lookups below filter this in-memory
                // object.
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator<?> iterator = dataObject.getRows("UEBAScheduleReportsVsNotificationTemplate",new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate","NOTIFICATION_TEMPLATE_ID"),templateId,0));
                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    Criteria scheduleIdCriteria = new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate","UEBA_REPORTS_SCHEDULE_ID"),((Long)row.get("UEBA_REPORTS_SCHEDULE_ID")).longValue(),0);
                    Criteria templateIdCriteria = new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate", "NOTIFICATION_TEMPLATE_ID"), templateId, 1);
                    // A schedule is collected only when no further mapping row matches its id
                    // together with templateIdCriteria.
                    Iterator<?> hasMoreThanOneRowIterator = dataObject.getRows("UEBAScheduleReportsVsNotificationTemplate",scheduleIdCriteria.and(templateIdCriteria));
                    if(!hasMoreThanOneRowIterator.hasNext()) {
                        reportScheduleIds.add(((Long) row.get("UEBA_REPORTS_SCHEDULE_ID")).longValue());
                    }
                }
        }
        else {
            // Uses the technician-role query from getSharedNotificationTemplates for this template
            // id.
            SelectQuery selectQuery = getSharedNotificationTemplates(jsonObject);
            JSONArray sharedUserIds = jsonObject.getJSONArray("SHARED_USER_IDS");
            Long[] ids = JSONUtil.toLongArray(sharedUserIds);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Limits the schedule rows of the fetched result by comparing USER_ID with the
            // SHARED_USER_IDS array.
            Iterator<?> iterator = dataObject.getRows("UEBAReportsSchedule",new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"), (Object) ids, 9));
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                Criteria scheduleIdCriteria = new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate","UEBA_REPORTS_SCHEDULE_ID"),((Long)row.get("UEBA_REPORTS_SCHEDULE_ID")).longValue(),0);
                Criteria templateIdCriteria = new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate", "NOTIFICATION_TEMPLATE_ID"), templateId, 1);
                // setCriteria replaces the role and template criteria built by
                // getSharedNotificationTemplates. Each re-query therefore fetches the mapping rows
                // of this one schedule matched by templateIdCriteria.
                selectQuery.setCriteria(scheduleIdCriteria.and(templateIdCriteria));
                dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator<?> hasMoreThanOneRowIterator = dataObject.getRows("UEBAScheduleReportsVsNotificationTemplate",scheduleIdCriteria.and(templateIdCriteria));
                if(!hasMoreThanOneRowIterator.hasNext()) {
                    reportScheduleIds.add(((Long) row.get("UEBA_REPORTS_SCHEDULE_ID")).longValue());
                }
            }
        }
        // Does nothing when no schedule was collected.
        updateNotificationOption(reportScheduleIds);
    }

    /**
     * With UEBA_REPORTS_SCHEDULE_ID in the input, deletes every template mapping of that schedule
     * in one statement. Otherwise the input describes a template, and its mappings on schedules
     * selected through SHARED_USER_IDS are removed.
     */
    public static void deleteScheduleNotificationTemplate(JSONObject jsonObject) throws DataAccessException {
        if (jsonObject.has("UEBA_REPORTS_SCHEDULE_ID")) {
            Long reportId = jsonObject.optLong("UEBA_REPORTS_SCHEDULE_ID");
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate", "UEBA_REPORTS_SCHEDULE_ID"), reportId, 0));
        }
        else {
            // Must run before the rows are deleted, because it reads these same mapping rows to
            // decide which schedules switch to the don't-notify option.
            updateScheduleNotificationOption(jsonObject);
            SelectQuery selectQuery = getSharedNotificationTemplates(jsonObject);
            JSONArray sharedUserIds = jsonObject.getJSONArray("SHARED_USER_IDS");
            Long[] ids = JSONUtil.toLongArray(sharedUserIds);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Rows are removed from the fetched DataObject by a USER_ID criterion, and the update
            // call writes that change back.
            dataObject.deleteRows("UEBAScheduleReportsVsNotificationTemplate",new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"), (Object) ids, 9));
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Builds a query without running it. The query covers template mappings joined through the
     * schedule and AaaUser to ADSTechnicianDelegatedRoles. It is restricted to the template in
     * "ID" and to ROLE_ID compared with the ROLE_OPERATOR and ROLE_AUDITOR constants. Callers run
     * it and may replace its criteria.
     */
    private static SelectQuery getSharedNotificationTemplates(JSONObject jsonObject) throws DataAccessException {
        Long templateId = jsonObject.getLong("ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAScheduleReportsVsNotificationTemplate"));
        selectQuery.addJoin(new Join("UEBAScheduleReportsVsNotificationTemplate","UEBAReportsSchedule",new String[]{"UEBA_REPORTS_SCHEDULE_ID"},new String[]{"UEBA_REPORTS_SCHEDULE_ID"},2));
        selectQuery.addJoin(new Join ("UEBAReportsSchedule","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},2));
        selectQuery.addJoin(new Join ("AaaUser","ADSTechnicianDelegatedRoles",new String[]{"USER_ID"},new String[]{"USER_ID"},2));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "USER_ID")); 
        selectQuery.addSelectColumn(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate","*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"));
        Criteria techniciansCriteria =  new Criteria (Column.getColumn("ADSTechnicianDelegatedRoles","ROLE_ID"),new Object[] {UVHConstants.get("ROLE_OPERATOR"),UVHConstants.get("ROLE_AUDITOR")},8);
        Criteria templateIdCriteria = new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
        selectQuery.setCriteria(techniciansCriteria.and(templateIdCriteria));
        return selectQuery;
    }

    /**
     * Bulk-updates NOTIFICATION_OPTION for the given schedule ids in one UpdateQuery, and an empty
     * list issues no query.
     */
    private static void updateNotificationOption(List<Long> reportScheduleIds) throws DataAccessException {
        if (!reportScheduleIds.isEmpty()) {
            UpdateQuery updateQuery = new UpdateQueryImpl("UEBAReportsSchedule");
            updateQuery.setUpdateColumn("NOTIFICATION_OPTION", com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants.DONT_NOTIFY_REPORTS_OPTION);
            updateQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), (Object) reportScheduleIds.toArray(), 8));
            CommonUtil.getPersistence().update(updateQuery);
        }
    }

     /**
      * Deletes all report mappings of the schedule straight through persistence rather than
      * through doo. getLong throws if UEBA_REPORTS_SCHEDULE_ID is missing.
      */
     private static void removeReportProfiles(JSONObject inputJSONObject, DataObject doo) throws Exception {
        Long reportScheduleId = inputJSONObject.getLong("UEBA_REPORTS_SCHEDULE_ID");
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("UEBASchedulesReportsMapping","UEBA_REPORTS_SCHEDULE_ID"),reportScheduleId,0));
     }

    /**
     * Adds one UEBASchedulesReportsMapping row per entry of reportIds, each tied to the id of the
     * first UEBAReportsSchedule row in doo. getJSONArray throws when reportIds is absent, so
     * addSchedule requires that key.
     */
    private static void createReportProfile(JSONObject data , DataObject doo ) throws Exception {
        JSONArray reports=data.getJSONArray("reportIds");
        Row exportRow=doo.getFirstRow("UEBAReportsSchedule");
        Long profileID=(Long)exportRow.get("UEBA_REPORTS_SCHEDULE_ID");
        if(reports!=null)
        {
            for(int i=0;i<reports.length();i++)
            {
                Row mapRow=new Row("UEBASchedulesReportsMapping");
                mapRow.set("UEBA_REPORTS_SCHEDULE_ID", profileID);
                mapRow.set("UEBA_REPORT_ID", reports.getLong(i));
                doo.addRow(mapRow);
            }
        }
    }
    

    /**
     * Stores a run status into LAST_RUN_STATUS of one schedule by reading its row, setting the
     * value and writing the DataObject back. Database errors are logged, not thrown.
     */
    public static void updateScheduleReportStatus(Long scheduleReportId, int status) {
        try {
            Criteria c = new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), scheduleReportId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("UEBAReportsSchedule", c);
            Row row = dObj.getFirstRow("UEBAReportsSchedule");
            row.set("LAST_RUN_STATUS", status);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        } 
        catch (DataAccessException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Reassigns every schedule owned by one of the given users to USER_ID 1 in a single update,
     * and failures are logged.
     */
    public static void mapScheduleReportsToDefaultAdmin(List<Long> userIds) {
        try {
            UpdateQuery query = new UpdateQueryImpl("UEBAReportsSchedule");
            query.setUpdateColumn("USER_ID", Long.valueOf(1));
            query.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"), userIds.toArray(), 8));
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Decides which of the given schedules the user may edit. Administrators get true with the ids
     * unchanged. Others get only the ids they own, and true when at least one is owned: a user
     * owning 10 and 12 who asks for [10, 11] gets [10] and true. A user owning no schedules gets
     * false with the ids unfiltered. After an exception the result may lack isAccessible, and
     * callers' getBoolean then throws.
     */
    public static JSONObject checkIfScheduleReportEditable(JSONArray scheduleReportIds, long userId) {
        Boolean isAccessible = false;
        JSONObject scheduleReportObject = new JSONObject();
        List<Long> list = new ArrayList<>();
        try {
            if(UEBATechnicianHandler.isAdministrator()) {
                isAccessible = true;
            }
            else {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
                selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "USER_ID"));
                selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
                Criteria criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID") , userId , 0);
                selectQuery.setCriteria(criteria);
                // One query loads all of the user's schedules, and each requested id is then
                // looked up in that DataObject instead of querying per id.
                DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
                    if(!dObj.isEmpty()) {
                for(int i=0;i<scheduleReportIds.length();i++) {
                        criteria = new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), scheduleReportIds.getLong(i), 0);
                        Row row = dObj.getRow("UEBAReportsSchedule",criteria);
                            if(row != null){
                                list.add(scheduleReportIds.getLong(i));
                                isAccessible = true;
                            }
                    }
                // Replaces the caller's list with the owned subset, so the returned ids cover only
                // schedules this user owns.
                scheduleReportIds = new JSONArray(list);
                    }
            }
            scheduleReportObject.put("scheduleReportIds", scheduleReportIds);
            scheduleReportObject.put("isAccessible", isAccessible);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return scheduleReportObject;
    }

    /**
     * Deletes the template mappings of all given schedule ids with one DeleteQuery. An empty array
     * does nothing, and failures are logged.
     */
    public static void deleteNotificationSettings(JSONArray scheduleIds) {
        if (!scheduleIds.isEmpty()) {
            Long [] ids = new Long[scheduleIds.length()];
            for(int index=0;index<scheduleIds.length();index++) {
                ids[index] = scheduleIds.getLong(index);
            }
            try {
                DeleteQuery scheduleNotificationTemplatesTable = new DeleteQueryImpl("UEBAScheduleReportsVsNotificationTemplate");
                scheduleNotificationTemplatesTable.setCriteria(new Criteria(Column.getColumn("UEBAScheduleReportsVsNotificationTemplate", "UEBA_REPORTS_SCHEDULE_ID"), ids, 8));
                CommonUtil.getPersistence().delete(scheduleNotificationTemplatesTable);
            }
            catch (Exception exception) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
            }
        }
    }

    /**
     * Throws IllegalAccessException unless every requested template id is among those returned by
     * getTemplateIds for this client request. An empty template list passes, since containsAll of
     * an empty list is true. A missing notificationTemplates key makes getString throw
     * JSONException.
     */
    private static void isTemplateAccessible(JSONObject scheduleData, ClientRequest clientRequest) throws Exception{
        JSONArray notificationTemplates = new JSONArray(scheduleData.getString("notificationTemplates"));
        List<Long> sharedTemplates = UEBANotificationTemplateHandler.getInstance().getTemplateIds(Long.valueOf(1L),null,clientRequest);
        if(!sharedTemplates.containsAll(Arrays.asList(JSONUtil.toLongArray(notificationTemplates)))) {
            throw new IllegalAccessException("Unauthorized access to certain notification template's");
        }
    }

}
