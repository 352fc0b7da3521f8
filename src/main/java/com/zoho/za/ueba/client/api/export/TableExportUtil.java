/*
 * Static helpers over the shared ReportExportHashImpl registry of running exports, where each
 * entry is looked up by report ID, user ID and admin flag. They list a user's exports with
 * progress figures, remove one or all entries, and flag an export as force-stopped with a
 * technician audit record. They also keep a per-CV_ID export counter in the
 * METrackerExportedReports table.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableExportUtil { 
    
    
    /**
     * Each tracked export becomes one JSON object. A JSONException drops only that entry, and the
     * rest are still returned.
     */
    public static JSONArray getCurrentExportProcesses (Long userID, int limit,boolean isAdmin) {
        JSONArray array = new JSONArray ();
        Map<Long,ReportStatusUpdater> reportData = ReportExportHashImpl.getInstance().getReportsData(userID, limit,isAdmin);
        reportData.values().forEach(statusUpdater -> {
            try {
                JSONObject obj = new JSONObject ();

                obj.put ("REPORT_ID", statusUpdater.getReportSerialID ());
                obj.put ("REPORT_NAME", statusUpdater.getReportName ());
                obj.put ("REPORT_TYPE", statusUpdater.getFileType ().toLowerCase ());
                obj.put ("TOTAL_ENTRIES", statusUpdater.getTotalEntries ());
                
                // A started time of 0 means the export has not begun, so the progress keys are
                // left out until it starts.
                if (statusUpdater.getStartedTime () != 0) {
                    obj.put ("EXPORTED_ENTRIES", statusUpdater.getCompletedEntries ());
                    obj.put ("IS_STARTED", true);
                    obj.put ("TIME_REMAINING", getTimeRemaining (statusUpdater));
                    obj.put ("PERCENTAGE_COMPLETED", getPercentageCompleted (statusUpdater));
                }
                if (statusUpdater.isCompleted ()) {
                    obj.put ("IS_COMPLETED", true);
                    obj.put ("FILE_PATH", statusUpdater.getFilePath());
                }
                if (statusUpdater.isForceStop ()) {
                    obj.put ("FORCE_STOPPED", true);
                }
                array.put (obj);
            } catch (JSONException e) {
                LogWriter.EXCEPTION.severe (LogWriter.getStackTrace (e));
            }
        });
        return array;
    }
    
    public static void clearEntry (Long reportID, Long userID,boolean isAdmin) {
        ReportExportHashImpl.getInstance().remove(reportID,userID,isAdmin);
    }
    
    /**
     * Only sets the force-stop flag and records the audit entry. The registry entry remains, so
     * listings keep showing FORCE_STOPPED until it is cleared. An unknown ID does nothing.
     */
    public static void cancelExport (Long reportID, Long userID,boolean isAdmin, HttpServletRequest request) {
        ReportStatusUpdater statusUpdater = ReportExportHashImpl.getInstance().get(reportID,userID,isAdmin);
        if (statusUpdater != null) {
            statusUpdater.setForceStop (true);
            TechnicianAudit.recordTechnicianLogonAudit(userID, GeneralUtil.getUserName(userID), GeneralUtil.getClientIpAddress(request),TechnicianAudit.TechinicianAuditCategory.EXPORT, TechnicianAudit.TechinicianAuditActions.EXPORT_REPORT, TechnicianAudit.TechinicianAuditStatus.CANCELLED, "ueba.techAudit.details.export_cancelled", statusUpdater.getReportName(),statusUpdater.getFileType());
            LogWriter.SERVEROUT.info ("Canceled export. the report has been partially exported.");
        }
    }
    
    public static void clearAllEntries (Long userID, boolean isAdmin) {
        ReportExportHashImpl.getInstance().removeAll(userID, isAdmin);
    }
    
    /**
     * Estimates milliseconds left as the average time per exported entry times the entries
     * remaining. For example, 10,000 ms for 200 of 1,000 entries gives 50 × 800 = 40,000. Integer
     * division truncates the average, and with nothing exported the whole elapsed time is
     * multiplied by all entries.
     */
    private static long getTimeRemaining (ReportStatusUpdater statusUpdater) {
        long timeTaken = System.currentTimeMillis ()  - statusUpdater.getStartedTime();
        long exportedCount = statusUpdater.getCompletedEntries ();
        long totalEntries = statusUpdater.getTotalEntries ();
        return exportedCount == 0 ? (timeTaken * (totalEntries - exportedCount)) : (timeTaken/exportedCount) * (totalEntries - exportedCount);
    }
    
    
    /**
     * Rounds down to a whole percent, so 333 of 1,000 gives 33.0. Zero total entries count as 100.
     */
    private static double getPercentageCompleted (ReportStatusUpdater statusUpdater) {
        long exportedCount = statusUpdater.getCompletedEntries ();
        long totalEntries = statusUpdater.getTotalEntries ();
        return totalEntries == 0 ? 100 : Math.floor((double)exportedCount/totalEntries*100);
    }
    
    /**
     * The first export for a CV_ID inserts a row with COUNT 1. Later exports overwrite REPORT_NAME
     * with the latest name and add one to COUNT. Errors are logged, not rethrown.
     */
    public static void updateExportedReport(Long cvId, String reportName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("METrackerExportedReports", "CV_ID"), cvId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("METrackerExportedReports", crit);
            Row row;
            if (dObj.isEmpty()) {
                row = ReportUtil.formRow("METrackerExportedReports", new String[]{"CV_ID", "REPORT_NAME", "COUNT"}, new Object[]{cvId, reportName, new Long(1)});
                dObj.addRow(row);
                CommonUtil.getPersistence().add(dObj);
            } else {
                row = dObj.getFirstRow("METrackerExportedReports");
                row = ReportUtil.formRow(row, new String[]{"REPORT_NAME", "COUNT"}, new Object[]{reportName, (((Long) row.get("COUNT")) + 1)});
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
