/*
 * Serves the export endpoints through one shared instance. exportData checks report access, the
 * export timer and the export type before passing the request JSON to ReportExportManager.
 * exportHistory lists the caller's export entries and whether all have finished, and downLoadFile
 * sends an exported file as an attachment. Each method catches and logs its own exceptions, so a
 * failure is logged rather than thrown to the caller.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportAPI
{
	/**
	 * volatile makes the double-checked locking in getInstance see a fully built instance.
	 */
	private volatile static ExportAPI instance = null;

	public static ExportAPI getInstance()
	{
		if(instance == null)
		{
			synchronized(ExportAPI.class)
			{
				if(instance == null)
				{
					instance = new ExportAPI();
				}			
			}
		}			
		return instance;
	}


	public void exportData(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();
			// The "req" parameter must hold a JSON object; a missing or malformed one throws and
			// is only logged.
			JSONObject reportReqData = new JSONObject(request.getParameter("req"));
			ReportExportManager manager = new ReportExportManager();
			ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request,response);
			// When true, the reportId lookup and access check below are skipped; optBoolean gives
			// false when the key is absent.
			boolean isAlert = reportReqData.optBoolean("isAlert");
			Calendar calendar = new GregorianCalendar();
			TimeZone timeZone = calendar.getTimeZone();
			Long userId = AuthUtil.getUserCredential().getUserId();
			String clientIp = GeneralUtil.getClientIpAddress(request);	
			String languageSuffix = cReq.languageSuffix();
			// The resource bundle, locale and request handler are not JSON values, but they travel
			// inside the request JSON so that exportReport receives them together with the request
			// data.
			reportReqData.put("rb",rb);
			reportReqData.put("languageSuffix", languageSuffix);	
			reportReqData.put("locale", cReq.getLocale());
			reportReqData.put("cReqHandler", clientRequestHandler);
			reportReqData.put("PRODUCT_EXPORT_LIMIT", ProductConstants.getInstance().maxExportCount);
			JSONObject result = new JSONObject();
			boolean isAccessible = true;
			if(!isAlert){
				long reportId = reportReqData.getJSONObject("inputParams").getLong("reportId");
				isAccessible = ReportUtil.isValidReport(reportId, userId);	
			}
			// Because of the && order, checkTimer runs only for an accessible report, and a
			// missing exportType counts as valid.
			if(isAccessible && manager.checkTimer() && isValidExportType(reportReqData.optString("exportType", null))){
				manager.exportReport(reportReqData, userId, timeZone, clientIp, cReq.getRoleName());	
			}
			else{
				result.put("STATUS", "FAILURE");
			}
			// On success the reply is an empty JSON object; only the rejected case sets STATUS to
			// FAILURE.
			cReq.writeResponse(result.toString());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			LogWriter.REPORT.info("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
	}

	public boolean isValidExportType(String exportType){
		// The input is upper-cased before matching, so "csv" passes if Utils.exportTypes holds
		// "CSV".
		return (exportType==null || Utils.exportTypes.contains(exportType.toUpperCase()));
	}
	
	public void exportHistory(HttpServletRequest request,HttpServletResponse response){
		JSONObject resultObject ;
		try
		{
			ClientRequest cReq = new ClientRequest(request, response);
			Long userId = AuthUtil.getUserCredential().getUserId();
			boolean isAdmin = UEBATechnicianHandler.isAdministrator();
			// LIMIT must be an integer; a non-numeric or absent value throws
			// NumberFormatException, which is logged, and no response is written.
			JSONArray returnArray = TableExportUtil.getCurrentExportProcesses(userId , Integer.parseInt(request.getParameter("LIMIT")), isAdmin );
			
			// Stays true only when every entry has IS_COMPLETED true; an empty history also gives
			// true, and the loop stops at the first unfinished entry.
			boolean completedHistoryStatus = true;
			for(int i=0;i<returnArray.length();i++)
			{
				JSONObject object = returnArray.getJSONObject(i);
				Boolean is_completed = object.optBoolean("IS_COMPLETED",false);
				if(!is_completed)
				{
					completedHistoryStatus = false;
					break;
				}
			}
			resultObject = new JSONObject();
			resultObject.put("completedHistoryStatus",completedHistoryStatus);
			resultObject.put("exportedHistory",returnArray);
			cReq.writeResponse(resultObject.toString());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			LogWriter.REPORT.info("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		
	}
	
	public void downLoadFile(HttpServletRequest request,HttpServletResponse response)
	{
		File file = null ;
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			boolean isAdmin = UEBATechnicianHandler.isAdministrator();
			// When no file is found, nothing is written to the response.
			file = ReportExportUtil.getOutputFilefromreportID(request, response, userId , isAdmin);
			if(file != null)
			{
				ReportExportUtil.handleServletResponse(file, "attachment",request,response);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
