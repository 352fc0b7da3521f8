/*
 * Lists the export file formats, each with a fixed row limit and empty-reports limit, and maps a
 * format name to its constant.
 */
package com.zoho.za.ueba.client.api.export;

public enum ExportFormat
{
	/**
	 * Each constant takes its row limit first and its empty-reports limit second.
	 */
	PDF(8500,100),
	XLS(20000,900),
	CSV(40000,15000),
	HTML(75000,1500); 

	private final int rowLimit;
	private final int emptyReportsLimit;

	private ExportFormat(int rowLimit,int emptyReportsLimit) {
		this.rowLimit = rowLimit;
		this.emptyReportsLimit = emptyReportsLimit;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public int getEmptyReportsLimit(){
		return emptyReportsLimit;
	}

	// Unknown formats fall back to PDF
	public static ExportFormat getExportFormatConfiguration(String format) {
		ExportFormat exportFormat;
		// Matching is case-sensitive, so "xls" falls through to PDF, and a null format throws
		// NullPointerException from the string switch.
		switch(format) {
		case "XLS":
			exportFormat = XLS;
			break;
		case "CSV":
			exportFormat = CSV;
			break;
		case "HTML":
			exportFormat = HTML;
			break;
		default:
			exportFormat = PDF;
		}
		return exportFormat;
	}
}
