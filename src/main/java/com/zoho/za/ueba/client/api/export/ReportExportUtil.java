/*
 * Serves exported report files over HTTP. getOutputFilefromreportID finds the file either by
 * reportid through ReportExportHashImpl or by scheduledHistoryID in the schedule operations table.
 * handleServletResponse sets the download headers and content length, then copies the file's bytes
 * into the response. setResponseText writes short plain-text replies when a file cannot be served.
 * Most errors are logged rather than thrown; only fillServletresponse passes its IOException on.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportExportUtil
{

	/**
	 * type is used as the Content-Disposition value, such as attachment or inline. Headers and
	 * length are set before any bytes are written because a servlet response ignores header
	 * changes once the body is committed. A copy failure is only logged, leaving a partial body.
	 */
	public static void handleServletResponse(File file, String type, HttpServletRequest request, HttpServletResponse response) 
	{
		setResponseHeaders(file, request, response, type);
		response.setContentLength((int) file.length());
		try 
		{
			fillServletresponse(file, response);
		} 
		catch(IOException e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
	}
	public static void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type) 
	{
		try 
		{
			// URLEncoder turns spaces into plus signs and these are then stripped, so my
			// report.pdf is sent as myreport.pdf.
			response.setHeader("Content-Disposition", type + ";filename="+URLEncoder.encode(file.getName(),"UTF-8").replaceAll("\\+", ""));
			ServletContext context = request.getSession().getServletContext();
			// The servlet context maps the path to a MIME type; unknown extensions fall back to
			// application/octet-stream.
			String mimeType = context.getMimeType(file.getAbsolutePath());
			response.setHeader("REPORT_FILEPATH",file.getAbsolutePath());

			if (mimeType == null)
			{
				response.setContentType("application/octet-stream");
			}
			else
			{
				response.setContentType(mimeType);
			}
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Copies the file in 4096-byte chunks until read returns -1. Both streams are closed in
	 * finally even if a write fails, and the IOException still reaches the caller.
	 */
	public static void fillServletresponse(File file, HttpServletResponse response) throws IOException 
	{
		ServletOutputStream stream = null;
		FileInputStream inStream = null;
		try 
		{
			stream = response.getOutputStream();
			inStream = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inStream.read(buffer)) != -1)
			{
				((OutputStream) stream).write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			FileUtils.closeInputOutputStream(inStream, (OutputStream) stream);
		}
	}

	/**
	 * Sends value.toString() as the whole body with the given content type, so value must be
	 * non-null.
	 */
	public static void setResponseText(HttpServletResponse response, String type,Object value)
	{
		response.setContentType(type);
		PrintWriter PW = null;
		try 
		{
			PW = response.getWriter();
			PW.write(value.toString());
			PW.close();
		} 
		catch (IOException e) 
		{
			 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			if (PW != null) 
			{
				PW.close();
			}
		}
	}

	
	/**
	 * Returns the file only if it exists on disk. Otherwise it returns null, and a text body such
	 * as no_data_found or file Not found may already be written. A lookup that throws, or a
	 * request with neither parameter, returns null with nothing written.
	 */
	public static File getOutputFilefromreportID(HttpServletRequest request,HttpServletResponse response,Long userID, boolean isAdmin) 
	{
		String selection = request.getParameter("reportid");
		// reportid wins; scheduledHistoryID is read only when reportid is absent or the text null.
		if(checkForNullstatus(selection))
		{
			// reportid must be numeric, because this Long.valueOf is not inside a try block.
			Long reportId = Long.valueOf(selection);
			// The lookup is scoped by userID and isAdmin as well as by report id.
			ReportDetails details = ReportExportHashImpl.getInstance().get(reportId,userID,isAdmin);
			if (details == null)
			{
				setResponseText(response, "text/plain", "no_data_found");
			} 
			else 
			{
				File file = new File(details.getFilePath());
				if (file.exists())
				{
					return file;
				}
				setResponseText(response, "text/plain", "file Not found");
				LogWriter.REPORT.info("File Not found : "+details.getFilePath());
			}
		}
		else
		{
			String historyID = request.getParameter("scheduledHistoryID");
			if(checkForNullstatus(historyID))
			{
				try
				{
					// Both criteria must hold, so the operation row must also match userID on the
					// schedule table. A non-numeric historyID or any persistence error is caught
					// below and yields null.
					Criteria criteria = new Criteria(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"),Long.parseLong(historyID),0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"),userID,0));
					DataObject dObj = CommonUtil.getPersistence().get("UEBAReportsScheduleOperations", criteria);
					Row row = dObj.getFirstRow("UEBAReportsScheduleOperations");
					String filePath = row.get("DOWNLOAD_PATH").toString();
					File file = new File(filePath);
					if (file.exists()) 
					{
						return file;
					} 
					else 
					{
						setResponseText(response, "text/plain", "file Not found");
					}
					
				}
				catch (Exception e) 
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}
		}
		return null;
		
	}
	
	/**
	 * True for any non-null value whose string form is not null in any letter case, so both null
	 * and NULL count as missing.
	 */
	public static boolean checkForNullstatus(Object object)
	{
			return object != null && ! object.toString().equalsIgnoreCase("null");
	}
}
