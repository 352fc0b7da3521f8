/*
 * Mutable holder for a record count that starts at 0 and a nested list of report export handlers.
 * The getter returns the stored list itself, and with no setter for it, callers fill it in place.
 */
package com.zoho.za.ueba.client.api.export;

import java.util.ArrayList;
import java.util.List;

public class ExportReportDetails {
    private long recordCount;
    private List<List<ReportExportHandler>> reportExportHandlersList;

    public ExportReportDetails() {
        this.recordCount = 0;
        this.reportExportHandlersList = new ArrayList<>();
    }

    public long getRecordCount() {
        return this.recordCount;
    }

    public List<List<ReportExportHandler>> getReportExportHandlersList() {
        return this.reportExportHandlersList;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }
}
