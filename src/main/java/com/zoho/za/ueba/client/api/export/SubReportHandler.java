/*
 * Builds the settings for one export job. The constructor stores user, role and request data in a
 * SearchQueryParams. It then either derives a report's title, category, user/host label, time
 * range and columns from the request, or, when no report ID is given, sets up an alert export over
 * the user's selected alert view fields. The chosen columns become the row field list of those
 * query parameters, and a table or chart component is picked to render them. Callers then adjust
 * dates, limits and time zone through setters that write to the same parameters, and read labels
 * and the component back through the getters.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.persistence.DataAccessException;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.alerts.managealert.AlertFieldHandler;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubReportHandler  implements ExportHandler {
    
    /**
     * Returned by getComponentType, and the only value for which getReportComponent(int) builds a
     * component.
     */
    public static final int TABLE_COMPONENT=1;
    /**
     * Default value of reportType; nothing in this class changes it, so getReportType returns it.
     */
    public static final int NORMAL=1;
    private static final Logger LOGGER = Logger.getLogger(SubReportHandler.class.getName());
    /**
     * Static, so it is shared by every instance. Each alert export increments it before using it,
     * so the alert report names end in 1, 2, 3 and so on for the life of the class.
     */
    private static int alertExportCount=0;
    private Long reportID=null;
    private Long viewID=null;
    /**
     * These defaults stay in place when population fails, because the constructor logs such
     * failures instead of rethrowing them.
     */
    private String reportName= "Report";
    private String categoryName="Category";
    private String userHostLabel="User";
    private String reportTimeRange="All hours";
    /**
     * Every setter in this class writes into this object, and the populate methods store the
     * chosen columns here.
     */
    private SearchQueryParams sqp= new SearchQueryParams();
    private boolean isSplitSummaryReport=false;
    private boolean isSummary=false;
    private int componentType=TABLE_COMPONENT;
    private int reportType=NORMAL;
    private ReportComponent component = null;
    public JSONObject request = null;

    /**
     * A null reportId selects the alert path, and any other value selects the report path.
     * Population errors are logged and swallowed, so the object is still built, with whatever was
     * set before the failure and the defaults for the rest.
     */
    public SubReportHandler(Long reportId, Long viewID, Long userId, JSONObject request, boolean isSummary, String roleName) {
        if (reportId != null) {
            this.request = request;
            this.reportID = reportId;
            this.viewID = viewID;
            // User, role and request must go into sqp before population, because both populate
            // methods read the user ID and the bundle under key rb back from sqp.
            this.sqp.setUserID(userId);
            this.sqp.setRoleName(roleName);
            this.sqp.setRequestParams(request);
            this.isSummary = isSummary;
            try {
                populateReportDetails();
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        } else {
            this.request = request;
            this.sqp.setUserID(userId);
            this.sqp.setRoleName(roleName);
            this.sqp.setRequestParams(request);
            this.isSummary = isSummary;
             try {
                populateAlertDetails();
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }
    
    /**
     * Builds the alert column list. The anomaly message comes first, then the generation time,
     * then each field selected in the user's UEBA_VIEW_ALERTS view, in view order. For example,
     * with selected fields A and B the result is UEBA_ANOMALY_MESSAGE, ALERT_GENERATED_TIME, A, B.
     */
    private void populateAlertDetails() throws JSONException, DataAccessException {
        FieldDetails feilds = new FieldDetails();
        ArrayList<ReportsFieldInfo<?>> reportFields = new ArrayList<>();
        ADSResourceBundle rb = (ADSResourceBundle)this.sqp.requestParams.get("rb");
        this.userHostLabel = rb.getString("ueba.tabs.alerts");
        // Passes 0 in the argument slot that the report path fills from businessHour.
        this.reportTimeRange = ReportUtil.getReportTimeRange(0, this.sqp.getUserID(), rb);
        this.sqp.setIsWindowsQuery(true);
        this.reportName = rb.getString("ueba.tabs.alerts")+" "+ (++alertExportCount);
        this.sqp.setTitle(rb.getString("ads.common.text.active_alerts")); 
        UEBATableReportComponent uebaTableReportComponent = new UEBATableReportComponent();
        uebaTableReportComponent.setAlert(true);
        this.component = uebaTableReportComponent;
        JSONObject fieldList = AlertFieldHandler.getViewFields(this.sqp.getUserID(), "UEBA_VIEW_ALERTS", rb);
        JSONArray selectedColumns = (JSONArray) fieldList.get("selectedFields");
        ReportsFieldInfo<String> field = new ReportsFieldInfo();
        field.setFieldKey("ALERT_GENERATED_TIME");
        field.setIsViewField(true);
        field.setDisplayName(rb.getString("ueba.alert.time_generated"));
        reportFields.add(field);
        // Each selected column supplies its key from id and its display name from field. A missing
        // entry throws JSONException, which reaches the constructor's catch, and sqp fields are
        // then never set.
        for (int i = 0; i < selectedColumns.length(); i++) {
            JSONObject column = selectedColumns.getJSONObject(i);
            field = new ReportsFieldInfo();
            field.setFieldKey(column.getString("id"));
            field.setIsViewField(true);
            field.setDisplayName(column.getString("field"));
            reportFields.add(field);
        }
        field = new ReportsFieldInfo();
        field.setFieldKey("UEBA_ANOMALY_MESSAGE");
        field.setIsViewField(true);
        field.setDisplayName(rb.getString("ads.common.text.alert_format_message"));
        // It is inserted at index 0 only after the loop, so it ends up ahead of the time field
        // added first.
        reportFields.add(0, field);
        feilds.setRowFieldList(reportFields);
        this.sqp.setFields(feilds);
    }



    /**
     * Reads the report and tab parameters, derives the labels, then builds either a single
     * grouping field for summary (chart) exports or the table column list. Any exception is logged
     * here, and the steps after the failing one are skipped.
     */
    private void populateReportDetails() {
        try {
            this.isSplitSummaryReport = false;
            FieldDetails feilds = new FieldDetails();
            ArrayList<ReportsFieldInfo<?>> reportFields = new ArrayList<>();
            ADSResourceBundle rb = (ADSResourceBundle) this.sqp.requestParams.get("rb");
            JSONObject reportInputParams = this.request.getJSONObject("inputParams");
            JSONObject tabInputParams = this.request.getJSONObject("tabInputParams");
            JSONObject reportDetailsMap = reportInputParams.getJSONObject("reportDetailsMap");
            String cvName = tabInputParams.optString("displayName", null);
            Long groupId = reportDetailsMap.getLong("REPORT_CATEGORY_ID");
            JSONObject subCategoryObject = ReportUtil.getSubCategoryGroupDetails(groupId);
            // The lookup key is the subcategory value plus .group_name. A result that still
            // contains that suffix is treated as untranslated, and the raw value is used instead.
            String subCategoryGroupName = rb.getString(subCategoryObject.optString("value", null).concat(".group_name"));
            if(subCategoryGroupName.contains(".group_name"))
            {
                subCategoryGroupName = subCategoryObject.optString("value", null);
            }
            // For example, group Logon, title Failed and view Default give "Logon - Failed
            // (Default)". A missing displayName prints as null inside the parentheses.
            String reportName = (subCategoryGroupName + " - " + reportDetailsMap.optString("TITLE", null)) + " (" + cvName + ")";
            Long reportId = reportInputParams.getLong("reportId");
            Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
            String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
            this.categoryName = categoryName;
            int selectedUserServer = reportInputParams.getInt("selectedUserServer");
            // A criteriaType of -1 forces mode 2. In summary mode that picks the date field, and
            // it also changes the user/host label.
            if(tabInputParams.getInt("criteriaType") == -1)
            {
                selectedUserServer = 2;
            }
            int businessHour = reportInputParams.getInt("businessHour");
            this.userHostLabel = ReportUtil.getUserHostLabel(selectedUserServer, rb);
            this.reportTimeRange = ReportUtil.getReportTimeRange(businessHour, this.sqp.getUserID(), rb);
            this.reportID = reportId;
            categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
            // Compared case-insensitively against the category name returned from the bundle.
            if (categoryName.equalsIgnoreCase("Windows")) {
                this.sqp.setIsWindowsQuery(true);
            }
            this.reportName = reportName;
            this.sqp.setTitle(reportName); 
             ReportsFieldInfo<String> field;
             long cvId = tabInputParams.getLong("cvId");
            // Summary exports get one field, whose key and display name are both the localized
            // label: 0 gives the user name, 1 the host name and 2 the date. Any other value adds a
            // field with neither set.
            if (this.isSummary) {
                component = new UEBAChartComponent();
                field = new ReportsFieldInfo<>();
                field.setIsViewField(true);  
                switch (selectedUserServer) {
                    case 0:
                        field.setDisplayName(rb.getString("ueba.common.username"));
                        field.setFieldKey(rb.getString("ueba.common.username"));
                        break;
                    case 1:
                        field.setDisplayName(rb.getString("ueba.common.hostname"));
                        field.setFieldKey(rb.getString("ueba.common.hostname"));
                        break;
                    case 2:
                        field.setDisplayName(rb.getString("ueba.common.date"));
                        field.setFieldKey(rb.getString("ueba.common.date"));
                        break;
                    default:
                        break;
                }
                reportFields.add(field);
            } else {
                this.component = new UEBATableReportComponent();
                JSONArray columnList;
                // exportType may be null here. A missing value is treated as a non-CSV export.
                String exportType = sqp.requestParams.optString("exportType", null);
                columnList = ReportUtil.getInstance().getReportColumnList(cvId, this.reportID, "", "", rb, this.sqp.getUserID());
                JSONObject messageColumn = new JSONObject();
                JSONObject anomalyColumn = new JSONObject();
                // The alias comes from columnAlias, or failing that from the string form of
                // columnAliasArray. Columns of the TIME type are renamed TIME, and the new alias
                // is written back into the column.
                for (int i = 0; i < columnList.length(); i++) {
                    JSONObject column = columnList.getJSONObject(i);
                    String columnAlias = "";
                    if (column.has("columnAlias")) {
                        columnAlias = column.get("columnAlias").toString();
                    } else if (column.has("columnAliasArray")) {
                        columnAlias = column.get("columnAliasArray").toString();
                    }
                    if (column.optInt("columnType") == UEBAColumnType.TIME.getType()) {
                        columnAlias = "TIME";
                        column.put("columnAlias", columnAlias);
                    }
                    // VIEW_DETAILS columns are dropped. In non-CSV exports, an alias containing
                    // MSGFIELD or ANOMALY is set aside rather than added in place, and only the
                    // last such match is kept. In CSV exports these columns stay in place under
                    // their own alias.
                    if (!columnAlias.equals("VIEW_DETAILS")) {
                        if (!"CSV".equalsIgnoreCase(exportType) && columnAlias.contains("MSGFIELD")) {
                            messageColumn = column;
                        } else if (!"CSV".equalsIgnoreCase(exportType) && columnAlias.contains("ANOMALY")) {
                            anomalyColumn = column;
                        } else {
                            field = new ReportsFieldInfo<>();
                            field.setFieldKey(columnAlias);
                            // The casts expect visible to be a Boolean and displayname a String.
                            // Anything else throws, which the outer catch handles, so setFields is
                            // skipped.
                            field.setIsViewField((Boolean) column.get("visible"));
                            field.setDisplayName((String) column.get("displayname"));
                            reportFields.add(field);
                        }
                    }
                }
                // An unmatched column is still the empty object created above, so its length of 0
                // adds nothing.
                if (messageColumn.length() > 0) {
                    field = new ReportsFieldInfo<>();
                    field.setFieldKey("MSGFIELD");
                    field.setIsViewField((Boolean) messageColumn.get("visible"));
                    field.setDisplayName((String) messageColumn.get("displayname"));
                    reportFields.add(0, field);
                }
                // This is inserted at index 0 after the message column, so the final order is
                // anomaly, message, then the rest. For example, [A, MSGFIELD_X, ANOMALY_Y, B]
                // becomes UEBA_ANOMALY_MESSAGE, MSGFIELD, A, B.
                if (anomalyColumn.length() > 0) {
                    field = new ReportsFieldInfo<>();
                    field.setFieldKey("UEBA_ANOMALY_MESSAGE");
                    field.setIsViewField((Boolean) anomalyColumn.get("visible"));
                    field.setDisplayName((String) anomalyColumn.get("displayname"));
                    reportFields.add(0, field);
                }
            }
            feilds.setRowFieldList(reportFields);
            this.sqp.setFields(feilds);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public SearchQueryParams getSqp() {
        return this.sqp;
    }

    public void setDate(JSONObject date, TimeZone timeZone) throws JSONException {
        this.sqp.setDate(date, timeZone);
    }
    
    public void setReportTitle(String title) {
        this.sqp.setTitle(title);
    }

    /**
     * Returns null when population failed before the fields were stored.
     */
    public String[] getFields() {
        if (this.sqp.getFields() != null) {
            return this.sqp.getFields().getRowFieldsAsString();
        }
        return null;
    }

    public void setDuration(Long startTime, Long endTime) {
        this.sqp.setDuration(startTime, endTime);
    }

    public int getComponentType() {
        return this.componentType;
    }

    public void setLimit(int limit) {
        this.sqp.setLimit(limit);
    }

    public void setStartLimit(int startLimit) {
        this.sqp.setStartLimit(startLimit);
    }

    public int getReportType() {
        return this.reportType;
    }

    /**
     * Always returns a new component, separate from the one chosen during population, and null for
     * any type other than TABLE_COMPONENT.
     */
    public ReportComponent getReportComponent(int componentType) {
        ReportComponent component = null;
        if (componentType == TABLE_COMPONENT) {
            component = new UEBATableReportComponent();
        }
        return component;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.sqp.setTimeZone(timeZone);
    }

    /**
     * Only ever false, since this class assigns the flag nothing else.
     */
    public boolean isSplitReport() {
        return this.isSplitSummaryReport;
    }


    @Override
    
    public String getReportName() {
        return this.reportName;
    }


    public String getCategoryName() {
        return this.categoryName;
    }

    public String getUserHostLabel() {
        return this.userHostLabel;
    }

    public String getReportTimeRange() {
        return this.reportTimeRange;
    }

    public Long getReportId() {
        return this.reportID;
    }


    @Override
    
    public String getReportFormat() {
        return this.sqp.getFileType();
    }

    @Override
    
    public ReportComponent getReportComponent() {
        return component;
    }

    @Override
    
    public Long getStartTime() {
        return sqp.getStartTime();
    }
    
    @Override
    
    public Long getEndTime() {
        return sqp.getEndTime();
    }
    
}
