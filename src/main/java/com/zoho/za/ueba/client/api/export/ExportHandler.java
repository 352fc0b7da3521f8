package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.export.component.ReportComponent;

/**
 * One report to be exported: its name, the file format, the component that supplies its data,
 * and the time span it covers.
 */
public interface ExportHandler
{
	public String getReportName();

	/**
	 * The export format, e.g. PDF, CSV, HTML or XLS.
	 */
	public String getReportFormat();

	/**
	 * The component supplies the data; the format only decides how it is written.
	 */
	public ReportComponent getReportComponent();

	/**
	 * Start of the covered span, epoch milliseconds.
	 */
	public Long getStartTime();

	/**
	 * End of the covered span, epoch milliseconds.
	 */
	public Long getEndTime();
}
