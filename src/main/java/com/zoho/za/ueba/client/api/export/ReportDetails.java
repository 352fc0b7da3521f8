package com.zoho.za.ueba.client.api.export;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What identifies one export: a serial id unique in this server run (increasing, so older exports
 * have smaller ids), the report, the requesting user and client, the format and the file written.
 */
public class ReportDetails
{
	/**
	 * Seeded with the start time, so ids of an earlier run are not handed out again after a restart.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/**
	 * Taken when the object is built, so every instance, each ReportStatusUpdater included, draws
	 * the next id. The atomic counter keeps ids unique across threads.
	 */
	private final Long reportSerialID = SERIAL.incrementAndGet();
	private Long reportID = null;
	private Long userID = null;
	private String clientIp = null;
	private String reportName = null;
	/**
	 * An export is PDF until setFileType changes it.
	 */
	private String fileType = "PDF";
	private String filePath = null;

	public Long getReportSerialID()
	{
		return reportSerialID;
	}

	public Long getReportID()
	{
		return reportID;
	}

	public void setReportID(Long reportID)
	{
		this.reportID = reportID;
	}

	public Long getUserID()
	{
		return userID;
	}

	public void setUserID(Long userID)
	{
		this.userID = userID;
	}

	public String getClientIp()
	{
		return clientIp;
	}

	public void setClientIp(String clientIp)
	{
		this.clientIp = clientIp;
	}

	public String getReportName()
	{
		return reportName;
	}

	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	public String getFileType()
	{
		return fileType;
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
}
