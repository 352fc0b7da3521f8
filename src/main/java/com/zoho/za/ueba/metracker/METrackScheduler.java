/*
 * Gathers UEBA product statistics and usage data and uploads them to METrack as Properties
 * records. uploadData is the entry point and runs these steps in order: the license details
 * update, the category and schedule statistics record, the usage statistics record and the feature
 * click-count record. Each of the three record builders catches and logs its own exceptions, so a
 * failure in one does not stop the next. An exception from the bundle lookup or the license update
 * reaches the outer catch instead and skips every later upload. getInstallationDetails is a
 * separate callback that returns install properties, partly read from a customer info file.
 */
package com.zoho.za.ueba.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;
import com.zoho.za.ueba.client.api.app.GlobalSearchHandler;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.general.DidHandler;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the ZCDataHandler callbacks; uploadODData is left with an empty body.
 */
public class METrackScheduler implements ZCDataHandler
{
    @Override
    public void uploadData()
    {
        LogWriter.GENERAL.info("MeTrackUpdateScheduler started uploading data...");
        try
        {
            // The bundle is fixed to en_US, so category and report names are translated into
            // English whatever the server locale is.
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(new Locale("en", "US"));
            // The license details are sent before the statistics records; if this call throws,
            // none of the three records below is uploaded.
            LicenseUtil.updateLicenseDetailsToMetracker();
            uploadUebaStatisticsToMetracker(rb);
            UebaUsageStatistics(rb);
            UEBAFeatureTracking();
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        LogWriter.GENERAL.info("MeTrackUpdateScheduler completed uploading data...");
    }

    @Override
    public Properties getInstallationDetails()
    {
        Properties customProp = new Properties();
        try
        {
            customProp.setProperty("Deployment", "2");
            // Properties rejects null values, so a null DID throws here and is caught by the
            // generic handler below; the result then holds only Deployment.
            customProp.setProperty("DID", DidHandler.getInstance().uebaDid);
            Properties prop = new Properties();
            // The relative path is resolved against the process working directory; if the file is
            // absent, Deployment and DID stay set but country and Installed_Version are not.
            try (InputStream input = new FileInputStream("..\\logs\\customerInfo.txt"))
            {
                prop.load(input);
            }
            // If the file has no Country key, getProperty returns null and setProperty throws,
            // which also leaves Installed_Version unset.
            customProp.setProperty("country", prop.getProperty("Country"));                         //Country where the user is installed
            customProp.setProperty("Installed_Version", (String) LicenseManager.getLicenseDetails().get("BUILD_NO"));
        }
        catch (FileNotFoundException fe){
            LogWriter.EXCEPTION.severe("Customer File Not found Exception caught, Message :" + fe.getMessage());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // The Properties object is returned in every case, possibly partly filled, and this method
        // never throws.
        return customProp;
    }

    @Override
    public void uploadODData(long l){

    }

    public void uploadUebaStatisticsToMetracker(ADSResourceBundle rb)
    {
        LogWriter.GENERAL.info("METrackScheduler.uploadUebaStatisticsToMetracker() ");
        try
        {
            // On failure these helpers return an empty array or object, so the durations fall back
            // to "" through optString when a schedule has no matching Task_Input row.
            JSONArray categoryStatistics = getCategoryStatistics(rb);
            JSONObject durationDetails   = getScheduleDurations();

            Properties metrackerData = new Properties();
            metrackerData.put("CategoryVsAnomalies", categoryStatistics.toString());
            metrackerData.put("AnalyzeDuration", durationDetails.optString("AnalyzeDuration",""));
            metrackerData.put("TrainDuration", durationDetails.optString("TrainDuration",""));
            // These two system parameters are put as returned; a null value would make put throw,
            // and then the whole UEBAStatistics record is skipped.
            metrackerData.put("Log360Status", GeneralUtil.getSysParams("LOG360_RUN_STATUS"));
            metrackerData.put("ELAStatus", GeneralUtil.getSysParams("ELA_RUN_STATUS"));

            LogWriter.GENERAL.fine("Going to update uebastatistics metrack data : " + metrackerData);
            METrack.updateRecord(metrackerData, "UEBAStatistics", null);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public JSONArray getCategoryStatistics (ADSResourceBundle rb)
    {
        JSONArray uebaStatistics = new JSONArray();
        // Builds one row per category, holding the sums of the trained, analyzed, time, count and
        // pattern counters across all statistics rows of its subcategories.
        SelectQuery query = new SelectQueryImpl(new Table("CategoryTable"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "TRAINED_EVENTS").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "ANALYZED_EVENTS").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "TIME_ANOMALIES").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "COUNT_ANOMALIES").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "PATTERN_ANOMALIES").summation());

        // Category
        query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));

        // SubCategoryGroup
        query.addJoin(new Join("SubCategoryGroup", "SubCategory", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));

        // SubCategory
        query.addJoin(new Join("SubCategory", "SubcategoryAnomalyStatistics", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 2));

        // Group By
        List<Column> groupList = new ArrayList<Column>();
        // Grouping by both id and name lets CATEGORY be selected next to the aggregates; the rows
        // are then sorted by ascending category id.
        groupList.add(Column.getColumn("CategoryTable", "CATEGORY_ID"));
        groupList.add(Column.getColumn("CategoryTable", "CATEGORY"));
        query.setGroupByClause(new GroupByClause(groupList));

        // Order By
        query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"), true));

        Connection connection = null;
        DataSet dataset = null;
        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            // Dataset columns are 1-based: column 2 is the category name, and columns 3 to 7 are
            // the five sums in the order they were selected.
            while(dataset != null && dataset.next())
            {
                LinkedHashMap<String, String> categoryStatistics = new LinkedHashMap<String, String>();

                // The stored category value is used as a resource key, so it must exist in the
                // bundle for the lookup to return a name.
                categoryStatistics.put("CATEGORY",rb.getString((String)dataset.getAsString(2)));
                // A null sum would throw on toString here; the catch then returns only the
                // categories collected before it.
                categoryStatistics.put("TRAIN", dataset.getValue(3).toString());
                categoryStatistics.put("ANALYZE", dataset.getValue(4).toString());
                categoryStatistics.put("TIME", dataset.getValue(5).toString());
                categoryStatistics.put("COUNT",dataset.getValue(6).toString());
                categoryStatistics.put("PATTERN",dataset.getValue(7).toString());

                uebaStatistics.put(categoryStatistics);
            }
            LogWriter.GENERAL.log(Level.INFO, "uebaStatistics : {0}", uebaStatistics);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // The finally block still runs after this return, so the dataset and connection are
            // closed on both the success and failure paths.
            return  uebaStatistics;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return uebaStatistics;
    }

    public JSONObject getScheduleDurations ()
    {
        JSONObject scheduleDurations = new JSONObject();
        try
        {
            // Looks up the ids of the analyze and training schedules, then fetches the Task_Input
            // rows for either one.
            Long analyzeScheduleId = (Long)DataObjectUtil.getUVHValues("Schedule", "Schedule:schedule_id:AnalyzeSchedule");
            Long trainScheduleId = (Long)DataObjectUtil.getUVHValues("Schedule","Schedule:schedule_id:TrainingSchedule");
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),analyzeScheduleId, 0);
            Criteria c1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),trainScheduleId, 0);
            criteria = criteria.or(c1);
            DataObject dObj = CommonUtil.getPersistence().get("Task_Input", criteria);
            if(!dObj.isEmpty()){
                Iterator it = dObj.getRows("Task_Input",(Criteria) null);
                while(it.hasNext()){
                    Row s = (Row) it.next();
                    // Elapsed time is finish minus start, both parsed with the same pattern; it is
                    // formatted as hours, then minutes and seconds left after whole hours and
                    // minutes. Example: 10:00:00 to 11:02:05 gives 3,725,000 ms, which is 1 h, 62
                    // − 60 = 2 min and 3725 − 3720 = 5 s, so "01:02:05". Hours are not wrapped, so
                    // a 26-hour run shows as "26:…".
                    Long differenceMillis =  DateTimeUtil.dateFormatToMillis(s.get("EXECUTION_FINISH_TIME").toString(), "yyyy-MM-dd HH:mm:ss") - DateTimeUtil.dateFormatToMillis(s.get("EXECUTION_START_TIME").toString(), "yyyy-MM-dd HH:mm:ss");
                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(differenceMillis),
                            TimeUnit.MILLISECONDS.toMinutes(differenceMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(differenceMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(differenceMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(differenceMillis)));
                    // A row that does not match the analyze schedule id is treated as the training
                    // run. If a schedule has several rows, the last one iterated wins. A null
                    // analyzeScheduleId throws here, and the object collected so far is returned.
                    if(analyzeScheduleId.compareTo(Long.parseLong(s.get("SCHEDULE_ID").toString())) == 0){
                        scheduleDurations.put("AnalyzeDuration", hms);
                    }
                    else{
                        scheduleDurations.put("TrainDuration", hms);
                    }
                }
            }
        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return scheduleDurations;
    }

    public void UebaUsageStatistics(ADSResourceBundle rb)
    {
        try
        {
            Long userId = null;
            // getEvents is called twice: once with true to get the user and entity counts, and
            // again further down with false for the per-event details.
            JSONObject usersEntities = UEBAMETrackUtil.getEvents(rb, true);
            JSONObject timeCoutPattern=UEBAMETrackUtil.TimeCountPattern();
            Properties metrackerData = new Properties();
            // Every value is converted with toString, so a null from any helper throws and the
            // whole input_UEBAUsageStatistics record is skipped.
            metrackerData.put("UsersCount", usersEntities.get("UsersCount").toString());
            metrackerData.put("EntitiesCount", usersEntities.get("EntitiesCount").toString());
            metrackerData.put("Time",timeCoutPattern.get("Time").toString());
            metrackerData.put("Volume",timeCoutPattern.get("Volume").toString());
            metrackerData.put("Pattern",timeCoutPattern.get("Pattern").toString());
            metrackerData.put("AuditEvents", UEBAMETrackUtil.AuditEventCount().toString());
            metrackerData.put("ScheduledReports", UEBAMETrackUtil.UEBAReportsTitle(rb).toString());
            metrackerData.put("customReportDetails", UEBAMETrackUtil.customAnomalyModelReportsStats(rb).toString());
            metrackerData.put("RSC_Updation", UEBAMETrackUtil.riskScoreCustomizationUpdation().toString());
            metrackerData.put("AlertProfileDetails", UEBAMETrackUtil.alertProfileDetails(rb).toString());
            metrackerData.put("ViewedReports", GlobalSearchHandler.getRecentFavouriteReports(userId,rb,true,0).toString());
            metrackerData.put("ExportedReports", UEBAMETrackUtil.getExportedReport().toString());
            metrackerData.put("DomainDetails", UEBAMETrackUtil.getConfiguredDomainDetails().toString());
            // The configured date format string is sent as is; it is not converted to JSON.
            metrackerData.put("PersonalizeSettings", DateTimeUtil.getDateFormat());
            metrackerData.put("ProductSetting", UEBAMETrackUtil.getProductSettingDetails().toString());
            metrackerData.put("EventDetails", UEBAMETrackUtil.getEvents(rb, false).toString());
            metrackerData.put("RTAEnabledSubcategories",UEBAMETrackUtil.getRTAEnabledSubcategories().toString());
            LogWriter.GENERAL.fine("Going to update ueba usage statistics metrack data : " + metrackerData);
            METrack.updateRecord(metrackerData, "input_UEBAUsageStatistics", null);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private void UEBAFeatureTracking()
    {
        try
        {
            // Click counts are keyed by top-level tab name, and a tab missing from the map is sent
            // as 0.
            Map<String, Long> clickCountMap = UEBAMETrackUtil.getMETrackerFeatureCount();
            // The child-tab detail arrays are derived from the click counts. Only Dashboard,
            // Reports, Alerts, Settings, ReportMax and Notifications get a details entry, and each
            // of those keys must be present or toString throws and the record is not uploaded.
            Map<String, JSONArray> parentTabDetails = UEBAMETrackUtil.getMETrackerChildTabDetails(clickCountMap);
            Properties meTrackerData = new Properties();

            // The counts go in as Long objects rather than strings, unlike the values in the other
            // two records.
            meTrackerData.put("Dashboard", clickCountMap.getOrDefault("Dashboard", 0L));
            meTrackerData.put("DashboardDetails", parentTabDetails.get("Dashboard").toString());

            meTrackerData.put("Reports",clickCountMap.getOrDefault("Reports", 0L));
            meTrackerData.put("ReportsDetails", parentTabDetails.get("Reports").toString());

            meTrackerData.put("Alerts",clickCountMap.getOrDefault("Alerts", 0L));
            meTrackerData.put("AlertsDetails", parentTabDetails.get("Alerts").toString());

            meTrackerData.put("Settings", clickCountMap.getOrDefault("Settings", 0L));
            meTrackerData.put("SettingsDetails", parentTabDetails.get("Settings").toString());

            // Support, GlobalSearch, License, ProfileInfo, JumpTo, RawConfig and RunQuery send
            // only a count, with no details.
            meTrackerData.put("Support", clickCountMap.getOrDefault("Support", 0L));

            meTrackerData.put("ReportMax",clickCountMap.getOrDefault("ReportMax", 0L));
            meTrackerData.put("ReportMaxDetails", parentTabDetails.get("ReportMax").toString());

            meTrackerData.put("GlobalSearch", clickCountMap.getOrDefault("GlobalSearch", 0L));

            meTrackerData.put("License", clickCountMap.getOrDefault("License", 0L));

            meTrackerData.put("Notifications",clickCountMap.getOrDefault("Notifications", 0L));
            meTrackerData.put("NotificationsDetails", parentTabDetails.get("Notifications").toString());

            meTrackerData.put("ProfileInfo", clickCountMap.getOrDefault("ProfileInfo", 0L));

            meTrackerData.put("JumpTo", clickCountMap.getOrDefault("JumpTo", 0L));

            meTrackerData.put("RawConfig", clickCountMap.getOrDefault("RawConfig", 0L));

            meTrackerData.put("RunQuery", clickCountMap.getOrDefault("RunQuery", 0L));

            LogWriter.GENERAL.fine("Going to update ueba feature metracking data : " + meTrackerData);
            // All tab values go out together as one input_UEBAFeatureTracking record, so a failure
            // anywhere above means no feature data is uploaded in this run.
            METrack.updateRecord(meTrackerData, "input_UEBAFeatureTracking", null);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
