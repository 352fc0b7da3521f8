/*
 * Declares what a report part must offer: setters for a status updater, component data and a
 * fetch-status flag, a method taking row batches, and getters for a data source, parameters and a
 * file name.
 */
package com.zoho.za.ueba.client.api.export.component;

import com.zoho.za.ueba.client.api.export.ReportDataSource;
import com.zoho.za.ueba.client.api.export.ReportStatusUpdater;

import java.util.HashMap;
import java.util.List;

public interface ReportComponent {

    public void setStatusUpdater(ReportStatusUpdater updater);

    public void setComponentData(Object componentData);

    public void setDataSourceFetchStatus(boolean reportInitialized);

    public void appendDataSource(List<List<Object>> subSourceRows);


    public ReportDataSource getDataSource();

    public HashMap getReportParam();

    public String getJasperFile();
}
