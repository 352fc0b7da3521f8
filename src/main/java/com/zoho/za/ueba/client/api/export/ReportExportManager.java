/*
 * Turns a JSON export request into a queued export job. exportReport collects report components
 * into a ReportExportHandler: one alert component, or an optional summary component followed by
 * the main one. It then records a STARTED export audit and fills in the handler's name, category
 * and time range. Finally it wraps the handler in an ExportDetails and adds it to the
 * ExportQueueHandler singleton, so no file is written here. checkTimer is a separate call-count
 * throttle whose counter and window start are static and so shared by every instance.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ReportExportManager
{
	/**
	 * Calls counted in the current throttle window; checkTimer sets it back to 0 when a new window
	 * opens.
	 */
	private static int currRecCount = 0;
	/**
	 * Start of the current throttle window in epoch millis, first set at class load; the local
	 * startTime inside exportReport shadows this field and never touches it.
	 */
	private static Long startTime = System.currentTimeMillis();
	/**
	 * Returns 0 whenever it completes without throwing. The request must carry rb, locale and a
	 * non-null exportType, which is upper-cased. Non-alert requests also need inputParams with
	 * startDate and endDate in seconds, plus tabInputParams.cvId, or a JSONException ends the
	 * call.
	 */
	public int exportReport(JSONObject reqJsonObject,Long userID, TimeZone timeZone,String clientIp,String roleName) throws Exception
	{
		boolean isAlert = reqJsonObject.optBoolean("isAlert");
		ADSResourceBundle rb = (ADSResourceBundle) reqJsonObject.get("rb");
		Locale locale = (Locale) reqJsonObject.get("locale");
		JSONObject reportInputParams = reqJsonObject.optJSONObject("inputParams");
		String exportType = reqJsonObject.optString("exportType", null);
		
		ReportExportHandler re = new ReportExportHandler(userID, null, exportType,clientIp,rb);
		
		ExportDetails ed = new ExportDetails();
		ExportQueueHandler eqHandler = ExportQueueHandler.getInstance();
		SubReportHandler sbh;
		// Alert exports build their handler straight from the request with no report or view id,
		// and use the handler's report name as a resource bundle key for the report list label.
		if(isAlert)
		{
			sbh = new SubReportHandler(null, null, userID, reqJsonObject,false,roleName);
			sbh.getSqp().setFileType(exportType.toUpperCase());
			ReportComponent component = sbh.getReportComponent();
			component.setComponentData(sbh.getSqp());
			re.getReportParameter().put("pdfHome_ReportList", rb.getString(sbh.getReportName()));
			re.addSubReport(component);
		}
		else
		{
			sbh = ReportsUtil.getReportHandler(userID, timeZone, reqJsonObject,false,rb,locale,roleName);
			
			boolean isSplitReportAdded = false;
			// component type 1: a summary sub report is added before the report itself
			if(sbh.getComponentType()==1)
			{
				// This handler is built with isSummary true and added before the main component,
				// so the summary comes first in the export.
				SubReportHandler sbhSum = ReportsUtil.getReportHandler(userID, timeZone, reqJsonObject,true,rb,locale,roleName);
				sbhSum.getSqp().setFileType(exportType.toUpperCase());	
				ReportComponent component = sbhSum.getReportComponent();
				component.setComponentData(sbhSum.getSqp());
				re.addSubReport(component);
			}
			
			if(!isSplitReportAdded)
			{
				// The file type is set on the query params before they become the component's
				// data, so the component sees e.g. PDF for a request of pdf.
				sbh.getSqp().setFileType(exportType.toUpperCase());
				ReportComponent component = sbh.getReportComponent();
				component.setComponentData(sbh.getSqp());
				re.addSubReport(component);
			}
		}
		// The audit is written before the job is queued, so an exception later in this method
		// still leaves a STARTED entry.
		TechnicianAudit.recordTechnicianLogonAudit(userID, GeneralUtil.getUserName(userID), clientIp, TechnicianAudit.TechinicianAuditCategory.EXPORT, TechnicianAudit.TechinicianAuditActions.EXPORT_REPORT, TechnicianAudit.TechinicianAuditStatus.STARTED, "ueba.techAudit.details.export_initiated",sbh.getReportName(), exportType);
		
		re.setReportFormat(exportType);
		re.setReportName(sbh.getReportName());
		if(isAlert)
		{
			re.setReportsList(rb.getString("pdfHome_AlertList"));
		}
		re.setCategoryName(sbh.getCategoryName());
		re.setReportsTimeRange(sbh.getReportTimeRange());
		re.setUserHostLabel(sbh.getUserHostLabel());
		re.setReportId(sbh.getReportId());
		re.setGeneratedTime(locale);
		String inputDays;
		long startTime ;
		long endTime;
		if(!isAlert)
		{
			inputDays = reportInputParams.optString("chosenServerValue");
			// Non-alert request times arrive in epoch seconds and are scaled to millis, e.g.
			// 1700000000 becomes 1700000000000.
			startTime = reportInputParams.getLong("startDate") * 1000;
			endTime = reportInputParams.getLong("endDate") * 1000;
		}
		else
		{	
			inputDays = reqJsonObject.optString("chosenServerValue");
			// Alert times are parsed from the given UTC-style pattern into millis, then a fixed
			// 19800000 ms offset is added before they are split into fields below.
			startTime = DateTimeUtil.dateFormatToMillis(reqJsonObject.optString("START_TIME"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") + 19800000L;
		   	endTime = DateTimeUtil.dateFormatToMillis(reqJsonObject.optString("END_TIME"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") + 19800000L;
		}
		// The range label and the split date and time fields are fed to ReportUtil.setTimePeriod,
		// which returns the period actually shown.
		HashMap<String, Object> inputParamsReport = new HashMap<>();
		
		inputParamsReport.put("inputDays", inputDays == null ? "Last 30 Days":inputDays);
		
		
		// Neither getHours nor this formatter is given the timeZone argument, so the split fields
		// use the JVM default zone.
		Date start = new Date(startTime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String startDate = sdf.format(start);
		int startHour = start.getHours();
		int startMin = start.getMinutes();
		int startSec = start.getSeconds();
		
		Date end = new Date(endTime);
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		String endDate = sdf1.format(end);
		int endHour = end.getHours();
		int endMin = end.getMinutes();
		int endSec = end.getSeconds();
		
		inputParamsReport.put("startTime",startDate);
		inputParamsReport.put("endTime", endDate);
		inputParamsReport.put("startHour",Integer.toString(startHour));
		inputParamsReport.put("endHour",Integer.toString(endHour));
		inputParamsReport.put("startMinute",Integer.toString(startMin));
		inputParamsReport.put("endMinute",Integer.toString(endMin));
		inputParamsReport.put("startSecond",Integer.toString(startSec));
		inputParamsReport.put("endSecond",Integer.toString(endSec));
		
		// FROM and TO are parsed as longs and drive only the displayed time text; ExportDetails
		// takes its start and end from the handler instead.
		Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
		startTime = Long.parseLong(periodMap.get("FROM").toString());
		endTime = Long.parseLong(periodMap.get("TO").toString());

		re.setTime(DateTimeUtil.formatDate(startTime, locale),DateTimeUtil.formatDate(endTime, locale));
		ed.setTimeZone(timeZone);
		ed.addReport(re);
		ed.setStartTime(sbh.getStartTime());
		ed.setEndTime(sbh.getEndTime());
		ed.setUserID(userID);
		ed.setRoleName(roleName);
		ed.setReportScheduleName(re.getReportName());
		ed.setResourceBundle(rb);
		ed.setLocale(locale);
		// Queued only after every field is set, on the shared queue instance fetched at the start.
		eqHandler.add(ed);
		
		if(!isAlert)
		{
			JSONObject tabInputParams = reqJsonObject.getJSONObject("tabInputParams");
			Long cvId  = tabInputParams.getLong("cvId");
			String reportname = sbh.getCategoryName()+" - "+sbh.getReportName();
			// Non-alert exports also record the name, in the form category - report name, against
			// the custom view id.
			TableExportUtil.updateExportedReport(cvId, reportname);
		}
		return 0;
	}
	/**
	 * Allows 1000 calls per window. From the 1001st call on it returns false until more than
	 * 120000 ms have passed since the window start. The first call after that restarts the window,
	 * resets the counter and returns true.
	 */
	public boolean checkTimer()
	{
		if (currRecCount++ < 1000)
		{
			return true;
		}
		else if(System.currentTimeMillis() > startTime+120000L)
		{
			startTime = System.currentTimeMillis();
			currRecCount = 0;
			return true;
		}
		return false;
	}

	
}
