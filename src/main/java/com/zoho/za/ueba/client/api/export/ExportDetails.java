/*
 * Collects everything one report export run needs: the report handlers to run, email and SMS
 * recipients, time range, time zone, locale, format and schedule data. Values start at the
 * defaults set here and are replaced through setters. The output folder is worked out once, on the
 * first getLocation call, from the schedule id and the storage path.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants;
import com.zoho.za.ueba.common.notification.EMailDetails;
import com.zoho.za.ueba.common.notification.SMSDetails;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ExportDetails
{
	/**
	 * Declared before reportSuffix so that it already exists when reportSuffix is initialized,
	 * because field initializers run in declaration order.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

	private String scheduleName = ""; 
	private ArrayList<ReportExportHandler> list = new ArrayList<ReportExportHandler>();
	private List<EMailDetails> emailDetails = new ArrayList<EMailDetails>();
	private Integer fileNotifyOptions = NotificationTemplatesConstants.DONT_NOTIFY_REPORTS_OPTION;
	private List<SMSDetails> smsDetails = new ArrayList<SMSDetails>();
	private Long userID = null;
	private String reportScheduleName = "ExportDetails.Report";
	private String description = "-";
	/**
	 * Start and end default to 0 and timeRange to "All Hours" until their setters are called.
	 */
	private Long startTime = 0L;
	private Long endTime = 0L;
	private String timeRange = "All Hours";
	private Long exportId = null;
	private boolean isZip = false;
	private TimeZone timeZone = TimeZone.getDefault();
	private Long scheduleID = null;
	/**
	 * Fixed at construction as year_month_day_hour_minute_second in the JVM's default time zone,
	 * not the timeZone field, so it stays the same for the life of this object.
	 */
	private String reportSuffix = dateFormat.format(new Date(System.currentTimeMillis()));
	private String location = null;
	private String storagePath = null;
	/**
	 * Base folder for exports: the ReportExportPath system property, or else server.home plus
	 * ReportHistory. It always ends in a separator, so folder names can be appended directly.
	 */
	private String reportStoreLocation = System.getProperty("ReportExportPath",System.getProperty("server.home")+File.separator+"ReportHistory")+File.separator;
	private ADSResourceBundle rb = null;
	/**
	 * rb stays null until setResourceBundle is called, while locale starts at the JVM default.
	 */
	private Locale locale=Locale.getDefault();
	private int reportsScheduleFrequency = 0;
	private int reportsScheduleTimeRange = 0;
	private boolean isDontAttachEmptyFiles = true;
	private String reportFormat = null;
	private String reportNames = null;

	public void setScheduleName(String name)
	{
		this.scheduleName = name;
	}

	private String roleName = null;
	
	/**
	 * Handlers are kept in insertion order, and getReports returns this same list, so changes made
	 * through it affect this object.
	 */
	public void addReport(ReportExportHandler reh)
	{	
			list.add(reh);		
	}

	public void setUserID(Long userID){
		this.userID = userID;		
	}
	
	public void setRoleName(String roleName)
	{
		this.roleName = roleName;
	}

	public String getRoleName()
	{
		return roleName;
	}
	
	public void addEmailDetails(EMailDetails eMailDetails)
	{
		this.emailDetails.add(eMailDetails);
	}

	public void addSMSDetails(SMSDetails smsDetails)
	{
		this.smsDetails.add(smsDetails);
	}


	public void setIsDontAttachEmptyFiles(boolean isDontAttachEmptyFiles){
		this.isDontAttachEmptyFiles = isDontAttachEmptyFiles;
	}

	public void setReportFormat(String reportFormat){
		this.reportFormat = reportFormat;
	}
	
	public String getScheduleName()
	{
		return scheduleName;
	}

	/**
	 * Returns the live list, not a copy; both addEmailDetails and changes made through this list
	 * affect it.
	 */
	public List<EMailDetails> getEmailDetails()
	{
		return emailDetails;
	}
	public List<SMSDetails> getSMSDetails()
	{
		return smsDetails;
	}
	public boolean getIsDontAttachEmptyFiles()
	{
		return isDontAttachEmptyFiles;
	}
	public String getReportFormat()
	{
		return reportFormat;
	}

	public ArrayList<ReportExportHandler> getReports()
	{
		return list;
	}

	public Long getUserID()
	{
		return userID;
	}

	public Integer getFileNotifyOptions()
	{
		return fileNotifyOptions;
	}

	public void setFileNotifyOptions(Integer fileNotifyOptions)
	{
		this.fileNotifyOptions = fileNotifyOptions;
	}

	public void setReportScheduleFrequency(int frequency)
	{
		this.reportsScheduleFrequency = frequency;
	}

	public int getReportsScheduleFrequency()
	{
		return this.reportsScheduleFrequency;
	}

	public void setReportsScheduleTimeRange(int timeRange)
	{
		this.reportsScheduleTimeRange = timeRange;
	}

	public int getReportsScheduleTimeRange()
	{
		return this.reportsScheduleTimeRange;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return this.description;
	}

	public boolean isZip()
	{
		return this.isZip;
	}
	
	public void setStartTime(Long startTime)
	{
		this.startTime = startTime;
	}
	
	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
	}
	
	public void setTimeRange(String timeRange)
	{
		this.timeRange = timeRange;
	}

	public void setReportScheduleName(String reportScheduleName)
	{
		this.reportScheduleName = reportScheduleName;
	}
	
	public void setResourceBundle(ADSResourceBundle rb){
		this.rb=rb;
	}
	
	public ADSResourceBundle getResourceBundle(){
		return rb;
	}
	
	public String getReportScheduleName()
	{
		return reportScheduleName;
	}

	public Long getStartTime()
	{
		return startTime;
	}

	public Long getEndTime()
	{
		return endTime;
	}

	public String getTimeRange()
	{
		return timeRange;
	}

	public Long getExportID()
	{
		return this.exportId;
	}

	public void setExportID(Long exportId)
	{
		this.exportId = exportId;
	}

	/**
	 * Keyed on exportId only; scheduleID plays no part.
	 */
	public boolean isScheduledExport()
	{
		return (this.exportId!=null);
	}
	
	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;
	}
	
	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}

	public Long getscheduleID()
	{
		return this.scheduleID;
	}
	
	public void setscheduleID(Long scheduleID)
	{
		this.scheduleID = scheduleID;
	}

	public String getreportSuffix()
	{
		return this.reportSuffix;
	}

	// Direct exports share one folder; scheduled exports get a per-schedule folder, under the storage path if one is set
	private void setLocation()
	{
		if(scheduleID == null)
		{
			this.location = reportStoreLocation + "DirectReports"+ File.separator;
		}
		else if(this.storagePath != null && !this.storagePath.isEmpty())
		{
			// A set storage path replaces reportStoreLocation entirely: path "/data/out" with
			// scheduleID 7 gives "/data/out/7/", using the platform separator.
			this.location = this.storagePath + File.separator + scheduleID +File.separator;
		} 
		else 
		{
			// For scheduleID 42 with no storage path this gives reportStoreLocation plus
			// "ScheduledReports/42/", using the platform separator.
			this.location = reportStoreLocation + "ScheduledReports"+ File.separator + scheduleID + File.separator;
		}
	}


	public String getLocation()
	{
		// The result is cached, so calling setscheduleID or setStoragePath after the first
		// getLocation no longer changes the folder; set them first.
		if(this.location == null)
		{
			setLocation();
		}

		return this.location;
	}

	public void setStoragePath(String path)
	{
		this.storagePath=path;
	}

	public String getStoragePath()
	{
		return this.storagePath;
	}
	
	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
	public void setReportNames(String reportNames) {
		this.reportNames = reportNames;
	}

	public String getReportNames() {
		return reportNames;
	}
}
