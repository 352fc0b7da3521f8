/*
 * Builds the parameter map for a JasperReports fill, covering report metadata, localized labels
 * and sub-report components, and exports the filled report to a PDF, CSV, HTML or XLSX file on
 * disk. The constructor seeds the map and creates a status updater, which it puts in the shared
 * registry when the request is not scheduled. Setters then add entries. Either startExport runs
 * once, or startExportAll runs once per part and writes the combined file at the last index. The
 * output folder depends on the schedule ID and storage path. With a user export password, PDFs are
 * encrypted and non-PDF direct reports are zipped.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.export.util.JasperUtil;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRXhtmlExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;

public class ReportExportHandler
{

	private static final Logger LOGGER = Logger.getLogger(ReportExportHandler.class.getName());
	/**
	 * Computed once at class load from the ReportExportPath property, falling back to server.home
	 * plus ReportHistory; the trailing separator lets callers append folder names directly.
	 */
	private static final String REPORT_STORE_LOCATION = System.getProperty("ReportExportPath", System.getProperty("server.home") + File.separator + "ReportHistory") + File.separator;

	/**
	 * Passed to JasperFillManager both as the parameter map and as the data source.
	 */
	private ReportParameter<String, Object> reportParameter = null;
	private ReportStatusUpdater status = null;
	/**
	 * Holds the output directory during an export and the full path of the written file
	 * afterwards; each export call recomputes it.
	 */
	private String filelocation = null;
	private String storagePath = null;
	/**
	 * The constructor replaces this default with its exportType argument.
	 */
	private String format = "PDF";
	/**
	 * Null marks an on-demand request; this changes the output folder, registry registration and
	 * password zipping.
	 */
	private Long scheduleID = null;
	private String userHostLabel = null;
	private ADSResourceBundle rb;

	/**
	 * Order matters: format must be set before initiateReportParameter, whose base URL depends on
	 * it, and scheduleID before initiateStatusUpdater, which registers the status only when
	 * scheduleID is null.
	 */
	public ReportExportHandler(final Long userID, final Long scheduleID, final String exportType, final String clientIp, ADSResourceBundle rb)
	{
		LOGGER.info("ExportHandler initiated for User : " + userID);
		if (scheduleID != null)
		{
			LOGGER.info("Scheduled Repport ID: " + scheduleID);
			this.scheduleID = scheduleID;
		}
		this.rb = rb;
		this.format = exportType;
		this.initiateReportParameter();
		this.initiateStatusUpdater(userID, clientIp);
	}

	public ReportParameter<String, Object> getReportParameter()
	{
		return reportParameter;
	}

	/**
	 * The name also goes into the status entry, and startExport reads it back through
	 * getReportName to build the file name.
	 */
	public void setReportName(String reportName)
	{
		LOGGER.info("ExportHandler Report Name: " + reportName);
		this.reportParameter.put("reportName", reportName);
		this.status.setReportName(reportName);
	}

	/**
	 * The timestamp is taken when this is called, not when the export runs.
	 */
	public void setGeneratedTime(Locale locale)
	{
		Long time = System.currentTimeMillis();
		String genTime = DateTimeUtil.formatDate(time, locale);
		this.reportParameter.put("genTime", genTime);
	}

	public void setStoragePath(String storagePath)
	{
		this.storagePath = storagePath;
	}
	
	public String getReportName()
	{
		return (String) reportParameter.get("reportName");
	}
	
	public void setTime(String startDate, String endDate)
	{
		reportParameter.put("startDate", startDate);
		reportParameter.put("endDate", endDate);
	}

	public void setReportsList(String reportList)
	{
		this.reportParameter.put("reportList", reportList);
	}

	public void setReportsTimeRange(String reportTimeRange)
	{
		this.reportParameter.put("reportTimeRange", reportTimeRange);
	}

	/**
	 * Stored under host_group_pdf, which startExport also uses as the file-name prefix.
	 */
	public void setCategoryName(String categoryName)
	{
		this.reportParameter.put("host_group_pdf", categoryName);
	}

	/**
	 * Kept in the field as well because getUserHostLabel feeds the output file name; call this
	 * before startExport.
	 */
	public void setUserHostLabel(String userHostLabel)
	{
		this.reportParameter.put("userHostLabel", userHostLabel);
		this.userHostLabel = userHostLabel;
	}

	public String getUserHostLabel()
	{
		// The label becomes part of a file name, so "N/A" is returned as "N_A" to keep the slash
		// out of the path.
		if (userHostLabel.equals("N/A"))
		{
			return "N_A";
		}
		return userHostLabel;
	}

	public void setReportId(Long reportId)
	{
		this.reportParameter.put("reportId", reportId);
	}
	
	/**
	 * The component reports its progress through this handler's status entry.
	 */
	public void addSubReport(ReportComponent component)
	{
		component.setStatusUpdater(status);
		LOGGER.info("Subreport Added : " + component.getClass());
		this.reportParameter.addSubReport(component);
	}

	private void initiateReportParameter()
	{
		this.reportParameter = new ReportParameter<>();
		// For HTML, every "bin" in the path is removed; for example, server.home "/opt/app/bin"
		// gives "/opt/app//webapps/analytics/".
		String baseURL = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "analytics" + File.separator;
		if (format.equalsIgnoreCase("HTML"))
		{
			baseURL = baseURL.replace("bin", "");
		}
		this.reportParameter.put("baseURL", baseURL);
		this.reportParameter.put("pdfHome_ReportName", rb.getString("pdfHome_ReportName"));
		this.reportParameter.put("pdfHome_GroupName", rb.getString("pdfHome_GroupName"));
		this.reportParameter.put("pdfHome_userHostCriteria", rb.getString("pdfHome_userHostCriteria"));
		this.reportParameter.put("pdfHome_GenTime", rb.getString("reportmail.GT"));
		this.reportParameter.put("pdfHome_FromTime", rb.getString("pdfHome_FromTime"));
		this.reportParameter.put("pdfHome_ToTime", rb.getString("pdfHome_ToTime"));
		this.reportParameter.put("pdfHome_TimeRange", rb.getString("pdfHome_TimeRange"));
		this.reportParameter.put("home_report", rb.getString("home_report"));
		this.reportParameter.put("copy_rights", "@Example Corp. All rights reserved.");
	}

	private void initiateStatusUpdater(Long userID, String clientIp)
	{
		this.status = new ReportStatusUpdater();
		// The report ID is fixed at 1; the registry key comes from getReportSerialID instead.
		this.status.setReportID(1L);
		this.status.setUserID(userID);
		this.status.setClientIp(clientIp);
		this.status.setReportName("New Report Request");
		// Only on-demand requests go into the shared registry, where ReportExportHashImpl.get can
		// look them up by ID and user.
		if (scheduleID == null)
		{
			ReportExportHashImpl.getInstance().add(status.getReportSerialID(), status);
		}
	}

	public String getReportSuffix()
	{
		// Fields run from year to milliseconds, joined by underscores, so two exports in the same
		// second still get different names.
		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}

	public List<ReportComponent> getReportComponents()
	{
		return this.reportParameter.getComponents();
	}

	/**
	 * Fills one part of a combined report; the collected prints are exported
	 * into a single file once the last index is reached.
	 */
	public void startExportAll(List<JasperPrint> jasperPrints, List<InputStream> streams, List<JRAbstractLRUVirtualizer> virtualizers, boolean isLastIndex, String reportName, int partitionNumber, boolean isSingleReport) throws IOException
	{
		if (reportParameter == null)
		{
			LOGGER.info("Export Parameters are not available");
			return;
		}

		// HTML and XLS use their own templates, ReportMainHTML.jasper and ReportMainXLS.jasper;
		// PDF and CSV share ReportMain.jasper.
		String fileName = "/ReportMain.jasper";
		if (("HTML".equalsIgnoreCase(format)) || ("XLS".equalsIgnoreCase(format)))
		{
			fileName = "/ReportMain" + format.toUpperCase() + ".jasper";
		}
		URL url = getClass().getResource(fileName);
		InputStream stream = null;

		// Direct reports go to DirectReports; scheduled ones go to storagePath/scheduleID when a
		// storage path is set, otherwise to ScheduledReports/scheduleID.
		if (scheduleID == null)
		{
			filelocation = REPORT_STORE_LOCATION + "DirectReports" + File.separator;
		}
		else if (storagePath != null && !storagePath.isEmpty())
		{
			filelocation = this.storagePath + File.separator + this.scheduleID + File.separator;
		}
		else
		{
			filelocation = REPORT_STORE_LOCATION + "ScheduledReports" + File.separator + this.scheduleID + File.separator;
		}
		File file = new File(filelocation);
		if (!file.exists())
		{
			// Also creates any missing parent folders.
			file.mkdirs();
		}

		JRAbstractLRUVirtualizer virtualizer = null;
		try
		{
			// Each part gets a new virtualizer that replaces the previous one in the shared map.
			// Its stream and virtualizer are added to the caller's lists and closed only at the
			// last index, so earlier parts stay usable until the combined export.
			virtualizer = JasperUtil.createNewJasperVitualizer();
			reportParameter.put("REPORT_VIRTUALIZER", virtualizer);
			stream = url.openStream();

			streams.add(stream);
			virtualizers.add(virtualizer);
			JasperPrint print = JasperFillManager.fillReport(stream, reportParameter, reportParameter);
			// Only the first fill, while the start time is still zero, applies state 1; every fill
			// then applies state 2.
			if (status.getStartedTime() == 0L)
			{
				status.updateReportStatus(1);
			}
			status.updateReportStatus(2);
			status.setFillcompleted(true);
			JRExporter exporter = null;
			String pdfFont = null;
			String pdfEncoding = null;
			// For a non-PDF part that is not the last, the print is only collected and no file is
			// written.
			if (!(isLastIndex || format.equalsIgnoreCase("PDF")))
			{
				jasperPrints.add(print);
				return;
			}
			// A non-PDF last part is collected here; PDF prints are collected later, after their
			// default font is set.
			if (!format.equalsIgnoreCase("PDF"))
			{
				jasperPrints.add(print);
			}
			// A null password means no encryption and no zipping.
			String exportPassword = Utils.getExportPasswordForUser(status.getUserID());
			if ("CSV".equalsIgnoreCase(format))
			{
				exporter = new JRCsvExporter();
				String csvExport = rb.getString("csv.encoding");
				// A missing or blank bundle value falls back to UTF-8.
				if (csvExport == null || csvExport.trim().equals(""))
				{
					csvExport = "UTF-8";
				}
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, csvExport);
			}
			else if ("HTML".equalsIgnoreCase(format))
			{
				exporter = new JRXhtmlExporter();
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jriservlet/image?image=");
				exporter.setParameter(JRHtmlExporterParameter.ZOOM_RATIO, 1.4f);
				exporter.setParameter(JRHtmlExporterParameter.IS_WRAP_BREAK_WORD, true);
				exporter.setParameter(JRHtmlExporterParameter.CHARACTER_ENCODING, "UTF-8");
			}
			else if ("XLS".equalsIgnoreCase(format))
			{
				exporter = new JRXlsxExporter();
				exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_COLLAPSE_ROW_SPAN, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, "UTF-8");
			}
			else
			{
				try
				{
					pdfFont = rb.getString("pdf.font");
					pdfEncoding = rb.getString("pdf.encoding");
				}
				catch (MissingResourceException ee)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ee));

				}
				// If the font lookup failed or returned null, the Helvetica/CP1252 pair is used.
				if (pdfFont == null)
				{
					pdfFont = "Helvetica";
					pdfEncoding = "CP1252";
				}
				JRDesignReportFont font = new JRDesignReportFont();
				font.setPdfEncoding(pdfEncoding);
				font.setPdfFontName(pdfFont);
				print.setDefaultFont(font);

				// Every PDF part gets its font before it is collected; parts before the last
				// return here without exporting.
				jasperPrints.add(print);
				if (!isLastIndex)
				{
					return;
				}

				exporter = new JRPdfExporter();
				if (exportPassword != null)
				{
					exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, exportPassword);
					exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, exportPassword);
					exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
				}
			}

			// For example, reportName "daily", part 3, not single, format PDF appends
			// "NOTIFY_ALL_DAILY_Part3.pdf" to the folder.
			filelocation = filelocation + "NOTIFY_ALL_" + reportName.toUpperCase() + (isSingleReport ? "" : ("_Part" + partitionNumber)) + "." + format.toLowerCase();
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, filelocation);
			// All prints collected across calls are written into this one file.
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
			exporter.exportReport();
			// Only direct, password-protected, non-PDF exports are zipped; the last four
			// characters are cut off, so "a.csv" becomes "a.zip", and the unzipped file is
			// deleted.
			if (this.scheduleID == null && exportPassword != null && !"PDF".equalsIgnoreCase(format))
			{
				String targetFile = filelocation.substring(0, filelocation.length() - 4);
				targetFile += ".zip";
				String[] files = new String[1];
				files[0] = filelocation;
				FileUtils.compressFiles(files, FileUtils.CompressType.ZIP, targetFile, exportPassword);
				FileUtils.deleteFile(filelocation);
				filelocation = targetFile;
			}
			status.setFilePath(filelocation);
			status.setCompleted(true);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the status is never marked completed and the
			// caller gets no exception.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return;
		}
		finally
		{
			// Runs only at the last index, whether the export worked or failed, and pairs streams
			// with virtualizers by index up to the shorter list.
			if (isLastIndex)
			{
				for (int index = 0; index < streams.size() && index < virtualizers.size(); index++)
				{
					FileUtils.closeInputOutputStream(streams.get(index), null);
					JasperUtil.cleanupVitrualizer(virtualizers.get(index));
				}
			}
		}
	}

	public void startExport() throws IOException
	{
		if (reportParameter == null)
		{
			LOGGER.info("Export Parameters are not available");
			return;
		}

		String fileName = "/ReportMain.jasper";
		if (("HTML".equalsIgnoreCase(format)) || ("XLS".equalsIgnoreCase(format)))
		{
			fileName = "/ReportMain" + format.toUpperCase() + ".jasper";
		}
		URL url = getClass().getResource(fileName);
		InputStream stream = null;

		if (scheduleID == null)
		{
			filelocation = REPORT_STORE_LOCATION + "DirectReports" + File.separator;
		}
		else if (storagePath != null && !storagePath.isEmpty())
		{
			filelocation = this.storagePath + File.separator + this.scheduleID + File.separator;
		}
		else
		{
			filelocation = REPORT_STORE_LOCATION + "ScheduledReports" + File.separator + this.scheduleID + File.separator;
		}
		File file = new File(filelocation);
		if (!file.exists())
		{
			file.mkdirs();
		}

		// For example, category "Finance", report "Logons", label "N/A" and format PDF give
		// "Finance - Logons_N_A_<suffix>.pdf", if getValidFilename leaves the text unchanged; a
		// missing category becomes "null" through string concatenation.
		filelocation += FileUtils.getValidFilename(this.reportParameter.get("host_group_pdf") + " - " + getReportName()) + "_" + getUserHostLabel() + "_" + getReportSuffix() + "." + format.toLowerCase();
		JRAbstractLRUVirtualizer virtualizer = null;
		try 
		{
			virtualizer = JasperUtil.createNewJasperVitualizer();
			reportParameter.put("REPORT_VIRTUALIZER", virtualizer);
			stream = url.openStream(); 
			// The parameter map is also the data source, as in startExportAll.
			JasperPrint print = JasperFillManager.fillReport(stream, reportParameter, reportParameter);
			if (status.getStartedTime() == 0L)
			{
				status.updateReportStatus(1);
			}
			status.updateReportStatus(2);
			status.setFillcompleted(true);
			JRExporter exporter = null;
			String pdfFont = null;
			String pdfEncoding = null;
			String exportPassword = Utils.getExportPasswordForUser(status.getUserID());
			if ("CSV".equalsIgnoreCase(format))
			{
				exporter = new JRCsvExporter();
				String csvExport = rb.getString("csv.encoding");
				if (csvExport == null || csvExport.trim().equals(""))
				{
					csvExport = "UTF-8";
				}
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, csvExport);
			}
			else if ("HTML".equalsIgnoreCase(format))
			{
				exporter = new JRXhtmlExporter();
				exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, "/jriservlet/image?image=");
				exporter.setParameter(JRHtmlExporterParameter.ZOOM_RATIO, 1.4f);
				exporter.setParameter(JRHtmlExporterParameter.IS_WRAP_BREAK_WORD, true);
				exporter.setParameter(JRHtmlExporterParameter.CHARACTER_ENCODING, "UTF-8");
			}
			else if ("XLS".equalsIgnoreCase(format))
			{
				exporter = new JRXlsxExporter();
				exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.IS_COLLAPSE_ROW_SPAN, Boolean.TRUE);
				exporter.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, "UTF-8");
			}
			else
			{
				exporter = new JRPdfExporter();
				try
				{
					pdfFont = rb.getString("pdf.font");
					pdfEncoding = rb.getString("pdf.encoding");
				}
				catch (MissingResourceException ee)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ee));

				}
				if (pdfFont == null)
				{
					pdfFont = "Helvetica";
					pdfEncoding = "CP1252";
				}
				JRDesignReportFont font = new JRDesignReportFont();
				font.setPdfEncoding(pdfEncoding);
				font.setPdfFontName(pdfFont);
				print.setDefaultFont(font);
				// The same password is used as both the owner and the user password of the
				// encrypted PDF.
				if (exportPassword != null)
				{
					exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, exportPassword);
					exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, exportPassword);
					exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
				}
			}

			exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, filelocation);
			// Exports the single print, unlike the print list used by startExportAll.
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			exporter.exportReport();	
			if (this.scheduleID == null && exportPassword != null && !"PDF".equalsIgnoreCase(format))
			{
				String targetFile = filelocation.substring(0, filelocation.length() - 4);
				targetFile += ".zip";	
				String[] files = new String[1];
				files[0] = filelocation;
				FileUtils.compressFiles(files, FileUtils.CompressType.ZIP, targetFile, exportPassword);
				FileUtils.deleteFile(filelocation);
				filelocation = targetFile;
			}
			status.setFilePath(filelocation);
			status.setCompleted(true);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return;
		}
		finally
		{
			// Runs on success and on failure, so each call's stream and virtualizer are released.
			FileUtils.closeInputOutputStream(stream, null);
			JasperUtil.cleanupVitrualizer(virtualizer);
		}
	}

	public String getFileLocation()
	{
		return filelocation;
	}

	/**
	 * The base URL computed in the constructor is not recomputed for the new format; the status
	 * file type and the upper-cased FORMAT parameter are updated.
	 */
	public void setReportFormat(String format)
	{
		this.format = format;
		status.setFileType(format);
		this.reportParameter.put("FORMAT", format.toUpperCase());
	}

	public String getFormat()
	{
		return this.format;
	}

	public boolean isEmptyReport()
	{
		return status.isEmptyReport();
	}
}
