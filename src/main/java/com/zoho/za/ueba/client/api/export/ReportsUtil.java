/*
 * Builds a SubReportHandler for one export request and gives it a normalised date range.
 * getReportHandler resolves the view id from the tab's cvId and creates the handler. Outside demo
 * mode it asks ESUtil to restore index data for the requested range. It then runs the range
 * through ReportUtil.setTimePeriod and passes the result to the handler as formatted date strings.
 * ReportExportManager calls it once per component; isSummary picks the summary variant.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsUtil 
{
	public static final String[] NON_CLICKABLE_FIELDS = new String[]{"TIME","HOSTID","MESSAGE"};
	
	public static SubReportHandler getReportHandler(Long userID,TimeZone timeZone,JSONObject request,boolean isSummary, ADSResourceBundle rb,Locale locale,String roleName) throws JSONException
	{
		// inputParams, tabInputParams, reportId, cvId, startDate and endDate must all be present,
		// or a JSONException is thrown before any handler exists.
		JSONObject reportInputParams = request.getJSONObject("inputParams");
		JSONObject tabInputParams = request.getJSONObject("tabInputParams");

		Long reportId = reportInputParams.getLong("reportId");
		Long cvId  = tabInputParams.getLong("cvId");
		
		// The cvId is resolved to view details, and their viewId is passed to the handler together
		// with the report id.
		JSONObject viewDetails = ReportUtil.getViewDetailsFromCVID(cvId,rb);
		long viewId = viewDetails.getLong("viewId");
		
		SubReportHandler sbh = new SubReportHandler(reportId, viewId, userID, request,isSummary,roleName);
		
		JSONObject dateObject = new JSONObject();
		
		String inputDays = reportInputParams.optString("chosenServerValue");		
	  	HashMap<String, Object> inputParamsReport = new HashMap<>();

		inputParamsReport.put("inputDays", inputDays == null ? "Last 30 Days":inputDays);
	  	Long startTime = reportInputParams.getLong("startDate");
		long endTime = reportInputParams.getLong("endDate");
		
		if(! CommonUtil.isDemo())
		{
			// The raw request range is converted from seconds to millis for the restore.
			ESUtil.restoreIndex(startTime*1000, endTime*1000);
		}
  
		// As in ReportExportManager, the split uses the JVM default zone and produces a date
		// string plus hour, minute and second strings for setTimePeriod.
		Date start = new Date(startTime*1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String startDate = sdf.format(start);
		int startHour = start.getHours();
		int startMin = start.getMinutes();
		int startSec = start.getSeconds();
		
		Date end = new Date(endTime*1000);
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
		
		Map periodMap = null;
		try {
			periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// FROM and TO are parsed as longs and used as epoch millis below, unlike the second-based
		// values read from the request.
		startTime = Long.parseLong(periodMap.get("FROM").toString());
		endTime = Long.parseLong(periodMap.get("TO").toString());
		
		// The dates are formatted in timeZone, the same zone setDate parses them in.
		String dateFormatString = DateTimeUtil.getDateFormat();      
		// The handler receives strings in this format, so any precision finer than the format is
		// lost on the way.
		SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
		format.setTimeZone(timeZone);
		Date dateFrom = new Date(startTime);
		Date dateTo = new Date(endTime);
		
		dateObject.put("startDate", format.format(dateFrom));
		dateObject.put("endDate", format.format(dateTo));	
		
		sbh.setDate(dateObject, timeZone);
		sbh.setTimeZone(timeZone);
		
		return sbh;
	
	}

}
